/*
 * Resolves the tab's SELECT label once, when the class initializes, from properties files named
 * after this class on the class path, preferring the most locale-specific one.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.util.Properties;

class CallPathTab_LS{
	private static final String getLocalizedMessage(String key, Properties properties){
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathTab_LS.class.getName());
	}
		static final String SELECT;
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
		// Turning dots into slashes gives a resource path beside the class file, such as
		// com/belbelio/streamline/editortabs/callpath/CallPathTab_LS, to which each suffix is
		// appended.
		String name = CallPathTab_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = CallPathTab_LS.class.getClassLoader();
		for(String suffix : localeData){
			final java.io.InputStream in;
			if(classLoader != null)
				in = classLoader.getResourceAsStream(name + suffix);
			else
				in = ClassLoader.getSystemResourceAsStream(name + suffix);
			if(in != null){
				try{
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
		// If no file was found, an empty set makes SELECT fall back to the missing-message
		// warning.
		if(properties == null)
			properties = new Properties();
		SELECT = getLocalizedMessage("SELECT", properties);
	}
}
