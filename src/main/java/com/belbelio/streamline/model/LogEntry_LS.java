/*
 * Provides three localized messages keyed INVALID_CORE, INVALID_LINK and INVALID_TIMESTAMP, loaded
 * once when the class initializes. Properties resources for the default locale are stacked from
 * the base file up to the full locale, each new layer defaulting to the one below. Lookups
 * therefore take the most specific value available.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class LogEntry_LS {
    static final String INVALID_CORE;
    static final String INVALID_LINK;
    static final String INVALID_TIMESTAMP;
    static {
        final String language = Locale.getDefault().toString();
        // A capacity of 4 covers language, country and variant plus the base suffix; more parts
        // simply grow the list.
        final ArrayList<String> variants = new ArrayList<String>(4);
        for (String lang = language;;) {
            variants.add(0, (new StringBuilder("_")).append(lang).append(".properties").toString());
            final int index = lang.lastIndexOf('_');
            if (index == -1) {
                variants.add(0, ".properties");
                break;
            }
            lang = lang.substring(0, index);
        }
        final String baseName = LogEntry_LS.class.getName().replace('.', '/');
        final ClassLoader loader = LogEntry_LS.class.getClassLoader();
        Properties properties = null;
        for (String suffix: variants) {
            final String name = (new StringBuilder(baseName)).append(suffix).toString();
            final InputStream stream;
            if (loader != null) {
                stream = loader.getResourceAsStream(name);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(name);
            }
            // An absent resource is skipped without creating a layer, so the chain holds only
            // files that exist.
            if (stream != null) {
                try {
                    properties = new Properties(properties);
                    properties.load(stream);
                } catch (final IOException ignored) {
                    System.err.println((new StringBuilder("Error: Unable to load resource bundle: ")).append(name).toString());
                } finally {
                    try {
                        // Close failures are swallowed, since the properties are already loaded or
                        // the error already reported.
                        stream.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }
        // Reached when no suffix matched any resource.
        if (properties == null) {
            properties = new Properties();
        }
        INVALID_CORE = getLocalizedMessage("INVALID_CORE", properties);
        INVALID_LINK = getLocalizedMessage("INVALID_LINK", properties);
        INVALID_TIMESTAMP = getLocalizedMessage("INVALID_TIMESTAMP", properties);
    }

    /**
     * Returns the value from the nearest layer that defines the key, or a warning naming the key
     * and this class.
     */
    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, (new StringBuilder("Warning: Missing message for ")).append(key).append(" in: ").append(LogEntry_LS.class.getName()).toString());
    }
}
