/*
 * Provides the localized file-opening error message that GatorDataWriter throws for a bad path.
 * The value is read from properties files next to this class, chosen by the default locale, and
 * fixed once the class is initialized.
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
class GatorDataWriter_LS {

	// externalized strings
	static final String ERROR_OPENING_FILE;

	// Initialize externalized string
	static {
		String language = Locale.getDefault().toString();
		ArrayList<String> extensions = new ArrayList<String>(4);
		while (true) {
			extensions.add(0, "_" + language + ".properties");
			int index = language.lastIndexOf('_');
			if (index == -1) break;
			language = language.substring(0,index);
		}
		extensions.add(0, ".properties");
		String bundleName = GatorDataWriter_LS.class.getName().replace('.','/');
		ClassLoader loader = GatorDataWriter_LS.class.getClassLoader();
		Properties properties = null;
		for (Iterator i = extensions.iterator(); i.hasNext(); ) {
			String result = bundleName + i.next();
			InputStream stream = (loader != null) ? loader.getResourceAsStream(result) : ClassLoader.getSystemResourceAsStream(result);
			if (stream != null) {
				try {
					// Later, more specific files wrap the earlier ones as their defaults, so the
					// most specific value wins. A file that fails to load is reported on standard
					// error and skipped.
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
		if (properties == null) properties = new Properties();
		// If no properties file exists, the message becomes the missing-message text, so the field
		// is never null.
		ERROR_OPENING_FILE = getLocalizedMessage("ERROR_OPENING_FILE", properties);
	}

	/**
	 * Returns localized message.
	 */
	private static final String getLocalizedMessage(final String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GatorDataWriter_LS.class.getName());
	}

}
