/*
 * Resolves three localized strings for the export dialog once, at class initialization, from
 * properties files on the class path named after this class. Suffixes run from the plain default
 * to the full default locale. Each file found is layered over the earlier ones, so the most
 * specific file wins per key. A key found in no file yields a warning text naming the key and this
 * class.
 */
package com.belbelio.streamline.editortabs.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/*
 * Nls for ExportTimelineDialog
 *
 */
class ExportTimelineDialog_LS {
	static final String MESSAGE;
	static final String TITLE;
	static final String TOOLTIP;

	private static final String getLocalizedMessage(String key,
			Properties properties) {
		return properties
				.getProperty(
						key,
						new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(ExportTimelineDialog_LS.class.getName()).toString());
	}

	static {
		String nl = Locale.getDefault().toString();
		ArrayList<String> locales = new ArrayList<String>(4);
		// build the list of locale variations from least to most specific
		locales.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
		int index;
		// strip the trailing segments one by one
		while (true) {
			// Each pass cuts the last underscore segment, so a locale such as de_DE adds
			// _de.properties before the loop stops at de.
			index = nl.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			nl = nl.substring(0, index);
			locales.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
		}
		// finally the default
		locales.add(0, ".properties");

		ClassLoader classLoader = ExportTimelineDialog_LS.class.getClassLoader();
		Properties properties = null;
		for (String suffix : locales) {
			String filename = new StringBuilder(ExportTimelineDialog_LS.class.getName().replace('.', '/')).append(suffix).toString();
			// load the properties file only if it exits
			InputStream input = classLoader != null ? classLoader
					.getResourceAsStream(filename) : ClassLoader
					.getSystemResourceAsStream(filename);
			if (input != null) {
				try {
					// Chaining to the previous set as defaults lets keys missing from a more
					// specific file fall through to the general ones.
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
		MESSAGE = getLocalizedMessage("MESSAGE", properties);
		TITLE = getLocalizedMessage("TITLE", properties);
		TOOLTIP = getLocalizedMessage("TOOLTIP", properties);

	}

}
