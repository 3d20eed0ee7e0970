/*
 * Holds a bookmark's timestamp, colour and title, and reads and writes a capture's bookmark list
 * as XML. The colour is stored as one integer, with red in bits 16 to 23, green in bits 8 to 15
 * and blue in bits 0 to 7, and load unpacks it the same way. Both load and save log failures
 * through CommonPlugin.info instead of throwing. load returns whatever it gathered before a
 * failure, sorted by timestamp through compareTo.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.collections.ITimeStampedData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

/**
 * A user's mark at a time in the capture. A capture's bookmarks live in its
 * bookmarks.xml: &lt;bookmarks&gt;&lt;bookmark timestamp=".." color="0xRRGGBB as int" title=".."/&gt;...
 */
public class Bookmark implements Comparable<Bookmark>, ITimeStampedData
{
    private static final String TAG_BOOKMARKS = "bookmarks"; //$NON-NLS-1$
    private static final String TAG_BOOKMARK = "bookmark"; //$NON-NLS-1$
    private static final String ATTR_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    private static final String ATTR_COLOR = "color"; //$NON-NLS-1$
    private static final String ATTR_TITLE = "title"; //$NON-NLS-1$

    private final long m_timestamp;
    private final @NonNull RGB m_rgb;
    private final @NonNull String m_title;

    public Bookmark(final long _timestamp, final @NonNull RGB _rgb, final String _title)
    {
        m_timestamp = _timestamp;
        m_rgb = _rgb;
        // A null title is stored as "", so getTitle never returns null.
        m_title = _title == null ? "" : _title; //$NON-NLS-1$
    }

    /**
     * The bookmarks in _file, sorted by time; none when the file is missing or unreadable.
     */
    public static @NonNull List<Bookmark> load(final @NonNull File _file)
    {
        final List<Bookmark> result = new ArrayList<>();
        // A missing file gives an empty list without trying to open it.
        if (!CommonFileUtils.exists(_file))
        {
            return result;
        }
        try (XMLParser in = XMLParser.create(_file))
        {
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                // Top-level elements other than bookmarks are skipped whole.
                if (!TAG_BOOKMARKS.equals(tag))
                {
                    in.skip();
                    continue;
                }
                // The marker bounds the inner loop, which reads children until nextTag(marker)
                // returns null.
                final String marker = in.getMarker();
                while ((tag = in.nextTag(marker)) != null)
                {
                    if (TAG_BOOKMARK.equals(tag))
                    {
                        // A missing timestamp reads as 0, and a missing colour reads as 0, which
                        // unpacks to black.
                        final long timestamp = in.getLongAttribute(ATTR_TIMESTAMP, 0);
                        final int color = in.getIntegerAttribute(ATTR_COLOR, 0);
                        final String title = in.getAttribute(ATTR_TITLE, ""); //$NON-NLS-1$
                        // For example, 16744448 (0xFF8000) unpacks to red 255, green 128 and blue
                        // 0.
                        result.add(new Bookmark(timestamp,
                                new RGB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff), title));
                    }
                    // skip is called after every child, bookmark or not.
                    in.skip();
                }
            }
        }
        catch (final Exception e)
        {
            CommonPlugin.info("Unable to read bookmarks from " + _file, e); //$NON-NLS-1$
        }
        // Collections.sort is stable, so bookmarks with the same timestamp keep their order from
        // the file.
        Collections.sort(result);
        return result;
    }

    /**
     * Writes _bookmarks to _file.
     */
    public static void save(final @NonNull File _file, final @NonNull List<Bookmark> _bookmarks)
    {
        try (XMLGenerator xml = XMLGenerator.create(_file))
        {
            xml.startDocument();
            xml.startTag(TAG_BOOKMARKS);
            for (final Bookmark bookmark : _bookmarks)
            {
                xml.startEmptyTag(TAG_BOOKMARK);
                xml.addAttribute(ATTR_TIMESTAMP, bookmark.m_timestamp);
                // Each channel is masked to 8 bits before shifting, so RGB(255, 128, 0) packs to
                // 0xFF8000.
                xml.addAttribute(ATTR_COLOR, ((bookmark.m_rgb.red & 0xff) << 16) | ((bookmark.m_rgb.green & 0xff) << 8)
                        | (bookmark.m_rgb.blue & 0xff));
                // An empty title is left out, and load reads a missing title back as "".
                xml.addAttributeNotEmpty(ATTR_TITLE, bookmark.m_title);
            }
            xml.endTag();
            xml.endDocument();
        }
        catch (final IOException e)
        {
            CommonPlugin.info("Unable to save bookmarks to " + _file, e); //$NON-NLS-1$
        }
    }

    @Override
    public long getTimestamp()
    {
        return m_timestamp;
    }

    public @NonNull RGB getRGB()
    {
        return m_rgb;
    }

    public @NonNull String getTitle()
    {
        return m_title;
    }

    @Override
    public int compareTo(final Bookmark _other)
    {
        // Ordering depends only on the timestamp; colour and title play no part.
        return Long.compare(m_timestamp, _other.m_timestamp);
    }
}
