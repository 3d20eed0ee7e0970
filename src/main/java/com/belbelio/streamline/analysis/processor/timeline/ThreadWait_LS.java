/*
 * Resolves two message strings at class initialisation from properties resources stored beside
 * this class. The default file is read first, then ever more specific locale files, each
 * overriding the one before. The description is public while the title stays package-private. A
 * key absent from every file resolves to a warning naming the key and the class.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class ThreadWait_LS {
  public static final String EVENT_OVERFLOW_DESCRIPTION;
  static final String EVENT_OVERFLOW_TITLE;

  static {
    String localeName = Locale.getDefault().toString();
    ArrayList<String> bundleNames = new ArrayList<String>(4);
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

    String classloc = ThreadWait_LS.class.getName().replace('.', '/');
    ClassLoader loader = ThreadWait_LS.class.getClassLoader();
    Properties lastProps = null;
    for (String bname : bundleNames) {
      String bundleLoc = classloc + bname;
      InputStream is;
      // A null class loader means the class came from the bootstrap loader, so the lookup falls
      // back to the system class loader.
      if (loader != null) {
        is = loader.getResourceAsStream(bundleLoc);
      } else {
        is = ClassLoader.getSystemResourceAsStream(bundleLoc);
      }
      if (is != null) {
        try {
          lastProps = new Properties(lastProps);
          lastProps.load(is);
        } catch (IOException ex) {
          // After a failed load the partly filled layer stays in use, and its defaults still hold
          // the earlier files.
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
                + ThreadWait_LS.class.getName());
    }
}
