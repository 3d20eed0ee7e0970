package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/*
 * Class to contain all of the localized text for PathChoice.
 *
 * All fields in this class are initialized in a static block below that
 * pull the text from the associated bundle file. Fields in
 * this file should map exactly to the text in the bundle file. If you
 * add/remove a field in here, modify the bundle file to match.
 *
 */
class PathChoice_LS {

	static {
		// initialize resource bundle
		String bundleName = PathChoice_LS.class.getName(); //$NON-NLS-1$
		// Locale.toString gives a form like "en_US". The loop lists ".properties",
		// "_en.properties" and "_en_US.properties" in that order, from most general to most
		// specific.
		Locale locale = Locale.getDefault();
		String language = locale.toString();
		List<String> files = new ArrayList<String>(4);
		
		for(;;) {
			files.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int i = language.lastIndexOf('_');
			if (i == -1) {
				files.add(0, ".properties"); //$NON-NLS-1$
				break;
			}
			language = language.substring(0, i);
		}
		bundleName = bundleName.replace('.', '/');
		ClassLoader loader = PathChoice_LS.class.getClassLoader();
		Properties properties = null;
		for (String file : files) {
			String name = bundleName + file;
			InputStream stream = (loader != null) ?
				loader.getResourceAsStream(name) :
				ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// Each file found wraps the previous one as its defaults. More specific files
					// override keys, and keys they lack fall back to the general files.
					properties =  new Properties(properties);
					properties.load(stream);
				} catch (IOException e) {
					// A failed load leaves an empty layer over the earlier defaults, and the
					// remaining files are still tried.
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				} finally {
					try {
						stream.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		// If no file was found at all, every field gets the warning text.
		if (properties == null) {
			properties = new Properties();
		}
		ALL_DESCRIPTION = getLocalizedMessage("ALL_DESCRIPTION", properties); //$NON-NLS-1$
		APC_DESCRIPTION = getLocalizedMessage("APC_DESCRIPTION", properties); //$NON-NLS-1$
		APD_DESCRIPTION = getLocalizedMessage("APD_DESCRIPTION", properties); //$NON-NLS-1$
	}

	static final String ALL_DESCRIPTION;
	static final String APC_DESCRIPTION;
	static final String APD_DESCRIPTION;

	/**
	 * A missing key yields a visible warning string instead of null, so the fields are never null.
	 */
	private static final String getLocalizedMessage(String tag, Properties properties) {
		return properties.getProperty(tag,
			"Warning: Missing message for " + tag + //$NON-NLS-1$
			" in: " + PathChoice_LS.class.getName()); //$NON-NLS-1$
	}
}
