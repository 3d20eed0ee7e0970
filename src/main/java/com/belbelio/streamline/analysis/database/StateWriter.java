/*
 * Writes state.xml into the capture directory as a single empty state element. Its attributes hold
 * the format version, creation time, start and stop timestamps, capture name and, when given, the
 * EBS counter. StateReader reads them back through the names declared here.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.gatekeeper.Gatekeeper;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Protected class - not for API use
 * 
 */
public class StateWriter
{
    // State file
    protected static final String TAG_STATE = "state";
    protected static final String ATTR_COMMUNITY_EDITION = "community_edition";
    protected static final String ATTR_CREATED       = "created";
    public static final String ATTR_EBS_COUNTER = "ebs_counter";
    protected static final String ATTR_NAME          = "name";
    protected static final String ATTR_START_TIME    = "start_time";
    protected static final String ATTR_STOP_TIME     = "stop_time";
    protected static final String ATTR_TYPE          = "type";
    protected static final String ATTR_VERSION       = "version";

    public StateWriter(String path, long currentTime, long startTime, long stopTime, String name, String ebsCounter, Gatekeeper gatekeeper) throws IOException
    {
        XMLGenerator xml = null;
        try
        {
            xml = XMLGenerator.create(new File(path, "state.xml"));
            xml.startDocument();
            xml.startEmptyTag(TAG_STATE);
            // The community_edition attribute appears only when the gatekeeper reports that
            // licence; otherwise it is absent rather than false.
            if (gatekeeper.hasCommunityEditionLicense())
            {
                xml.addAttribute(ATTR_COMMUNITY_EDITION, true);
            }
            xml.addAttribute(ATTR_VERSION, Database.CURRENT_VERSION);
            xml.addAttribute(ATTR_CREATED, currentTime);
            xml.addAttribute(ATTR_START_TIME, startTime);
            xml.addAttribute(ATTR_STOP_TIME, stopTime);
            xml.addAttribute(ATTR_NAME, name);
            // Goes through addAttributeNotEmpty; StateReader.hasEBS treats a missing or empty
            // value alike.
            xml.addAttributeNotEmpty(ATTR_EBS_COUNTER, ebsCounter);
            xml.endDocument();
        }
        finally
        {
            // Closed even when a write fails.
            if (xml != null) xml.close();
        }
    }
}
