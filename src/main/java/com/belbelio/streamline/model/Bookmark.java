package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;

import java.io.IOException;

import org.eclipse.swt.graphics.RGB;

/**
 ** A bookmark in the bookmarks.xml file.
 **/
public class Bookmark implements Comparable<Bookmark>
{
	// XML tags and attributes
    public static final String TAG_BOOKMARK = "bookmark"; //$NON-NLS-1$
    public static final String ATTR_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    public static final String ATTR_COLOR = "color"; //$NON-NLS-1$
    public static final String ATTR_TITLE = "title"; //$NON-NLS-1$

    // Instance data
    private long mTimestamp;
    private RGB mColor;
    private String mTitle;

    // Methods

    /**
     * Create a new bookmark from the a parser.
     * @param in	The parser.
     */
    public Bookmark(XMLParser in) throws IOException
    {
		// A missing attribute gives timestamp 0, black and an empty title.
		mTimestamp = in.getLongAttribute(ATTR_TIMESTAMP, 0);

		int color = in.getIntegerAttribute(ATTR_COLOR, 0);
		// The color is a packed 0xRRGGBB int; 0x336699 gives red 0x33, green 0x66, blue 0x99.
		mColor = new RGB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);

		mTitle = in.getAttribute(ATTR_TITLE, ""); //$NON-NLS-1$

		// Consumes the rest of this element so the caller's loop resumes at the next tag.
		in.skip();
    }

    /**
     * Create a new bookmark.
     * @param timestamp		The bookmark's time stamp.
     * @param color			The bookmark's color.
     * @param title			The bookmark's title.
     */
	public Bookmark(long timestamp, RGB color, String title)
    {
    	mTimestamp = timestamp;
		// The color is kept as given; save dereferences it, so it must not be null.
		mColor = color;
		mTitle = title;
    }

    /**
     * Save the bookmark to a bookmark file.
     * @param xml	The XML generator to save to.
     */
    public void save(XMLGenerator xml) throws IOException
    {
        xml.startEmptyTag(TAG_BOOKMARK);
        xml.addAttribute(ATTR_TIMESTAMP, mTimestamp);
        // Packs back into the 0xRRGGBB layout the parsing constructor reads.
        xml.addAttribute(ATTR_COLOR, ((mColor.red & 0xff) << 16) | ((mColor.green & 0xff) << 8) | (mColor.blue & 0xff));
        // An empty title is omitted and read back as the empty string.
        xml.addAttributeNotEmpty(ATTR_TITLE, mTitle);
    }

    /**
     * Get the time stamp.
     * @return The time stamp.
     */
    public long getTimestamp()
    {
    	return mTimestamp;
    }

    /**
     * Get the bookmark's color.
     * @return The color.
     */
    public RGB getColor()
    {
    	return mColor;
    }

    /**
     * Get the bookmark's title.
     * @return The title.
     */
    public String getTitle()
    {
    	return mTitle;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Bookmark other)
    {
    	// Orders by timestamp, then by title ignoring case with numeric-aware comparison;
    	// comparing instead of subtracting avoids long overflow.
    	if (mTimestamp < other.mTimestamp)
    	{
    		return -1;
    	}
    	if (mTimestamp > other.mTimestamp)
    	{
    		return 1;
    	}
    	return NumericStringComparator.CASELESS_COMPARATOR.compare(mTitle, other.mTitle);
    }
}
