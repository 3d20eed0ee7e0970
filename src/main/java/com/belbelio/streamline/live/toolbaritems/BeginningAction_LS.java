/*
 * Loads the TOOLTIP string for BeginningAction once, at class initialisation, from properties
 * files stored beside this class. The files for the default locale are chained onto the base file,
 * so the most specific locale wins and missing keys fall back to the general file.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class BeginningAction_LS {

    static final String TOOLTIP;
    static {

        java.lang.String nl = Locale.getDefault().toString();
        ArrayList<java.lang.String> suffixes = new ArrayList(4);
        // Each pass puts one suffix at the front and strips one _segment from the default locale;
        // for en_US this yields _en.properties then _en_US.properties.
        while (true) {
            suffixes.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = nl.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            nl = nl.substring(0, index);
        }
        // The base file goes first, so it is loaded first and becomes the outermost default.
        suffixes.add(0, ".properties"); //$NON-NLS-1$

        java.lang.String resourceName = BeginningAction_LS.class.getName().replace('.', '/');
        ClassLoader loader = BeginningAction_LS.class.getClassLoader();
        Properties parentProperties = null;

        for (java.lang.String suffix : suffixes) {
            java.lang.String bundleName = resourceName + suffix;
            InputStream stream;
            if (loader != null) {
                stream = loader.getResourceAsStream(bundleName);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(bundleName);
            }
            if (stream != null) {
                try {
                    // Each loaded file wraps the previous ones as defaults, so later, more
                    // specific files override keys from earlier ones.
                    parentProperties = new Properties(parentProperties);
                    parentProperties.load(stream);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + bundleName);

                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // With no file found, an empty table makes every lookup return the warning text.
        if (parentProperties == null) {
            parentProperties = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", parentProperties); //$NON-NLS-1$
    }

    private static final java.lang.String getLocalizedMessage(java.lang.String name, Properties properties) {
        return properties.getProperty(name,
                "Warning: Missing message for " + name + " in: " + BeginningAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
