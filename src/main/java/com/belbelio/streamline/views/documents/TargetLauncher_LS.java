package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/*
 * Class to contain all of the localized text for TargetLauncher.
 *
 * All fields in this class are initialized in a static block below that
 * pull the text from the associated bundle file. Fields in
 * this file should map exactly to the text in the bundle file. If you
 * add/remove a field in here, modify the bundle file to match.
 *
 */
public class TargetLauncher_LS {

	static {
		// initialize resource bundle
		String bundleName = TargetLauncher_LS.class.getName(); //$NON-NLS-1$
		// A locale such as "en_US" yields the list ".properties", "_en.properties",
		// "_en_US.properties", from most general to most specific.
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
		ClassLoader loader = TargetLauncher_LS.class.getClassLoader();
		Properties properties = null;
		for (String file : files) {
			String name = bundleName + file;
			InputStream stream = (loader != null) ?
				loader.getResourceAsStream(name) :
				ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// Each file found sits over the ones before it as defaults. Specific keys win,
					// and missing ones fall back to the more general file.
					properties =  new Properties(properties);
					properties.load(stream);
				} catch (IOException e) {
					// A failed load still adds an empty layer, and the remaining files are tried.
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				} finally {
					try {
						stream.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		// With no bundle file at all, every field gets its warning text.
		if (properties == null) {
			properties = new Properties();
		}
		CONNECT_FAILED = getLocalizedMessage("CONNECT_FAILED", properties); //$NON-NLS-1$
		UNKNOWN_ERROR = getLocalizedMessage("UNKNOWN_ERROR", properties); //$NON-NLS-1$
		UNKNOWN_HOST = getLocalizedMessage("UNKNOWN_HOST", properties); //$NON-NLS-1$
	}

	public static final String CONNECT_FAILED;
	static final String UNKNOWN_ERROR;
	public static final String UNKNOWN_HOST;

	/**
	 * A missing key gives a visible warning string, never null, so String.format callers always
	 * get a format.
	 */
	private static final String getLocalizedMessage(String tag, Properties properties) {
		return properties.getProperty(tag,
			"Warning: Missing message for " + tag + //$NON-NLS-1$
			" in: " + TargetLauncher_LS.class.getName()); //$NON-NLS-1$
	}
}
