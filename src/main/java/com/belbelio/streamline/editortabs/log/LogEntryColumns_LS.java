/*
 * Resolves the localized titles and descriptions of the log entry columns once, when the class is
 * initialized. The static initializer turns the default locale into a list of properties resource
 * names next to this class, ordered from general to specific. It loads each one it finds into a
 * Properties chained on the previous, so specific files override general ones, and then reads
 * every constant through getLocalizedMessage. toString maps a LogEntryColumns value to its
 * localized title.
 */
package com.belbelio.streamline.editortabs.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class LogEntryColumns_LS {
   static final String CHANNEL;
   static final String CHANNEL_DESCRIPTION;
   static final String CORE;
   static final String CORE_DESCRIPTION;
   static final String DURATION;
   static final String DURATION_DESCRIPTION;
   static final String GROUP;
   static final String GROUP_DESCRIPTION;
   static final String MESSAGE;
   static final String MESSAGE_DESCRIPTION;
   static final String NA;
   static final String WHEN;
   static final String WHEN_DESCRIPTION;
   static final String WHERE;
   static final String WHERE_DESCRIPTION;

   /**
    * Looks the key up through the whole chain of defaults; a missing key gives a warning text
    * naming the key and this class instead of null, so no constant is ever null.
    */
   private static final String getLocalizedMessage(final String key, final Properties properties) {
      return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + LogEntryColumns_LS.class.getName());
   }

   // Loads the properties bundles from the most general to the most locale-specific, each one chained on the previous.
   static {
      // Example for locale "en_US": the loop inserts "_en_US.properties", strips to "en", inserts
      // "_en.properties" in front, then finds no underscore and inserts ".properties" in front,
      // giving ".properties", "_en.properties", "_en_US.properties".
      String language = Locale.getDefault().toString();
      List<String> extensions = new ArrayList(4);

      while(true) {
         // Inserting at index 0 puts each shorter, more general suffix ahead of the longer ones,
         // so iteration runs general to specific.
         extensions.add(0, "_" + language + ".properties");
         int index = language.lastIndexOf('_');
         if (index == -1) {
            extensions.add(0, ".properties");
            String bundleName = LogEntryColumns_LS.class.getName().replace('.', '/');
            ClassLoader loader = LogEntryColumns_LS.class.getClassLoader();
            Properties wrapper = null;
            Iterator iterator = extensions.iterator();

            while(iterator.hasNext()) {
               String ext = (String)iterator.next();
               String bundleResource = bundleName + ext;
               // A null class loader means the bootstrap loader, so the lookup falls back to the
               // system class loader.
               InputStream input = loader != null ? loader.getResourceAsStream(bundleResource) : ClassLoader.getSystemResourceAsStream(bundleResource);
               if (input != null) {
                  try {
                     // The new instance takes the previous one as its defaults, so its keys shadow
                     // earlier files; if load then fails, lookups still reach the earlier files
                     // through the chain.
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

            // No resource was found at all, so every lookup below returns the warning text.
            if (wrapper == null) {
               wrapper = new Properties();
            }

            CHANNEL = getLocalizedMessage("CHANNEL", wrapper);
            CHANNEL_DESCRIPTION = getLocalizedMessage("CHANNEL_DESCRIPTION", wrapper);
            CORE = getLocalizedMessage("CORE", wrapper);
            CORE_DESCRIPTION = getLocalizedMessage("CORE_DESCRIPTION", wrapper);
            DURATION = getLocalizedMessage("DURATION", wrapper);
            DURATION_DESCRIPTION = getLocalizedMessage("DURATION_DESCRIPTION", wrapper);
            GROUP = getLocalizedMessage("GROUP", wrapper);
            GROUP_DESCRIPTION = getLocalizedMessage("GROUP_DESCRIPTION", wrapper);
            MESSAGE = getLocalizedMessage("MESSAGE", wrapper);
            MESSAGE_DESCRIPTION = getLocalizedMessage("MESSAGE_DESCRIPTION", wrapper);
            NA = getLocalizedMessage("NA", wrapper);
            WHEN = getLocalizedMessage("WHEN", wrapper);
            WHEN_DESCRIPTION = getLocalizedMessage("WHEN_DESCRIPTION", wrapper);
            WHERE = getLocalizedMessage("WHERE", wrapper);
            WHERE_DESCRIPTION = getLocalizedMessage("WHERE_DESCRIPTION", wrapper);
            break;
         }

         // Drops the last "_" segment and loops to add the next more general suffix.
         language = language.substring(0, index);
      }

   }

   /**
    * Only the listed columns map to a localized title; any other constant falls back to its enum
    * name. The description strings are not returned here.
    */
   static final String toString(final LogEntryColumns column) {
      switch(column) {
      case WHEN:
         return WHEN;
      case DURATION:
         return DURATION;
      case MESSAGE:
         return MESSAGE;
      case GROUP:
         return GROUP;
      case CHANNEL:
         return CHANNEL;
      case CORE:
         return CORE;
      case WHERE:
         return WHERE;
      default:
         return column.name();
      }
   }
}
