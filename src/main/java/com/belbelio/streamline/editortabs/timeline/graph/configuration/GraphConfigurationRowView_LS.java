/*
 * Loads the row view's label and message strings once, at class initialisation, from properties
 * resources stored beside the class. The files are chained so that a more specific locale file
 * overrides a less specific one. A missing key yields a warning string naming the key instead of
 * null.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Utility class which provides localized messages.
 */
class GraphConfigurationRowView_LS {

    static final String LABEL_DESC;
    static final String LABEL_EXPRESSION;
    static final String LABEL_NAME;
    static final String LABEL_UNIT;
    static final String MAX_SERIES_MESSAGE;

    /**
     * Init resources
     */
    static {
        // Builds the list from least to most specific. Example: "de_CH" gives ".properties",
        // "_de.properties", "_de_CH.properties".
        String localeName = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<>(4);
        while (true) {
            variants.add(0, '_' + localeName + ".properties");
            final int lastSeparator = localeName.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            localeName = localeName.substring(0, lastSeparator);
        }
        variants.add(0, ".properties");

        // Resource path from the class name with dots replaced by slashes.
        final String root = GraphConfigurationRowView_LS.class.getName().replace('.', '/');

        // A null loader means the bootstrap loader, so lookup falls back to the system resources.
        final ClassLoader loader = GraphConfigurationRowView_LS.class.getClassLoader();
        Properties props = null;
        for (String bundleName : variants) {
            final String resource = root + bundleName;
            InputStream in;
            if (loader != null) {
                in = loader.getResourceAsStream(resource);
            } else {
                in = ClassLoader.getSystemResourceAsStream(resource);
            }
            if (in != null) {
                try {
                    // Each file found wraps the previous set as its defaults, so later, more
                    // specific files win; missing files are skipped.
                    props = new Properties(props);
                    props.load(in);
                } catch (IOException e) {
                    // A read error is reported and loading moves on to the next variant.
                    System.err.println("Error: Unable to load resource bundle: " + resource);
                } finally {
                    try {
                        in.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }

        // No resource was found, so every key falls back to its warning text.
        if (props == null) {
            props = new Properties();
        }

        LABEL_DESC = getLocalizedMessage("LABEL_DESC", props);
        LABEL_EXPRESSION = getLocalizedMessage("LABEL_EXPRESSION", props);
        LABEL_NAME = getLocalizedMessage("LABEL_NAME", props);
        LABEL_UNIT = getLocalizedMessage("LABEL_UNIT", props);
        MAX_SERIES_MESSAGE = getLocalizedMessage("MAX_SERIES_MESSAGE", props);
    }

    /**
     * Returns the value for key, or a warning naming the key and this class when it is absent.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key,
                        "Warning: Missing message for " + key + " in: " + GraphConfigurationRowView_LS.class.getName());
    }
}
