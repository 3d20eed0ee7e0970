/*
 * Reads the report's channels XML once, in the constructor, into an AnnotationDataStructure that
 * the getter hands out. Nested loops walk the channels, thread, group and channel elements. Each
 * loop is bounded by a marker taken on its parent, so an inner loop stops at the parent's end.
 * Unknown elements are skipped. An IOException is logged and leaves whatever was added before it.
 */
package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The names of the annotation channels and groups of each thread:
 * report/annotate/channels.xml as ChannelsWriter writes it (channels / thread id /
 * group name number / channel name number).
 */
public class ChannelsFile
{
    private static final String FILE = "annotate/channels.xml"; //$NON-NLS-1$
    private static final String TAG_CHANNELS = "channels"; //$NON-NLS-1$
    private static final String TAG_THREAD = "thread"; //$NON-NLS-1$
    private static final String TAG_GROUP = "group"; //$NON-NLS-1$
    private static final String TAG_CHANNEL = "channel"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_NUMBER = "number"; //$NON-NLS-1$

    /**
     * Created up front, so the getter returns a structure even when the file is missing or
     * unreadable.
     */
    private final @NonNull AnnotationDataStructure m_structure = new AnnotationDataStructure();

    /**
     * Reads the file of the report in _reportDirectory; a missing or broken file leaves
     * no channels.
     */
    public ChannelsFile(final @NonNull File _reportDirectory)
    {
        final File file = new File(_reportDirectory, FILE);
        if (!file.isFile())
        {
            // A missing file is not an error: the structure stays empty and nothing is logged.
            return;
        }
        try (XMLParser parser = XMLParser.create(file))
        {
            String tag;
            while ((tag = parser.nextTag()) != null)
            {
                if (TAG_CHANNELS.equals(tag))
                {
                    readChannels(parser);
                }
                else
                {
                    parser.skip();
                }
            }
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to read " + file, e); //$NON-NLS-1$
        }
    }

    private void readChannels(final @NonNull XMLParser _parser) throws IOException
    {
        // The marker is taken on the channels element, so nextTag(channelsEnd) returns null at its
        // end instead of reading on into sibling elements.
        final String channelsEnd = _parser.getMarker();
        String tag;
        while ((tag = _parser.nextTag(channelsEnd)) != null)
        {
            if (!TAG_THREAD.equals(tag))
            {
                _parser.skip();
                continue;
            }
            // This thread id applies to every group and channel nested below it.
            final int utid = _parser.getIntegerAttribute(ATTR_ID);
            final String threadEnd = _parser.getMarker();
            while ((tag = _parser.nextTag(threadEnd)) != null)
            {
                if (!TAG_GROUP.equals(tag))
                {
                    _parser.skip();
                    continue;
                }
                final int group = _parser.getIntegerAttribute(ATTR_NUMBER);
                final String groupName = _parser.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
                // An empty or absent group name is not recorded, but the group's channels are
                // still linked to its number below.
                if (!groupName.isEmpty())
                {
                    m_structure.addGroupName(utid, group, groupName);
                }
                final String groupEnd = _parser.getMarker();
                while ((tag = _parser.nextTag(groupEnd)) != null)
                {
                    if (TAG_CHANNEL.equals(tag))
                    {
                        final int channel = _parser.getIntegerAttribute(ATTR_NUMBER);
                        // Unlike group names, channel names are stored even when empty, because
                        // the default is the empty string.
                        m_structure.addChannelName(utid, channel, _parser.getAttribute(ATTR_NAME, "")); //$NON-NLS-1$
                        // Ties the channel to its enclosing group within this thread. A channel
                        // listed under two groups is linked twice.
                        m_structure.link(utid, channel, group);
                    }
                    // Every child of a group, channel or not, is skipped once handled, as the
                    // other loops do with unknown tags.
                    _parser.skip();
                }
            }
        }
    }

    public @NonNull AnnotationDataStructure getAnnotationDataStructure()
    {
        return m_structure;
    }
}
