/*
 * Loads the localized panel title once, when the class initializes, from properties files on the
 * class path named after this class. Files run from the base name to the most specific locale
 * suffix, and each one is loaded over the previous one as its defaults, so more specific entries
 * win and missing files are skipped.
 */
package com.belbelio.streamline.editortabs.timeline.samples;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/* default */class SamplesView_LS {

    /* default */static final String TITLE;

    static {
        // initialize resource bundles

        String bundleName = SamplesView_LS.class.getName();

        ArrayList<String> resourceBundleNames = new ArrayList<String>(4);

        {
            // add names in reverse order
            String localeName = Locale.getDefault().toString();

            // For locale en_US the list ends as .properties, _en.properties, _en_US.properties,
            // since each step inserts at the front while stripping the last suffix.
            while (true) {
                resourceBundleNames.add(0, '_' + localeName + ".properties");

                int pos = localeName.lastIndexOf('_');
                if (pos == -1) {
                    break;
                }

                localeName = localeName.substring(0, pos);
            }

            resourceBundleNames.add(0, ".properties");
        }

        String stringPath = bundleName.replace('.', '/');
        ClassLoader classLoader = SamplesView_LS.class.getClassLoader();
        Properties properties = null;

        for (String extension : resourceBundleNames) {
            String resourceBundleName = stringPath + extension;

            InputStream is = null;
            // A null class loader means the bootstrap loader, so the system loader is asked
            // instead.
            if (classLoader != null) {
                is = classLoader.getResourceAsStream(resourceBundleName);
            } else {
                is = ClassLoader.getSystemResourceAsStream(resourceBundleName);
            }

            if (is == null) {
                // no such property file
                continue;
            }

            try {
                try {
                    // The new layer is created before loading, so a failed load still leaves a
                    // layer that keeps earlier files as its defaults.
                    properties = new Properties(properties);
                    properties.load(is);
                } catch (IOException ioe) {
                    System.err.println("Error: Unable to load resource bundle: " + resourceBundleName);
                }
            } finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }

        // When no file was found, TITLE falls back to the warning text from getLocalizedMessage.
        if (properties == null) {
            properties = new Properties();
        }

        TITLE = getLocalizedMessage("TITLE", properties);
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
                + SamplesView_LS.class.getName());
    }
}
