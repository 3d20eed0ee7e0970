/*
 * Supplies the localized progress-title string for LogEntriesFile. It is read once during class
 * initialization from layered properties resources that match the default locale, with a warning
 * string standing in for a missing key.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class LogEntriesFile_LS {
    static final String PROGRESS_TASK;
    static {
        final String language = Locale.getDefault().toString();
        final ArrayList<String> variants = new ArrayList<String>(4);
        for (String lang = language;;) {
            variants.add(0, (new StringBuilder("_")).append(lang).append(".properties").toString());
            final int index = lang.lastIndexOf('_');
            // No underscore left means the bare language was just added; the unsuffixed base file
            // then goes first, so it becomes the lowest layer.
            if (index == -1) {
                variants.add(0, ".properties");
                break;
            }
            lang = lang.substring(0, index);
        }
        final String baseName = LogEntriesFile_LS.class.getName().replace('.', '/');
        final ClassLoader loader = LogEntriesFile_LS.class.getClassLoader();
        Properties properties = null;
        for (String suffix: variants) {
            final String name = (new StringBuilder(baseName)).append(suffix).toString();
            final InputStream stream;
            // Uses this class's own loader so the resources are found beside the class; a null
            // loader falls back to system resources.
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
                    // A read failure is reported but not rethrown, so class initialization still
                    // succeeds and the other layers still apply.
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
        // A missing key leaves the field holding a warning message that names the key and this
        // class, not null.
        PROGRESS_TASK = getLocalizedMessage("PROGRESS_TASK", properties);
    }

    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, (new StringBuilder("Warning: Missing message for ")).append(key).append(" in: ").append(LogEntriesFile_LS.class.getName()).toString());
    }
}
