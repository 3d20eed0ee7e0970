/*
 * Reads this class's localized properties resources at class initialization and stores one label
 * per sample rate in static constants, which toString returns for each SampleRate value. Files
 * load from the base name through each locale level, so the most specific file found wins and
 * absent levels are skipped.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class SampleRate_LS {
	static final String HIGH;
	static final String LOW;
	static final String NONE;
	static final String NORMAL;
	static {
		String localeName = Locale.getDefault().toString();
		final List<String> bundleNames = new ArrayList<String>(4);
		// most specific locale variant ends up last so it overrides the others
		while (true) {
			// For a locale of plain de there is no underscore, so only _de.properties is added and
			// the loop stops at once.
			bundleNames.add(0, '_' + localeName + ".properties");
			final int lastSeparator = localeName.lastIndexOf('_');
			if (lastSeparator == -1) {
				break;
			}
			localeName = localeName.substring(0, lastSeparator);
		}
		bundleNames.add(0, ".properties");
		final String resName = SampleRate_LS.class.getName().replace('.', '/');
		final ClassLoader loader = SampleRate_LS.class.getClassLoader();
		Properties properties = null;
		for (final String resourceBundleName: bundleNames) {
			final String resource = resName + resourceBundleName;
			final InputStream in = loader != null
					? loader.getResourceAsStream(resource)
					: ClassLoader.getSystemResourceAsStream(resource);
			if (in != null) {
				try {
					// Each newly loaded set sees the earlier ones as defaults; if none of the
					// files exist, properties stays null and is replaced below.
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
		HIGH = getLocalizedMessage("HIGH", properties);
		LOW = getLocalizedMessage("LOW", properties);
		NONE = getLocalizedMessage("NONE", properties);
		NORMAL = getLocalizedMessage("NORMAL", properties);
	}

	private static final String getLocalizedMessage(
			final String key,
			final Properties properties
	) {
		// getProperty returns the warning text whenever the key is absent from every chained set.
		return properties.getProperty(key, "Warning: Missing message for " + key
				+ " in: " + SampleRate_LS.class.getName());
	}

	static final String toString(
			final SampleRate s
	) {
		switch (s) {
		case HIGH:
			return HIGH;
		case NORMAL:
			return NORMAL;
		case LOW:
			return LOW;
		case NONE:
			return NONE;
		default:
			// Constants without a case here fall back to their enum name; a null argument makes
			// the switch throw NullPointerException.
			return s.name();
		}
	}
}
