/*
 * Loads the display labels for the call path function columns from properties files beside this
 * class. It layers the base file under the files for each prefix of the default locale, so more
 * specific files win. The static initializer fills every constant once, on first use, and
 * substitutes a warning naming the key and this class for any key that no layer defines. toString
 * maps each CallPathFunctionColumns value to its label.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class CallPathFunctionColumns_LS {    

    /**
     * Each constant takes the property whose key matches its own name.
     */
    static final String INSTANCES;

    static final String INSTANCES_DESCRIPTION;

    static final String LOCATION;

    static final String LOCATION_DESCRIPTION;

    static final String NA;

    static final String NAME;

    static final String NAME_DESCRIPTION;

    static final String SAMPLES;

    static final String SAMPLES_DESCRIPTION;

    static final String SAMPLES_PERCENT;

    static final String SAMPLES_PERCENT_DESCRIPTION;        

    static {
        // Initialize message bundle
        Locale locale = Locale.getDefault();
        String language = locale.toString();
        List<String> localizations = new ArrayList<String>(4);
        do {
            // For locale fr_CA the loop collects _fr_CA.properties, then inserts _fr.properties
            // before it, and stops once no underscore remains.
            localizations.add(0, '_' + language + ".properties"); //$NON-NLS-1$
            int index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        } while (true);
        // The base file is read first, giving the order .properties, _fr.properties,
        // _fr_CA.properties for fr_CA.
        localizations.add(0, ".properties"); //$NON-NLS-1$
        String baseName = CallPathFunctionColumns_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = CallPathFunctionColumns_LS.class.getClassLoader();
        Properties properties = null;
        for (String localization : localizations) {
            String path = baseName + localization;
            InputStream input = classLoader != null ? classLoader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
            if (input != null) {
                try {
                    // Each loaded file takes the previous layer as its defaults, so later, more
                    // specific files override earlier keys without losing the rest.
                    properties = new Properties(properties);
                    properties.load(input);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + path); //$NON-NLS-1$
                } finally {
                    try {input.close();} catch (IOException e) {}
                }
            }
        }
        // When no file is found, an empty set leaves every constant at its warning text.
        if (properties == null) {
            properties = new Properties();
        }

        // Initialize public constants
        INSTANCES = getLocalizedMessage("INSTANCES", properties); //$NON-NLS-1$
        INSTANCES_DESCRIPTION = getLocalizedMessage("INSTANCES_DESCRIPTION", properties); //$NON-NLS-1$
        LOCATION = getLocalizedMessage("LOCATION", properties); //$NON-NLS-1$
        LOCATION_DESCRIPTION = getLocalizedMessage("LOCATION_DESCRIPTION", properties); //$NON-NLS-1$
        NA = getLocalizedMessage("NA", properties); //$NON-NLS-1$
        NAME = getLocalizedMessage("NAME", properties); //$NON-NLS-1$
        NAME_DESCRIPTION = getLocalizedMessage("NAME_DESCRIPTION", properties); //$NON-NLS-1$
        SAMPLES = getLocalizedMessage("SAMPLES", properties); //$NON-NLS-1$
        SAMPLES_DESCRIPTION = getLocalizedMessage("SAMPLES_DESCRIPTION", properties); //$NON-NLS-1$
        SAMPLES_PERCENT = getLocalizedMessage("SAMPLES_PERCENT", properties); //$NON-NLS-1$
        SAMPLES_PERCENT_DESCRIPTION = getLocalizedMessage("SAMPLES_PERCENT_DESCRIPTION", properties); //$NON-NLS-1$
    }    

    /**
     * Returns the layered value, or the warning text if no layer has the key, so constants are
     * never null.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathFunctionColumns_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }    

    static final String toString(CallPathFunctionColumns value) {
        switch (value) {
            case SAMPLES:
                return SAMPLES;
            case SAMPLES_PERCENT:
                return SAMPLES_PERCENT;
            case INSTANCES:
                return INSTANCES;
            case NAME:
                return NAME;
            case LOCATION:
                return LOCATION;
            default:
                return value.name();
        }
    }
}
