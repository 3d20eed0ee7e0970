package com.belbelio.streamline.live;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * A helper class for retrieving localized messages.
 */
class LiveScene_LS {


    /* The localized messages. */

    static final String ERROR_TITLE;

    /* Static initializer. */
    static {
        // Localized messages are loaded from property files in the same
        // package as this message class, from the most general to the most
        // specific locale variation.

        String nameUserLocale = Locale.getDefault().toString();

        // For the locale en_US the list ends up as ".properties", "_en.properties",
        // "_en_US.properties". Each entry is inserted at the front, so the final order runs from
        // general to specific.
        ArrayList<String> localeVariations = new ArrayList<String>(4);
        do {
            // insert more specific locales to the front of the list, ie:
            // en_US_SPECIAL will be before en_US
            localeVariations.add(0, "_" + nameUserLocale + ".properties");
            int iPosLastUnderscore = nameUserLocale.lastIndexOf('_');
            if (iPosLastUnderscore == -1)
                break;
            else
                nameUserLocale = nameUserLocale.substring(0,
                        iPosLastUnderscore);
        } while (true);
        localeVariations.add(0, ".properties");

        String resourceName = LiveScene_LS.class.getName().replace('.', '/');
        ClassLoader loader = LiveScene_LS.class.getClassLoader();
        Properties messages = null;

        for (Iterator<String> it = localeVariations.iterator(); it.hasNext();) {
            String resourceVariation = resourceName
                    + it.next();
            // A null class loader means the class came from the bootstrap loader, so the system
            // loader is used instead.
            InputStream propertiesStream = loader != null ? loader
                    .getResourceAsStream(resourceVariation) : ClassLoader
                    .getSystemResourceAsStream(resourceVariation);
            if (propertiesStream != null) {
                try {
                    // Each file found wraps the earlier ones as defaults, so more specific locales
                    // override general ones. If a load fails, the chain built so far is kept.
                    messages = new Properties(messages);
                    messages.load(propertiesStream);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: "
                            + resourceVariation);
                } finally {
                    try {
                        propertiesStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // No properties file was found, so every lookup returns the fallback text.
        if (messages == null) {
            messages = new Properties();
        }

         /* Initialize final messages here. */
        ERROR_TITLE = getLocalizedMessage("ERROR_TITLE", messages);
    }

    /**
     * Returns a visible warning string rather than null when a key is missing.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for "
                + key + " in: " + LiveScene_LS.class.getName());
    }
}
