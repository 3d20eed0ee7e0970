package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;

/**
 * Produces a state file for elf/dwarf processing, which remembers critical details of the images
 * which have already been processed.
 * 
 */
public class ElfDwarfState {
	public static final String STATE_FILE = "state.xml";
	
	private static final int 	CURRENT_VERSION 	= 1;
	
	private static final String	TAG_STATE 			= "state";
	
	private static final String	ATTR_DEBUG_INFO 	= "debug_info";
	private static final String	ATTR_MODIFIED 		= "modified";
	private static final String	ATTR_VERSION 		= "version";
	
	/**
	 * Writes a state file.
	 * 
	 * @param path	Target path
	 * @param image	The image we're processing
	 * @param debugInfoEnabled If true, debug information is expected to be enabled.
	 * @throws IOException
	 */
    public static void write(final String path, final File image, boolean debugInfoEnabled) throws IOException {
        XMLGenerator xml = null;

        try {
            xml = XMLGenerator.create(new File(path, STATE_FILE));
            xml.startDocument();
            xml.startEmptyTag(TAG_STATE);
            xml.addAttribute(ATTR_VERSION, CURRENT_VERSION);
            // Modification time is stored in whole seconds, matching the division by 1000 in
            // isValid.
            xml.addAttribute(ATTR_MODIFIED, image.lastModified() / 1000);
            xml.addAttributeNot(ATTR_DEBUG_INFO, debugInfoEnabled, false);
            xml.endDocument();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }
    
    public static boolean exists(File outputPath) {
        return FileUtils.exists(new File(outputPath.getAbsolutePath(), STATE_FILE));
    }
    
    /**
     * Tries to read enough of a state file to determine whether the processed image has changed since last time
     * 
     * @param inputFile	Input file we're working with
     * @param outputPath Output target path
     * @param analyseDebugData Whether we are trying to get hold of debug data
     * @return true if the state file matches the input file and the debug data setting
     */
    public static boolean isValid(File inputFile, File outputPath, boolean analyseDebugData) {
        int     modified = 0;
        boolean debugInfo = false;

        XMLParser xml = null;
        try {
            xml = XMLParser.create(new File(outputPath.getAbsolutePath(), STATE_FILE));

            String tag;
            while ((tag = xml.nextTag()) != null) {
                if (TAG_STATE.equals(tag)) {
                    // Only the first state tag is read. If its version differs, modified stays 0
                    // and debugInfo stays false, which usually makes the check below fail.
                    if (xml.getIntegerAttribute(ATTR_VERSION, 0) == CURRENT_VERSION) {
                        modified = xml.getIntegerAttribute(ATTR_MODIFIED, 0);
                        debugInfo = xml.isAttributeSet(ATTR_DEBUG_INFO, false);
                    }
                    break;
                }

                xml.skip();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            FileUtils.ignoredClose(xml);
        }
        
        // A change in the debug-data setting alone is enough to invalidate the state.
        if (analyseDebugData != debugInfo) {
            return false;
        }

        // If the input file no longer exists, only the debug setting is compared and the state is
        // accepted.
        if (inputFile.exists()) {
            long lastModified = inputFile.lastModified() / 1000;
            if (modified != lastModified) {
                return false;
            }
        }
        
        return true;
    }
}
