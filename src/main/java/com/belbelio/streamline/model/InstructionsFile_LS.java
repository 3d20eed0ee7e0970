/*
 * Resolves the single progress-title string for InstructionsFile at class initialization. It
 * searches properties resources named after this class for the default locale and falls back to a
 * warning text naming the key if none supplies it.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class InstructionsFile_LS {
    static final String PROGRESS_TASK;
    static {
        final String language = Locale.getDefault().toString();
        final ArrayList<String> variants = new ArrayList<String>(4);
        // Each pass records the current locale string and cuts it at its last underscore until
        // none remains; a locale with a variant such as en_US_POSIX gives four suffixes, matching
        // the initial capacity.
        for (String lang = language;;) {
            variants.add(0, (new StringBuilder("_")).append(lang).append(".properties").toString());
            final int index = lang.lastIndexOf('_');
            if (index == -1) {
                variants.add(0, ".properties");
                break;
            }
            lang = lang.substring(0, index);
        }
        final String baseName = InstructionsFile_LS.class.getName().replace('.', '/');
        final ClassLoader loader = InstructionsFile_LS.class.getClassLoader();
        Properties properties = null;
        // Suffixes run from the base file to the most specific, so later files take precedence.
        for (String suffix: variants) {
            final String name = (new StringBuilder(baseName)).append(suffix).toString();
            final InputStream stream;
            if (loader != null) {
                stream = loader.getResourceAsStream(name);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(name);
            }
            if (stream != null) {
                try {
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
        if (properties == null) {
            properties = new Properties();
        }
        // Read once; changing the default locale after this class is loaded does not change the
        // value.
        PROGRESS_TASK = getLocalizedMessage("PROGRESS_TASK", properties);
    }

    /**
     * Properties.getProperty with a default also searches the chained default layers before
     * returning the warning.
     */
    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, (new StringBuilder("Warning: Missing message for ")).append(key).append(" in: ").append(InstructionsFile_LS.class.getName()).toString());
    }
}
