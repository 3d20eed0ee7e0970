/*
 * Loads the localized label for the snippets button once, when the class is initialized.
 * Properties files are searched from the base name through each narrower locale suffix. Every file
 * found is layered over the earlier ones as defaults, and the single key is read into a final
 * field, with a warning text when it is missing.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Message bundle which supports externalizing of strings.
 */
class GraphConfigSnippetPopupButton_LS {
	static final String SNIPPETS;

	static {
		// initialize resource bundle
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<>(4);
		// build the suffixes so that the most general file is loaded first
		while (true) {
			// For fr_CA the list ends as .properties, _fr.properties and _fr_CA.properties, so the
			// most specific file is loaded last and wins.
			variants.add(0, "_" + nl + ".properties");
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");

		String root = GraphConfigSnippetPopupButton_LS.class.getName().replace('.', '/');
		ClassLoader loader = GraphConfigSnippetPopupButton_LS.class.getClassLoader();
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
		// With no file found, an empty set still lets the lookup below return its warning instead
		// of a null.
		if (props == null) {
			props = new Properties();
		}

		SNIPPETS = getLocalizedMessage("SNIPPETS", props);
	}

	/**
	 * Returns the value from the first layer in the chain that defines the key, or the warning
	 * naming this class.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ GraphConfigSnippetPopupButton_LS.class.getName());
	}
}
