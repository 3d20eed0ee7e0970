/*
 * Resolves three message strings from properties files stored next to this class, using the
 * default locale to choose the files. The resolved values are kept in static final fields, so they
 * are fixed once the class is initialized.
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
class GatorCapturedXML_LS {

	// externalized strings
	static final String GATOR_DEV_BUILD;
	static final String GATOR_MISMATCH_MAX;
	static final String GATOR_MISMATCH_MIN;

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
		// The resource path is the class name with dots replaced by slashes, followed by each
		// suffix.
		String bundleName = GatorCapturedXML_LS.class.getName().replace('.','/');
		ClassLoader loader = GatorCapturedXML_LS.class.getClassLoader();
		Properties properties = null;
		for (Iterator i = extensions.iterator(); i.hasNext(); ) {
			String result = bundleName + i.next();
			// A null class loader means the bootstrap loader, so the system loader is used to look
			// up the resource instead.
			InputStream stream = (loader != null) ? loader.getResourceAsStream(result) : ClassLoader.getSystemResourceAsStream(result);
			if (stream != null) {
				try {
					// The new layer takes the earlier layers as its defaults, so keys missing from
					// a locale file come from the broader files loaded before it.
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
		// Without any file, every lookup below returns the fallback text naming the missing key.
		if (properties == null) properties = new Properties();
		GATOR_DEV_BUILD = getLocalizedMessage("GATOR_DEV_BUILD", properties);
		GATOR_MISMATCH_MAX = getLocalizedMessage("GATOR_MISMATCH_MAX", properties);
		GATOR_MISMATCH_MIN = getLocalizedMessage("GATOR_MISMATCH_MIN", properties);
	}

	/**
	 * Returns localized message.
	 */
	private static final String getLocalizedMessage(final String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GatorCapturedXML_LS.class.getName());
	}

}
