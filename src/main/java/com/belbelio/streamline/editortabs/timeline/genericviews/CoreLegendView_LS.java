/*
 * Loads the legend's four strings once, when the class initialises, from properties files stored
 * beside the class. Locale-specific files are layered over the base file. Any key found in none of
 * the files gets a warning text in its place.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class CoreLegendView_LS
{
	static final String CLUSTER_DESCRIPTION;
	static final String CLUSTER_TOOLTIP;
	static final String CORE_DESCRIPTION;
	static final String CORE_TOOLTIP;

	static
	{
		// Initialize messages.
		{
			String language = Locale.getDefault().toString();
			List<String> variants = new ArrayList<>(4);
			// Builds the file suffixes from least to most specific. For locale en_GB the list
			// becomes .properties, _en.properties, _en_GB.properties.
			while (true) {
				variants.add(0, "_" + language + ".properties");
				int pos = language.lastIndexOf('_');
				if (pos == -1) {
					break;
				}
				language = language.substring(0, pos);
			}
			variants.add(0, ".properties");

			final String baseName = CoreLegendView_LS.class.getName().replace('.', '/');
			final ClassLoader fallbackLoader = CoreLegendView_LS.class.getClassLoader();

			Properties properties = null;

			for (String variant : variants) {
				final String resourceName = baseName + variant;
				final InputStream stream;
				// Without a class loader, the system loader is asked for the file.
				if (fallbackLoader != null) {
					stream = fallbackLoader.getResourceAsStream(resourceName);
				} else {
					stream = ClassLoader.getSystemResourceAsStream(resourceName);
				}
				if (stream != null) {
					try {
						// Each file found wraps the ones loaded before it as defaults, so keys in
						// more specific files take precedence.
						properties = new Properties(properties);
						properties.load(stream);
					} catch (IOException e) {
						// A file that fails to load is only reported; the chain built so far is
						// kept.
						System.err.println("Error: Unable to load resource bundle: " + resourceName);
					} finally {
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
				}
			}

			// When no file is found, an empty set is used, so every key falls back to the warning
			// text.
			if (properties == null) properties = new Properties();
			CLUSTER_DESCRIPTION = getLocalizedMessage("CLUSTER_DESCRIPTION", properties);
			CLUSTER_TOOLTIP = getLocalizedMessage("CLUSTER_TOOLTIP", properties);
			CORE_DESCRIPTION = getLocalizedMessage("CORE_DESCRIPTION", properties);
			CORE_TOOLTIP = getLocalizedMessage("CORE_TOOLTIP", properties);
		}
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		// A missing key yields a warning that names the key and this class, so none of the
		// constants is ever null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CoreLegendView_LS.class.getName());
	}
}
