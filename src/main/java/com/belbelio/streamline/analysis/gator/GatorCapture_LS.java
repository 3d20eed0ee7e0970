/*
 * Loads the two connection-lost strings used by GatorCapture from properties files stored beside
 * this class, preferring the file for the most specific part of the default locale. The static
 * block runs once, when the class is first used, so a later change of locale does not change the
 * strings.
 */
package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Standard utility class for externalizing Strings.
 *
 */
class GatorCapture_LS {

	// externalized strings
	static final String ERROR_CONNECTION_LOST_DESCRIPTION;
	static final String ERROR_CONNECTION_LOST_TITLE;

	// Initialize externalized string
	static {
		String language = Locale.getDefault().toString();
		ArrayList<String> extensions = new ArrayList<String>(4);
		while (true) {
			// Each pass puts a longer suffix at the front and trims the last underscore part. For
			// locale en_US the list ends as .properties, _en.properties, _en_US.properties, with
			// the general file first.
			extensions.add(0, "_" + language + ".properties");
			int index = language.lastIndexOf('_');
			if (index == -1) break;
			language = language.substring(0,index);
		}
		extensions.add(0, ".properties");
		String bundleName = GatorCapture_LS.class.getName().replace('.','/');
		ClassLoader loader = GatorCapture_LS.class.getClassLoader();
		Properties properties = null;
		for (Iterator i = extensions.iterator(); i.hasNext(); ) {
			String result = bundleName + i.next();
			InputStream stream = (loader != null) ? loader.getResourceAsStream(result) : ClassLoader.getSystemResourceAsStream(result);
			if (stream != null) {
				try {
					// Each file found wraps the previous Properties as its defaults, so lookups
					// try the most specific locale first and fall back to broader files.
					properties = new Properties(properties);
					properties.load(stream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: "+result);
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						// Ignore here
					}
				}
			}
		}
		// If no file was found, every key gets the missing-message text from getLocalizedMessage
		// instead of null.
		if (properties == null) properties = new Properties();
		ERROR_CONNECTION_LOST_DESCRIPTION = getLocalizedMessage("ERROR_CONNECTION_LOST_DESCRIPTION", properties);
		ERROR_CONNECTION_LOST_TITLE = getLocalizedMessage("ERROR_CONNECTION_LOST_TITLE", properties);
	}

	/**
	 * Returns localized message.
	 */
	private static final String getLocalizedMessage(final String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GatorCapture_LS.class.getName());
	}

}
