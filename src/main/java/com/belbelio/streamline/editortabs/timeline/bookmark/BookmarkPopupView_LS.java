/*
 * Loads the two localized icon tool tips once, in a static initializer, from properties files
 * beside the class. For a default locale such as en_US it builds the suffixes .properties,
 * _en.properties and _en_US.properties, from general to specific. Each file found is loaded with
 * the set before it as defaults, so more specific files override general ones. A key missing from
 * all of them yields a warning string naming the class instead of null.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class BookmarkPopupView_LS {
  static final String DELETE_TOOL_TIP;
  static final String EDIT_TOOL_TIP;

  private static final String getLocalizedMessage(String id, Properties properties) {
    return properties.getProperty(id, "Warning: Missing message for " + id + " in: " + BookmarkPopupView_LS.class.getName());
  }

  static {
    Properties properties = null;
    String locale = Locale.getDefault().toString();
    ArrayList<String> suffixes = new ArrayList<String>(4);
    // Each pass strips the last _segment of the locale; once no underscore is left, the files are
    // loaded and the loop ends.
    do {
        // Inserting at index 0 puts each shorter, more general suffix ahead of the more specific
        // ones.
        suffixes.add(0, "_" + locale + ".properties");
        int separator = locale.lastIndexOf('_');
        if (separator == -1) {
            suffixes.add(0, ".properties");
            String root = BookmarkPopupView_LS.class.getName().replace('.', '/');
            ClassLoader classLoader = BookmarkPopupView_LS.class.getClassLoader();
            Iterator<String> iterator = suffixes.iterator();
            while (iterator.hasNext()) {
                String resource = new StringBuilder().append(root).append(iterator.next()).toString();
                // Falls back to the system class loader when the class has no class loader.
                InputStream input = classLoader != null ? classLoader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
                if (input != null) {
                    try {
                        properties = new Properties(properties);
                        properties.load(input);
                    } catch (IOException e) {
                        // A file that fails to load is reported and skipped; the others still
                        // apply.
                        System.err.println(new StringBuilder().append("Error: Unable to load resource bundle: ").append(resource).toString());
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // With no file found, an empty set makes every lookup return the warning text.
            if (properties == null) {
                properties = new Properties();
            }
            DELETE_TOOL_TIP = getLocalizedMessage("DELETE_TOOL_TIP", properties);  //$NON-NLS-1$
            EDIT_TOOL_TIP = getLocalizedMessage("EDIT_TOOL_TIP", properties);  //$NON-NLS-1$
            break;
        }
        locale = locale.substring(0, separator);
    } while (true);
  }
}
