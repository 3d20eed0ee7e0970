/*
 * Loads the ten strings used by LiveToolbarDisplayItem, once at class initialisation, from
 * properties resources beside this class. The base file and the files for each part of the default
 * locale are chained as defaults, so the most specific file that defines a key wins. A key that no
 * file defines reads as a warning message instead of null.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class LiveToolbarDisplayItem_LS {

    /**
     * DURATION_FORMAT and DURATION_FORMAT_PLURAL are String.format patterns given one Integer, the
     * duration value; the first is used for 1, and the plural for the other values.
     */
    static final String DURATION_FORMAT;
    static final String DURATION_FORMAT_PLURAL;
    /**
     * Label of the duration pill until setDuration sets a count.
     */
    static final String DURATION_KEEP_ALL;
    static final String KITT_BUFFERING_TOOLTIP;
    static final String KITT_REAL_TIME_TOOLTIP;
    static final String TIME_TOOLTIP;
    static final String TOOLTIP;
    static final String TOOLTIP_DISCARD;
    static final String TOOLTIP_KEEP;
    /**
     * TOOLTIP_KEEP_PLURAL is also a format pattern taking one Integer; the other tooltips are
     * shown as they are.
     */
    static final String TOOLTIP_KEEP_PLURAL;
    static {

        java.lang.String nl = Locale.getDefault().toString();
        ArrayList<java.lang.String> suffixes = new ArrayList(4);
        // For a default locale such as de_DE, this collects _de.properties and _de_DE.properties,
        // least specific first.
        while (true) {
            suffixes.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = nl.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            nl = nl.substring(0, index);
        }
        suffixes.add(0, ".properties"); //$NON-NLS-1$

        java.lang.String resourceName = LiveToolbarDisplayItem_LS.class.getName().replace('.', '/');
        ClassLoader loader = LiveToolbarDisplayItem_LS.class.getClassLoader();
        Properties parentProperties = null;

        for (java.lang.String suffix : suffixes) {
            java.lang.String bundleName = resourceName + suffix;
            InputStream stream;
            // Bootstrap-loaded classes report a null loader, so the system loader is used in that
            // case.
            if (loader != null) {
                stream = loader.getResourceAsStream(bundleName);
            } else {
                stream = ClassLoader.getSystemResourceAsStream(bundleName);
            }
            if (stream != null) {
                try {
                    // Chaining each new table onto the last makes the file loaded last, the most
                    // specific one, take priority.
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

        // All ten lookups read from the same chained table.
        DURATION_FORMAT = getLocalizedMessage("DURATION_FORMAT", parentProperties); //$NON-NLS-1$
        DURATION_FORMAT_PLURAL = getLocalizedMessage("DURATION_FORMAT_PLURAL", parentProperties); //$NON-NLS-1$
        DURATION_KEEP_ALL = getLocalizedMessage("DURATION_KEEP_ALL", parentProperties); //$NON-NLS-1$
        KITT_BUFFERING_TOOLTIP = getLocalizedMessage("KITT_BUFFERING_TOOLTIP", parentProperties); //$NON-NLS-1$
        KITT_REAL_TIME_TOOLTIP = getLocalizedMessage("KITT_REAL_TIME_TOOLTIP", parentProperties); //$NON-NLS-1$
        TIME_TOOLTIP = getLocalizedMessage("TIME_TOOLTIP", parentProperties); //$NON-NLS-1$
        TOOLTIP = getLocalizedMessage("TOOLTIP", parentProperties); //$NON-NLS-1$
        TOOLTIP_DISCARD = getLocalizedMessage("TOOLTIP_DISCARD", parentProperties); //$NON-NLS-1$
        TOOLTIP_KEEP = getLocalizedMessage("TOOLTIP_KEEP", parentProperties); //$NON-NLS-1$
        TOOLTIP_KEEP_PLURAL = getLocalizedMessage("TOOLTIP_KEEP_PLURAL", parentProperties); //$NON-NLS-1$
    }

    private static final java.lang.String getLocalizedMessage(java.lang.String name, Properties properties) {
        return properties.getProperty(name,
                "Warning: Missing message for " + name + " in: " + LiveToolbarDisplayItem_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
