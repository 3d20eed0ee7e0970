/*
 * Loads the ReportProcessor message strings once, when the class is initialized, from properties
 * resources named after this class. The static block builds a list of locale variants ordered from
 * least to most specific, and loads each resource it finds as a Properties layer whose defaults
 * are the previous layer. It then reads every constant through getLocalizedMessage. A key absent
 * from all layers yields a warning text naming the key and this class instead of failing.
 */
package com.belbelio.streamline.plugin.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Externalized strings for ReportProcessor
 */
class ReportProcessor_LS {

	/**
	 * Falls back to a warning string built from the key and this class name, so a missing key
	 * never yields null.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(ReportProcessor_LS.class.getName()).toString());
	}

	static final String ANALYSIS_FILE;
	static final String BAD_FILE_CONTENT_ERROR;
	static final String BAD_FILE_ERROR;
	static final String BOOKMARK;
	static final String BOOKMARK_TITLE;
	static final String CALL_CHAIN_TITLE;
	static final String FUNCTIONS_TITLE;
	static final String LOG_TITLE;
	static final String NO_FILES_ERROR;
	static final String NO_STARTING_BOOKMARK_FOUND;
	static final String PER;
	static final String REPORT_ERROR;
	static final String STACK_TITLE;
	static final String TIME;
	static final String TIMELINE_PROGRESS_TITLE;
	static final String TIME_RANGE;
	static final String TIME_TITLE;
	static final String UNABLE_TO_LOAD_TEMPLATE;

	static {
		// initialize resource bundles

		{
			// For locale en_US the loop inserts "_en_US.properties" at the front, trims to "en",
			// then inserts "_en.properties" in front of it, and stops when no underscore remains.
			String nl = Locale.getDefault()
			        .toString();
			ArrayList<String> variants = new ArrayList<String>(4);
			while (true) {
				variants.add(0,
						new StringBuilder("_").append(nl)
						        .append(".properties")
						        .toString());
				int lastSeparator = nl.lastIndexOf('_');
				if (lastSeparator == -1) {
					break;
				}
				nl = nl.substring(0,
						lastSeparator);
			}
			// Placing the base file first gives the order base, language, then
			// language-with-country.
			variants.add(0,
					".properties");
			// Resource path relative to the class loader root, with package dots turned into
			// slashes.
			final String root = ReportProcessor_LS.class.getName()
			        .replace('.',
							'/');
			ClassLoader loader = ReportProcessor_LS.class.getClassLoader();
			Properties props = null;
			Iterator<String> i = variants.iterator();
			while (i.hasNext()) {
				String extension = i.next();
				String variant = new StringBuilder(String.valueOf(root)).append(extension)
				        .toString();
				// Without a class loader, the lookup goes to the system class loader's resources.
				InputStream input = loader != null ? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);
				if (input != null) {
					try {
						// Each newly found file wraps the previous layer as its defaults, so the
						// more specific variant overrides keys while less specific files still
						// supply the rest.
						props = new Properties(props);
						props.load(input);
					}
					catch (IOException ioe) {
						System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(variant)
						        .toString());
					}
					finally {
						try {
							input.close();
						}
						catch (IOException ioe) {
							// ignored on close
						}
					}
				}
			}
			// When no resource was found, every constant below becomes its warning text.
			if (props == null) {
				props = new Properties();
			}

			ANALYSIS_FILE = getLocalizedMessage("ANALYSIS_FILE",
					props);
			BAD_FILE_CONTENT_ERROR = getLocalizedMessage("BAD_FILE_CONTENT_ERROR",
					props);
			BAD_FILE_ERROR = getLocalizedMessage("BAD_FILE_ERROR",
					props);
			BOOKMARK = getLocalizedMessage("BOOKMARK",
					props);
			BOOKMARK_TITLE = getLocalizedMessage("BOOKMARK_TITLE",
					props);
			CALL_CHAIN_TITLE = getLocalizedMessage("CALL_CHAIN_TITLE",
					props);
			FUNCTIONS_TITLE = getLocalizedMessage("FUNCTIONS_TITLE",
					props);
			LOG_TITLE = getLocalizedMessage("LOG_TITLE",
					props);
			NO_FILES_ERROR = getLocalizedMessage("NO_FILES_ERROR",
					props);
			NO_STARTING_BOOKMARK_FOUND = getLocalizedMessage("NO_STARTING_BOOKMARK_FOUND",
					props);
			PER = getLocalizedMessage("PER",
					props);
			REPORT_ERROR = getLocalizedMessage("REPORT_ERROR",
					props);
			STACK_TITLE = getLocalizedMessage("STACK_TITLE",
					props);
			TIME = getLocalizedMessage("TIME",
					props);
			TIMELINE_PROGRESS_TITLE = getLocalizedMessage("TIMELINE_PROGRESS_TITLE",
					props);
			TIME_RANGE = getLocalizedMessage("TIME_RANGE",
					props);
			TIME_TITLE = getLocalizedMessage("TIME_TITLE",
					props);
			UNABLE_TO_LOAD_TEMPLATE = getLocalizedMessage("UNABLE_TO_LOAD_TEMPLATE",
					props);
		}
	}
}
