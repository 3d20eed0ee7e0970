/*
 * Supplies localized texts for the two channel validation errors, loaded once at class
 * initialization from properties resources named after this class. Locale-specific files are
 * layered over the base file, and each key falls back to a warning text when no file defines it.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class EnergyCaptureChannel_LS {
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
        // Turns the class name into a resource path by swapping dots for slashes, so bundle names
        // are looked up beside this class in its package.
        String baseName = EnergyCaptureChannel_LS.class.getName().replace('.', '/');
        ClassLoader loader = EnergyCaptureChannel_LS.class.getClassLoader();
        Properties props = null;
        for (String ext : extensions) {
          String bundleName = new StringBuilder(String.valueOf(baseName)).append(ext).toString(); //$NON-NLS-1$
          // A null class loader stands for the bootstrap loader, so the system loader is asked
          // instead.
          InputStream is = loader != null ? loader.getResourceAsStream(bundleName) : ClassLoader.getSystemResourceAsStream(bundleName);
          if (is != null) {
            try {
              props = new Properties(props);
              props.load(is);
            } catch (IOException ioe) {
              // A failed load is only reported. The new Properties layer stays in the chain,
              // holding whatever was read before the error, and later files still load.
              System.err
                      .println(new StringBuilder("Error: Unable to load resource bundle: ") //$NON-NLS-1$
                              .append(bundleName).toString());
            } finally {
              try {
                is.close();
              } catch (IOException e) {
              }
            }
          }
        }
        // Reached when no resource was found at all; every key then yields the warning text from
        // getLocalizedMessage.
        if (props == null)
         props = new Properties();
        INVALID_ID = getLocalizedMessage("INVALID_ID", props); //$NON-NLS-1$
        INVALID_RESISTANCE = getLocalizedMessage("INVALID_RESISTANCE", props); //$NON-NLS-1$
      }
      
      private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, 
                        new StringBuilder("Warning: Missing message for ").append(key) //$NON-NLS-1$
                                .append(" in: ").append(EnergyCaptureChannel_LS.class.getName()) //$NON-NLS-1$
                                .toString());
      }
      
      static final String INVALID_ID;
      static final String INVALID_RESISTANCE;
}
