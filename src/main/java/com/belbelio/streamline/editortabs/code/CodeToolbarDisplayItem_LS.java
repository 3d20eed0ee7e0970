/*
 * Loads the three localized strings for CodeToolbarDisplayItem at class initialization. It reads
 * the base properties resource and then each narrower locale variant. The result is kept as
 * constants that do not change afterwards, even if the default locale does.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for CodeToolbarDisplayItem.
 */
class CodeToolbarDisplayItem_LS {
	static final String NA;
	static final String TOTAL;
	static final String TOTAL_TOOLTIP;

	static {
		final String bundleName = CodeToolbarDisplayItem_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			// Dropping the last underscore part narrows de_CH to de, so the next pass inserts
			// _de.properties ahead of _de_CH.properties.
			locale = locale.substring(0, i);
		}
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = CodeToolbarDisplayItem_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			// When the class loader is null, the lookup goes through the system class loader
			// instead.
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					props = new Properties(props);
					props.load(stream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						// Closing in finally frees the stream whether or not loading succeeded,
						// and a close error is ignored.
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		if (props == null) props = new Properties();
		NA = getLocalizedMessage("NA", props);
		TOTAL = getLocalizedMessage("TOTAL", props);
		TOTAL_TOOLTIP = getLocalizedMessage("TOTAL_TOOLTIP", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CodeToolbarDisplayItem_LS.class.getName());
	}
}
