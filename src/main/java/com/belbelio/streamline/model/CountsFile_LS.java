/*
 * Looks up the progress title shown while counts are read, once when the class loads, from
 * properties files named after this class for the default locale and its shorter language
 * fallbacks.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class CountsFile_LS {

	static final String PROGRESS_TASK;
	static {
		String language = Locale.getDefault().toString();
		ArrayList<String> bundleNames = new ArrayList<String>(4);
		while (true) {
			bundleNames.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			int lastUnderscore = language.lastIndexOf('_');
			if (lastUnderscore == -1) {
				break;
			}
			language = language.substring(0, lastUnderscore);
		}

		// The base file goes first, so it ends up at the bottom of the default chain built below.
		bundleNames.add(0, ".properties"); //$NON-NLS-1$

		String bundleName = CountsFile_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = CountsFile_LS.class.getClassLoader();
		Properties properties = null;
		for (String extension : bundleNames) {
			String bundleFile = bundleName + extension;
			InputStream inputStream = classLoader != null ? classLoader
					.getResourceAsStream(bundleFile) : ClassLoader
					.getSystemResourceAsStream(bundleFile);
			if (inputStream != null) {
				try {
					// Wrapping the previous Properties as defaults means a key absent from a
					// regional file is still found in the language or base file.
					properties = new Properties(properties);
					properties.load(inputStream);
				} catch (IOException e) {
					// Ignore exception
					System.err
							.println("Error: Unable to load resource bundle: " + bundleFile); //$NON-NLS-1$ 
				} finally {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		if (properties == null) {
			properties = new Properties();
		}
		PROGRESS_TASK = getLocalizedMessage("PROGRESS_TASK", properties); //$NON-NLS-1$ 
	}

	private static final String getLocalizedMessage(String key,
			Properties properties) {
		// Never returns null: an absent key gives a warning naming the key and this class.
		return properties
				.getProperty(
						key,
						"Warning: Missing message for " + key + " in: " + CountsFile_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
