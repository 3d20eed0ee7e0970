/*
 * Supplies the three localized strings used by the filter panel: the tooltips for pattern and
 * range fields and the empty-field watermark. They are resolved once, when the class is
 * initialized, from properties resources named after this class, layered from the base file to the
 * most locale-specific one, with a warning text in place of any missing key.
 */
package com.belbelio.streamline.editortabs.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class LogEntryFilterPanel_LS {
   static final String FILTER_TOOLTIP;
   static final String RANGE_FILTER_TOOLTIP;
   static final String WATERMARK;

   /**
    * Lookups go through the chained defaults; a missing key yields a warning text naming the key
    * and this class rather than null.
    */
   private static final String getLocalizedMessage(final String key, final Properties properties) {
      return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + LogEntryFilterPanel_LS.class.getName());
   }

   // Loads the properties bundles from the most general to the most locale-specific, each one chained on the previous.
   static {
      // Example for locale "fr_CA": the list becomes ".properties", "_fr.properties",
      // "_fr_CA.properties".
      String language = Locale.getDefault().toString();
      List<String> extensions = new ArrayList(4);

      while(true) {
         extensions.add(0, "_" + language + ".properties");
         int index = language.lastIndexOf('_');
         if (index == -1) {
            extensions.add(0, ".properties");
            String bundleName = LogEntryFilterPanel_LS.class.getName().replace('.', '/');
            ClassLoader loader = LogEntryFilterPanel_LS.class.getClassLoader();
            Properties wrapper = null;
            Iterator iterator = extensions.iterator();

            while(iterator.hasNext()) {
               String ext = (String)iterator.next();
               String bundleResource = bundleName + ext;
               InputStream input = loader != null ? loader.getResourceAsStream(bundleResource) : ClassLoader.getSystemResourceAsStream(bundleResource);
               if (input != null) {
                  try {
                     // Chaining on the previous instance lets a more specific file override only
                     // the keys it defines.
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

            // With no resource found, every lookup below falls back to the warning text.
            if (wrapper == null) {
               wrapper = new Properties();
            }

            FILTER_TOOLTIP = getLocalizedMessage("FILTER_TOOLTIP", wrapper);
            RANGE_FILTER_TOOLTIP = getLocalizedMessage("RANGE_FILTER_TOOLTIP", wrapper);
            WATERMARK = getLocalizedMessage("WATERMARK", wrapper);
            break;
         }

         // Removes the last "_" segment before adding the next more general suffix.
         language = language.substring(0, index);
      }

   }
}
