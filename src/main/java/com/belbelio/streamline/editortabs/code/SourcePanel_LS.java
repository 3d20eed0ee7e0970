/*
 * Loads the fourteen localized strings for SourcePanel once, as this class initializes. Each
 * properties resource found for the base name, and for every underscore-trimmed prefix of the
 * default locale, becomes a new layer over the previous one. A key is taken from the most specific
 * file that has it, else from the base file, else replaced by a warning text.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for SourcePanel.
 */
class SourcePanel_LS {
	static final String CLICK_HERE;
	static final String INFO;
	static final String INFO_HEADER_TOOLTIP;
	static final String INLINE_TOOLTIP;
	static final String LINE;
	static final String MISSING;
	static final String MORE;
	static final String NO_IMAGE_HINT;
	static final String NO_SOURCE_AVAILABLE;
	static final String NO_SOURCE_HINT;
	static final String NO_SYMBOLS_HINT;
	static final String SAMPLES;
	static final String SAMPLES_PERCENT;
	static final String SOURCE_FILE;

	static {
		final String bundleName = SourcePanel_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			// For de_DE_POSIX the loop inserts _de_DE_POSIX, then _de_DE, then _de, each at the
			// front, so the most specific ends up last.
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		suffixes.add(0, ".properties");
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = SourcePanel_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			// Resources are looked up through this class's own loader, or through the system class
			// loader when that is null.
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					props = new Properties(props);
					props.load(stream);
				} catch (IOException e) {
					// A read error is only printed; the new layer is kept and the remaining files
					// are still tried.
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		if (props == null) props = new Properties();
		// These lookups run once, so the constants keep the strings of the locale that was the
		// default when the class was first used.
		CLICK_HERE = getLocalizedMessage("CLICK_HERE", props);
		INFO = getLocalizedMessage("INFO", props);
		INFO_HEADER_TOOLTIP = getLocalizedMessage("INFO_HEADER_TOOLTIP", props);
		INLINE_TOOLTIP = getLocalizedMessage("INLINE_TOOLTIP", props);
		LINE = getLocalizedMessage("LINE", props);
		MISSING = getLocalizedMessage("MISSING", props);
		MORE = getLocalizedMessage("MORE", props);
		NO_IMAGE_HINT = getLocalizedMessage("NO_IMAGE_HINT", props);
		NO_SOURCE_AVAILABLE = getLocalizedMessage("NO_SOURCE_AVAILABLE", props);
		NO_SOURCE_HINT = getLocalizedMessage("NO_SOURCE_HINT", props);
		NO_SYMBOLS_HINT = getLocalizedMessage("NO_SYMBOLS_HINT", props);
		SAMPLES = getLocalizedMessage("SAMPLES", props);
		SAMPLES_PERCENT = getLocalizedMessage("SAMPLES_PERCENT", props);
		SOURCE_FILE = getLocalizedMessage("SOURCE_FILE", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + SourcePanel_LS.class.getName());
	}
}
