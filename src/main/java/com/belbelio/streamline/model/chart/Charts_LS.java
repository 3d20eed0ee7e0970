/*
 * Loads the localized message strings once, when the class is first used. The messages come from
 * properties files named after the class, layered from generic to locale-specific. Each static
 * field is read from the merged properties, or gets a warning text when its key is absent.
 */
package com.belbelio.streamline.model.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class Charts_LS {
	
	static final String INVALID_EXPRESSION;
	static final String MISSING_SOURCES;

	
	/*
	 * Initializer
	 */
	static {
		String nl = Locale.getDefault().toString();

		ArrayList<String> bundles = new ArrayList<String>(4);
		// Builds the file suffixes by trimming the locale after its last underscore and inserting
		// each suffix at the front. For locale en_US the list ends up as .properties,
		// _en.properties, _en_US.properties.
		for (;;) {
			bundles.add(0, "_" + nl + ".properties");
			int idx = nl.lastIndexOf('_');
			if (idx == -1)
				break;
			nl = nl.substring(0, idx);
		}

		bundles.add(0, ".properties");
		// The resource path is the class name with dots turned into slashes, so the files sit
		// beside the class file.
		String root = Charts_LS.class.getName().replace('.', '/');

		ClassLoader loader = Charts_LS.class.getClassLoader();

		Properties props = null;
		for (String bundleId : bundles) {
			String resourceName = root + bundleId;
			InputStream inputStream = null;
			if (loader != null) {
				inputStream = loader.getResourceAsStream(resourceName);
			} else {
				inputStream = ClassLoader.getSystemResourceAsStream(resourceName);
			}
			if (inputStream != null) {
				try {
					// Each loaded file is chained over the previous one as its defaults, so a more
					// specific locale overrides generic keys and still falls back to them.
					props = new Properties(props);
					props.load(inputStream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: "
							+ resourceName);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		}
		// When no file is found, an empty set still lets every key resolve to its fallback text.
		if (props == null)
			props = new Properties();

		INVALID_EXPRESSION = getLocalizedMessage("INVALID_EXPRESSION", props);
		MISSING_SOURCES = getLocalizedMessage("MISSING_SOURCES", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + Charts_LS.class.getName());
	}
}
