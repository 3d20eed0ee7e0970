/*
 * Loads localized contention messages once, when the class is initialised, from property files
 * named after the class. Suffixes are built from the default locale, least specific first. Each
 * file found becomes a Properties whose defaults are the ones loaded before it, so later, more
 * specific files override earlier ones.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class ThreadBarsView_LS {

	static final String	CONTENTION_IOWAIT;
	static final String	CONTENTION_MUTEX;
	static final String	CONTENTION_SCHEDULER;

	static {
		String nl = Locale.getDefault().toString();
		Properties props = null;
		// For locale en_US the list ends as .properties, _en.properties, _en_US.properties,
		// because each suffix goes to the front while the locale is cut at its last underscore.
		ArrayList<String> names = new ArrayList<String>(4);
		while (true) {
			names.add(0, new StringBuilder("_").append(nl).append(".properties").toString()); // $NON-NLS-1$
			int loc = nl.lastIndexOf('_');
			if (loc == -1) {
				break;
			}
			nl = nl.substring(0, loc);
		}
		names.add(0, ".properties"); // $NON-NLS-1$
		String bundleName = ThreadBarsView_LS.class.getName().replace('.', '/') + "";
		ClassLoader loader = ThreadBarsView_LS.class.getClassLoader();
		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			String suffix = iter.next();
			String fileName = new StringBuilder(bundleName).append(suffix).toString();

			InputStream stream = null;
			// Without a class loader, the system class loader looks up the resource.
			if (loader != null) {
				stream = loader.getResourceAsStream(fileName);
			} else {
				stream = ClassLoader.getSystemResourceAsStream(fileName);
			}
			if (stream != null) {
				try {
					// A file that fails to load still leaves the files loaded before it as
					// defaults of the new Properties.
					props = new Properties(props);
					props.load(stream);
				} catch (java.io.IOException e) {
					System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(fileName).toString()); //$NON-NLS-1$
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						// ignore exception
					}
				}
			}
		}
		if (props == null) {
			props = new Properties();
		}
		CONTENTION_IOWAIT = getLocalizedMessage("CONTENTION_IOWAIT", props);
		CONTENTION_MUTEX = getLocalizedMessage("CONTENTION_MUTEX", props);
		CONTENTION_SCHEDULER = getLocalizedMessage("CONTENTION_SCHEDULER", props);
	}

	/**
	 * A missing key returns a warning naming the key and this class, not null.
	 */
	private static final String getLocalizedMessage(String key, Properties props) {
		return props.getProperty(key, new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(ThreadBarsView_LS.class.getName()).toString());
	}
}
