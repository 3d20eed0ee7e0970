/*
 * Resolves the LED display's tooltip text for the default locale when the class initializes. It
 * reads properties files that share this class's resource path, from the base file to the most
 * specific one.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ToolbarDisplayItem_LS {

    static final String TIME_TOOLTIP;

    static {
        // initialize resource bundle, loading the base file first and the most specific locale last
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<>(4);
        while (true) {
            variants.add(0, "_" + nl + ".properties");
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            nl = nl.substring(0, lastSeparator);
        }
        // The base file is added last at index zero, so it is loaded first and ends up as the
        // deepest default layer.
        variants.add(0, ".properties");

        // Dots become slashes so the class name maps to a classpath resource path, and each
        // variant suffix is appended to it.
        String root = ToolbarDisplayItem_LS.class.getName().replace('.', '/');
        ClassLoader loader = ToolbarDisplayItem_LS.class.getClassLoader();
        Properties props = null;
        for (String extension : variants) {
            String variant = root + extension;
            InputStream input = loader != null ? loader.getResourceAsStream(variant)
                    : ClassLoader.getSystemResourceAsStream(variant);
            if (input != null) {
                try {
                    // The layer is created before load, so it stays in the chain even if load
                    // throws, and earlier layers remain reachable as its defaults.
                    props = new Properties(props);
                    props.load(input);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + variant);
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (props == null) {
            props = new Properties();
        }
        TIME_TOOLTIP = getLocalizedMessage("TIME_TOOLTIP", props);
    }

    /**
     * Returns the value from the most specific layer that holds the key. Otherwise it returns a
     * warning naming the key and this class, so a missing entry shows up as visible text instead
     * of null.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key,
                "Warning: Missing message for " + key + " in: " + ToolbarDisplayItem_LS.class.getName());
    }
}
