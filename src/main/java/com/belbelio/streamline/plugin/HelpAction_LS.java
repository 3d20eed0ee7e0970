package com.belbelio.streamline.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds the localized help tooltip, read once when the class initializes. It uses the same locale
 * chain as the tab names, from base file to most specific locale.
 */
@SuppressWarnings("all")
class HelpAction_LS {
	static {
		String nLanguage = Locale.getDefault().toString();
		final String suff = ".properties"; //$NON-NLS-1$
		final List<String> nlBundles = new ArrayList<>(4);
		// Create a list of resource bundles to load up based on the default locale
		while (true) {
			nlBundles.add(0, "_" + nLanguage + suff); //$NON-NLS-1$
			final int split = nLanguage.lastIndexOf('_');
			if (split == -1)
				break;
			nLanguage = nLanguage.substring(0, split);
		}
		// Base translation goes at the start of the list, so it is loaded first
		nlBundles.add(0, suff);
		final String baseName = HelpAction_LS.class.getName().replace('.', '/');
		final ClassLoader l = HelpAction_LS.class.getClassLoader();
		Properties p = null;
		for (final String s : nlBundles) {
			final String path = baseName + s;
			final InputStream i = l != null ? l.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
			if (i == null)
				continue;
			try {
				// The previous properties become defaults, so later, more specific files override
				// earlier ones.
				p = new Properties(p); // Recursive loading
				p.load(i);
			} catch (final IOException e) {
				System.err.println("Error: Unable to load resource bundle: " + path); //$NON-NLS-1$
			} finally {
				try {
					i.close();
				} catch (final IOException e) {
				}
			}
		}
		// If no file loads, an empty set makes HELP_ACTION fall back to the warning text.
		if (p == null)
			p = new Properties();
		/**
		 * Help (tooltip for the help action)
		 */
		HELP_ACTION = getLocalizedMessage("HELP_ACTION", p); //$NON-NLS-1$
	}

	private static final String getLocalizedMessage(final String key, final Properties p) {
		// Never returns null. A missing key gives a warning naming the key and this class.
		return p.getProperty(key, "Warning: Missing message for " + key + " in: " + HelpAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static final String HELP_ACTION;

	/**
	 * The class only holds static values, so instances serve no purpose.
	 */
	HelpAction_LS() {
	}
}
