/*
 * Reads this class's localized strings once, when the class is first used, from properties files
 * named after the class and found through its class loader. Candidate files go from general to
 * specific, so more specific entries override the ones before them.
 */
package com.belbelio.streamline.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("all")
class LoaderTab_LS {
	static {
		String ls_name = LoaderTab_LS.class.getName();
		String ls_name_base = ls_name.replace('.', '/');
		ClassLoader loader = LoaderTab_LS.class.getClassLoader();
		java.util.Locale locale = Locale.getDefault();
		String nl = locale.toString();
		ArrayList<String> ls_name_suffix = new ArrayList<String>(4);
		// For locale en_US this builds "_en.properties" then "_en_US.properties", each new entry
		// inserted at the front.
		while (true) {
			ls_name_suffix.add(0, "_" + nl + ".properties");
			int index = nl.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			nl = nl.substring(0, index);
		}
		// The base file without a locale suffix is tried first.
		ls_name_suffix.add(0, ".properties");
		Properties properties = null;
		for (Iterator<String> it = ls_name_suffix.iterator(); it.hasNext();) {
			String name = ls_name_base + it.next();
			InputStream is = loader != null ? loader.getResourceAsStream(name) : ClassLoader
					.getSystemResourceAsStream(name);
			if (is != null) {
				try {
					// Each loaded file gets the previous one as its defaults, so a missing key
					// falls back to the more general file.
					properties = new Properties(properties);
					properties.load(is);

				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						is.close();
					} catch (IOException e) {

					}
				}
			}
		}
		// With no file found, an empty table makes every lookup below return the warning text.
		if (properties == null) {
			properties = new Properties();
		}
		CANCELED = getLocalizedMessage("CANCELED", properties);
		CANCELED_TEXT = getLocalizedMessage("CANCELED_TEXT", properties);
		ERROR = getLocalizedMessage("ERROR", properties);
	}

	static final String CANCELED;
	static final String CANCELED_TEXT;
	static final String ERROR;

	private static final String getLocalizedMessage(String key, Properties properties) {
		// A missing key yields a visible warning naming the key and the class, not null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ LoaderTab_LS.class.getName());
	}

}
