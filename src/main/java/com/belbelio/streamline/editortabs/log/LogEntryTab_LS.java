/*
 * Holds the single localized message EMPTY_MSG, resolved once when the class is initialized. The
 * initializer builds resource names from the default locale and loads every one found into
 * Properties chained so that specific files shadow general ones. It then reads the key, with a
 * warning text if no file defines it.
 */
package com.belbelio.streamline.editortabs.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class LogEntryTab_LS {
   static final String EMPTY_MSG;

   /**
    * A key absent from every loaded file returns a warning text naming the key and this class, so
    * EMPTY_MSG is never null.
    */
   private static final String getLocalizedMessage(final String key, final Properties properties) {
      return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + LogEntryTab_LS.class.getName());
   }

   // Loads the properties bundles from the most general to the most locale-specific, each one chained on the previous.
   static {
      // Example for locale "de_DE": the files tried, in order, are ".properties", "_de.properties"
      // and "_de_DE.properties".
      String language = Locale.getDefault().toString();
      List<String> extensions = new ArrayList(4);

      while(true) {
         extensions.add(0, "_" + language + ".properties");
         int index = language.lastIndexOf('_');
         if (index == -1) {
            extensions.add(0, ".properties");
            String bundleName = LogEntryTab_LS.class.getName().replace('.', '/');
            ClassLoader loader = LogEntryTab_LS.class.getClassLoader();
            Properties wrapper = null;
            Iterator iterator = extensions.iterator();

            while(iterator.hasNext()) {
               String ext = (String)iterator.next();
               String bundleResource = bundleName + ext;
               InputStream input = loader != null ? loader.getResourceAsStream(bundleResource) : ClassLoader.getSystemResourceAsStream(bundleResource);
               if (input != null) {
                  try {
                     // Each loaded file takes the earlier ones as defaults, so the latest file
                     // wins for keys it defines.
                     wrapper = new Properties(wrapper);
                     wrapper.load(input);
                  } catch (IOException e) {
                     System.err.println("Error: Unable to load resource bundle: " + bundleResource);
                  } finally {
                     try {
                        input.close();
                     } catch (IOException closeException) {
                     }

                  }
               }
            }

            // Nothing loaded, so EMPTY_MSG becomes the warning text.
            if (wrapper == null) {
               wrapper = new Properties();
            }

            EMPTY_MSG = getLocalizedMessage("EMPTY_MSG", wrapper);
            break;
         }

         language = language.substring(0, index);
      }

   }
}
