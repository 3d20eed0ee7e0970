/*
 * Works out the bookmark toggle's tooltip text once, when the class is initialised. It layers
 * locale-specific properties files found beside this class over a base file, then looks up the
 * TOOLTIP key in the merged set.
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
class BookmarkToggleAction_LS {
	// Button tooltip text
	static final String TOOLTIP = BookmarkToggleAction_LS.loadTooltip();

	private static final String loadTooltip() {
		String locale = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		while (true) {
			// Each name is inserted at index 0, so the list runs from general to specific. For a
			// default locale of en_GB it ends as .properties, _en.properties, _en_GB.properties.
			variants.add(0, ("_" + (locale + ".properties")));
			int lastSeparator = locale.lastIndexOf('_');
			if (lastSeparator == -1) break;
			locale = locale.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");
		// Turning the class name into a slash path makes the resource names resolve inside this
		// class's own package directory.
		String root = BookmarkToggleAction_LS.class.getName().replace('.', '/');
		ClassLoader loader = BookmarkToggleAction_LS.class.getClassLoader();
		Properties props = null;
		for (String extension : variants) {
			String variant = root + extension;
			InputStream input = (loader != null)? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);
			if (input != null) {
				try {
					// The previous set becomes the defaults of the new one, so a more specific
					// file overrides only the keys it defines.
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
		if (props == null) props = new Properties();
		return getLocalizedMessage("TOOLTIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		 return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + BookmarkToggleAction_LS.class.getName());
	}
}
