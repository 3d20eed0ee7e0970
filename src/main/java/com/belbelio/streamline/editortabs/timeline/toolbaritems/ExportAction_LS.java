/*
 * Computes the export button tooltip once, as TOOLTIP is initialised. It searches this class's
 * package for properties files from the base name down to the full default locale, and lets the
 * more specific files override the base ones.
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
class ExportAction_LS {
	// Button tooltip text
	static final String TOOLTIP = ExportAction_LS.loadTooltip();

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
		String root = ExportAction_LS.class.getName().replace('.', '/');
		ClassLoader loader = ExportAction_LS.class.getClassLoader();
		Properties props = null;
		for (String extension : variants) {
			String variant = root + extension;
			// A null class loader means the bootstrap loader loaded this class, so the system
			// loader is asked for the resource instead.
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
		// When no candidate file exists, this empty set makes the lookup return the warning text
		// instead of throwing.
		if (props == null) props = new Properties();
		return getLocalizedMessage("TOOLTIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		 return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ExportAction_LS.class.getName());
	}
}
