/*
 * Stores and reads the crop start time as a single versioned crop element in an XML file. One
 * constructor takes the time directly; the other parses it from an XMLParser and always closes
 * that parser, even on failure. save writes the element with its version and start_time
 * attributes.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropXML {

    public static final String CROP_FILENAME = "crop.xml"; //$NON-NLS-1$

    private static final int VERSION = 1;
    private static final String TAG_CROP = "crop"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    private static final String ATTR_START_TIME = "start_time"; //$NON-NLS-1$

    private long mCropStartTime;

    /**
     * A time of zero or less leaves the field at its default 0.
     */
    public CropXML(long time) {
        if (time > 0) {
            mCropStartTime = time;
        }
    }

    public CropXML(XMLParser in) throws IOException {
        try {
            String marker = in.getMarker();
            String tag;
            // Scans the tags under the parser's current marker and stops when nextTag returns
            // null.
            while ((tag = in.nextTag(marker)) != null) {
                if (TAG_CROP.equals(tag)) {
                    // A missing version attribute reads as 0 and is therefore rejected like any
                    // version other than 1.
                    if (in.getIntegerAttribute(ATTR_VERSION, 0) != VERSION) {
                        throw new IOException("Captured XML version is not v1"); //$NON-NLS-1$
                    }
                    // A missing start_time reads as 0; if there are several crop tags, the last
                    // one wins.
                    mCropStartTime = in.getLongAttribute(ATTR_START_TIME, 0L);
                } else {
                    in.skip(); // skip over everything except for the crop tag
                }
            }
        } finally {
            // The parser belongs to this constructor and is closed on both normal and error paths.
            FileUtils.ignoredClose(in);
        }
    }

    public long getCropStartTime() {
        return mCropStartTime;
    }

    public void save(File file) throws IOException {
        XMLGenerator xml = null;
        try {
            xml = new XMLGenerator(new BufferedOutputStream(new FileOutputStream(file)));
            xml.startDocument();

            xml.startTag(TAG_CROP);
            {
                xml.addAttribute(ATTR_VERSION, VERSION);
                xml.addAttribute(ATTR_START_TIME, mCropStartTime);
            }
            xml.endTag();

            xml.endDocument();
        } finally {
            // Null means the generator was never created, so there is nothing to close.
            if (xml != null) {
                xml.close();
            }
        }
    }

}
