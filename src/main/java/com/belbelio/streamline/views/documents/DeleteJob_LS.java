/*
 * Loads the delete job's localized title and messages once, at class initialization. It stacks the
 * base .properties file under ever more specific default-locale files, later files overriding
 * earlier ones, and substitutes a warning text for any key none of them defines. Several of the
 * messages are MessageFormat patterns that DeleteJob fills with a count or a path.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class DeleteJob_LS {
	static final String DELETING_X_DIRECTORIES;
	static final String DELETING_X_FILES;
	static final String DELETING_X_STREAMLINE_FILES;
	static final String TITLE;
	static final String UNABLE_TO_DELETE_FILE;
	static final String UNABLE_TO_REMOVE_DIRECTORY;

	static {
		// Build the candidate suffixes from the least to the most specific locale
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<>(4);
		while (true) {
			// Each shorter locale prefix is inserted at the front, so the list ends with the most
			// specific file.
			variants.add(0, "_" + nl + ".properties");
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");

		String root = DeleteJob_LS.class.getName().replace('.', '/');
		ClassLoader loader = DeleteJob_LS.class.getClassLoader();
		Properties props = null;
		// Each more specific bundle uses the previous one as its defaults
		for (String extension : variants) {
			String variant = root + extension;
			InputStream input = loader != null ? loader.getResourceAsStream(variant)
					: ClassLoader.getSystemResourceAsStream(variant);
			if (input == null) {
				continue;
			}
			try {
				// Chaining through the defaults lets a specific file define only the keys it
				// changes.
				props = new Properties(props);
				props.load(input);
			} catch (IOException e) {
				System.err.println("Error: Unable to load resource bundle: " + variant);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		// With no file found, every field receives the warning text.
		if (props == null) {
			props = new Properties();
		}

		DELETING_X_DIRECTORIES = getLocalizedMessage("DELETING_X_DIRECTORIES", props);
		DELETING_X_FILES = getLocalizedMessage("DELETING_X_FILES", props);
		DELETING_X_STREAMLINE_FILES = getLocalizedMessage("DELETING_X_STREAMLINE_FILES", props);
		TITLE = getLocalizedMessage("TITLE", props);
		UNABLE_TO_DELETE_FILE = getLocalizedMessage("UNABLE_TO_DELETE_FILE", props);
		UNABLE_TO_REMOVE_DIRECTORY = getLocalizedMessage("UNABLE_TO_REMOVE_DIRECTORY", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		// The fallback text names the key and this class, so a missing message is visible in the
		// UI.
		return properties.getProperty(key,
				"Warning: Missing message for " + key + " in: " + DeleteJob_LS.class.getName());
	}
}
