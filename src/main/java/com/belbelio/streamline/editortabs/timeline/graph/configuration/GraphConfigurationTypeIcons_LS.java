/*
 * Loads localized tooltip texts for the three chart types (bar, overlay and stacked) once, when
 * the class is initialized. The static block turns the default locale into a list of properties
 * files ordered from most general to most specific. Each file found becomes a new layer whose
 * defaults are the layers loaded before it. Each key is then read into a final field, and a key
 * with no value falls back to a warning text.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Message bundle which supports externalizing of strings.
 */
class GraphConfigurationTypeIcons_LS {
	static final String BAR_TOOL_TIP;
	static final String OVERLAY_TOOL_TIP;
	static final String STACKED_TOOL_TIP;

	static {
		// initialize resource bundle
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<>(4);
		// build the suffixes so that the most general file is loaded first
		while (true) {
			// For a default locale of en_US, this loop and the base entry added after it give
			// .properties, _en.properties and _en_US.properties, in that order.
			variants.add(0, "_" + nl + ".properties");
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");

		String root = GraphConfigurationTypeIcons_LS.class.getName().replace('.', '/');
		ClassLoader loader = GraphConfigurationTypeIcons_LS.class.getClassLoader();
		Properties props = null;
		Iterator<String> iterator = variants.iterator();
		while (iterator.hasNext()) {
			String variant = root + iterator.next();
			InputStream input = loader != null ? loader.getResourceAsStream(variant)
					: ClassLoader.getSystemResourceAsStream(variant);
			if (input != null) {
				try {
					// more specific variants override the previously loaded ones
					props = new Properties(props);
					// If loading fails, props already points at the new layer, so the files loaded
					// earlier still answer through its defaults.
					props.load(input);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + variant);
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		// Null here means that no variant file was found, and an empty set makes every lookup
		// return its warning text.
		if (props == null) {
			props = new Properties();
		}

		BAR_TOOL_TIP = getLocalizedMessage("BAR_TOOL_TIP", props);
		OVERLAY_TOOL_TIP = getLocalizedMessage("OVERLAY_TOOL_TIP", props);
		STACKED_TOOL_TIP = getLocalizedMessage("STACKED_TOOL_TIP", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ GraphConfigurationTypeIcons_LS.class.getName());
	}
}
