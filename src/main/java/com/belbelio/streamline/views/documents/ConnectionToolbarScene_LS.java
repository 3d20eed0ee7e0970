/*
 * Loads the toolbar's localized strings once, at class initialization, from .properties resources
 * named after this class. Candidate files run from the base file to the full default-locale
 * suffix, each found file layered over the earlier ones, and a key that is still missing yields a
 * warning text instead of an exception.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ConnectionToolbarScene_LS {
	static final String ADDRESS;
	static final String ADDRESS_TOOLTIP;
	static final String COUNTERS_TOOLTIP;
	static final String OPTIONS_TOOLTIP;
	static final String START_TOOLTIP;

	static {
		// Build the candidate suffixes from the least to the most specific locale
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<>(4);
		while (true) {
			// Example: for locale en_US the loop puts _en_US and then _en at the front, and the
			// base suffix goes first, giving .properties, _en.properties, _en_US.properties.
			variants.add(0, "_" + nl + ".properties");
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");

		String root = ConnectionToolbarScene_LS.class.getName().replace('.', '/');
		ClassLoader loader = ConnectionToolbarScene_LS.class.getClassLoader();
		Properties props = null;
		// Each more specific bundle uses the previous one as its defaults
		for (String extension : variants) {
			String variant = root + extension;
			// Falls back to the system class loader when this class has none.
			InputStream input = loader != null ? loader.getResourceAsStream(variant)
					: ClassLoader.getSystemResourceAsStream(variant);
			if (input == null) {
				continue;
			}
			try {
				// The new layer takes the previous one as its defaults, so a key absent here is
				// looked up in the less specific file; a load error is only printed and the layer
				// is kept.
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
		// No file was found, so every lookup returns the warning text.
		if (props == null) {
			props = new Properties();
		}

		ADDRESS = getLocalizedMessage("ADDRESS", props);
		ADDRESS_TOOLTIP = getLocalizedMessage("ADDRESS_TOOLTIP", props);
		COUNTERS_TOOLTIP = getLocalizedMessage("COUNTERS_TOOLTIP", props);
		OPTIONS_TOOLTIP = getLocalizedMessage("OPTIONS_TOOLTIP", props);
		START_TOOLTIP = getLocalizedMessage("START_TOOLTIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key,
				"Warning: Missing message for " + key + " in: " + ConnectionToolbarScene_LS.class.getName());
	}
}
