package com.belbelio.streamline.analysis.session;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.plugin.AnalysisInput;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads and writes the session's warnings as warnings.xml
 */
public class WarningsXML {
	// Warnings XML
	private static final String FILENAME = "warnings.xml"; //$NON-NLS-1$
	private static final String TAG_WARNINGS = "warnings"; //$NON-NLS-1$
	private static final String TAG_WARNING = "warning"; //$NON-NLS-1$
	
	/**
	 * Write warnings file to disk warnings.xml
	 * @param warningItemArray - ArrayList of WarningItems
	 * @param outputPath - path to output directory
	 */
	public static void writeWarningsFile(ArrayList<WarningItem> warningItemArray, String outputPath) {
		// Any failure, including a missing directory, is sent to the plugin log rather than thrown
		// to the caller.
		try {
			File file = new File(outputPath);
			file = new File(file, FILENAME);
			XMLGenerator xml = null;				
			try {
				xml = XMLGenerator.create(file);
				xml.startDocument();
				xml.startTag(TAG_WARNINGS);
				
				// Each item writes its own element inside the single warnings root, so an empty
				// list still produces an empty root element.
				for (WarningItem warning : warningItemArray) {						
					warning.save(xml);					
				}			
				
				xml.endTag();
				xml.endDocument(); 
			} finally {				
				// xml stays null if create failed; otherwise the generator is closed even when a
				// save throws.
				if (xml != null) {
					xml.close();
				}			
			}
		} catch (Exception exception) {
			StreamlinePlugin.error(exception);
		}				
	}
	
	/**
	 * Load warnings file from disk warnings.xml
	 * Handy for loading a warning file without Warnings class requirement
	 * @param inputPath - path to session directory
	 */
	public static ArrayList<WarningItem> loadWarningsFile(String inputPath) {		
		// The result is never null: a missing or unreadable file gives an empty list, and a
		// failure midway keeps the items read so far.
		ArrayList<WarningItem> warningArray = new ArrayList<WarningItem>();
		
		try {
			File file = new File(inputPath);
			file = new File(file, FILENAME);
			XMLParser xml = XMLParser.create(file);
			
			String tag;
			while ((tag = xml.nextTag()) != null) {
				if (TAG_WARNINGS.equals(tag)) {
					final String marker = xml.getMarker();
					// nextTag(marker) stops at the end of the warnings element, so only its direct
					// children are read; other tags are skipped whole.
					while ((tag = xml.nextTag(marker)) != null) {
						if (TAG_WARNING.equals(tag)) {
							WarningItem warning = new WarningItem(xml);
							warningArray.add(warning);
						} else {
							xml.skip();

						}
					}
				}
			}			
		} catch (Exception exception) {
	        //No warnings XML File... not an error
		}
		return warningArray;
	}
	
	/**
	 * Overloaded method for loading warnings files from filesystem
	 * @param warnings - Warnings object 
	 * @param analysisInput - AnalysisInput object
	 */
	public static void loadWarningsFile(Warnings warnings, AnalysisInput analysisInput) {		
		// Same parsing as the path overload, but the session directory comes from the input's URI
		// and items are appended to warnings.
		try {
			File file = new File(EditorInputUtils.getURI(analysisInput));
			file = new File(file, FILENAME);
			XMLParser xml = XMLParser.create(file);
			
			String tag;
			while ((tag = xml.nextTag()) != null) {
				if (TAG_WARNINGS.equals(tag)) {
					final String marker = xml.getMarker();
					while ((tag = xml.nextTag(marker)) != null) {
						if (TAG_WARNING.equals(tag)) {
							WarningItem warning = new WarningItem(xml);
							warnings.addWarningItem(warning);
						} else {
							xml.skip();
	
						}
					}
				}
			}
		} catch (Exception exception) {
	        //No warnings XML File... not an error
		}		
	}	
}
