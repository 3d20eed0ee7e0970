/*
 * Loads the timeline overview's tooltip strings from properties files stored beside this class,
 * using the default locale when the class initializes. The static block stacks Properties layers,
 * and both constants are read once from the top layer.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class TimelineOverviewDisplayView_LS {

    static final String TOOLTIP;
    static final String TOOLTIP_MORE;

    static {
        // initialize resource bundle, loading the base file first and the most specific locale last
        String nl = Locale.getDefault().toString();
        // For the locale en_US, the loop prepends _en_US.properties, trims the name to en,
        // prepends _en.properties, then stops because no separator is left, so the list is _en
        // then _en_US.
        ArrayList<String> variants = new ArrayList<>(4);
        while (true) {
            variants.add(0, "_" + nl + ".properties");
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            nl = nl.substring(0, lastSeparator);
        }
        variants.add(0, ".properties");

        String root = TimelineOverviewDisplayView_LS.class.getName().replace('.', '/');
        ClassLoader loader = TimelineOverviewDisplayView_LS.class.getClassLoader();
        Properties props = null;
        // Each file that is found becomes a new layer whose defaults are the layer before it, so
        // the language file overrides the base file and the country file overrides both. Files
        // that are not found are skipped.
        for (String extension : variants) {
            String variant = root + extension;
            InputStream input = loader != null ? loader.getResourceAsStream(variant)
                    : ClassLoader.getSystemResourceAsStream(variant);
            if (input != null) {
                try {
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
        // If no file was found, lookups go through an empty set and return the warning text.
        if (props == null) {
            props = new Properties();
        }
        TOOLTIP = getLocalizedMessage("TOOLTIP", props);
        TOOLTIP_MORE = getLocalizedMessage("TOOLTIP_MORE", props);
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key,
                "Warning: Missing message for " + key + " in: " + TimelineOverviewDisplayView_LS.class.getName());
    }
}
