/*
 * Loads the dialog's user-visible strings once, when the class is initialised, from properties
 * resources stored beside the class. Candidate files go from general to specific, and each file
 * found becomes a new Properties layer whose defaults are the layers loaded before it, so a more
 * specific locale file overrides a more general one key by key. Every constant is then read from
 * the top layer, and a missing key yields a warning text instead of null.
 */
package com.belbelio.streamline.counters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class CountersDialog_LS {
	static final String ALL_FILES;
	static final String AVAILABLE;
	static final String CHOSEN;
	static final String DEFAULTS;
	static final String DELETE;
	static final String EVENT_BASED_SAMPLING;
	static final String EVENT_BASED_SAMPLING_TITLE;
	static final String EVENT_BASED_SAMPLING_UNSUPPORTED;
	static final String EXPORT;
	static final String FILTER_TOOLTIP;
	static final String FILTER_WATERMARK;
	static final String GENERAL_COMM_ERROR;
	static final String IMPORT;
	static final String MESSAGE;
	static final String SAVE;
	static final String SHELL_TITLE;
	static final String THRESHOLD;
	static final String THRESHOLD_TOOLTIP;
	static final String TITLE;
	static final String XML_DESCRIPTION;

	private static final String getLocalizedMessage(String key, Properties bundle) {
		// A key absent from every layer gives a "Missing message" text naming the key and this
		// class.
		return bundle.getProperty(key, "Warning: Missing message for " + key + " in: " + CountersDialog_LS.class.getName());
	}

	static {
		String language = Locale.getDefault().toString();
		// Suffixes are inserted at the front, so the list ends up ordered from general to
		// specific.
		ArrayList<String> suffices = new ArrayList<String>(4);
		//noinspection InfiniteLoopStatement
		for (;;) {
			// For locale "en_GB": the first pass adds "_en_GB.properties", the cut gives "en", the
			// second pass puts "_en.properties" in front and stops since no '_' is left; adding
			// ".properties" below gives [".properties", "_en.properties", "_en_GB.properties"].
			suffices.add(0, "_" + language + ".properties");
			int index = language.lastIndexOf('_');
			if (index == -1) {
				break;
			}
			language = language.substring(0, index);
		}
		suffices.add(0, ".properties");

		// The resource base is the class name with dots turned into slashes, so the files sit in
		// the class's own package directory.
		String js = CountersDialog_LS.class.getName().replace('.', '/');
		ClassLoader loader = CountersDialog_LS.class.getClassLoader();
		Properties bundle = null;
		for (String suffix : suffices) {
			String res = js + suffix;
			// A null class loader means the bootstrap loader, so the system class loader is used
			// in its place.
			InputStream is = loader != null ? loader.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res);
			if (is != null) {
				try {
					// Each new layer keeps the earlier layers as defaults, so keys missing from
					// the more specific file fall back to the more general ones.
					bundle = new Properties(bundle);
					bundle.load(is);
				} catch (IOException ignore) {
					// The layer was already created, so a file that fails to load still sits on
					// top, possibly holding only some of its keys.
					System.err.println("Error: Unable to load resource bundle: " + res);
				} finally {
					try {
						is.close();
					} catch (IOException ignore) {
						// ignored
					}
				}
			}
		}

		// With no resource found at all, an empty bundle makes every constant the missing-message
		// text.
		if (bundle == null) {
			bundle = new Properties();
		}
		ALL_FILES = getLocalizedMessage("ALL_FILES", bundle);
		AVAILABLE = getLocalizedMessage("AVAILABLE", bundle);
		CHOSEN = getLocalizedMessage("CHOSEN", bundle);
		DEFAULTS = getLocalizedMessage("DEFAULTS", bundle);
		DELETE = getLocalizedMessage("DELETE", bundle);
		EVENT_BASED_SAMPLING = getLocalizedMessage("EVENT_BASED_SAMPLING", bundle);
		EVENT_BASED_SAMPLING_TITLE = getLocalizedMessage("EVENT_BASED_SAMPLING_TITLE", bundle);
		EVENT_BASED_SAMPLING_UNSUPPORTED = getLocalizedMessage("EVENT_BASED_SAMPLING_UNSUPPORTED", bundle);
		EXPORT = getLocalizedMessage("EXPORT", bundle);
		FILTER_TOOLTIP = getLocalizedMessage("FILTER_TOOLTIP", bundle);
		FILTER_WATERMARK = getLocalizedMessage("FILTER_WATERMARK", bundle);
		GENERAL_COMM_ERROR = getLocalizedMessage("GENERAL_COMM_ERROR", bundle);
		IMPORT = getLocalizedMessage("IMPORT", bundle);
		MESSAGE = getLocalizedMessage("MESSAGE", bundle);
		SAVE = getLocalizedMessage("SAVE", bundle);
		SHELL_TITLE = getLocalizedMessage("SHELL_TITLE", bundle);
		THRESHOLD = getLocalizedMessage("THRESHOLD", bundle);
		THRESHOLD_TOOLTIP = getLocalizedMessage("THRESHOLD_TOOLTIP", bundle);
		TITLE = getLocalizedMessage("TITLE", bundle);
		XML_DESCRIPTION = getLocalizedMessage("XML_DESCRIPTION", bundle);
	}
}
