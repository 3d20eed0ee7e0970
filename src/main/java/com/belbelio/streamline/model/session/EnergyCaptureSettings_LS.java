/*
 * Provides the localized message used when stored energy capture settings carry an unsupported
 * version, resolved once at class initialization. Resources named after this class are read from
 * the base file to the most specific locale, each layered over the previous one. The single key
 * falls back to a warning text if it is absent.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class EnergyCaptureSettings_LS {
    static {
        // initialize resource bundle
        String nl = Locale.getDefault().toString();
        /* default: _<Locale.getDefault().toString()>, .properties */
        ArrayList<String> extensions = new ArrayList<String>(4);
        while (true) {
            extensions.add(0, new StringBuilder("_").append(nl).append(".properties").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            int lastSep = nl.lastIndexOf('_');
            if (lastSep != -1)
                nl = nl.substring(0, lastSep);
            else
                break;
        }
        extensions.add(0, ".properties"); //$NON-NLS-1$
        String baseName = EnergyCaptureSettings_LS.class.getName().replace('.', '/');
        ClassLoader loader = EnergyCaptureSettings_LS.class.getClassLoader();
        Properties props = null;
        for (String ext : extensions) {
          String bundleName = new StringBuilder(String.valueOf(baseName)).append(ext).toString(); //$NON-NLS-1$
          InputStream is = loader != null ? loader.getResourceAsStream(bundleName) : ClassLoader.getSystemResourceAsStream(bundleName);
          if (is != null) {
            try {
              props = new Properties(props);
              props.load(is);
            } catch (IOException ioe) {
              System.err
                      .println(new StringBuilder("Error: Unable to load resource bundle: ") //$NON-NLS-1$
                              .append(bundleName).toString());
            } finally {
              // Closing runs whether or not loading succeeded. A failure to close is ignored and
              // does not stop the remaining files from loading.
              try {
                is.close();
              } catch (IOException e) {
              }
            }
          }
        }
        if (props == null)
         props = new Properties();
        INVALID_VERSION = getLocalizedMessage("INVALID_VERSION", props); //$NON-NLS-1$
      }
      
      /**
       * Returns the value for key, searching the chained defaults too. A missing key yields
       * "Warning: Missing message for KEY in: " followed by this class's name, so the result is
       * never null.
       */
      private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, 
                        new StringBuilder("Warning: Missing message for ").append(key) //$NON-NLS-1$
                                .append(" in: ").append(EnergyCaptureSettings_LS.class.getName()) //$NON-NLS-1$
                                .toString());
      }
      
      /**
       * Assigned exactly once in the static block above. The text serves as a MessageFormat
       * pattern filled with the rejected version number.
       */
      static final String INVALID_VERSION;
}
