/*
 * Resolves the three user-visible strings used by the call-path loader once, when the class is
 * initialized, from properties files named after this class. Files for the default locale are
 * layered so that the most specific one wins, and a key that is still missing yields a warning
 * text instead of null.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class CallPathsFile_LS {

	static final String CALL_PATHS;
	static final String INVALID_CALL_PATH_ID;
	static final String INVALID_FUNCTION_ID;
	static {
		String language = Locale.getDefault().toString();
		ArrayList<String> bundleNames = new ArrayList<String>(4);
		// For locale en_US, this inserts _en_US.properties and then _en.properties at the front,
		// so the list runs from general to specific.
		while (true) {
			bundleNames.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			int lastUnderscore = language.lastIndexOf('_');
			if (lastUnderscore == -1) {
				break;
			}
			language = language.substring(0, lastUnderscore);
		}

		bundleNames.add(0, ".properties"); //$NON-NLS-1$

		String bundleName = CallPathsFile_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = CallPathsFile_LS.class.getClassLoader();
		Properties properties = null;
		for (String extension : bundleNames) {
			String bundleFile = bundleName + extension;
			InputStream inputStream = classLoader != null ? classLoader
					.getResourceAsStream(bundleFile) : ClassLoader
					.getSystemResourceAsStream(bundleFile);
			if (inputStream != null) {
				try {
					// Each loaded file gets the previous one as its defaults, so later, more
					// specific files override earlier keys.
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

		// If no file is found, an empty set makes every lookup fall back to the warning text.
		if (properties == null) {
			properties = new Properties();
		}
		CALL_PATHS = getLocalizedMessage("CALL_PATHS", properties); //$NON-NLS-1$ 
		INVALID_CALL_PATH_ID = getLocalizedMessage("INVALID_CALL_PATH_ID", properties); //$NON-NLS-1$ 
		INVALID_FUNCTION_ID = getLocalizedMessage("INVALID_FUNCTION_ID", properties); //$NON-NLS-1$ 
	}

	private static final String getLocalizedMessage(String key,
			Properties properties) {
		return properties
				.getProperty(
						key,
						"Warning: Missing message for " + key + " in: " + CallPathsFile_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
