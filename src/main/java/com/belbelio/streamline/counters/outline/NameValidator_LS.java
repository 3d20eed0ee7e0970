package com.belbelio.streamline.counters.outline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Resolves the validator messages once, when the class initializes, from properties files next to
 * this class. More specific locale files override less specific ones per key.
 */
class NameValidator_LS
{
    static final String DUPLICATE_NAME;
    static final String MAY_NOT_BE_EMPTY;
    static final String TOO_LONG;

    static {
        String localeName = Locale.getDefault().toString();

        ArrayList<String> variants = new ArrayList<String>(4);
        // collect resource names from most to least qualified, compatible with resource lookup
        for (;;) {
            // Prepending reverses the order, so for de_DE the search goes ".properties",
            // "_de.properties", "_de_DE.properties".
            variants.add(0, '_' + localeName + ".properties");
            int lastSeparator = localeName.lastIndexOf('_');
            if (lastSeparator == -1)
                break;

            localeName = localeName.substring(0, lastSeparator);
        }

        // add in default resource name
        variants.add(0, ".properties");

        // base bundle name as resource name convert dots to slashes
        final String baseName = NameValidator_LS.class.getName().replace('.', '/');

        // get class loader or use system class loader if not present
        ClassLoader classLoader = NameValidator_LS.class.getClassLoader();
        Properties properties = null;

        // attempt to find localized messages starting at least qualified first
        for (String suffix : variants) {
            // construct resource name
            String resourceName = baseName + suffix;

            // open resource
            InputStream stream = classLoader != null ? classLoader.getResourceAsStream(resourceName)
                : ClassLoader.getSystemResourceAsStream(resourceName);
            if (stream != null) {
                try {
                    // create properties chained to the less qualified ones
                    properties = new Properties(properties);
                    properties.load(stream);
                } catch (IOException e) {
                    // failed to load resource
                    System.err.println("Error: Unable to load resource bundle: " + resourceName);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        // no bundle found, use empty properties
        if (properties == null)
            properties = new Properties();

        // get messages from bundles
        DUPLICATE_NAME = getLocalizedMessage("DUPLICATE_NAME", properties);
        MAY_NOT_BE_EMPTY = getLocalizedMessage("MAY_NOT_BE_EMPTY", properties);
        TOO_LONG = getLocalizedMessage("TOO_LONG", properties);
    }

    private static final String getLocalizedMessage(String key, Properties properties)
    {
        // A missing key produces a warning string rather than null, so String.format on TOO_LONG
        // still receives a string.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + NameValidator_LS.class.getName());
    }
}
