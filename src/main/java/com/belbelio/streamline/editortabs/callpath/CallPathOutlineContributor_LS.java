/*
 * Loads the outline contributor's localized labels once, during class initialization, and
 * publishes them as three constants. Lookups go through a chain of properties files, so the most
 * locale-specific file that defines a key wins.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.util.Properties;

class CallPathOutlineContributor_LS{
	private static final String getLocalizedMessage(String key, Properties properties){
		// When no file in the chain defines the key, the returned text is a warning naming the key
		// and this class, so a missing entry never yields null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathOutlineContributor_LS.class.getName());
	}
		static final String COLLAPSE_UNSELECTED;
		static final String EXPAND_TO_MATCHING;
		static final String EXPAND_UNSELECTED;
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
		String name = CallPathOutlineContributor_LS.class.getName().replace('.', '/');
		// With no class loader, as for classes from the bootstrap loader, resources are looked up
		// through the system class loader instead.
		ClassLoader classLoader = CallPathOutlineContributor_LS.class.getClassLoader();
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
		if(properties == null)
			properties = new Properties();
		COLLAPSE_UNSELECTED = getLocalizedMessage("COLLAPSE_UNSELECTED", properties);
		EXPAND_TO_MATCHING = getLocalizedMessage("EXPAND_TO_MATCHING", properties);
		EXPAND_UNSELECTED = getLocalizedMessage("EXPAND_UNSELECTED", properties);
	}
}
