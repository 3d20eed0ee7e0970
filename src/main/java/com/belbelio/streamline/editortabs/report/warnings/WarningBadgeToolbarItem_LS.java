/*
 * Resolves the localized TOOLTIP text once, in a static initializer, from properties files stored
 * beside this class. It reads the base file first and then each longer locale-specific file, with
 * later files layered over earlier ones.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class WarningBadgeToolbarItem_LS
{
	static final String TOOLTIP;

	static {
		final ArrayList<String> loadTargets = new ArrayList<String>(4);

		String localeID = Locale.getDefault().toString();

		// Each pass puts the current locale suffix at the front and drops the last "_" part. For
		// de_CH, the list becomes "_de", "_de_CH", and ".properties" is added before both, so the
		// most general file loads first.
		while (true) {
			loadTargets.add(0, new StringBuilder().append("_").append(localeID)
					.append(".properties").toString());

			final int index = localeID.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			localeID = localeID.substring(0, index);
		}
		loadTargets.add(0, ".properties");

		final String baseName = WarningBadgeToolbarItem_LS.class.getName().replace('.', '/');

		Properties msgResource = null;

		final ClassLoader classLoader = WarningBadgeToolbarItem_LS.class.getClassLoader();

		for (String loadTarget : loadTargets) {
			final String targetName = baseName + loadTarget;

			// Without a class loader, the system class loader is used instead.
			final InputStream classResourceStream = (classLoader != null) ?
					classLoader.getResourceAsStream(targetName) :
					ClassLoader.getSystemResourceAsStream(targetName);

			// Missing files are skipped. Each loaded file wraps the previous Properties as its
			// defaults, so keys in more specific files take priority.
			if (classResourceStream != null) {
				try {
					// Create a new Properties object that falls back to the previous one.
					msgResource = new Properties(msgResource);
					// Load it from the stream.
					msgResource.load(classResourceStream);
				} catch (final java.io.IOException e) {
					// A failed load is only reported, and the new object stays in the chain with
					// the earlier files as its defaults.
					System.err
							.println("Error: Unable to load resource bundle: " + targetName);
				} finally {
					try {
						classResourceStream.close();
					} catch (final IOException e) {
						// Ignore.
					}
				}
			}
		}

		// When no file is found, an empty set is used so the lookup below still works.
		if (msgResource == null) {
			msgResource = new Properties();
		}

		TOOLTIP = getLocalizedMessage("TOOLTIP", msgResource);

	}

	private static final String getLocalizedMessage(String key,
			Properties resource) {
		// A missing key yields a warning text naming the key and this class, so TOOLTIP is never
		// null.
		return resource.getProperty(key,
				"Warning: Missing message for " + key + " in: "
						+ WarningBadgeToolbarItem_LS.class.getName());
	}
}
