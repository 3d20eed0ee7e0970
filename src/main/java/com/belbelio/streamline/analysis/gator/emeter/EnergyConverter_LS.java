/*
 * Loads localized message strings once, in a static initializer, from property resources named
 * after this class. Bundles are loaded from the most general locale to the most specific, and each
 * new Properties uses the previous one as its defaults. So more specific files override general
 * ones, and missing keys fall back to the general files.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class EnergyConverter_LS {
	static final String MISSING_CAPTURED_XML_DESCRIPTION;
	static final String MISSING_CAPTURED_XML_TITLE;
	static final String MISSING_DATA_XML;
	static {
		String language = Locale.getDefault().toString();
		List<String> bundles = new ArrayList<String>(4);
		// For the locale en_US, this loop adds _en_US.properties and then _en.properties, each at
		// the front, giving the order _en, then _en_US. The base .properties is then put first.
		while (true) {
			bundles.add(0, "_" + language + ".properties");
			int index = language.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			language = language.substring(0, index);
		}
		bundles.add(0, ".properties");

		String resourceName = EnergyConverter_LS.class.getName().replace('.', '/');
		ClassLoader contextLoader = EnergyConverter_LS.class.getClassLoader();
		Properties localization = null;
		for (String bundle : bundles) {
			String resource = resourceName + bundle;
			InputStream stream = null;
			if (contextLoader != null) {
				stream = contextLoader.getResourceAsStream(resource);
			} else {
				stream = ClassLoader.getSystemResourceAsStream(resource);
			}
			if (stream != null) {
				try {
					localization = new Properties(localization);
					localization.load(stream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + resource);
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (localization == null) {
			localization = new Properties();
		}
		// A key absent from every bundle yields a warning text naming the key and this class
		// instead of null.
		MISSING_CAPTURED_XML_DESCRIPTION = localization.getProperty("MISSING_CAPTURED_XML_DESCRIPTION", "Warning: Missing message for "
				+ "MISSING_CAPTURED_XML_DESCRIPTION" + " in: " + EnergyConverter_LS.class.getName());
		MISSING_CAPTURED_XML_TITLE = localization.getProperty("MISSING_CAPTURED_XML_TITLE", "Warning: Missing message for " + "MISSING_CAPTURED_XML_TITLE"
				+ " in: " + EnergyConverter_LS.class.getName());
		MISSING_DATA_XML = localization.getProperty("MISSING_DATA_XML", "Warning: Missing message for " + "MISSING_DATA_XML" + " in: "
				+ EnergyConverter_LS.class.getName());
	}
}
