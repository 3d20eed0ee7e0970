/*
 * Loads localized strings once, when the class loads, from properties files stored beside this
 * class. It layers them from the base file to the most specific locale, so specific entries
 * override general ones, and exposes the result as DEFAULT_CAPTURE_NAME.
 */
package com.belbelio.streamline.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

// Internal Use Only

@SuppressWarnings("HardCodedStringLiteral")
class StreamlinePreferences_LS {
    static final String DEFAULT_CAPTURE_NAME;

    static {
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<String>(4);
        while (true) {
            // For locale en_US the loop yields _en_US then _en, each inserted at the front. Adding
            // the base .properties gives the order .properties, _en.properties, _en_US.properties.
            variants.add(0, "_" + nl + ".properties");
            final int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1)
                break;
            nl = nl.substring(0, lastSeparator);
        }
        variants.add(0, ".properties");
        String root = StreamlinePreferences_LS.class.getName().replace('.', '/');
        ClassLoader loader = StreamlinePreferences_LS.class.getClassLoader();
        Properties props = null;
        for (String extension : variants) {
            String variant = root + extension;
            InputStream input;
            if (loader != null) {
                input = loader.getResourceAsStream(variant);
            } else {
                input = ClassLoader.getSystemResourceAsStream(variant);
            }
            if (input != null) {
                try {
                    // Each loaded file takes the previous set as its defaults, so a key missing
                    // from a specific file falls back to the more general one. Files that aren't
                    // found are skipped.
                    props = new Properties(props);
                    props.load(input);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + variant);
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // !!! swallow on close error
                    }
                }
            }
        }
        if (props == null) {
            // With no file found, this empty set makes every lookup return the missing-message
            // text.
            props = new Properties();
        }
        DEFAULT_CAPTURE_NAME = getLocalizedMessage("DEFAULT_CAPTURE_NAME", props);
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + StreamlinePreferences_LS.class.getName());
    }
}
