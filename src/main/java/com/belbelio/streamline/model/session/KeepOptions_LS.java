/*
 * Loads localized display strings once, during class initialization, from properties resources
 * named after this class, and exposes them as constants that toString maps each KeepOptions
 * constant onto. Bundles are read from least to most specific locale, and each one is chained as
 * the defaults beneath the next, so lookups fall back to more general files.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class KeepOptions_LS {
	static final String ALL;
	static final String LAST_15_MINUTES;
	static final String LAST_5_MINUTES;
	static final String LAST_MINUTE;
	static final String NONE;
	static {
		String localeName = Locale.getDefault().toString();
		final List<String> bundleNames = new ArrayList<String>(4);
		// most specific locale variant ends up last so it overrides the others
		while (true) {
			// For a default locale of en_US this loop leaves [_en.properties, _en_US.properties],
			// and the base name is then put in front.
			bundleNames.add(0, '_' + localeName + ".properties");
			final int lastSeparator = localeName.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			localeName = localeName.substring(0, lastSeparator);
		}
		bundleNames.add(0, ".properties");
		final String resName = KeepOptions_LS.class.getName().replace('.', '/');
		final ClassLoader loader = KeepOptions_LS.class.getClassLoader();
		Properties properties = null;
		for (final String resourceBundleName: bundleNames) {
			final String resource = resName + resourceBundleName;
			final InputStream in = loader != null
					? loader.getResourceAsStream(resource)
					: ClassLoader.getSystemResourceAsStream(resource);
			if (in != null) {
				try {
					// Wrapping the previous set as defaults means a key missing from this file is
					// still found in an earlier, more general one, even if loading this file fails
					// partway.
					properties = new Properties(properties);
					properties.load(in);
				}
				catch (final IOException ioex) {
					System.err.println("Error: Unable to load resource bundle: " + resource);
				}
				finally {
					try {
						in.close();
					}
					catch (final IOException ioex) {}
				}
			}
		}
		if (properties == null) {
			properties = new Properties();
		}
		ALL = getLocalizedMessage("ALL", properties);
		LAST_15_MINUTES = getLocalizedMessage("LAST_15_MINUTES", properties);
		LAST_5_MINUTES = getLocalizedMessage("LAST_5_MINUTES", properties);
		LAST_MINUTE = getLocalizedMessage("LAST_MINUTE", properties);
		NONE = getLocalizedMessage("NONE", properties);
	}

	private static final String getLocalizedMessage(
			final String key,
			final Properties properties
	) {
		// A missing key yields warning text instead of null, so every constant is non-null even
		// when no bundle was found at all.
		return properties.getProperty(key, "Warning: Missing message for " + key
				+ " in: " + KeepOptions_LS.class.getName());
	}

	static final String toString(
			final KeepOptions k
	) {
		switch (k) {
		case NONE:
			return NONE;
		case LAST_MINUTE:
			return LAST_MINUTE;
		case LAST_5_MINUTES:
			return LAST_5_MINUTES;
		case LAST_15_MINUTES:
			return LAST_15_MINUTES;
		case ALL:
			return ALL;
		default:
			return k.name();
		}
	}
}
