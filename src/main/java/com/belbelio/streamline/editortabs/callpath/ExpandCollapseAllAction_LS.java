/*
 * Looks up the expand-all and collapse-all labels once, at class initialization, from properties
 * files named after this class, with each more locale-specific file layered over the broader ones.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.util.Properties;

class ExpandCollapseAllAction_LS{
	private static final String getLocalizedMessage(String key, Properties properties){
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ExpandCollapseAllAction_LS.class.getName());
	}
		static final String COLLAPSE_ALL;
		static final String EXPAND_ALL;
	static{
		String locale = java.util.Locale.getDefault().toString();
		// A capacity of 4 fits the usual language, country and variant levels plus the base file;
		// the list grows if a locale has more parts.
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
		String name = ExpandCollapseAllAction_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = ExpandCollapseAllAction_LS.class.getClassLoader();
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
						// The stream is closed whether or not loading succeeded, before moving to
						// the next suffix.
						in.close();
					}catch(java.io.IOException exc2){}
				}
			}
		}
		if(properties == null)
			properties = new Properties();
		// A key absent from every file yields a warning text naming it rather than null.
		COLLAPSE_ALL = getLocalizedMessage("COLLAPSE_ALL", properties);
		EXPAND_ALL = getLocalizedMessage("EXPAND_ALL", properties);
	}
}
