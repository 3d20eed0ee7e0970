/*
 * Initialises the LiveAction TOOLTIP once from properties resources named after this class,
 * combining the base file with a file for each _-separated part of the default locale. A failed or
 * absent file is skipped, and the others stay in effect.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class LiveAction_LS {

    static final String TOOLTIP;
    static {

        java.lang.String nl = Locale.getDefault().toString();
        ArrayList<java.lang.String> suffixes = new ArrayList(4);
        // Each pass adds one suffix at the front and drops the last _segment, so fr_CA ends as
        // [_fr.properties, _fr_CA.properties] before the base suffix is added.
        while (true) {
            suffixes.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = nl.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            nl = nl.substring(0, index);
        }
        suffixes.add(0, ".properties"); //$NON-NLS-1$

        // Takes the class name with dots replaced by slashes, so the resources are found in this
        // class's package directory.
        java.lang.String resourceName = LiveAction_LS.class.getName().replace('.', '/');
        ClassLoader loader = LiveAction_LS.class.getClassLoader();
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
                    parentProperties = new Properties(parentProperties);
                    // If load throws, the partly filled table stays in the chain and the error is
                    // only printed.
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

        if (parentProperties == null) {
            parentProperties = new Properties();
        }

        // Falls back to a warning string naming the key when no file defines TOOLTIP.
        TOOLTIP = getLocalizedMessage("TOOLTIP", parentProperties); //$NON-NLS-1$
    }

    private static final java.lang.String getLocalizedMessage(java.lang.String name, Properties properties) {
        return properties.getProperty(name,
                "Warning: Missing message for " + name + " in: " + LiveAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
