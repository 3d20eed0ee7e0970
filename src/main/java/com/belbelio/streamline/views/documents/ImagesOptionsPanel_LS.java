/*
 * Loads this package's UI strings from properties files located next to the class. It reads files
 * from the least to the most specific locale, and each file is chained onto the previous one as
 * defaults, so a more specific file overrides a key without having to repeat the others.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ImagesOptionsPanel_LS {
	static final String ADD_PROGRAM;
	static final String ADD_WORKSPACE_PROGRAM;
	static final String BAD_PROGRAM;
	static final String BAD_PROGRAMS;
	static final String IMAGES;
	static final String PROGRAM_PROMPT;
	static final String REMOVE;
	static final String TOGGLE_SYMBOLS;

	static {
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		// For locale en_US this builds, in order, .properties, _en.properties and
		// _en_US.properties, by inserting each shorter suffix at the front.
		while (true) {
			variants.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator != -1)
				nl = nl.substring(0, lastSeparator);
			else
				break;
		}
		variants.add(0, ".properties");
		String root =
				ImagesOptionsPanel_LS.class.getName().replace('.', '/');
		ClassLoader loader = ImagesOptionsPanel_LS.class.getClassLoader();

		Properties props = null;
		for (String extension : variants) {
			String variant = new StringBuilder(String.valueOf(root)).append(extension).toString();
			InputStream input = loader != null
					? loader.getResourceAsStream(variant)
					:
					ClassLoader.getSystemResourceAsStream(variant);
			// A missing file is skipped. A file that fails to load is reported to stderr, but its
			// Properties layer is still kept in the chain.
			if (input != null)
				try {
					props = new Properties(props);
					props.load(input);
				} catch (IOException e) {
					System.err.println(new StringBuilder(
							"Error: Unable to load resource bundle: ")
							.append(variant).toString());
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
		}
		if (props == null)
			props = new Properties();

		ADD_PROGRAM = getLocalizedMessage("ADD_PROGRAM", props);
		ADD_WORKSPACE_PROGRAM = getLocalizedMessage("ADD_WORKSPACE_PROGRAM", props);
		BAD_PROGRAM = getLocalizedMessage("BAD_PROGRAM", props);
		BAD_PROGRAMS = getLocalizedMessage("BAD_PROGRAMS", props);
		IMAGES = getLocalizedMessage("IMAGES", props);
		PROGRAM_PROMPT = getLocalizedMessage("PROGRAM_PROMPT", props);
		REMOVE = getLocalizedMessage("REMOVE", props);
		TOGGLE_SYMBOLS = getLocalizedMessage("TOGGLE_SYMBOLS", props);
	}

	/**
	 * A missing key yields a warning text naming the key and this class rather than null, so the
	 * UI always has text to show.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key,
				new StringBuilder("Warning: Missing message for ")
						.append(key).append(" in: ")
						.append(ImagesOptionsPanel_LS.class.getName()).toString());
	}
}
