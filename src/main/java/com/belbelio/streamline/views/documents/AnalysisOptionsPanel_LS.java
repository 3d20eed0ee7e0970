/*
 * Loads the panel's localized labels and tooltips once, during class initialization, into static
 * constants read by AnalysisOptionsPanel. Property files named after this class are searched on
 * its class path, from the base file to the fully locale-qualified one, and chained so the most
 * specific value wins.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class AnalysisOptionsPanel_LS {

	static final String ANALYZE;
	static final String HIGH_RESOLUTION;
	static final String HIGH_RESOLUTION_TOOLTIP;
	static final String PARSE_DEBUG_INFO;
	static final String PARSE_DEBUG_INFO_TOOLTIP;

	private static final String getLocalizedMessage(String key, Properties properties) {
		// A missing key becomes a visible warning naming the key and this class, never null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + AnalysisOptionsPanel_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static {
		String locale = Locale.getDefault().toString();
		ArrayList<String> bundles = new ArrayList<String>(4);
		while (true) {
			// For locale de_CH the loop leaves _de.properties before _de_CH.properties, and the
			// base .properties is then placed ahead of both.
			bundles.add(0, "_"+locale+".properties");
			int sep = locale.lastIndexOf('_');
			if(sep == -1) {
				break;
			}
			locale = locale.substring(0,sep);
		}
		bundles.add(0,".properties");
		String base = AnalysisOptionsPanel_LS.class.getName().replace('.','/');
		ClassLoader loader = AnalysisOptionsPanel_LS.class.getClassLoader();
		Properties properties = null;
		for(String bundle : bundles) {
			String attempted = base+bundle;
			InputStream stream = loader != null ? loader.getResourceAsStream(attempted) : ClassLoader.getSystemResourceAsStream(attempted);
			if(stream != null) {
				try {
					// Wrapping the earlier result as defaults lets each later file override only
					// the keys it defines.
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
			// When no file is found, the empty set makes every constant its warning text.
			properties = new Properties();
		}

		ANALYZE = getLocalizedMessage("ANALYZE", properties);
		HIGH_RESOLUTION = getLocalizedMessage("HIGH_RESOLUTION", properties);
		HIGH_RESOLUTION_TOOLTIP = getLocalizedMessage("HIGH_RESOLUTION_TOOLTIP", properties);
		PARSE_DEBUG_INFO = getLocalizedMessage("PARSE_DEBUG_INFO", properties);
		PARSE_DEBUG_INFO_TOOLTIP = getLocalizedMessage("PARSE_DEBUG_INFO_TOOLTIP", properties);
	}
}
