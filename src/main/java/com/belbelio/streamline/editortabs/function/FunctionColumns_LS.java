/*
 * Loads the column titles and descriptions for the function report, plus an NA text, once during
 * class initialization. The strings come from properties resources named after this class,
 * starting with the base file and then each narrower form of the default locale, with later files
 * overriding earlier ones. FunctionColumns reads these fields for tool tips and cell text, and
 * calls toString to map a column constant to its title.
 */
package com.belbelio.streamline.editortabs.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Externalized string bundle accessor
 */
class FunctionColumns_LS {

    /**
     * Each field is assigned exactly once, at the end of the static block, after all resource
     * files have been read.
     */
    static final String IMAGE;
    static final String IMAGE_DESCRIPTION;
    static final String INSTANCES;
    static final String INSTANCES_DESCRIPTION;
    static final String LOCATION;
    static final String LOCATION_DESCRIPTION;
    static final String NA;
    static final String NAME;
    static final String NAME_DESCRIPTION;
    static final String SELF;
    static final String SELF_DESCRIPTION;
    static final String SELF_PERCENT;
    static final String SELF_PERCENT_DESCRIPTION;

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
        // For default locale fr_CA the loop yields _fr.properties then _fr_CA.properties. The base
        // .properties is then put in front, so the narrowest file is loaded last.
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
        String baseName = FunctionColumns_LS.class.getName().replace('.', '/');
        ClassLoader loader = FunctionColumns_LS.class.getClassLoader();
        Properties properties = null;
        for (String resourceSuffix : resources) {
            String resourceName = baseName + resourceSuffix;
            // A class whose loader is null was loaded by the bootstrap loader, so the system class
            // loader is asked instead.
            InputStream inputStream = loader != null
                ? loader.getResourceAsStream(resourceName)
                : ClassLoader.getSystemResourceAsStream(resourceName);
            if (inputStream != null) {
                try {
                    // Chaining each new table onto the previous one as defaults lets a narrower
                    // file replace only the keys it defines.
                    properties = new Properties(properties);
                    properties.load(inputStream);
                }
                catch (IOException ioe) {
                    // A read failure is only printed; the remaining files are still tried.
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
        // With no resource found, every key resolves to its warning text.
        if (properties == null) {
            properties = new Properties();
        }

        /*
         * Load messages
         */
        IMAGE = getLocalizedMessage("IMAGE", properties); //$NON-NLS-1$
        IMAGE_DESCRIPTION = getLocalizedMessage("IMAGE_DESCRIPTION", properties); //$NON-NLS-1$
        INSTANCES = getLocalizedMessage("INSTANCES", properties); //$NON-NLS-1$
        INSTANCES_DESCRIPTION = getLocalizedMessage("INSTANCES_DESCRIPTION", properties); //$NON-NLS-1$
        LOCATION = getLocalizedMessage("LOCATION", properties); //$NON-NLS-1$
        LOCATION_DESCRIPTION = getLocalizedMessage("LOCATION_DESCRIPTION", properties); //$NON-NLS-1$
        NA = getLocalizedMessage("NA", properties); //$NON-NLS-1$
        NAME = getLocalizedMessage("NAME", properties); //$NON-NLS-1$
        NAME_DESCRIPTION = getLocalizedMessage("NAME_DESCRIPTION", properties); //$NON-NLS-1$
        SELF = getLocalizedMessage("SELF", properties); //$NON-NLS-1$
        SELF_DESCRIPTION = getLocalizedMessage("SELF_DESCRIPTION", properties); //$NON-NLS-1$
        SELF_PERCENT = getLocalizedMessage("SELF_PERCENT", properties); //$NON-NLS-1$
        SELF_PERCENT_DESCRIPTION = getLocalizedMessage("SELF_PERCENT_DESCRIPTION", properties); //$NON-NLS-1$
    }

    private static final String getLocalizedMessage(String key, Properties props) {
        // A missing key returns a warning naming the key and this class, so the column text shows
        // the gap instead of null.
        return props.getProperty(key,
                "Warning: Missing message for " + key + " in: " + FunctionColumns_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Maps each of the six FunctionColumns constants to its localized title.
     */
    static final String toString(FunctionColumns which) {
        switch (which) {
            case SELF:
                return SELF;
            case SELF_PERCENT:
                return SELF_PERCENT;
            case INSTANCES:
                return INSTANCES;
            case NAME:
                return NAME;
            case LOCATION:
                return LOCATION;
            case IMAGE:
                return IMAGE;
            default:
                // Any constant without a case falls back to its enum name.
                return which.name();
        }
    }

}
