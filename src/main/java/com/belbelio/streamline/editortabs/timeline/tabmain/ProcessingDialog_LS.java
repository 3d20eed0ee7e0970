/*
 * Resolves the dialog title, title and message texts once, when the class is initialized, from
 * properties files stored next to this class. Files are tried from the unlocalized base up to the
 * full locale, and each one found is layered over the earlier ones so that the most specific value
 * wins. A key that no file provides yields a warning text naming the key and the class.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Message access methods.
 */
class ProcessingDialog_LS {
    static final String DIALOG_TITLE;
    static final String MESSAGE;
    static final String TITLE;

    static {
        String localization = Locale.getDefault().toString(); // For example:
                                                              // "en_CA"
        ArrayList<String> resourceNameList = new ArrayList<String>(4);
        // For a locale like "en_CA", the loop prepends "_en_CA.properties" and then
        // "_en.properties", so the list ends up ordered general to specific.
        while (true) {
            resourceNameList.add(0, "_" + localization + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            int lastSeparator = localization.lastIndexOf('_');
            if (lastSeparator != -1) {
                localization = localization.substring(0, lastSeparator);
            } else {
                break;
            }
        }
        // The base file is placed first, so every locale file overrides it.
        resourceNameList.add(0, ".properties"); //$NON-NLS-1$

        String resourcePath = ProcessingDialog_LS.class.getName().replace('.',
                '/');
        ClassLoader javaClassLoader = ProcessingDialog_LS.class
                .getClassLoader();
        Properties properties = null;
        for (String path : resourceNameList) {
            String resourceName = resourcePath + path;
            // A null class loader means the system class loader is queried instead.
            InputStream resourceStream = javaClassLoader != null ? javaClassLoader
                    .getResourceAsStream(resourceName) : ClassLoader
                    .getSystemResourceAsStream(resourceName);
            if (resourceStream != null) {
                try {
                    // Chaining through the defaults constructor keeps the earlier files as
                    // fallbacks for keys this file lacks.
                    properties = new Properties(properties);
                    properties.load(resourceStream);
                } catch (IOException exception) {
                    // Load failures are only printed; the partially loaded layer remains.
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
        // Guarantees a non-null lookup target when no resource exists.
        if (properties == null) {
            properties = new Properties();
        }
        DIALOG_TITLE = getLocalizedMessage("DIALOG_TITLE", properties); //$NON-NLS-1$
        MESSAGE = getLocalizedMessage("MESSAGE", properties); //$NON-NLS-1$
        TITLE = getLocalizedMessage("TITLE", properties); //$NON-NLS-1$
    }

    private static final String getLocalizedMessage(String key,
            Properties properties) {
        return properties.getProperty(key,
                "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
                        + ProcessingDialog_LS.class.getName());
    }
}
