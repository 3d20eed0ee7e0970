/*
 * Loads the localized titles and tooltips for the graph configuration view's checkboxes and
 * actions once, when the class is initialized. The static block builds a list of properties-file
 * suffixes from the default locale, ordered from most general to most specific. Each file it finds
 * is stacked on the earlier ones as defaults, so a more specific file overrides only the keys it
 * defines. The ten final fields are filled last, from the finished chain.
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
class GraphConfigurationView_LS {
	static final String CHECKBOX_AVERAGE_CORES_DISABLED_TOOLTIP;
	static final String CHECKBOX_AVERAGE_CORES_TITLE;
	static final String CHECKBOX_AVERAGE_CORES_TOOLTIP;
	static final String CHECKBOX_AVERAGE_SELECTION_TITLE;
	static final String CHECKBOX_AVERAGE_SELECTION_TOOLTIP;
	static final String CHECKBOX_PERCENTAGE_TITLE;
	static final String CHECKBOX_PERCENTAGE_TOOLTIP;
	static final String REMOVE_CHART;
	static final String SAVE_AS_SNIPPET;
	static final String TITLE;

	static {
		// initialize resource bundle
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<>(4);
		// build the suffixes so that the most general file is loaded first
		while (true) {
			// A locale such as de_CH yields de_CH and then de before the loop stops at a name with
			// no underscore. Inserting at index 0 reverses them, so the general file comes first.
			variants.add(0, "_" + nl + ".properties");
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties");

		String root = GraphConfigurationView_LS.class.getName().replace('.', '/');
		// A null class loader means the bootstrap loader, so the lookup below falls back to the
		// system class loader's resources.
		ClassLoader loader = GraphConfigurationView_LS.class.getClassLoader();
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
					// Properties.load reads the stream as ISO 8859-1 text, with escapes for other
					// characters.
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
		// No variant was found, so an empty Properties lets every field take its warning text
		// instead of failing with a null.
		if (props == null) {
			props = new Properties();
		}

		// These assignments must stay after the loading loop, because a final static field can be
		// assigned only once.
		CHECKBOX_AVERAGE_CORES_DISABLED_TOOLTIP = getLocalizedMessage("CHECKBOX_AVERAGE_CORES_DISABLED_TOOLTIP",
				props);
		CHECKBOX_AVERAGE_CORES_TITLE = getLocalizedMessage("CHECKBOX_AVERAGE_CORES_TITLE", props);
		CHECKBOX_AVERAGE_CORES_TOOLTIP = getLocalizedMessage("CHECKBOX_AVERAGE_CORES_TOOLTIP", props);
		CHECKBOX_AVERAGE_SELECTION_TITLE = getLocalizedMessage("CHECKBOX_AVERAGE_SELECTION_TITLE", props);
		CHECKBOX_AVERAGE_SELECTION_TOOLTIP = getLocalizedMessage("CHECKBOX_AVERAGE_SELECTION_TOOLTIP", props);
		CHECKBOX_PERCENTAGE_TITLE = getLocalizedMessage("CHECKBOX_PERCENTAGE_TITLE", props);
		CHECKBOX_PERCENTAGE_TOOLTIP = getLocalizedMessage("CHECKBOX_PERCENTAGE_TOOLTIP", props);
		REMOVE_CHART = getLocalizedMessage("REMOVE_CHART", props);
		SAVE_AS_SNIPPET = getLocalizedMessage("SAVE_AS_SNIPPET", props);
		TITLE = getLocalizedMessage("TITLE", props);
	}

	/**
	 * getProperty searches the whole defaults chain before returning the warning text, so a key
	 * present in any loaded file is found.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ GraphConfigurationView_LS.class.getName());
	}
}
