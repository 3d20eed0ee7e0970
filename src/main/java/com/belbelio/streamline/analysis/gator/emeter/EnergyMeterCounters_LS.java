/*
 * Supplies the localized correlation warning texts used by EnergyMeterCounters, loaded once when
 * the class initializes. Property files stored beside the class are looked up for the default
 * locale from most general to most specific, and each file is layered over the previous one as
 * defaults. Any key without a value gets a placeholder message naming the key and the class.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class EnergyMeterCounters_LS {
	static final String CORRELATION;
	public static final String FAILED_CORRELATION;
	public static final String LOW_CORRELATION;
	public static final String MODERATE_CORRELATION;

	static {
		String resource;
		Properties bundle = null;
		String nl = Locale.getDefault().toString();
		ArrayList<String> bundles = new ArrayList<String>(4);
		// Each new suffix is inserted at the front, so for a default locale en_US the final order
		// is .properties, _en.properties, _en_US.properties.
		do {
			bundles.add(0, "_" + nl + ".properties");
			final int i = nl.lastIndexOf('_');
			if (i == -1) {
				bundles.add(0, ".properties");
				break;
			} else {
				nl = nl.substring(0, i);
			}
		} while (true);
		// The resource path is the class's fully qualified name with slashes, looked up through
		// the class's loader, or through the system loader when it has none.
		resource = EnergyMeterCounters_LS.class.getName().replace('.', '/');
		final ClassLoader loader = EnergyMeterCounters_LS.class.getClassLoader();
		for (String b : bundles) {
			final String name = resource + b;
			final InputStream input = loader != null ? loader.getResourceAsStream(name) : ClassLoader
					.getSystemResourceAsStream(name);
			if (input == null) {
				continue;
			}
			try {
				// Each file found becomes a new Properties whose defaults are the previous one, so
				// the most specific locale wins and lookups fall back to the more general files;
				// absent files are skipped.
				bundle = new Properties(bundle);
				bundle.load(input);
			} catch (IOException e) {
				System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		if (bundle == null) {
			bundle = new Properties();
		}
		CORRELATION = getLocalizedMessage("CORRELATION", bundle); //$NON-NLS-1$
		FAILED_CORRELATION = getLocalizedMessage("FAILED_CORRELATION", bundle); //$NON-NLS-1$
		LOW_CORRELATION = getLocalizedMessage("LOW_CORRELATION", bundle); //$NON-NLS-1$
		MODERATE_CORRELATION = getLocalizedMessage("MODERATE_CORRELATION", bundle); //$NON-NLS-1$
	}

	/**
	 * Never returns null: a missing key yields text naming the key and this class.
	 */
	private static final String getLocalizedMessage(String key, Properties props) {
		return props.getProperty(key, "Warning: Missing message for " + key + " in: " + EnergyMeterCounters_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
