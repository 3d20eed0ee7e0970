/*
 * Loads the localized labels for the editor tabs once, when the class is initialized, from
 * properties files stored next to the class. Bundles for the default locale are chained from
 * general to specific, so a more specific file overrides a more general one key by key. toString
 * then maps each EditorTabID constant to its loaded label.
 */
package com.belbelio.streamline.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("all")
class EditorTabID_LS {
	static {
		String nLanguage = Locale.getDefault().toString();
		final String suff = ".properties"; //$NON-NLS-1$
		final List<String> nlBundles = new ArrayList<>(4);
		// Create a list of resource bundles to load up based on the default locale
		while (true) {
			// Builds the suffix list most-specific-last. For locale "en_US" the loop gives
			// ["_en.properties", "_en_US.properties"], and the base ".properties" is then inserted
			// at index 0.
			nlBundles.add(0, "_" + nLanguage + suff); //$NON-NLS-1$
			final int split = nLanguage.lastIndexOf('_');
			if (split == -1)
				break;
			nLanguage = nLanguage.substring(0, split);
		}
		// Base translation goes at the start of the list, so it is loaded first
		nlBundles.add(0, suff);
		// Resources are resolved relative to this class's package path, e.g.
		// com/belbelio/streamline/plugin/EditorTabID_LS_en.properties.
		final String baseName = EditorTabID_LS.class.getName().replace('.', '/');
		final ClassLoader l = EditorTabID_LS.class.getClassLoader();
		Properties p = null;
		for (final String s : nlBundles) {
			final String path = baseName + s;
			// A null class loader means the bootstrap loader, so lookup falls back to the system
			// class loader.
			final InputStream i = l != null ? l.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
			// A locale with no matching file is skipped, leaving the chain unchanged.
			if (i == null)
				continue;
			try {
				// Each loaded file gets the previous Properties as its defaults, so a lookup
				// checks the most specific file first and falls through to less specific ones down
				// to the base.
				p = new Properties(p); // Recursive loading
				p.load(i);
			} catch (final IOException e) {
				// On a read error the new Properties still wraps the earlier chain, so previously
				// loaded bundles stay in effect.
				System.err.println("Error: Unable to load resource bundle: " + path); //$NON-NLS-1$
			} finally {
				try {
					i.close();
				} catch (final IOException e) {
				}
			}
		}
		// If no file was found at all, an empty set makes every lookup return the warning fallback
		// text.
		if (p == null)
			p = new Properties();
		/**
		 * Timeline
		 */
		TIMELINE = getLocalizedMessage("TIMELINE", p); //$NON-NLS-1$
		/**
		 * Call Path
		 */
		CALL_PATH = getLocalizedMessage("CALL_PATH", p); //$NON-NLS-1$
		/**
		 * Functions
		 */
		FUNCTIONS = getLocalizedMessage("FUNCTIONS", p); //$NON-NLS-1$
		/**
		 * Code
		 */
		CODE = getLocalizedMessage("CODE", p); //$NON-NLS-1$
		/**
		 * Call Graph
		 */
		CALL_GRAPH = getLocalizedMessage("CALL_GRAPH", p); //$NON-NLS-1$
		/**
		 * Stack
		 */
		STACK = getLocalizedMessage("STACK", p); //$NON-NLS-1$
		/**
		 * Log
		 */
		LOG = getLocalizedMessage("LOG", p); //$NON-NLS-1$
		/**
		 * Full Edition
		 */
		FULL_EDITION_TEASER = getLocalizedMessage("FULL_EDITION_TEASER", p); //$NON-NLS-1$
		/**
		 * Warnings
		 */
		WARNINGS = getLocalizedMessage("WARNINGS", p); //$NON-NLS-1$
		/**
		 * Loader
		 */
		LOADER = getLocalizedMessage("LOADER", p); //$NON-NLS-1$
	}

	private static final String getLocalizedMessage(final String key, final Properties p) {
		// A missing key yields a visible warning naming the key and this class rather than null.
		return p.getProperty(key, "Warning: Missing message for " + key + " in: " + EditorTabID_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Assigned exactly once in the static block above; being static final, the labels do not
	 * follow later locale changes.
	 */
	static final String TIMELINE;
	static final String CALL_PATH;
	static final String FUNCTIONS;
	static final String CODE;
	static final String CALL_GRAPH;
	static final String STACK;
	static final String LOG;
	static final String FULL_EDITION_TEASER;
	static final String WARNINGS;
	static final String LOADER;

	static final String toString(final EditorTabID flag) {
		// Switching on a null flag throws NullPointerException.
		switch (flag) {
		case TIMELINE:
			return TIMELINE;
		case CALL_PATH:
			return CALL_PATH;
		case FUNCTIONS:
			return FUNCTIONS;
		case CODE:
			return CODE;
		case CALL_GRAPH:
			return CALL_GRAPH;
		case STACK:
			return STACK;
		case LOG:
			return LOG;
		case FULL_EDITION_TEASER:
			return FULL_EDITION_TEASER;
		case WARNINGS:
			return WARNINGS;
		case LOADER:
			return LOADER;
		}
		// Every current constant has a case, so this is reached only for a constant added to
		// EditorTabID without a matching case; it then shows the raw constant name.
		return flag.name();
	}
}
