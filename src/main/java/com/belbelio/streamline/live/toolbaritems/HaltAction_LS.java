/*
 * Reads the HaltAction TOOLTIP once, when the class initialises, from .properties resources that
 * sit next to this class on the class path. Files for the default locale are layered over the base
 * file, so lookups prefer the most specific match.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class HaltAction_LS {

    static final String TOOLTIP;
    static {

        java.lang.String nl = Locale.getDefault().toString();
        ArrayList<java.lang.String> suffixes = new ArrayList(4);
        // Builds the suffixes from least to most specific, each inserted at index 0; en_US gives
        // [_en.properties, _en_US.properties].
        while (true) {
            suffixes.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = nl.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            nl = nl.substring(0, index);
        }
        suffixes.add(0, ".properties"); //$NON-NLS-1$

        java.lang.String resourceName = HaltAction_LS.class.getName().replace('.', '/');
        ClassLoader loader = HaltAction_LS.class.getClassLoader();
        Properties parentProperties = null;

        for (java.lang.String suffix : suffixes) {
            java.lang.String bundleName = resourceName + suffix;
            InputStream stream;
            // A null class loader means the bootstrap loader, so the system loader is asked
            // instead.
            if (loader != null) {
                stream = loader.getResourceAsStream(bundleName);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(bundleName);
            }
            if (stream != null) {
                try {
                    // The new table uses the previous one as its defaults; because the base file
                    // loads first, the locale-specific file read last is checked first.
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

        if (parentProperties == null) {
            parentProperties = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", parentProperties); //$NON-NLS-1$
    }

    /**
     * Never returns null: a missing key yields a warning that names the key and this class.
     */
    private static final java.lang.String getLocalizedMessage(java.lang.String name, Properties properties) {
        return properties.getProperty(name,
                "Warning: Missing message for " + name + " in: " + HaltAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
