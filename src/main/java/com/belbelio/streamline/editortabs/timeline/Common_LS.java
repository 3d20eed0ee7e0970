/*
 * Resolves six localized strings once, at class initialization, from properties files on the class
 * path named after this class. It derives a chain of locale suffixes from the default locale and
 * loads each file it finds, from the plain default to the most specific. Each loaded file falls
 * back to the earlier ones, so the most specific file wins per key. A key found in no file yields
 * a warning text rather than null.
 */
package com.belbelio.streamline.editortabs.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/*
 * Nls for Common
 *
 */
class Common_LS {
	static final String CLUSTER_CORE_TOOL_TIP;
	static final String CLUSTER_TOOL_TIP;
	static final String CORE_TOOL_TIP;
	static final String MULTICORE_TOOL_TIP;
	static final String RESOLUTION;
	static final String UNASSIGNED_TOOL_TIP;

	private static final String getLocalizedMessage(String key,
			Properties properties) {
		return properties
				.getProperty(
						key,
						new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(Common_LS.class.getName()).toString());
	}

	static {
		// For a default locale of en_GB the finished list is .properties, _en.properties,
		// _en_GB.properties, because each shorter suffix is inserted at index 0.
		String nl = Locale.getDefault().toString();
		ArrayList<String> locales = new ArrayList<String>(4);
		// build the list of locale variations from least to most specific
		locales.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
		int index;
		// strip the trailing segments one by one
		while (true) {
			index = nl.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			nl = nl.substring(0, index);
			locales.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
		}
		// finally the default
		locales.add(0, ".properties");

		ClassLoader classLoader = Common_LS.class.getClassLoader();
		Properties properties = null;
		for (String suffix : locales) {
			String filename = new StringBuilder(Common_LS.class.getName().replace('.', '/')).append(suffix).toString();
			// load the properties file only if it exits
			InputStream input = classLoader != null ? classLoader
					.getResourceAsStream(filename) : ClassLoader
					.getSystemResourceAsStream(filename);
			if (input != null) {
				try {
					// The new set takes the previous one as its defaults, so a lookup tries the
					// newest, most specific file first and falls back step by step.
					properties = new Properties(properties);
					properties.load(input);
				} catch (IOException e) {
					System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(filename).toString());
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// if no locale specific properties files were found
		if (properties == null) {
			properties = new Properties();
		}
		CLUSTER_CORE_TOOL_TIP = getLocalizedMessage("CLUSTER_CORE_TOOL_TIP", properties);
		CLUSTER_TOOL_TIP = getLocalizedMessage("CLUSTER_TOOL_TIP", properties);
		CORE_TOOL_TIP = getLocalizedMessage("CORE_TOOL_TIP", properties);
		MULTICORE_TOOL_TIP = getLocalizedMessage("MULTICORE_TOOL_TIP", properties);
		RESOLUTION = getLocalizedMessage("RESOLUTION", properties);
		UNASSIGNED_TOOL_TIP = getLocalizedMessage("UNASSIGNED_TOOL_TIP", properties);

	}

}
