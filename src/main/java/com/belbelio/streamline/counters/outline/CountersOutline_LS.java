package com.belbelio.streamline.counters.outline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Loads the messages once, at class initialization, from properties resources named after this
 * class. Each key falls back to less specific locale files.
 */
class CountersOutline_LS
{
    static final String MULTIPLE_DRAG_COUNT;
    static final String SINGLE_DRAG;

    static {
        String localeName = Locale.getDefault().toString();

        ArrayList<String> variants = new ArrayList<String>(4);
        // collect resource names from most to least qualified, compatible with resource lookup
        for (;;) {
            // Names are inserted at the front, so for en_GB the list ends as ".properties",
            // "_en.properties", "_en_GB.properties". That is least qualified first.
            variants.add(0, '_' + localeName + ".properties");
            int lastSeparator = localeName.lastIndexOf('_');
            if (lastSeparator == -1)
                break;

            localeName = localeName.substring(0, lastSeparator);
        }

        // add in default resource name
        variants.add(0, ".properties");

        // base bundle name as resource name convert dots to slashes
        final String baseName = CountersOutline_LS.class.getName().replace('.', '/');

        // get class loader or use system class loader if not present
        ClassLoader classLoader = CountersOutline_LS.class.getClassLoader();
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
        MULTIPLE_DRAG_COUNT = getLocalizedMessage("MULTIPLE_DRAG_COUNT", properties);
        SINGLE_DRAG = getLocalizedMessage("SINGLE_DRAG", properties);
    }

    private static final String getLocalizedMessage(String key, Properties properties)
    {
        // A missing key yields a warning text instead of null, so callers always get a string.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CountersOutline_LS.class.getName());
    }
}
