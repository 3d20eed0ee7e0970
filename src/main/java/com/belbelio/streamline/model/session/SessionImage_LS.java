/*
 * Holds localized validation messages about a session image path, loaded once when the class
 * initializes and read through its static constants. Properties files for the base name and each
 * level of the default locale are layered so that more specific files override general ones, and
 * every key absent from all of them becomes a warning string.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class SessionImage_LS {
	static final String MUST_BE_FILE;
	static final String MUST_EXIST_AND_BE_READABLE;
	static final String MUST_MATCH_DATABASE;
	static final String MUST_SPECIFY_PATH;
	static {
		String localeName = Locale.getDefault().toString();
		final List<String> bundleNames = new ArrayList<String>(4);
		// most specific locale variant ends up last so it overrides the others
		while (true) {
			// Prepending at index 0 reverses the trimming order, so the full locale name stays
			// last and is loaded last.
			bundleNames.add(0, '_' + localeName + ".properties");
			final int lastSeparator = localeName.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			localeName = localeName.substring(0, lastSeparator);
		}
		bundleNames.add(0, ".properties");
		final String resName = SessionImage_LS.class.getName().replace('.', '/');
		final ClassLoader loader = SessionImage_LS.class.getClassLoader();
		Properties properties = null;
		for (final String resourceBundleName: bundleNames) {
			final String resource = resName + resourceBundleName;
			final InputStream in = loader != null
					? loader.getResourceAsStream(resource)
					: ClassLoader.getSystemResourceAsStream(resource);
			if (in != null) {
				try {
					// Chaining keeps all earlier files reachable as defaults while this file's
					// entries take precedence.
					properties = new Properties(properties);
					properties.load(in);
				}
				catch (final IOException ioex) {
					System.err.println("Error: Unable to load resource bundle: " + resource);
				}
				finally {
					try {
						in.close();
					}
					catch (final IOException ioex) {}
				}
			}
		}
		// An empty set here still lets every lookup below return its warning default.
		if (properties == null) {
			properties = new Properties();
		}
		MUST_BE_FILE = getLocalizedMessage("MUST_BE_FILE", properties);
		MUST_EXIST_AND_BE_READABLE = getLocalizedMessage("MUST_EXIST_AND_BE_READABLE", properties);
		MUST_MATCH_DATABASE = getLocalizedMessage("MUST_MATCH_DATABASE", properties);
		MUST_SPECIFY_PATH = getLocalizedMessage("MUST_SPECIFY_PATH", properties);
	}

	private static final String getLocalizedMessage(
			final String key,
			final Properties properties
	) {
		// The fallback names the key and this class, which makes a missing translation visible in
		// the text shown.
		return properties.getProperty(key, "Warning: Missing message for " + key
				+ " in: " + SessionImage_LS.class.getName());
	}
}
