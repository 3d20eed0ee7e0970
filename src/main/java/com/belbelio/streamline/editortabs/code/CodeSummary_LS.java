/*
 * Resolves the seven localized strings for CodeSummary once, when this class initializes. It reads
 * properties resources whose path is this class name with dots turned into slashes. The base file
 * is read first, and each locale-specific file is layered over it as an override, so lookups fall
 * back from the most specific file to the base one.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for CodeSummary.
 */
class CodeSummary_LS {
	static final String FIND;
	static final String FIND_TOOLTIP;
	static final String FIRST;
	static final String MATCHES;
	static final String REST;
	static final String SECOND;
	static final String THIRD;

	static {
		final String bundleName = CodeSummary_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		// The base file goes first so that every locale file can fall back to it.
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = CodeSummary_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					props = new Properties(props);
					props.load(stream);
				} catch (IOException e) {
					// A failed load is only reported, and the loop still tries the remaining, more
					// specific files.
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		// If no resource is found at all, an empty set makes every constant below take the
		// missing-message warning text.
		if (props == null) props = new Properties();
		FIND = getLocalizedMessage("FIND", props);
		FIND_TOOLTIP = getLocalizedMessage("FIND_TOOLTIP", props);
		FIRST = getLocalizedMessage("FIRST", props);
		MATCHES = getLocalizedMessage("MATCHES", props);
		REST = getLocalizedMessage("REST", props);
		SECOND = getLocalizedMessage("SECOND", props);
		THIRD = getLocalizedMessage("THIRD", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CodeSummary_LS.class.getName());
	}
}
