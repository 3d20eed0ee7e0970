/*
 * Loads the localized display strings for the ValueReporting values once, when the class is
 * initialized, and hands them out through toString. The static block searches the class path
 * beside this class for property files, layers them from general to locale-specific, then reads
 * one key per constant.
 */
package com.belbelio.streamline.plugin.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ValueReporting_LS {

	static final String AGGREGATE;
	static final String PER_CLUSTER;
	static final String PER_CORE;

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ValueReporting_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static {
		String locale = Locale.getDefault().toString();
		ArrayList<String> bundles = new ArrayList<String>(4);
		while (true) {
			// Inserting at the front reverses the order. For default locale en_US the list ends as
			// .properties, _en.properties, _en_US.properties, with the most general first.
			bundles.add(0, "_"+locale+".properties");
			int sep = locale.lastIndexOf('_');
			if(sep == -1) {
				break;
			}
			locale = locale.substring(0,sep);
		}
		bundles.add(0,".properties");
		String base = ValueReporting_LS.class.getName().replace('.','/');
		ClassLoader loader = ValueReporting_LS.class.getClassLoader();
		Properties properties = null;
		for(String bundle : bundles) {
			String attempted = base+bundle;
			InputStream stream = loader != null ? loader.getResourceAsStream(attempted) : ClassLoader.getSystemResourceAsStream(attempted);
			if(stream != null) {
				try {
					// Each loaded file wraps the previous one as its defaults, so a later, more
					// specific file overrides the keys it defines and the rest fall through.
					properties = new Properties(properties);
					properties.load(stream);
				}
				catch (IOException exception) {
					System.err.println("Error: Unable to load resource bundle: "+attempted);
				}
				finally {
					try {
						stream.close();
					}
					catch (IOException exception) {
						// Nothing to be done
					}
				}
			}
		}
		if(properties == null) {
			properties = new Properties();
		}

		AGGREGATE = getLocalizedMessage("AGGREGATE", properties);
		PER_CLUSTER = getLocalizedMessage("PER_CLUSTER", properties);
		PER_CORE = getLocalizedMessage("PER_CORE", properties);
	}

	static final String toString(final ValueReporting reporting) {
		switch(reporting) {
		case AGGREGATE: return AGGREGATE;
		case PER_CLUSTER: return PER_CLUSTER;
		case PER_CORE: return PER_CORE;
		default:
			// Any value without a localized string falls back to the constant's own name.
			return reporting.name();
		}
	}
}
