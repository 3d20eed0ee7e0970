/*
 * Loads per-call-path profile data for an analysis from two files under the editor input. The
 * first is an XML file whose profile element lists link entries with an id and a name. The second
 * is a little-endian binary file of fixed-size records, each an int id and a long self time. Both
 * files resolve ids through the call-chain map of the analysis's call chains file, so that map
 * must already be filled when the constructor runs. The constructor reads the XML first and the
 * binary file second, and it gives the progress tracker a byte-counting stream for each file.
 */
package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.ui.IEditorInput;

public class ProfileFile {

    public static final String STATIC_FILENAME = "profile/callpaths.xml"; //$NON-NLS-1$
    
    public static final String DYNAMIC_FILENAME = "profile/metrics/callpaths.bin"; //$NON-NLS-1$
	
	public static final String TAG_PROFILE = "profile"; //$NON-NLS-1$
    
    public static final String ATTR_ID = "id"; //$NON-NLS-1$
    
    /**
     * Size of one binary record: 4 bytes for the int id plus 8 bytes for the long self time, so 12
     * bytes.
     */
    private static final int DYNAMIC_DATA_SIZE = Integer.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE;

    /**
     * Sum of both file sizes in bytes, used to size progress reporting; File.length gives 0 for a
     * missing file, so an absent binary file adds nothing.
     */
    public static long computeLoadSize(IEditorInput baseInput) {
        return getStaticFile(baseInput).length() + getDynamicFile(baseInput).length();
    }
    
    private static File getStaticFile(IEditorInput baseInput) {
        return Analysis.getFile(baseInput, STATIC_FILENAME);
    }
    
    private static File getDynamicFile(IEditorInput baseInput) {
        return Analysis.getFile(baseInput, DYNAMIC_FILENAME);
    }
	
    private Analysis mAnalysis;

    private File mStaticFile, mDynamicFile;
	
    public ProfileFile(final Analysis analysis, IEditorInput baseInput, ProgressTracker tracker) throws IOException, InterruptedException {
    	mAnalysis = analysis;
        mStaticFile = getStaticFile(baseInput);
        mDynamicFile = getDynamicFile(baseInput);
        
    	tracker.setSubTaskTitle(ProfileFile_LS.PROFILE);
        
        XMLParser in = null;
        try {
            // The counting wrapper lets the tracker measure progress by the number of bytes the
            // parser has consumed.
            CountedInputStream countStaticIn = new CountedInputStream(FileUtils.openFile(mStaticFile));
            tracker.setProgressProvider(countStaticIn);
            
            in = XMLParser.create(countStaticIn);
            
            String tag;
            // Only top-level profile elements are read; any other element is skipped together with
            // its children.
            while ((tag = in.nextTag()) != null) {
            	if (TAG_PROFILE.equals(tag)) {
            		loadLinks(in, tracker);
            	}
            	else {
            		in.skip();
            	}
            	
            	tracker.update();
            }
        }
        finally {
            // Runs even when parsing throws, so the parser is closed before the exception
            // propagates.
            FileUtils.ignoredClose(in);
        }
        
        tracker.update();
        
        LittleEndianDataInputStream dynamicIn = null;
        try {
            CountedInputStream countDynamicIn = new CountedInputStream(FileUtils.openFile(mDynamicFile));
            tracker.setProgressProvider(countDynamicIn);
            
            dynamicIn = new LittleEndianDataInputStream(countDynamicIn);
            
            // A FileNotFoundException while opening or reading this file is caught and ignored, so
            // the binary file is optional; other IOExceptions still propagate.
            loadDynamic(dynamicIn, tracker);
        }
        catch (FileNotFoundException e) {
        }
        finally {
            if (dynamicIn != null) {
                try {
                    dynamicIn.close();
                }
                catch (IOException e) {
                }
            }
        }
        tracker.update();
        
        // Clears the progress source so the tracker no longer reads from the closed stream.
        tracker.setProgressProvider(null);
    }
    
    private void loadLinks(XMLParser in, ProgressTracker tracker) throws IOException, InterruptedException {
        TIntObjectHashMap<CallPath> callChainLinksByID = mAnalysis.getCallChainsFile().getCallChainLinksByID();
    	
    	// With an empty map no id could resolve, so the whole profile element is skipped unread.
    	if (callChainLinksByID.size() == 0) {
            in.skip();
    	}
    	else {
    	    CallPath link = null;
            // The marker bounds nextTag to the children of the current profile element, so the
            // loop ends at its closing tag.
            String marker = in.getMarker();
            String tag;
            while ((tag = in.nextTag(marker)) != null) {
                if ("link".equals(tag)) { //$NON-NLS-1$
                    // A missing id attribute yields -1, which throws the IOException below unless
                    // the map has an entry for -1.
                    int id = in.getIntegerAttribute(ATTR_ID, -1);
                    link = callChainLinksByID.get(id);
                    if (link == null) {
                        throw new IOException(MessageFormat.format(ProfileFile_LS.INVALID_ID, id));
                    }
                    String name = in.getAttribute("name"); //$NON-NLS-1$
                    link.load(name);
                }
                
                // Called after every child, link or not, so each child's remaining content is
                // consumed before the next tag is read.
                in.skip();
                tracker.update();
            }
    	}
    }

    private void loadDynamic(LittleEndianDataInputStream dynamicIn, ProgressTracker tracker) throws IOException, InterruptedException {
        TIntObjectHashMap<CallPath> callChainLinksByID = mAnalysis.getCallChainsFile().getCallChainLinksByID();
        
        // The record count comes from the file length, not from an end marker: a 120-byte file
        // gives 10 records, and a 125-byte file also gives 10 with the last 5 bytes unread.
        int count = (int) (mDynamicFile.length() / DYNAMIC_DATA_SIZE);
        for (int i = 0; i < count; i++) {
            int id = dynamicIn.readLEInt();
            long selfTime = dynamicIn.readLELong();
            
            // Updates on records 0, 1000, 2000 and so on, which limits tracker calls on large
            // files.
            if (tracker != null && i % 1000 == 0) {
                tracker.update();
            }
            
            CallPath link = callChainLinksByID.get(id);
            if (link == null) {
                throw new IOException(MessageFormat.format(ProfileFile_LS.INVALID_ID, id));
            }
            
            // Called once per record, so an id that appears in several records passes each of its
            // times to the same path.
            link.addSelfTime(selfTime);
        }
    }
}
