/*
 * Loads localized display strings for buffer modes once, when the class initializes, and maps each
 * BufferMode constant to its string. The static block collects properties resources named after
 * this class, layers each loaded file over the previous one, then reads four keys into fields;
 * toString picks the field that matches the constant passed in.
 */
package com.belbelio.streamline.model.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class BufferMode_LS {
    static {
        // initialize resource bundle
        String nl = Locale.getDefault().toString();
        /* default: _<Locale.getDefault().toString()>, .properties */
        ArrayList<String> extensions = new ArrayList<String>(4);
        // Builds suffixes from the full locale string down to its shortest form. For "en_US" the
        // first pass adds "_en_US.properties" and trims to "en". The second pass prepends
        // "_en.properties", finds no underscore, and stops.
        while (true) {
            extensions.add(0, new StringBuilder("_").append(nl).append(".properties").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            int lastSep = nl.lastIndexOf('_');
            if (lastSep != -1)
                nl = nl.substring(0, lastSep);
            else
                break;
        }
        // Prepending puts the plain base file first, so the list becomes [".properties",
        // "_en.properties", "_en_US.properties"] and resources load from general to specific.
        extensions.add(0, ".properties"); //$NON-NLS-1$
        String baseName = BufferMode_LS.class.getName().replace('.', '/');
        ClassLoader loader = BufferMode_LS.class.getClassLoader();
        Properties props = null;
        for (String ext : extensions) {
          String bundleName = new StringBuilder(String.valueOf(baseName)).append(ext).toString(); //$NON-NLS-1$
          InputStream is = loader != null ? loader.getResourceAsStream(bundleName) : ClassLoader.getSystemResourceAsStream(bundleName);
          if (is != null) {
            try {
              // Each new Properties takes the previous one as its defaults, so keys from a later,
              // more specific file win, and keys it lacks fall back to earlier files.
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
        if (props == null)
         props = new Properties();
        LARGE = getLocalizedMessage("LARGE", props); //$NON-NLS-1$
        NORMAL = getLocalizedMessage("NORMAL", props); //$NON-NLS-1$
        SMALL = getLocalizedMessage("SMALL", props); //$NON-NLS-1$
        STREAMING = getLocalizedMessage("STREAMING", props); //$NON-NLS-1$
      }
      
      private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, 
                        new StringBuilder("Warning: Missing message for ").append(key) //$NON-NLS-1$
                                .append(" in: ").append(BufferMode_LS.class.getName()) //$NON-NLS-1$
                                .toString());
      }
      
      static final String LARGE;
      static final String NORMAL;
      static final String SMALL;
      static final String STREAMING;
      
    /**
     * The case labels name BufferMode constants, while the returned identifiers are this class's
     * String fields of the same names. A constant with no case falls back to its enum name.
     */
    static final String toString(BufferMode which) {
        switch(which) {
        case NORMAL:
            return NORMAL;
        case SMALL:
            return SMALL;
        case LARGE:
            return LARGE;
        case STREAMING:
            return STREAMING;
        default:
            return which.name();
        }
    }
}
