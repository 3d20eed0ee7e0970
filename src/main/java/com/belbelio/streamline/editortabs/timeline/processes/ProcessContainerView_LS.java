/*
 * Loads the three node tooltip strings once, when the class initializes, from properties files
 * beside the class on the classpath. Files are read from least to most specific locale, each new
 * Properties chained to the previous one as defaults, so a key in the most specific file wins.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class ProcessContainerView_LS {

	static final String NODE_TOOLTIP_ANNOTATION;
	static final String NODE_TOOLTIP_GROUP;
	static final String NODE_TOOLTIP_THREAD;

	static {
	    String locale = Locale.getDefault().toString();
	    java.util.List variants = new ArrayList(4);
	    // For locale "en_US" each variant is inserted at the front, giving "_en.properties" before
	    // "_en_US.properties"; ".properties" is then put first.
	    for (;;) {
	      variants.add(0, "_" + locale + ".properties");
	      int separator = locale.lastIndexOf('_');
	      if (separator != -1) {
	        locale = locale.substring(0, separator);
	        continue;
	      }
	      break;
	    }
	    variants.add(0, ".properties");
	    // The base name is the class name with dots turned into slashes, so lookups resolve from
	    // the classpath root.
	    String root = ProcessContainerView_LS.class.getName().replace('.', '/');
	    ClassLoader loader = ProcessContainerView_LS.class.getClassLoader();
	    Properties props = null;
	    Iterator iterator = variants.iterator();
	    while (iterator.hasNext()) {
	      String variant = root + (String)iterator.next();
	      InputStream input = loader != null ? loader.getResourceAsStream(variant) : 
	        ClassLoader.getSystemResourceAsStream(variant);
	      // Absent files are skipped; if none loads, an empty set is used below.
	      if (input != null) {
	        try {
	          props = new Properties(props);
	          props.load(input);
	        } catch (IOException ex) {
	          System.err.println("Error: Unable to load resource bundle: " + variant);
	        } finally {
	          try {
	            input.close();
	          }
	          catch (IOException ex) {}
	        }
	      }
	    }
	    if (props == null) 
	      props = new Properties();
	    NODE_TOOLTIP_ANNOTATION = getLocalizedMessage("NODE_TOOLTIP_ANNOTATION", props);
	    NODE_TOOLTIP_GROUP = getLocalizedMessage("NODE_TOOLTIP_GROUP", props);
	    NODE_TOOLTIP_THREAD = getLocalizedMessage("NODE_TOOLTIP_THREAD", props);
    }
	
	  /**
	   * A missing key yields a warning string naming the key and this class instead of null.
	   */
	  private static final String getLocalizedMessage(String key, Properties bundle) {
	    String result;
      result = bundle.getProperty(key, "Warning: Missing message for " + key + 
          " in: " + ProcessContainerView_LS.class.getName());
	    
	    return result;
	  }

}
