/*
 * Gives each energy capture type a localized display name, looked up once at class initialization
 * from properties resources named after this class; EnergyCaptureType.toString delegates here.
 * Files for the default locale and its shorter forms are layered over the base file, and any key
 * absent from all of them resolves to a warning text.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class EnergyCaptureType_LS {
    static {
        // initialize resource bundle
        String nl = Locale.getDefault().toString();
        /* default: _<Locale.getDefault().toString()>, .properties */
        ArrayList<String> extensions = new ArrayList<String>(4);
        // Each pass prepends a suffix for the current locale string, then drops its last
        // underscore segment. Longer locale forms therefore end up later in the list and load
        // last.
        while (true) {
            extensions.add(0, new StringBuilder("_").append(nl).append(".properties").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            int lastSep = nl.lastIndexOf('_');
            if (lastSep != -1)
                nl = nl.substring(0, lastSep);
            else
                break;
        }
        extensions.add(0, ".properties"); //$NON-NLS-1$
        String baseName = EnergyCaptureType_LS.class.getName().replace('.', '/');
        ClassLoader loader = EnergyCaptureType_LS.class.getClassLoader();
        Properties props = null;
        for (String ext : extensions) {
          String bundleName = new StringBuilder(String.valueOf(baseName)).append(ext).toString(); //$NON-NLS-1$
          InputStream is = loader != null ? loader.getResourceAsStream(bundleName) : ClassLoader.getSystemResourceAsStream(bundleName);
          if (is != null) {
            try {
              // Because of the chain, a lookup checks the newest, most specific file first and
              // walks back through earlier layers to the base file.
              props = new Properties(props);
              props.load(is);
            } catch (IOException ioe) {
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
        // When nothing was found, an empty Properties keeps the lookups below working, and each
        // one returns its warning text.
        if (props == null)
         props = new Properties();
        ENERGY_PROBE = getLocalizedMessage("ENERGY_PROBE", props); //$NON-NLS-1$
        NIDAQ = getLocalizedMessage("NIDAQ", props); //$NON-NLS-1$
        NONE = getLocalizedMessage("NONE", props); //$NON-NLS-1$
      }
      
      private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, 
                        new StringBuilder("Warning: Missing message for ").append(key) //$NON-NLS-1$
                                .append(" in: ").append(EnergyCaptureType_LS.class.getName()) //$NON-NLS-1$
                                .toString());
      }
      
      static final String ENERGY_PROBE;
      static final String NIDAQ;
      static final String NONE;
      
    /**
     * The switch labels are EnergyCaptureType constants, and the returns are the String fields
     * above. The default branch covers constants that have no matching field and returns the raw
     * name.
     */
    static final String toString(EnergyCaptureType which) {
        switch(which) {
        case NONE:
            return NONE;
        case ENERGY_PROBE:
            return ENERGY_PROBE;
        case NIDAQ:
            return NIDAQ;
        default:
            return which.name();
        }
    }
}
