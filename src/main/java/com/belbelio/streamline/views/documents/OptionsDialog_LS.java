/*
 * Loads the strings for the options dialog once, at class initialization, from a base properties
 * file beside the class plus files for broader and narrower forms of the default locale. Lookups
 * fall through from the most specific file to the base one, and a key no file defines becomes a
 * warning text naming it.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for analysis dialog.
 * 
 */
class OptionsDialog_LS {
    static final String ALL_FILES;

    static final String APPLY;

    static final String EXPORT;

    static final String EXPORT_TOOLTIP;

    static final String IMPORT;

    static final String IMPORT_TOOLTIP;

    static final String MESSAGE;

    static final String SESSION_DESCRIPTION;

    static final String TITLE;

    /** Initialization of string constants. */
    static {
        // Compute bundles to load, master bundle first, most specific locale last
        String nl = Locale.getDefault().toString();
        // For a default locale such as fr_CA the suffixes end up as .properties, _fr.properties,
        // _fr_CA.properties: each shorter form is inserted in front, and the loop stops when no
        // underscore remains.
        ArrayList<String> bundles = new ArrayList<String>(4);
        while (true) {
            bundles.add(0, "_" + nl + ".properties");
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1) {
                break;
            }
            nl = nl.substring(0, lastSeparator);
        }
        bundles.add(0, ".properties");

        // Initialize properties
        String className = OptionsDialog_LS.class.getName();
        String filename = className.replace('.', '/');

        // Find resource loader
        Properties properties = null;
        ClassLoader loader = OptionsDialog_LS.class.getClassLoader();
        for (Iterator<String> it = bundles.iterator(); it.hasNext();) {
            String extension = it.next();
            String resource = filename + extension;
            // getClassLoader can return null for the bootstrap loader, and the system class loader
            // is used in that case.
            InputStream is = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader
                    .getSystemResourceAsStream(resource);

            if (is != null) {
                try {
                    // Chaining each new layer onto the previous one as its defaults makes the most
                    // specific file win while gaps are filled from broader files; a failed load
                    // keeps the partial layer and only logs to standard error.
                    properties = new Properties(properties);
                    properties.load(is);
                } catch (IOException exception) {
                    System.err.println("Error: Unable to load resource bundle: " + resource);
                } finally {
                    try {
                        is.close();
                    } catch (IOException exception) {
                        // Ignore
                    }
                }
            }
        }

        // Check properties
        if (properties == null) {
            // Without any file, all nine constants get the warning text.
            properties = new Properties();
        }

        // Initialize strings
        ALL_FILES = getLocalizedMessage("ALL_FILES", properties);
        APPLY = getLocalizedMessage("APPLY", properties);
        EXPORT = getLocalizedMessage("EXPORT", properties);
        EXPORT_TOOLTIP = getLocalizedMessage("EXPORT_TOOLTIP", properties);
        IMPORT = getLocalizedMessage("IMPORT", properties);
        IMPORT_TOOLTIP = getLocalizedMessage("IMPORT_TOOLTIP", properties);
        MESSAGE = getLocalizedMessage("MESSAGE", properties);
        SESSION_DESCRIPTION = getLocalizedMessage("SESSION_DESCRIPTION", properties);
        TITLE = getLocalizedMessage("TITLE", properties);
    }

    /**
     * Gets localized message.
     * 
     * @param key
     *            key to find.
     * @param properties
     *            property map.
     * @return translated text.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        // The fallback names both the key and this class, so a missing entry shows up in the
        // dialog's own labels.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + OptionsDialog_LS.class.getName());
    }
}
