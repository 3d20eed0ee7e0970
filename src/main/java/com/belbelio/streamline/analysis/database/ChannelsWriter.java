/*
 * Writes channels.xml in one pass inside the constructor, nesting groups under each annotated
 * thread and channels under each group. For each group it walks all of the thread's channels and
 * keeps only those that containsChannel places in that group. The output therefore depends only on
 * what AnnotationDataStructure reports. The generator is closed in the finally block whether or
 * not writing succeeds.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;

import java.io.File;
import java.io.IOException;

public class ChannelsWriter {

    protected static final String TAG_CHANNELS = "channels";
    protected static final String ATTR_VERSION = "version";

    protected static final String TAG_THREAD = "thread";
    protected static final String ATTR_ID = "id";

    protected static final String TAG_GROUP = "group";
    protected static final String TAG_CHANNEL = "channel";

    protected static final String ATTR_NUMBER = "number";
    protected static final String ATTR_NAME = "name";

    public ChannelsWriter(String path, AnnotationDataStructure annotations) throws IOException {
        XMLGenerator xml = null;
        try {
            xml = XMLGenerator.create(new File(path, "channels.xml")); //$NON-NLS-1$
            xml.startDocument();
            xml.startTag(TAG_CHANNELS);
            xml.addAttribute(ATTR_VERSION, 1);

            int[] threads = annotations.getUtids();
            for (int thread : threads) {
                xml.startTag(TAG_THREAD);
                xml.addAttribute(ATTR_ID, thread);

                int[] groups = annotations.getGroups(thread);
                for (int group : groups) {
                    xml.startTag(TAG_GROUP);

                    String groupName = annotations.getGroupName(thread, group);
                    // The name attribute is omitted for null or empty group names, while the
                    // number is always written.
                    if (groupName != null && !groupName.isEmpty()) {
                        xml.addAttribute(ATTR_NAME, groupName);
                    }
                    xml.addAttribute(ATTR_NUMBER, group);

                    // The same channel list is fetched for every group of a thread; filtering
                    // happens per channel below.
                    int[] channels = annotations.getChannels(thread);
                    for (int channel : channels) {
                        if (annotations.containsChannel(thread, channel, group)) {
                            // Channel names are written as given, without the empty check applied
                            // to group names.
                            xml.startEmptyTag(TAG_CHANNEL);

                            String channelName = annotations.getChannelName(thread, channel);
                            xml.addAttribute(ATTR_NAME, channelName);
                            xml.addAttribute(ATTR_NUMBER, channel);
                        }
                    }

                    xml.endTag(); // group
                }

                xml.endTag(); // thread
            }

            xml.endTag(); // channels
            xml.endDocument();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

}
