/*
 * Reads this class's localized strings from properties files next to it on the class path when the
 * class initializes. The files are layered from general to locale-specific, and REMAINDER and
 * TOP_LINKS are fixed from the result.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.util.Properties;

class CallPathFunctionContributor_LS{
	private static final String getLocalizedMessage(String key, Properties properties){
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathFunctionContributor_LS.class.getName());
	}
		static final String REMAINDER;
		static final String TOP_LINKS;
	static{
		String locale = java.util.Locale.getDefault().toString();
		java.util.ArrayList<String> localeData = new java.util.ArrayList<String>(4);
		for (;;){
			// Each pass puts a suffix at the front and strips the last underscore part, so for
			// locale en_US the list becomes _en, then _en_US, and the base suffix is put in front
			// of both afterwards.
			localeData.add(0, "_" + locale + ".properties");
			final int index = locale.lastIndexOf('_');
			if(index == -1)
				break;
			locale = locale.substring(0, index);
		}
		localeData.add(0, ".properties");
		Properties properties = null;
		String name = CallPathFunctionContributor_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = CallPathFunctionContributor_LS.class.getClassLoader();
		for(String suffix : localeData){
			final java.io.InputStream in;
			if(classLoader != null)
				in = classLoader.getResourceAsStream(name + suffix);
			else
				in = ClassLoader.getSystemResourceAsStream(name + suffix);
			if(in != null){
				try{
					// Wrapping the previous set as defaults lets later, more specific files
					// override earlier ones, while keys they lack still resolve from the broader
					// files.
					properties = new Properties(properties);
					properties.load(in);
				}catch(java.io.IOException exc){
					System.err.println("Error: Unable to load resource bundle: " + name + suffix);
				}finally{
					try{
						in.close();
					}catch(java.io.IOException exc2){}
				}
			}
		}
		if(properties == null)
			properties = new Properties();
		REMAINDER = getLocalizedMessage("REMAINDER", properties);
		TOP_LINKS = getLocalizedMessage("TOP_LINKS", properties);
	}
}
