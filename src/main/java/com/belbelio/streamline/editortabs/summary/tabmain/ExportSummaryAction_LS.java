/*
 * Loads this action's strings at class initialisation from properties files named after the class,
 * found through its class loader. Files are chained from the base file to the most specific locale
 * file, so more specific entries override general ones. Any key that is not found gets a warning
 * text instead of failing.
 */
package com.belbelio.streamline.editortabs.summary.tabmain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class ExportSummaryAction_LS {

	static final String EXPORT_DIALOG_MESSAGE;
	static final String EXPORT_DIALOG_TEXT;
	static final String SUCCESS_MESSAGE;
	static final String TOOLTIP;

	static {
		final String bundleName = ExportSummaryAction_LS.class.getName().replace('.', '/');

		String localeString = Locale.getDefault().toString();
		List<String> bundleList = new ArrayList<String>(4);

		while (true) {
			bundleList.add(0, "_" + localeString + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$

			int separator = localeString.lastIndexOf('_');

			if (separator == -1) {
				break;
			} else {
				localeString = localeString.substring(0, separator);
			}
		}

		bundleList.add(0, ".properties"); //$NON-NLS-1$

		Properties properties = null;
		ClassLoader classloader = ExportSummaryAction_LS.class.getClassLoader();

		for (String language : bundleList) {
			String name = bundleName + language;
			InputStream is;

			if (classloader != null) {
				is = classloader.getResourceAsStream(name);
			} else {
				is = ClassLoader.getSystemResourceAsStream(name);
			}

			if (is != null) {
				try {
					// Each file found becomes a new Properties that uses the previous one as its
					// defaults, so lookups fall back from the most specific file to the base.
					properties = new Properties(properties);
					properties.load(is);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}

		// When no file is found at all, an empty Properties makes every key resolve to the warning
		// text.
		if (properties == null) {
			properties = new Properties();
		}

		EXPORT_DIALOG_MESSAGE = getLocalizedMessage("EXPORT_DIALOG_MESSAGE", properties);
		EXPORT_DIALOG_TEXT = getLocalizedMessage("EXPORT_DIALOG_TEXT", properties);
		SUCCESS_MESSAGE = getLocalizedMessage("SUCCESS_MESSAGE", properties);
		TOOLTIP = getLocalizedMessage("TOOLTIP", properties);
	}

	/**
	 * Returns the property, or a message naming the missing key and this class, so a missing entry
	 * shows up in the UI instead of null.
	 */
	private static final String getLocalizedMessage(final String key, final Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ExportSummaryAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
