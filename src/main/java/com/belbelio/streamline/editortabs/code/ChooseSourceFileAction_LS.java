/*
 * Resolves the single localized label for ChooseSourceFileAction once, when this class is
 * initialized. It layers properties resources named after this class from the base file up to the
 * full default locale, and the most specific file wins for each key.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for ChooseSourceFileAction.
 */
class ChooseSourceFileAction_LS {
	static final String CHOOSE_SOURCE_FILE;

	static {
		final String bundleName = ChooseSourceFileAction_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			// Each suffix is pushed to the front, so locale en_US gives [_en, _en_US] after the
			// loop, with the most specific last.
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = ChooseSourceFileAction_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// Using the previous set as defaults lets a more specific file override only
					// the keys it defines.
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
		if (props == null) props = new Properties();
		CHOOSE_SOURCE_FILE = getLocalizedMessage("CHOOSE_SOURCE_FILE", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		// A missing key yields a warning text naming the key and this class instead of null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ChooseSourceFileAction_LS.class.getName());
	}
}
