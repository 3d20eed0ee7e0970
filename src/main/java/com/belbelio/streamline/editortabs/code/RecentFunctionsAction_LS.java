/*
 * Resolves the one localized title for RecentFunctionsAction at class initialization. It reads
 * properties resources named after this class, layered from the base file up to the full default
 * locale, so the most specific file wins.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for RecentFunctionsAction.
 */
class RecentFunctionsAction_LS {
	static final String TITLE;

	static {
		final String bundleName = RecentFunctionsAction_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			// The loop stops once no underscore is left, so a locale of just fr adds only
			// _fr.properties.
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = RecentFunctionsAction_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					props = new Properties(props);
					props.load(stream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		// If no resource was found, an empty set leaves TITLE as the missing-message warning.
		if (props == null) props = new Properties();
		TITLE = getLocalizedMessage("TITLE", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		// Properties.getProperty returns the supplied default only when no layer in the chain
		// holds the key.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + RecentFunctionsAction_LS.class.getName());
	}
}
