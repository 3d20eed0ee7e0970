/*
 * Loads the localized strings used by InvalidVersionException once, when the class initializes,
 * from properties resources named after this class. Files for the default locale are layered from
 * general to specific, so a more specific file overrides a broader one key by key. Any key found
 * in none of them yields a warning text instead.
 */
package com.belbelio.streamline.common.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class InvalidVersionException_LS {
    static final String ANALYSIS_DATA;
    static final String GATOR;
    static final String INVALID_VERSION;
    static final String NEWER;
    static final String OLDER;
    static final String REPORT_DIRECTORY;
    static final String RESOLUTION;
    static {
        final String language = Locale.getDefault().toString();
        final ArrayList<String> variants = new ArrayList<String>(4);
        // Builds suffixes by trimming the locale at its last underscore on each pass and inserting
        // at the front; for en_US the list ends as .properties, _en.properties, _en_US.properties.
        for (String lang = language;;) {
            variants.add(0, (new StringBuilder("_")).append(lang).append(".properties").toString());
            final int index = lang.lastIndexOf('_');
            if (index == -1) {
                variants.add(0, ".properties");
                break;
            }
            lang = lang.substring(0, index);
        }
        // Dots become slashes so the name resolves as a resource path at the root of the class
        // loader.
        final String baseName = InvalidVersionException_LS.class.getName().replace('.', '/');
        final ClassLoader loader = InvalidVersionException_LS.class.getClassLoader();
        Properties properties = null;
        for (String suffix: variants) {
            final String name = (new StringBuilder(baseName)).append(suffix).toString();
            final InputStream stream;
            // A null loader stands for the bootstrap loader, so the lookup goes through the system
            // loader instead.
            if (loader != null) {
                stream = loader.getResourceAsStream(name);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(name);
            }
            if (stream != null) {
                try {
                    // Each loaded file wraps the previous layer as its defaults; if loading fails,
                    // the new layer stays empty and lookups fall through to the layers below.
                    properties = new Properties(properties);
                    properties.load(stream);
                } catch (final IOException ignored) {
                    System.err.println((new StringBuilder("Error: Unable to load resource bundle: ")).append(name).toString());
                } finally {
                    try {
                        stream.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }
        // When no resource is found at all, an empty set makes every constant below the warning
        // text.
        if (properties == null) {
            properties = new Properties();
        }
        ANALYSIS_DATA = getLocalizedMessage("ANALYSIS_DATA", properties);
        GATOR = getLocalizedMessage("GATOR", properties);
        INVALID_VERSION = getLocalizedMessage("INVALID_VERSION", properties);
        NEWER = getLocalizedMessage("NEWER", properties);
        OLDER = getLocalizedMessage("OLDER", properties);
        REPORT_DIRECTORY = getLocalizedMessage("REPORT_DIRECTORY", properties);
        RESOLUTION = getLocalizedMessage("RESOLUTION", properties);
    }

    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, (new StringBuilder("Warning: Missing message for ")).append(key).append(" in: ").append(InvalidVersionException_LS.class.getName()).toString());
    }
}
