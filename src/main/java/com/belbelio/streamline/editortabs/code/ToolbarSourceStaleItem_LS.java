/*
 * Resolves the two localized strings for ToolbarSourceStaleItem, STALE and STALE_TOOLTIP, once at
 * class initialization. It layers properties resources from the base file up to the full default
 * locale, so each key comes from the most specific file that defines it.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for ToolbarSourceStaleItem.
 */
class ToolbarSourceStaleItem_LS {
	static final String STALE;
	static final String STALE_TOOLTIP;

	static {
		final String bundleName = ToolbarSourceStaleItem_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		// Prepending the base file makes it the bottom layer that every locale file falls back to.
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = ToolbarSourceStaleItem_LS.class.getClassLoader();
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
						// Errors on close are ignored, since the file was already read or its
						// failure already reported.
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		// If no resource was found, an empty set is used, so both constants get the
		// missing-message warning text.
		if (props == null) props = new Properties();
		STALE = getLocalizedMessage("STALE", props);
		STALE_TOOLTIP = getLocalizedMessage("STALE_TOOLTIP", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ToolbarSourceStaleItem_LS.class.getName());
	}
}
