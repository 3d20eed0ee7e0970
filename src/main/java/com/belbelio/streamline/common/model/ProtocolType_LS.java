package com.belbelio.streamline.common.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
   * Dictionary implementation for localized Strings of enum
   */
class ProtocolType_LS {

  // The values are read from the ProtocolType_LS properties files
	final static String GATOR;
	final static String GHARIAL;

  // load the resource bundle files at startup
  static {

    // Load the applicable files for the default Locale
    String localeString = Locale.getDefault().toString();
    ArrayList<String> localeSpecificFiles = new ArrayList<String>(4);
    // Builds suffixes from most to least specific, each inserted at the front, so the list ends up
    // least specific first. Locale "en_US" gives ".properties", "_en.properties",
    // "_en_US.properties".
    do {
      localeSpecificFiles.add(0, "_" + localeString + ".properties");
      int lastSeparatorPos = localeString.lastIndexOf('_'); // Find the next lower locale specificity
      if (lastSeparatorPos == -1)
          break;
      localeString = localeString.substring(0, lastSeparatorPos);
    } while (true);
    localeSpecificFiles.add(0, ".properties");

    String base = ProtocolType_LS.class.getName().replace('.', '/');
    ClassLoader loader = ProtocolType_LS.class.getClassLoader();
    Properties properties = null;
    for (String specificFileToLoad : localeSpecificFiles) {
      String resource = base + specificFileToLoad;

      // now load the bundle
      InputStream input = (loader != null ? (loader.getResourceAsStream(resource)) : (ClassLoader.getSystemResourceAsStream(resource)));
      if (input != null) {
        try {
          // Each loaded file is layered over the earlier ones as defaults, so more specific
          // locales override the base file.
          properties = new Properties(properties);
          properties.load(input);
        }
        catch (IOException ex) {
          System.err.println("Error: Unable to load resource bundle: " + resource);
        }
        finally {
          try { input.close(); } catch (IOException ex) { }
        }
      }
    }

    // Now initialize all constants
    if (properties == null) {
      // If no file was found, every constant gets the missing-message text.
      properties = new Properties();
    }
    GATOR = getLocalizedMessage("GATOR", properties);
    GHARIAL = getLocalizedMessage("GHARIAL", properties);
  }

  /**
   * Get a String from the localeSpecificStrings dictionary
   */
  private final static String getLocalizedMessage(String key, Properties defaultStrings) {
    // A missing key yields a warning string, never null.
    return defaultStrings.getProperty(key, "Warning: Missing message for " + key + " in: " + ProtocolType_LS.class.getName());
  }

  /**
   * Get the localized name of a ProtocolType value
   */
  final static String toString(ProtocolType value) {
    switch(value) {
      case GATOR: return GATOR;
      case GHARIAL: return GHARIAL;
      // Values with no localized entry fall back to their enum name.
      default: return value.name();
    }
  }
}
