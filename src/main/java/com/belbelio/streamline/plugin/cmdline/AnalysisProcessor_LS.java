/*
 * Loads the localized console messages for AnalysisProcessor once, when the class is first
 * initialized. The static block builds a list of properties-file suffixes from the default locale,
 * ordered from the base file to the full locale. It loads each one found through the class loader
 * into a chain of Properties, where each file uses the ones loaded before it as defaults. Then it
 * fills the message constants through getLocalizedMessage, which puts a warning text in place of
 * any missing key.
 */
package com.belbelio.streamline.plugin.cmdline;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class used to localize the nls.
 */
@SuppressWarnings("all")
class AnalysisProcessor_LS {
	static {
		// initialize resource bundles
		final String bundleName = AnalysisProcessor_LS.class.getName();
		java.lang.String language = Locale.getDefault().toString();
		ArrayList<java.lang.String> nlVariants = new ArrayList<>(4);
		// most general variant first, most specific last
		while (true) {
			nlVariants.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int separator = language.lastIndexOf('_');
			if (separator == -1)
				break;
			language = language.substring(0, separator);
		}
		nlVariants.add(0, ".properties"); //$NON-NLS-1$

		final java.lang.String bundleResource = bundleName.replace('.', '/');
		java.util.Properties msgs = null;
		ClassLoader cl = AnalysisProcessor_LS.class.getClassLoader();
		for (java.lang.String suffix : nlVariants) {
			java.lang.String resourceName = bundleResource + suffix;
			// A null class loader means the bootstrap loader, so the system loader is used
			// instead.
			java.io.InputStream is = cl != null ? cl.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
			if (is == null)
				continue;
			try {
				// Each file wraps the previous result as its defaults, so a more specific locale
				// overrides the general ones key by key, and keys it lacks fall through.
				msgs = new java.util.Properties(msgs);
				msgs.load(is);
			} catch (java.io.IOException e) {
				// A failed load keeps the new layer, whose defaults still hold the files loaded
				// earlier.
				System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
			} finally {
				try {
					is.close();
				} catch (java.io.IOException e) { /* ignore */
				}
			}
		}
		// With no bundle found, every lookup below returns the warning text.
		if (msgs == null) {
			msgs = new java.util.Properties();
		}

		// Resource Bundle Entries
		// Resource bundle entries getting initialized

		EARLY_STOP = getLocalizedMessage("EARLY_STOP", msgs);
		ERROR = getLocalizedMessage("ERROR", msgs);
		FINISHED = getLocalizedMessage("FINISHED", msgs);
		NO_FILES_ERROR = getLocalizedMessage("NO_FILES_ERROR", msgs);
		PROCESSING = getLocalizedMessage("PROCESSING", msgs);
		STOPPING = getLocalizedMessage("STOPPING", msgs);
		TOO_MANY_FILES_ERROR = getLocalizedMessage("TOO_MANY_FILES_ERROR", msgs);
	}

	private static final java.lang.String getLocalizedMessage(java.lang.String key, java.util.Properties properties) {
		// For example, a missing ERROR key gives "Warning: Missing message for ERROR in: "
		// followed by this class's full name.
		return properties.getProperty(key, "Warning: Missing message for "+key+" in: "+AnalysisProcessor_LS.class.getName());
	}

	/* Message keys */
	static final java.lang.String EARLY_STOP;
	static final java.lang.String ERROR;
	static final java.lang.String FINISHED;
	static final java.lang.String NO_FILES_ERROR;
	static final java.lang.String PROCESSING;
	static final java.lang.String STOPPING;
	static final java.lang.String TOO_MANY_FILES_ERROR;

}
