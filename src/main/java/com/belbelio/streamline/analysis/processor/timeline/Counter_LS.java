/*
 * Loads the INVALID_COUNTER_XML message once, when the class loads, from properties files named
 * after this class, layering files for more specific locales over the base file.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class Counter_LS {

	private static final String getLocalizedMessage(String key, Properties localization) {
		// A missing key yields a warning text that names the key and this class instead of null.
		return localization.getProperty(key, "Warning: Missing message for " + key + " in: " + Counter_LS.class.getName());
	}

	static final String INVALID_COUNTER_XML;
	static {{
		String basename = Counter_LS.class.getName().replace('.', '/');
		ClassLoader loader = Counter_LS.class.getClassLoader();
		String nl = Locale.getDefault().toString();
		ArrayList variants = new ArrayList(4);
		// For the locale en_US this builds [.properties, _en.properties, _en_US.properties], with
		// the most specific variant last.
		for (;;) {
			variants.add(0,"_"+nl+".properties");
			int i = nl.lastIndexOf('_');
			if (i != -1) nl = nl.substring(0,i);
			else break;
		}
		variants.add(0,".properties");
		Properties localization = null;
		for (Iterator i = variants.iterator(); i.hasNext(); ) {
			String variant = ((String)i.next());
			String resource = basename + variant;
			InputStream is = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
			if (is != null) {
				try {
					// Each loaded file takes the earlier ones as defaults, so a more specific
					// locale overrides the general entries.
					localization = new Properties(localization);
					localization.load(is);
				} catch (IOException _ex) {
					System.err.println("Error: Unable to load resource bundle: " + resource);
				} finally {
					try { is.close(); } catch (IOException _ex) {}
				}
			}
		}
		// If no file is found, an empty set is used, and the message falls back to the warning
		// text.
		if (localization == null) localization = new Properties();
		INVALID_COUNTER_XML = getLocalizedMessage("INVALID_COUNTER_XML", localization);
	}}
}
