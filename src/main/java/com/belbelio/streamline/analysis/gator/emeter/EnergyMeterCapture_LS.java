/*
 * Loads the localized message strings once, in a static initializer, from properties resources
 * named after this class, so each later use is a plain field read. Bundles are loaded from the
 * least to the most specific locale, and each new table takes the previous one as its defaults, so
 * the most specific file wins. A key that no bundle defines yields a warning text instead of null.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This class supports the localization of messages by externalizing strings to
 * the properties file.
 */
public class EnergyMeterCapture_LS {

    // Messages
    static final String CAIMAN_MISMATCH;
    public static final String CAIMAN_WARNING;
    public static final String FAILED_TO_LAUNCH_EMETER;

    static {
        String locale = Locale.getDefault().toString();
        List<String> bundles = new ArrayList<String>(4);
        int separator;
        while (true) {
            // For the locale en_US, the loop first adds _en_US and then prepends _en, leaving
            // [_en, _en_US] in general-to-specific order.
            bundles.add(0, "_" + locale + ".properties");
            separator = locale.lastIndexOf('_');
            if (separator != -1) {
                locale = locale.substring(0, separator);
            } else {
                break;
            }
        }
        // The base bundle goes first, giving [.properties, _en.properties, _en_US.properties] for
        // en_US.
        bundles.add(0, ".properties");

        String resourceName = EnergyMeterCapture_LS.class.getName().replace('.',
                '/');
        ClassLoader cl = EnergyMeterCapture_LS.class.getClassLoader();
        Properties table = null;

        for (Iterator<String> i = bundles.iterator(); i.hasNext();) {
            String bundleExtension = i.next();
            String bundleName = resourceName + bundleExtension;
            // Uses the system class loader when this class reports no loader.
            InputStream bundleStream = (cl != null) ? cl
                    .getResourceAsStream(bundleName) : ClassLoader
                    .getSystemResourceAsStream(bundleName);
            if (bundleStream != null) {
                try {
                    // Because each table wraps the previous one as defaults, later and more
                    // specific bundles override earlier ones; if a load fails, the earlier tables
                    // still serve as defaults.
                    table = new Properties(table);
                    table.load(bundleStream);
                } catch (IOException exception) {
                    System.err
                            .println("Error: Unable to load resource bundle: "
                                    + bundleName);
                } finally {
                    try {
                        bundleStream.close();
                    } catch (IOException exception2) {
                    }
                }
            }
        }
        // When no bundle was found, an empty table makes every message the missing-message
        // warning.
        if (table == null) {
            table = new Properties();
        }

        CAIMAN_MISMATCH = getLocalizedMessage("CAIMAN_MISMATCH", table);
        CAIMAN_WARNING = getLocalizedMessage("CAIMAN_WARNING", table);
        FAILED_TO_LAUNCH_EMETER = getLocalizedMessage(
                "FAILED_TO_LAUNCH_EMETER", table);
    }

    /**
     * Looks up the message for the key, or returns a warning text when it is
     * missing
     */
    private static final String getLocalizedMessage(String key, Properties table) {
        return table.getProperty(key, "Warning: Missing message for " + key
                + " in: " + EnergyMeterCapture_LS.class.getName());
    }
}
