/*
 * Works out the caliper reset tooltip when the class is initialised. loadTooltip collects the base
 * and per-locale properties files stored beside this class into one chained set, and
 * getLocalizedMessage reads the TOOLTIP key from that set.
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
class CaliperResetAction_LS {
	// Button tooltip text
	static final String TOOLTIP = CaliperResetAction_LS.loadTooltip();

	private static final String loadTooltip() {
		String locale = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		while (true) {
			variants.add(0, ("_" + (locale + ".properties")));
			int lastSeparator = locale.lastIndexOf('_');
			if (lastSeparator == -1) break;
			locale = locale.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");
		String root = CaliperResetAction_LS.class.getName().replace('.', '/');
		ClassLoader loader = CaliperResetAction_LS.class.getClassLoader();
		Properties props = null;
		for (String extension : variants) {
			String variant = root + extension;
			InputStream input = (loader != null)? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);
			if (input != null) {
				try {
					props = new Properties(props);
					props.load(input);
				} catch (IOException e) {
					// If a file fails to load, the set created for it still chains the earlier
					// files, so their keys stay available.
					System.err.println(("Error: Unable to load resource bundle: " + variant));
				} finally {
					try {
						input.close();
					} catch (IOException e) {/* ignore */}
				}
			}
		}
		if (props == null) props = new Properties();
		return getLocalizedMessage("TOOLTIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		 return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CaliperResetAction_LS.class.getName());
	}
}
