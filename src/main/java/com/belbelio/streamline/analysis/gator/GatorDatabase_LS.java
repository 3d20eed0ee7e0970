/*
 * Resolves the localized ERROR_READING_INPUT text once, when the class loads, from properties
 * files stored beside this class. Files from generic to locale-specific are layered so that more
 * specific files win.
 */
package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class GatorDatabase_LS {

	static final String ERROR_READING_INPUT;

	static {
		String language = Locale.getDefault().toString();
		ArrayList<String> names = new ArrayList<String>(4);
		// Builds the locale suffixes from most specific to least specific. Each one is inserted at
		// the front. For en_US the list becomes [_en.properties, _en_US.properties], and after the
		// base entry is added it is [.properties, _en.properties, _en_US.properties].
		for (;;) {
			names.add(0, "_" + language + ".properties");
			int ix = language.lastIndexOf('_');
			if (ix == -1) {
				break;
			}
			language = language.substring(0, ix);
		}

		names.add(0, ".properties");
		String base = GatorDatabase_LS.class.getName().replace('.', '/');
		ClassLoader loader = GatorDatabase_LS.class.getClassLoader();
		Properties properties = null;
		for (Iterator<String> i = names.iterator(); i.hasNext();) {
			String name = base + i.next();
			// Uses the system class loader when this class has no loader of its own.
			InputStream stream = loader != null ? loader.getResourceAsStream(name) : ClassLoader
					.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// Each file that is found wraps the previous Properties as its defaults.
					// Later, more specific files therefore override earlier ones key by key.
					properties = new Properties(properties);
					properties.load(stream);
				} catch (IOException ex) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		// No file was found, so an empty set is used and the lookup below falls back to its
		// default text.
		if (properties == null) {
			properties = new Properties();
		}

		// A missing key yields a warning string that names the key and this class, never null.
		ERROR_READING_INPUT = getLocalizedMessage("ERROR_READING_INPUT", properties);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ GatorDatabase_LS.class.getName());
	}
}
