/*
 * Resolves the log button's tooltip when the class is initialised. A base properties file and its
 * locale-narrowed variants next to this class are loaded in order, each chained onto the last, and
 * the TOOLTIP key is read from the most specific set.
 */
package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Localised strings.
 */
class LogAction_LS {
	// Button tooltip text
	static final String TOOLTIP = LogAction_LS.loadTooltip();

	private static final String loadTooltip() {
		String locale = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		while (true) {
			variants.add(0, ("_" + (locale + ".properties")));
			// Trimming the last underscore segment each pass walks de_DE_x down to de_DE and then
			// de, and the loop stops at a name with no underscore.
			int lastSeparator = locale.lastIndexOf('_');
			if (lastSeparator == -1) break;
			locale = locale.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");
		String root = LogAction_LS.class.getName().replace('.', '/');
		ClassLoader loader = LogAction_LS.class.getClassLoader();
		Properties props = null;
		for (String extension : variants) {
			String variant = root + extension;
			InputStream input = (loader != null)? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);
			if (input != null) {
				try {
					props = new Properties(props);
					props.load(input);
				} catch (IOException e) {
					System.err.println(("Error: Unable to load resource bundle: " + variant));
				} finally {
					try {
						input.close();
					} catch (IOException e) {/* ignore */}
				}
			}
		}
		// An empty set here makes getLocalizedMessage return its warning string.
		if (props == null) props = new Properties();
		return getLocalizedMessage("TOOLTIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		 return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + LogAction_LS.class.getName());
	}
}
