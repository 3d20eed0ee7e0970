/*
 * Loads the display strings for the locations dialog once, at class initialization, from
 * properties files beside the class, layering locale-specific files over the base file. Any string
 * that no file defines becomes a warning text naming its key.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings.
 * 
 */
class LocationsDialog_LS {
    static final String ADD_BUTTON;

    static final String COLUMN;

    static final String DELETE_BUTTON;

    static final String DIALOG_MESSAGE;

    static final String DIALOG_TITLE;

    static final String RESET_BUTTON;

    static final String SHELL_TEXT;

    /** Initialization of string constants. */
    static {
        // Compute bundles to load, master bundle first, most specific locale last
        String nl = Locale.getDefault().toString();
        // Suffixes are built from the default locale by dropping the last underscore part on each
        // pass and inserting at the front; for en_US the final list is .properties,
        // _en.properties, _en_US.properties.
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
        String className = LocationsDialog_LS.class.getName();
        String filename = className.replace('.', '/');

        // Find resource loader
        Properties properties = null;
        ClassLoader loader = LocationsDialog_LS.class.getClassLoader();
        for (Iterator<String> it = bundles.iterator(); it.hasNext();) {
            String extension = it.next();
            // Resources sit beside the class, e.g.
            // com/belbelio/streamline/views/documents/LocationsDialog_LS_en.properties.
            String resource = filename + extension;
            // getClassLoader can return null for classes from the bootstrap loader, in which case
            // the system class loader is asked instead.
            InputStream is = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader
                    .getSystemResourceAsStream(resource);

            if (is != null) {
                try {
                    // Each file found gets a new Properties whose defaults are the previous layer,
                    // so keys missing from a specific locale file are looked up in broader ones;
                    // if load fails, the partly filled layer is kept and the error is only
                    // printed.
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
            // When no file is found at all, the empty set makes every constant the warning text.
            properties = new Properties();
        }

        // Initialize strings
        ADD_BUTTON = getLocalizedMessage("ADD_BUTTON", properties);
        COLUMN = getLocalizedMessage("COLUMN", properties);
        DELETE_BUTTON = getLocalizedMessage("DELETE_BUTTON", properties);
        DIALOG_MESSAGE = getLocalizedMessage("DIALOG_MESSAGE", properties);
        DIALOG_TITLE = getLocalizedMessage("DIALOG_TITLE", properties);
        RESET_BUTTON = getLocalizedMessage("RESET_BUTTON", properties);
        SHELL_TEXT = getLocalizedMessage("SHELL_TEXT", properties);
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
        // A missing key yields text naming it and this class; for example a missing DIALOG_TITLE
        // produces a warning ending in com.belbelio.streamline.views.documents.LocationsDialog_LS.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + LocationsDialog_LS.class.getName());
    }
}
