/*
 * Loads the two tooltip strings once, at class initialization, from properties files stored beside
 * this class. It searches from the most general file to the most locale-specific one and chains
 * each found file over the previous one, so specific values override general ones. Keys missing
 * from every file resolve to a warning text instead of null.
 */
package com.belbelio.streamline.editortabs.timeline.solo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Message access methods.
 */
class SoloView_LS {
    static final String TOOL_TIP_SELECTED;
    static final String TOOL_TIP_UNSELECTED;

    static {
        String localization = Locale.getDefault().toString(); // For example:
                                                              // "en_CA"
        ArrayList<String> resourceNameList = new ArrayList<String>(4);
        // Each pass prepends the current suffix and strips the last segment, so "en_CA" yields
        // "_en.properties" followed by "_en_CA.properties".
        while (true) {
            resourceNameList.add(0, "_" + localization + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            int lastSeparator = localization.lastIndexOf('_');
            if (lastSeparator != -1) {
                localization = localization.substring(0, lastSeparator);
            } else {
                break;
            }
        }
        // The unlocalized base file goes first, making it the lowest-priority layer.
        resourceNameList.add(0, ".properties"); //$NON-NLS-1$

        // The class name becomes a resource path, to which each suffix is appended.
        String resourcePath = SoloView_LS.class.getName().replace('.', '/');
        ClassLoader javaClassLoader = SoloView_LS.class.getClassLoader();
        Properties properties = null;
        for (String path : resourceNameList) {
            String resourceName = resourcePath + path;
            // When the class has no class loader, the system class loader is used instead.
            InputStream resourceStream = javaClassLoader != null ? javaClassLoader
                    .getResourceAsStream(resourceName) : ClassLoader
                    .getSystemResourceAsStream(resourceName);
            if (resourceStream != null) {
                try {
                    // The previous layer becomes the defaults of the new one, and getProperty
                    // falls back through that chain.
                    properties = new Properties(properties);
                    properties.load(resourceStream);
                } catch (IOException exception) {
                    // The new layer stays in the chain holding whatever was read before the
                    // failure.
                    System.err.println("Error: Unable to load resource bundle: " //$NON-NLS-1$
                            + resourceName);
                } finally {
                    try {
                        resourceStream.close();
                    } catch (IOException exception) {
                        // intentionally empty
                    }
                }
            }
        }
        // With no file found, an empty set makes every lookup return the warning text.
        if (properties == null) {
            properties = new Properties();
        }
        TOOL_TIP_SELECTED = getLocalizedMessage("TOOL_TIP_SELECTED", properties); //$NON-NLS-1$
        TOOL_TIP_UNSELECTED = getLocalizedMessage("TOOL_TIP_UNSELECTED", properties); //$NON-NLS-1$
    }

    private static final String getLocalizedMessage(String key,
            Properties properties) {
        return properties.getProperty(key,
                "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
                        + SoloView_LS.class.getName());
    }
}
