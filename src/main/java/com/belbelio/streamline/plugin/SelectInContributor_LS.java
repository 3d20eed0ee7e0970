/*
 * Loads localized menu strings once, at class initialization, from properties files stored beside
 * the class. Suffixes are built from the default locale, and the files load from least to most
 * specific. Each loaded Properties is chained onto the previous one as its defaults, and then the
 * three keys are read.
 */
package com.belbelio.streamline.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class SelectInContributor_LS
{
    static final String SELECT_IN_FORMAT;
    static final String SELECT_PROCESS_THREAD_IN_FORMAT;
    static final String SELECT_TIME_INDEX;

    /**
     * A key missing from the whole defaults chain yields a warning naming the key and class, never
     * null.
     */
    private static final String getLocalizedMessage(String key, Properties bundle)
    {
        return bundle.getProperty(key,
        "Warning: Missing message for " + key + " in: " + SelectInContributor_LS.class.getName());   //$NON-NLS-1$
    }

    static
    {
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<String>(4);
        // For locale en_GB this adds _en_GB.properties, then inserts _en.properties before it and
        // stops. The plain suffix is then put first, giving .properties, _en.properties,
        // _en_GB.properties.
        for (;;) {
            variants.add(0, '_' + nl + ".properties"); //$NON-NLS-1$
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            nl = nl.substring(0, lastSeparator);
        }
        variants.add(0, ".properties"); //$NON-NLS-1$

        String root = SelectInContributor_LS.class.getName().replace('.', '/');
        ClassLoader loader = SelectInContributor_LS.class.getClassLoader();
        Properties bundle = null;
        for (String variant : variants) {
            InputStream input = null;
            String resourceName = root + variant;
            // getClassLoader returns null for classes loaded by the bootstrap loader, so the
            // system loader is used instead.
            if (loader != null) {
                input = loader.getResourceAsStream(resourceName);
            }
            else {
                input = ClassLoader.getSystemResourceAsStream(resourceName);
            }
            if (input != null) {
                try {
                    // Each file wraps the previous bundle, so more specific files override earlier
                    // keys. If load fails, the new bundle stays in place partly filled and the
                    // loop continues.
                    bundle = new Properties(bundle);
                    bundle.load(input);
                }
                catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
                }
                finally {
                    try {
                        input.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        // If no file was found, an empty bundle makes every message fall back to the warning text.
        if (bundle == null) {
            bundle = new Properties();
        }

        SELECT_IN_FORMAT = getLocalizedMessage("SELECT_IN_FORMAT", bundle); //$NON-NLS-1$
        SELECT_PROCESS_THREAD_IN_FORMAT = getLocalizedMessage("SELECT_PROCESS_THREAD_IN_FORMAT", bundle); //$NON-NLS-1$
        SELECT_TIME_INDEX = getLocalizedMessage("SELECT_TIME_INDEX", bundle); //$NON-NLS-1$
    }
}
