/*
 * Supplies STRING_POS, the MessageFormat pattern that ByteStreamer.getStringPos fills with the
 * frame path, the hex offset and the frame name. It is read once at class initialisation from
 * properties files beside this class. Locale files are layered over the default file, and a
 * missing key yields a warning text naming the key and the class.
 */
package com.belbelio.streamline.analysis.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ByteStreamer_LS {
  static final String STRING_POS;

  static {
    String localeName = Locale.getDefault().toString();
    ArrayList<String> bundleNames = new ArrayList<String>(4);
    // For a locale such as "fr_CA" this produces "_fr.properties" and then "_fr_CA.properties",
    // general before specific.
    while (true) {
      bundleNames.add(
          0, "_" //NON-NLS-1$
              + localeName
              + ".properties"); //NON-NLS-1$
      int ix = localeName.lastIndexOf('_');
      if (ix == -1) {
        break;
      }
      localeName = localeName.substring(0, ix);
    }
    // make sure that the default translations are always first
    bundleNames.add(0, ".properties"); //NON-NLS-1$

    String classloc = ByteStreamer_LS.class.getName().replace('.', '/');
    ClassLoader loader = ByteStreamer_LS.class.getClassLoader();
    Properties lastProps = null;
    for (String bname : bundleNames) {
      String bundleLoc = classloc + bname;
      InputStream is;
      if (loader != null) {
        is = loader.getResourceAsStream(bundleLoc);
      } else {
        is = ClassLoader.getSystemResourceAsStream(bundleLoc);
      }
      if (is != null) {
        try {
          // Chaining each new Properties to the previous one makes the last file loaded, the most
          // specific locale, take priority on lookup.
          lastProps = new Properties(lastProps);
          lastProps.load(is);
        } catch (IOException ex) {
          System.err.println("Error: Unable to load resource bundle: " + bundleLoc); //NON-NLS-1$
        } finally {
          try {
            is.close();
          } catch (IOException e2) {
            // close failure is ignored
          }
        }
      }
    }
    // If no file is found, every key is missing and STRING_POS becomes the warning text.
    if (lastProps == null) {
      lastProps = new Properties();
    }
    STRING_POS = getLocalizedMessage("STRING_POS", lastProps); //NON-NLS-1$
  }

    private static final String getLocalizedMessage(
        String key, Properties properties) {
        return properties.getProperty(
            key,
            "Warning: Missing message for " //NON-NLS-1$
            + key
            + " in: " //NON-NLS-1$
                + ByteStreamer_LS.class.getName());
    }
}
