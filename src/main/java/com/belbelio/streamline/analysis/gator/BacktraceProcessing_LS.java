/*
 * Supplies localized display names for BacktraceProcessing values. The names are loaded once, at
 * class initialization, from properties resources beside this class. Candidate files go from the
 * locale-free name to the most specific variant of the default locale, and each file found is
 * chained over the previous one as its defaults. A key missing from every file resolves to a
 * warning string naming the key.
 */
package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class BacktraceProcessing_LS {

    static final String GATOR;

    static final String NONE;

    static {
        // initialize resource bundles
        String bundleName = BacktraceProcessing_LS.class.getName();

        final String bundleExtension = ".properties"; //$NON-NLS-1$
        final String localeSeparator = "_"; //$NON-NLS-1$
        Locale locale = Locale.getDefault();
        // Locale.toString gives forms such as "de_DE", which the loop cuts back one underscore
        // segment at a time.
        String variant = locale.toString();
        // the variant form must be sorted from least specific
        // to most specific to allow the use of inheritance
        ArrayList<String> variants = new ArrayList<String>(4);
        int lastSeparator;
        do {
            // Inserting at index 0 leaves the shortest variant first; "de_DE" ends as
            // "_de.properties", "_de_DE.properties".
            variants.add(0, localeSeparator + variant + bundleExtension);
            lastSeparator = variant.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            variant = variant.substring(0, lastSeparator);
        } while (true);

        // The base file goes ahead of every locale file, so it forms the root of the defaults
        // chain.
        variants.add(0, bundleExtension); // the properties file without any locale
        String resourceName = bundleName.replace('.', '/');

        // load the bundles
        ClassLoader loader = BacktraceProcessing_LS.class.getClassLoader();
        Properties properties = null;
        for (Iterator<String> I = variants.iterator(); I.hasNext();) {
            String result = I.next();
            result = resourceName + result;
            InputStream input = null;
            // A null class loader means the system class loader is used instead.
            if (loader != null) {
                input = loader.getResourceAsStream(result);
            } else {
                input = ClassLoader.getSystemResourceAsStream(result);
            }
            if (input != null) {
                try {
                    // Each new Properties takes the previous one as defaults, so a lookup falls
                    // through from the most specific file to the most general.
                    properties = new Properties(properties);
                    properties.load(input);
                } catch (IOException e) {
                    // A load failure is only printed; the loop continues with the remaining
                    // candidates.
                    System.err.println("Error: Unable to load resource bundle: " + result); //$NON-NLS-1$
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // No resource found at all; every lookup will then return the warning text.
        if (properties == null) {
            properties = new Properties();
        }
        GATOR = getLocalizedMessage("GATOR", properties); //$NON-NLS-1$
        NONE = getLocalizedMessage("NONE", properties); //$NON-NLS-1$
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                BacktraceProcessing_LS.class.getName());
    }

    /**
     * NONE and GATOR map to the loaded strings, and any other constant falls back to its enum
     * name; a null argument makes the switch throw NullPointerException.
     */
    static final String toString(BacktraceProcessing which) {
        switch (which) {
            case NONE:
                return NONE;
            case GATOR:
                return GATOR;
            default:
                return which.name();
        }
    }

}
