/*
 * Loads the localized console messages for CaptureProcessor when the class is first initialized.
 * The default locale is split into suffixes that run from the plain .properties file to the full
 * locale name. Every matching resource on the class path is layered into chained Properties, so
 * the more specific files override the general ones. The message constants are then read through
 * getLocalizedMessage, which gives a warning text for any key that no file defines.
 */
package com.belbelio.streamline.plugin.cmdline;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class used to localize the nls.
 */
@SuppressWarnings("all")
class CaptureProcessor_LS {
	static {
		// initialize resource bundles
		final String bundleName = CaptureProcessor_LS.class.getName();
		java.lang.String language = Locale.getDefault().toString();
		ArrayList<java.lang.String> nlVariants = new ArrayList<>(4);
		// most general variant first, most specific last
		while (true) {
			// Example for locale de_AT: _de_AT.properties goes in first, then _de.properties in
			// front of it; the loop stops when no underscore remains.
			nlVariants.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int separator = language.lastIndexOf('_');
			if (separator == -1)
				break;
			language = language.substring(0, separator);
		}
		// The base file goes in front, so it is loaded first and forms the bottom layer.
		nlVariants.add(0, ".properties"); //$NON-NLS-1$

		final java.lang.String bundleResource = bundleName.replace('.', '/');
		java.util.Properties msgs = null;
		ClassLoader cl = CaptureProcessor_LS.class.getClassLoader();
		for (java.lang.String suffix : nlVariants) {
			java.lang.String resourceName = bundleResource + suffix;
			// Without a class loader, meaning the bootstrap loader, the lookup uses the system
			// class loader.
			java.io.InputStream is = cl != null ? cl.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
			if (is == null)
				continue;
			try {
				// The previous layer becomes the defaults of the new one, so keys the new file
				// lacks still resolve.
				msgs = new java.util.Properties(msgs);
				msgs.load(is);
			} catch (java.io.IOException e) {
				// Only printed; layers loaded earlier remain reachable through the defaults chain.
				System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
			} finally {
				try {
					is.close();
				} catch (java.io.IOException e) { /* ignore */
				}
			}
		}
		// With no bundle found, every constant below ends up as the warning text.
		if (msgs == null) {
			msgs = new java.util.Properties();
		}

		// Resource Bundle Entries
		// Resource bundle entries getting initialized

		FINISHED = getLocalizedMessage("FINISHED", msgs);
		INVALID_SESSION_XML = getLocalizedMessage("INVALID_SESSION_XML", msgs);
		NO_FILES_ERROR = getLocalizedMessage("NO_FILES_ERROR", msgs);
		STARTING = getLocalizedMessage("STARTING", msgs);
		STOPPING = getLocalizedMessage("STOPPING", msgs);
		TIMED_STARTING = getLocalizedMessage("TIMED_STARTING", msgs);
		TOO_MANY_FILES_ERROR = getLocalizedMessage("TOO_MANY_FILES_ERROR", msgs);
	}

	private static final java.lang.String getLocalizedMessage(java.lang.String key, java.util.Properties properties) {
		// The fallback names the key and this class, for example "Warning: Missing message for
		// STARTING in: " followed by the full class name.
		return properties.getProperty(key, "Warning: Missing message for "+key+" in: "+CaptureProcessor_LS.class.getName());
	}

	/* Message keys */
	static final java.lang.String FINISHED;
	static final java.lang.String INVALID_SESSION_XML;
	static final java.lang.String NO_FILES_ERROR;
	static final java.lang.String STARTING;
	static final java.lang.String STOPPING;
	static final java.lang.String TIMED_STARTING;
	static final java.lang.String TOO_MANY_FILES_ERROR;

}
