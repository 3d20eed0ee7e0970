/*
 * Supplies the six localized strings used by the call path toolbar item, loaded once during class
 * initialization from a chain of properties files in which the most locale-specific file overrides
 * broader ones. SAMPLES_FORMAT is used as a MessageFormat pattern, with the formatted sample count
 * and percentage as its two arguments.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.util.Properties;

class CallPathToolbarDisplayItem_LS{
	private static final String getLocalizedMessage(String key, Properties properties){
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathToolbarDisplayItem_LS.class.getName());
	}
		static final String NA;
		static final String SAMPLES;
		static final String SAMPLES_FORMAT;
		static final String SAMPLES_TOOLTIP;
		static final String TOTAL;
		static final String TOTAL_TOOLTIP;
	static{
		String locale = java.util.Locale.getDefault().toString();
		java.util.ArrayList<String> localeData = new java.util.ArrayList<String>(4);
		for (;;){
			localeData.add(0, "_" + locale + ".properties");
			final int index = locale.lastIndexOf('_');
			if(index == -1)
				break;
			locale = locale.substring(0, index);
		}
		localeData.add(0, ".properties");
		Properties properties = null;
		String name = CallPathToolbarDisplayItem_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = CallPathToolbarDisplayItem_LS.class.getClassLoader();
		for(String suffix : localeData){
			final java.io.InputStream in;
			if(classLoader != null)
				in = classLoader.getResourceAsStream(name + suffix);
			else
				in = ClassLoader.getSystemResourceAsStream(name + suffix);
			if(in != null){
				try{
					properties = new Properties(properties);
					// A failed read is only reported: the new set stays in the chain, possibly
					// part-loaded, with earlier files still behind it as defaults.
					properties.load(in);
				}catch(java.io.IOException exc){
					System.err.println("Error: Unable to load resource bundle: " + name + suffix);
				}finally{
					try{
						// Close failures are ignored, since the stream's contents were already
						// read or abandoned.
						in.close();
					}catch(java.io.IOException exc2){}
				}
			}
		}
		if(properties == null)
			properties = new Properties();
		NA = getLocalizedMessage("NA", properties);
		SAMPLES = getLocalizedMessage("SAMPLES", properties);
		SAMPLES_FORMAT = getLocalizedMessage("SAMPLES_FORMAT", properties);
		SAMPLES_TOOLTIP = getLocalizedMessage("SAMPLES_TOOLTIP", properties);
		TOTAL = getLocalizedMessage("TOTAL", properties);
		TOTAL_TOOLTIP = getLocalizedMessage("TOTAL_TOOLTIP", properties);
	}
}
