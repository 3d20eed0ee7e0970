/*
 * Loads localized message strings once, when the class is initialized. It reads .properties
 * resources named after the class and layers more specific locale files over less specific ones
 * through Properties defaults. Each message is then stored in a constant, and a missing key
 * becomes a warning text instead of null.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class SourceFile_LS {
	static
	{
		// Initialize from resource bundle
		Properties messages = null;
		// Turns the class name into a resource path, so the bundles sit beside the class with a
		// locale suffix.
		String baseName = SourceFile_LS.class.getName().replace('.', '/');
		ClassLoader loader = SourceFile_LS.class.getClassLoader();;
		String path;
		InputStream istream;

		// Load any matching resource bundles
		ArrayList<String> suffixes = new ArrayList<String>(4);
		// For locale "en_GB" the loop adds "_en_GB.properties" and then "_en.properties" at the
		// front; once ".properties" is also put first, loading runs base, "_en", "_en_GB".
		String qualifier = Locale.getDefault().toString();
		for (;;) {
			suffixes.add(0, "_" + qualifier + ".properties");
			int underscore = qualifier.lastIndexOf('_');
			if (underscore == -1) {
				break;
			} else {
				qualifier = qualifier.substring(0, underscore);
			}
		}
		suffixes.add(0, ".properties");
		for (String suffix : suffixes) {
			path = baseName + suffix;
			// Falls back to the system class loader when the class has none.
			istream = (loader != null) ? loader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
			if (istream != null) {
				try {
					// Each loaded file wraps the previous one as defaults, so a more specific file
					// overrides the keys it defines and inherits the rest.
					messages = new Properties(messages);
					messages.load(istream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + path);
				} finally {
					try {
						istream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// When no file was found, an empty set makes every constant the warning text.
		if (messages == null) {
			// Avoid null pointer exceptions if no messages loaded now
			messages = new Properties();
		}
		INVALID_DIRECTORY = getLocalizedMessage("INVALID_DIRECTORY", messages); //$NON-NLS-1$
		INVALID_IMAGE = getLocalizedMessage("INVALID_IMAGE", messages); //$NON-NLS-1$
		INVALID_NAME = getLocalizedMessage("INVALID_NAME", messages); //$NON-NLS-1$
		INVALID_SAMPLES_OFFSET = getLocalizedMessage("INVALID_SAMPLES_OFFSET", messages); //$NON-NLS-1$
		INVALID_SAMPLES_QUANTITY = getLocalizedMessage("INVALID_SAMPLES_QUANTITY", messages); //$NON-NLS-1$
		LOCATE_SOURCE_FILE_TITLE = getLocalizedMessage("LOCATE_SOURCE_FILE_TITLE", messages); //$NON-NLS-1$
	}

	static final String INVALID_DIRECTORY;
	static final String INVALID_IMAGE;
	static final String INVALID_NAME;
	static final String INVALID_SAMPLES_OFFSET;
	static final String INVALID_SAMPLES_QUANTITY;
	static final String LOCATE_SOURCE_FILE_TITLE;

	private static final String getLocalizedMessage(String key, Properties messages)
	{
		// The fallback names the key and the class, so an untranslated or missing message is
		// visible rather than null.
		return messages.getProperty(key, "Warning: Missing message for " + key + " in: " + SourceFile_LS.class.getName());
	}
}
