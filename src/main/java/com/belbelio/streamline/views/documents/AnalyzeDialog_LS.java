/*
 * Resolves the analyze dialog's two display strings once, when the class is initialized, from
 * properties files stored beside the class. Files are chained from the base file to the most
 * specific locale, so a more specific file overrides a more general one. A key found in no file
 * yields a warning text instead of null.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class AnalyzeDialog_LS {
	static final String ANALYZE;
	static final String MESSAGE;

	private static final String RESOURCE_NAME = AnalyzeDialog_LS.class.getName();
	static {
		// initialize resource bundles
		String language = Locale.getDefault().toString();
		List<String> bundleNameSuffixes = new ArrayList<>(4);
		for(;;) {
			// For locale en_US this adds _en_US.properties, then _en.properties at the front, so
			// the list runs from general to specific.
			bundleNameSuffixes.add(0, "_" + language + ".properties");
			int len = language.lastIndexOf('_');
			if (len == -1) {
				break;
			} else {
				language = language.substring(0, len);
			}
		}
		// Placing the base file first gives the order .properties, _en.properties,
		// _en_US.properties.
		bundleNameSuffixes.add(0, ".properties");

		String bundleRoot = RESOURCE_NAME.replace('.','/');
		ClassLoader loader = AnalyzeDialog_LS.class.getClassLoader();
		Properties messages = null;
		for(String suffix : bundleNameSuffixes) {
			String name = bundleRoot + suffix;
			InputStream in = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (in != null) {
				try {
					// Each file found wraps the previous Properties as its defaults, so a lookup
					// checks the most specific file first.
					messages = new Properties(messages);
					messages.load(in);
				} catch(IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try { in.close(); } catch(IOException ee) {}
				}
			}
		}
		if (messages == null) {
			messages = new Properties();
		}
		ANALYZE = getLocalizedMessage("ANALYZE", messages);
		MESSAGE = getLocalizedMessage("MESSAGE", messages);
	}

	/**
	* @return Returns the localized message.
	* @param key
	*            the key
	* @param messages
	*            the messages
	*/
	private static final String getLocalizedMessage(String key, Properties messages) {
		// A missing key returns a visible warning naming the key and this class.
		return messages.getProperty(key, "Warning: Missing message for " + key + " in: " + RESOURCE_NAME);
	}

}
