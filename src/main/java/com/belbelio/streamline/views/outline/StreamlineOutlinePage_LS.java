package com.belbelio.streamline.views.outline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Supplies the localized WAITING text, loaded with the same layered properties scheme as the other
 * message classes.
 */
class StreamlineOutlinePage_LS {
	static final String WAITING;

	private static final String getLocalizedMessage(String key, Properties properties)
	{
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + StreamlineOutlinePage_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static {
		// Retrieve the base name of the resource bundle and the current locale
		String basename  = StreamlineOutlinePage_LS.class.getName().replace('.', '/');
		String nl = Locale.getDefault().toString();
		
		// Build a list of available resource bundle files
		ArrayList<String> names = new ArrayList<String>(4);
		// Prepending leaves the shortest locale suffix first, and the base file goes in front of
		// it, so later files are more specific.
		do {
			names.add(0, '_' + nl + ".properties"); //$NON-NLS-1$
			int index = nl.lastIndexOf('_');
			if (index == -1) break;
			nl = nl.substring(0, index);
		} while (true);
		names.add(0, ".properties");	//$NON-NLS-1$
		
		// Load message localizations
		Properties localization = null;
		ClassLoader cl = StreamlineOutlinePage_LS.class.getClassLoader();
		for (Iterator<String> iter = names.iterator(); iter.hasNext(); ) {
			String name = basename + iter.next();
			InputStream is = cl != null ? cl.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (is != null) {
				try {
					// Each file layers over the earlier ones, so specific locale values win and
					// absent keys fall back.
					localization = new Properties(localization);
					localization.load(is);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				} finally {
					try {
						is.close();
					} catch (IOException e) { /* Ignore */ }
				}
			}
		}

		// Ensure our LocalizedMessages are initialized
		if (localization == null) {
			// If no file was found, WAITING becomes the warning text rather than null.
			localization = new Properties();
		}
	
		// Initialize fields from the current localization
		WAITING = getLocalizedMessage("WAITING", localization); //$NON-NLS-1$
	}
}
