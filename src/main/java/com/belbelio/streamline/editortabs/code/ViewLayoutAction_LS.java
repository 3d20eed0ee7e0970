/*
 * Loads the localized TITLE string once, during class initialization, from properties resources
 * named after this class. More specific locale files are layered over less specific ones, and a
 * key that no file supplies yields a warning string rather than null.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Externalized string bundle accessor
 */
class ViewLayoutAction_LS {

    static final String TITLE;

    static {

        /*
         * Get a default locale
         */
        String baseLocale = Locale.getDefault().toString();

        /*
         * Build up a search list to account for different possible ways to specify
         * locale. Most specific variant comes first.
         */
        ArrayList<String> resources = new ArrayList<String>(4);
        // Each pass adds a suffix at the front and then drops the last "_" segment. For the
        // default locale en_US the list ends as .properties, _en.properties, _en_US.properties, so
        // files are loaded from least to most specific.
        for (;;) {
            String string = "_" + baseLocale + ".properties"; //$NON-NLS-1$ //$NON-NLS-2$
            resources.add(0, string);
            int pos = baseLocale.lastIndexOf('_');
            if (pos == -1) {
                break;
            }
            baseLocale = baseLocale.substring(0, pos);
        }
        resources.add(0, ".properties"); //$NON-NLS-1$

        /*
         * Get locale specific property file
         */
        String baseName = ViewLayoutAction_LS.class.getName().replace('.', '/');
        ClassLoader loader = ViewLayoutAction_LS.class.getClassLoader();
        Properties properties = null;
        for (String resourceSuffix : resources) {
            String resourceName = baseName + resourceSuffix;
            // A class whose loader is null is loaded by the bootstrap loader, so the system class
            // loader is asked for the resource instead.
            InputStream inputStream = loader != null
                ? loader.getResourceAsStream(resourceName)
                : ClassLoader.getSystemResourceAsStream(resourceName);
            if (inputStream != null) {
                try {
                    // Each loaded file becomes a new Properties whose defaults are the previous
                    // table, so a key in a later, more specific file wins and a missing key falls
                    // back to earlier files.
                    properties = new Properties(properties);
                    properties.load(inputStream);
                }
                catch (IOException ioe) {
                    System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
                }
                finally {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ioe) {
                    }
                }
            }
        }
        // If no resource was found at all, an empty table makes every lookup return the warning
        // text.
        if (properties == null) {
            properties = new Properties();
        }

        /*
         * Load messages
         */
        TITLE = getLocalizedMessage("TITLE", properties); //$NON-NLS-1$
    }

    private static final String getLocalizedMessage(String key, Properties props) {
        return props.getProperty(key,
                "Warning: Missing message for " + key + " in: " + ViewLayoutAction_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
