/*
 * Loads the display labels for the call path columns from properties files stored beside this
 * class, layered from the base file up to the file for the full default locale so that more
 * specific files override less specific ones. The static initializer runs once, when the class is
 * first used, and fills every constant. A key that no layer defines gets a warning text naming the
 * key and this class instead. toString maps each handled CallPathColumns value to its label and
 * falls back to the enum name for any other value.
 */
package com.belbelio.streamline.editortabs.callpath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class CallPathColumns_LS {    

    /**
     * Each constant is assigned once in the static block below, from the property whose key is the
     * constant's own name.
     */
    static final String INDETERMINATE;

    static final String LOCATION;

    static final String LOCATION_DESCRIPTION;

    static final String NA;

    static final String NAME;

    static final String NAME_DESCRIPTION;

    static final String PROCESS;

    static final String PROCESS_DESCRIPTION;

    static final String PROCESS_PERCENT;

    static final String PROCESS_PERCENT_DESCRIPTION;

    static final String SELF;

    static final String SELF_DESCRIPTION;

    static final String SELF_PERCENT;

    static final String SELF_PERCENT_DESCRIPTION;

    static final String STACK_USED;

    static final String STACK_USED_DESCRIPTION;

    static final String TOTAL;

    static final String TOTAL_PERCENT_DESCRIPTION;        

    static {
        // Initialize message bundle
        Locale locale = Locale.getDefault();
        String language = locale.toString();
        List<String> localizations = new ArrayList<String>(4);
        do {
            // Inserting at index 0 puts shorter locale names first; for locale en_US the loop
            // yields _en.properties and then _en_US.properties.
            localizations.add(0, '_' + language + ".properties"); //$NON-NLS-1$
            int index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        } while (true);
        // The suffix-free base file goes first, so with en_US the lookup order is .properties,
        // _en.properties, _en_US.properties.
        localizations.add(0, ".properties"); //$NON-NLS-1$
        String baseName = CallPathColumns_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = CallPathColumns_LS.class.getClassLoader();
        Properties properties = null;
        for (String localization : localizations) {
            String path = baseName + localization;
            // A null class loader means the class came from the bootstrap loader, so the system
            // loader is asked instead.
            InputStream input = classLoader != null ? classLoader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
            if (input != null) {
                try {
                    // Each file found wraps the previous layer as its defaults, so a key in
                    // _en_US.properties hides the same key in .properties, while keys found only
                    // in the base file still resolve.
                    properties = new Properties(properties);
                    properties.load(input);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + path); //$NON-NLS-1$
                } finally {
                    try {input.close();} catch (IOException e) {}
                }
            }
        }
        // No file was found at all, so an empty set makes every constant take the warning text.
        if (properties == null) {
            properties = new Properties();
        }

        // Initialize public constants
        INDETERMINATE = getLocalizedMessage("INDETERMINATE", properties); //$NON-NLS-1$
        LOCATION = getLocalizedMessage("LOCATION", properties); //$NON-NLS-1$
        LOCATION_DESCRIPTION = getLocalizedMessage("LOCATION_DESCRIPTION", properties); //$NON-NLS-1$
        NA = getLocalizedMessage("NA", properties); //$NON-NLS-1$
        NAME = getLocalizedMessage("NAME", properties); //$NON-NLS-1$
        NAME_DESCRIPTION = getLocalizedMessage("NAME_DESCRIPTION", properties); //$NON-NLS-1$
        PROCESS = getLocalizedMessage("PROCESS", properties); //$NON-NLS-1$
        PROCESS_DESCRIPTION = getLocalizedMessage("PROCESS_DESCRIPTION", properties); //$NON-NLS-1$
        PROCESS_PERCENT = getLocalizedMessage("PROCESS_PERCENT", properties); //$NON-NLS-1$
        PROCESS_PERCENT_DESCRIPTION = getLocalizedMessage("PROCESS_PERCENT_DESCRIPTION", properties); //$NON-NLS-1$
        SELF = getLocalizedMessage("SELF", properties); //$NON-NLS-1$
        SELF_DESCRIPTION = getLocalizedMessage("SELF_DESCRIPTION", properties); //$NON-NLS-1$
        SELF_PERCENT = getLocalizedMessage("SELF_PERCENT", properties); //$NON-NLS-1$
        SELF_PERCENT_DESCRIPTION = getLocalizedMessage("SELF_PERCENT_DESCRIPTION", properties); //$NON-NLS-1$
        STACK_USED = getLocalizedMessage("STACK_USED", properties); //$NON-NLS-1$
        STACK_USED_DESCRIPTION = getLocalizedMessage("STACK_USED_DESCRIPTION", properties); //$NON-NLS-1$
        TOTAL = getLocalizedMessage("TOTAL", properties); //$NON-NLS-1$
        TOTAL_PERCENT_DESCRIPTION = getLocalizedMessage("TOTAL_PERCENT_DESCRIPTION", properties); //$NON-NLS-1$
    }    

    /**
     * Looks the key up through all layers and returns the warning text when none defines it, so a
     * constant is never null.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallPathColumns_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }    

    static final String toString(CallPathColumns value) {
        // Any value without a case here shows its enum name untranslated.
        switch (value) {
            case SELF:
                return SELF;
            case SELF_PERCENT:
                return SELF_PERCENT;
            case PROCESS:
                return PROCESS;
            case PROCESS_PERCENT:
                return PROCESS_PERCENT;
            case TOTAL:
                return TOTAL;
            case STACK_USED:
                return STACK_USED;
            case NAME:
                return NAME;
            case LOCATION:
                return LOCATION;
            default:
                return value.name();
        }
    }
}
