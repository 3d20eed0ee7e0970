/*
 * Loads two message strings for the timeline code once, when the class is first initialised, from
 * properties resources stored beside the class. Locale-specific files are layered over the default
 * file so that the most specific translation wins. A key found in no loaded file yields a warning
 * text naming the key and this class, so neither field is ever null.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ThreadActivity_LS {
  static final String EVENT_OVERFLOW_DESCRIPTION;
  static final String EVENT_OVERFLOW_TITLE;

  static {
    String localeName = Locale.getDefault().toString();
    ArrayList<String> bundleNames = new ArrayList<String>(4);
    // Each pass prepends the suffix for the current locale name and then drops its last "_"
    // segment, so "en_US" leaves the list as "_en.properties", "_en_US.properties".
    while (true) {
      bundleNames.add(
          0, "_" //NON-NLS-1$
          + localeName + ".properties"); //NON-NLS-1$
      int ix = localeName.lastIndexOf('_');
      if (ix == -1) {
        break;
      }
      localeName = localeName.substring(0, ix);
    }
    // make sure that the default translations are always first
    bundleNames.add(0, ".properties"); //NON-NLS-1$

    // The resource path is the class name with dots turned into slashes, followed by each suffix.
    String classloc = ThreadActivity_LS.class.getName().replace('.', '/');
    ClassLoader loader = ThreadActivity_LS.class.getClassLoader();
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
          // Each file found becomes a new layer whose defaults are the layers loaded before it, so
          // a key in the "_en_US" file overrides the same key in the "_en" file or the base file.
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
    // Without any resource the table is empty, and both fields get the warning text.
    if (lastProps == null) {
      lastProps = new Properties();
    }
    EVENT_OVERFLOW_DESCRIPTION =
        getLocalizedMessage(
            "EVENT_OVERFLOW_DESCRIPTION", lastProps); //NON-NLS-1$
    EVENT_OVERFLOW_TITLE =
        getLocalizedMessage("EVENT_OVERFLOW_TITLE", lastProps); //NON-NLS-1$
  }

    private static final String getLocalizedMessage(
        String key, Properties properties) {
        return properties.getProperty(
            key,
            "Warning: Missing message for " //NON-NLS-1$
            + key
            + " in: " //NON-NLS-1$
                + ThreadActivity_LS.class.getName());
    }
}
