/*
 * Loads the command-line messages once, when the class is first initialised, from properties
 * resources named after this class. It stacks the locale-specific files over the base file and
 * exposes each message as a static final string. A key absent from every loaded file resolves to a
 * warning text naming the key, never to null.
 */
package com.belbelio.streamline.plugin.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class EntryPoint_LS {
	static final String CLUSTER_OR_CORE;
	static final String HELP_BANNER;
	static final String INVALID_OPTION;
	static final String MISSING_CONFIG_PATH;
	static final String MISSING_DURATION_ARG;
	static final String MISSING_FORMAT;
	static final String MISSING_MODE;
	static final String MISSING_NAME;
	static final String MISSING_OUTPUT_FILE;
	static final String MISSING_TEMPLATE_PATH;
	static final String MISSING_TIME;
	static final String NO_DISPLAY;
	static final String STOP_LESS_THAN_START;
	static final String TRY_HELP;
	static final String WONT_OVERWRITE;

	static {
		// Initialize messages using the current locale
		String nl = Locale.getDefault().toString();

		// Build a list of files to load, with the most specific file first
		ArrayList<String> variants = new ArrayList<String>(4);
		// Each pass inserts at index 0 and then trims the last "_" segment; for locale "en_US" the
		// list becomes "_en", "_en_US", and the base ".properties" is then put in front, so files
		// run from least to most specific.
		int lastSeparator;
		do {
			variants.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator != -1) {
				nl = nl.substring(0, lastSeparator);
			}
		} while (lastSeparator != -1);
		variants.add(0, ".properties"); //$NON-NLS-1$

		// Find the correct resources
		String root = EntryPoint_LS.class.getName().replace('.', '/');
		Properties baseProperties = null;
		ClassLoader loader = EntryPoint_LS.class.getClassLoader();
		for (String extension : variants) {
			String variant = root + extension;
			// A null class loader means the bootstrap loader, so the system class loader is used
			// to find the resource instead.
			InputStream input = (loader != null) ? loader.getResourceAsStream(variant) : ClassLoader
					.getSystemResourceAsStream(variant);
			if (input != null) {

				try {
					// Each loaded file becomes a new Properties whose defaults are the previous
					// one, so a file loaded later, such as "_en_US", overrides "_en" and the base,
					// and a lookup falls back through the chain.
					baseProperties = new Properties(baseProperties);
					baseProperties.load(input);
				} catch (IOException e) {
					// A failed load is reported and the loop carries on; the Properties already
					// created stays in the chain with whatever it read.
					System.err.println("Error: Unable to load resource bundle: " + variant); //$NON-NLS-1$
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		}

		// With no resource found, an empty Properties makes every message below the warning text.
		if (baseProperties == null) {
			baseProperties = new Properties();
		}

		// Set up the translated variables
		CLUSTER_OR_CORE = getLocalizedMessage("CLUSTER_OR_CORE", baseProperties); //$NON-NLS-1$
		HELP_BANNER = getLocalizedMessage("HELP_BANNER", baseProperties); //$NON-NLS-1$
		INVALID_OPTION = getLocalizedMessage("INVALID_OPTION", baseProperties); //$NON-NLS-1$
		MISSING_CONFIG_PATH = getLocalizedMessage("MISSING_CONFIG_PATH", baseProperties); //$NON-NLS-1$
		MISSING_DURATION_ARG = getLocalizedMessage("MISSING_DURATION_ARG", baseProperties); //$NON-NLS-1$
		MISSING_FORMAT = getLocalizedMessage("MISSING_FORMAT", baseProperties); //$NON-NLS-1$
		MISSING_MODE = getLocalizedMessage("MISSING_MODE", baseProperties); //$NON-NLS-1$
		MISSING_NAME = getLocalizedMessage("MISSING_NAME", baseProperties); //$NON-NLS-1$
		MISSING_OUTPUT_FILE = getLocalizedMessage("MISSING_OUTPUT_FILE", baseProperties); //$NON-NLS-1$
		MISSING_TEMPLATE_PATH = getLocalizedMessage("MISSING_TEMPLATE_PATH", baseProperties); //$NON-NLS-1$
		MISSING_TIME = getLocalizedMessage("MISSING_TIME", baseProperties); //$NON-NLS-1$
		NO_DISPLAY = getLocalizedMessage("NO_DISPLAY", baseProperties); //$NON-NLS-1$
		STOP_LESS_THAN_START = getLocalizedMessage("STOP_LESS_THAN_START", baseProperties); //$NON-NLS-1$
		TRY_HELP = getLocalizedMessage("TRY_HELP", baseProperties); //$NON-NLS-1$
		WONT_OVERWRITE = getLocalizedMessage("WONT_OVERWRITE", baseProperties); //$NON-NLS-1$
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		// With an empty chain, NO_DISPLAY resolves to "Warning: Missing message for NO_DISPLAY in:
		// " followed by this class's fully qualified name.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + EntryPoint_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
