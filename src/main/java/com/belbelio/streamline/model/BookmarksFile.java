package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 ** The <code>bookmarks.xml</code> file.
 **/
public class BookmarksFile
{
	// Tags
	public static final String FILENAME = "bookmarks.xml"; //$NON-NLS-1$
    public static final String TAG_BOOKMARKS = "bookmarks"; //$NON-NLS-1$

    // Instance data
    private Analysis mAnalysis;
    private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();

    // Methods

    /**
     * Create a new <code>bookmarks.xml</code> instance.
     * @param analysis	The parent <code>analysis.xml</code> instance.
     */
	public BookmarksFile(Analysis analysis)
    {
    	mAnalysis = analysis;

    	// Parse the bookmarks file
    	XMLParser in = null;
    	try
    	{
        	// bookmarks.xml sits in the directory named by the analysis input's URI.
        	File file = new File(EditorInputUtils.getURI(analysis.getInput()));
        	file = new File(file, FILENAME);
    		in = XMLParser.create(file);
			String tag;
			while ((tag = in.nextTag()) != null)
			{
			    // Only bookmark elements directly inside a bookmarks element are read; any other
			    // tag is skipped.
			    if (TAG_BOOKMARKS.equals(tag))
			    {
				    String marker = in.getMarker();

				    // The marker confines this loop to the children of the bookmarks element.
				    while ((tag =in.nextTag(marker)) != null)
				    {
				    	if (Bookmark.TAG_BOOKMARK.equals(tag))
					    {
				    		Bookmark bookmark = new Bookmark(in);
				    		mBookmarks.add(bookmark);
					    }
				    	else
				    	{
				    		in.skip();
				    	}
				    }
			    }
			    else
			    {
			    	in.skip();
			    }
			}
    	}
    	catch (Exception e)
    	{
    		// Ignore and return an empty bookmarks file
    	}
    	finally
    	{
    		// Runs even after a failure; any failure, including a missing file, ends parsing and
    		// keeps the bookmarks read so far.
    		FileUtils.ignoredClose(in);
    	}
    }

    /**
     * Get the array of bookmarks.
     * @return The {@link ArrayList} of bookmarks.
     */
    public ArrayList<Bookmark> getBookmarks()
    {
    	// This is the live list; changes reach disk only through save.
    	return mBookmarks;
    }

    /**
     * Save the <code>bookmarks.xml</code> file.
     */
	public void save()
    {
    	try
    	{
    		// Build the XML file
        	File file = new File(EditorInputUtils.getURI(mAnalysis.getInput()));
        	file = new File(file, FILENAME);

        	// An empty list deletes the file rather than writing an empty one.
        	if (mBookmarks.isEmpty())
	    	{
        		FileUtils.getFile(file).delete();
	    	}
	    	else
	    	{
        		// Sorts the live list in place, so the file and callers both see timestamp order.
        		Collections.sort(mBookmarks);

        		// Dump data to the XML bookmarks file
	    		XMLGenerator xml = null;
	    		try
	    		{
	    			xml = XMLGenerator.create(file);
	    			xml.startDocument();
	    			xml.startTag(TAG_BOOKMARKS);
	    			for (Bookmark bookmark : mBookmarks)
	    			{
	    				bookmark.save(xml);
	    			}
	    			xml.endTag();
	    			xml.endDocument();
	    		}
	    		finally
	    		{
	    			// The generator is closed even when writing fails; failures go to
	    			// StreamlinePlugin.error.
	    			if (xml != null)
	    			{
	    				xml.close();
	    			}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		StreamlinePlugin.error(e);
    	}
    }
}
