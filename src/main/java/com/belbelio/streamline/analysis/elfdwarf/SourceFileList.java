package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A collection of source file paths.
 */
public class SourceFileList extends ArrayList<String> {
	/** XML tag for the sources root element */
	public static final String TAG_SOURCES = "sources";

	/** XML tag for a source element */
	public static final String TAG_SOURCE = "source";
	/** XML attribute for the modification time */
	public static final String ATTR_MODIFIED = "modified";
	/** XML attribute for a path */
	public static final String ATTR_PATH = "path";
	/** XML attribute for the format version */
	private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	
	/**
	 * Writes a list of sources to an XML file.
	 * @param path - path where the file is to be written
	 * @param input - file whose source files are written
	 */
	public void write(File path, File input) throws IOException {

		// Writes "sources.xml" inside the directory path. The root holds format version 1, the
		// canonical path of input and its modified time, then one empty source element per list
		// entry, in list order.
		XMLGenerator xml = null;
		try {
			String inputPath = input.getCanonicalPath();

			File f = new File(path.getCanonicalPath(), "sources.xml");
			xml = XMLGenerator.create(f);

			xml.startDocument();

			xml.startTag(TAG_SOURCES);
			xml.addAttribute(ATTR_VERSION, 1);
			xml.addAttribute(ATTR_PATH, inputPath);
			xml.addAttribute(ATTR_MODIFIED, FileUtils.getModifiedTime(inputPath));

			int size = size();
			for (int i = 0; i < size; i++) {
				// The path attribute attaches to the empty element just opened, so no endTag is
				// needed per source.
				xml.startEmptyTag(TAG_SOURCE);
				xml.addAttribute(ATTR_PATH, get(i));
			}
			xml.endTag();
			xml.endDocument();
		}
		finally {
			// xml is null when canonicalising or creating the file fails; otherwise it is closed
			// even if writing throws.
			if (xml != null)
				xml.close();
		}
	}
}
