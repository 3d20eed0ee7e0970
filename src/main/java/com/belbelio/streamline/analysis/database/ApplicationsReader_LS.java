package com.belbelio.streamline.analysis.database;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized messages for ApplicationsReader, loaded from properties files beside this class.
 */
class ApplicationsReader_LS {
  

  static {
    // Initialize message bundle
    final Class<?> clazz = ApplicationsReader_LS.class;
    final String bundleName = clazz.getName().replace('.', '/');
    final ClassLoader loader = clazz.getClassLoader();
    Properties props = null;
    // Walk locale-dependent paths
    ArrayList<String> propertyFiles = new ArrayList<String>(4);
    String localeAddon = Locale.getDefault().toString();
    // Each suffix is inserted at the front. For locale en_GB the list ends up as ".properties",
    // "_en.properties", "_en_GB.properties", most general first.
    while (true) {
      // Make next file name
      propertyFiles.add(0, "_" + localeAddon + ".properties");
      // Truncate local string
      int lastSeparator = localeAddon.lastIndexOf('_');
      if (-1 == lastSeparator)
        break;
      localeAddon = localeAddon.substring(0, lastSeparator);
    }
    // Add root properties file
    propertyFiles.add(0, ".properties"); //$NON-NLS-1$
    // Look through list, most general first
    for (Iterator<String> i = propertyFiles.iterator(); i.hasNext();) {
      String propertyFile = bundleName + i.next();
      InputStream in = (null != loader) 
          ? loader.getResourceAsStream(propertyFile)
          : ClassLoader.getSystemResourceAsStream(propertyFile);
      // if stream was found, use it
      if (null != in) {
        try {
          // Each file uses the previously loaded ones as defaults, so a more specific locale
          // overrides the general keys.
          props = new Properties(props);
          props.load(in);
        } catch (IOException e) {
          // A file that fails to load is reported, and the remaining files are still tried.
          System.err.println("Error: Unable to load resource bundle: "
              + propertyFile);
        } finally {
          try {
            in.close();
          } catch (IOException e) {
          }
        }
      }
    } /* End looping over props files */
    // Ensure a props object exists
    if (null == props)
      props = new Properties();
    // And populate
    INVALID_UID = getLocalizedMessage("INVALID_UID", props); //$NON-NLS-1$
    
  }

  /**
   * A MessageFormat pattern, formatted with the rejected uid as its argument.
   */
  static final String INVALID_UID;

  private static final String getLocalizedMessage(String message,
      Properties prop) {
    // A missing key yields a placeholder naming the key rather than null.
    return prop.getProperty(message,
        "Warning: Missing message for " + message + " in: " //$NON-NLS-1$ //$NON-NLS-2$
            + ApplicationsReader_LS.class.getName());
  }
}
