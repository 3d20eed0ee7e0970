/*
 * Loads localized text for a function toolbar item from properties files beside this class and
 * exposes each message as a static final string. The static initializer builds a list of file
 * suffixes from the default locale and loads every file it finds into a chain of Properties
 * objects. It then resolves each key through getLocalizedMessage, so all strings are fixed once
 * the class initializes.
 */
package com.belbelio.streamline.editortabs.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

class FunctionToolbarDisplayItem_LS
{
    /* The following are the keys for the message IDs for this package. */
    static final String FORMAT;
    static final String NA;
    static final String SAMPLES;
    static final String SAMPLES_TOOLTIP;
    static final String TOTAL;
    static final String TOTAL_TOOLTIP;

    /* Load properties to get messages */
    static
    {
        Properties props = null;
        // Suffixes are inserted at the front, so the list ends up ordered from the generic file to
        // the most specific one; for locale en_US it becomes .properties, _en.properties,
        // _en_US.properties.
        ArrayList<String> fileNames = new ArrayList<String>(4);
        String locale = java.util.Locale.getDefault().toString();

        while (true)
        {
            fileNames.add(0, "_" + locale + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$

            int index = locale.lastIndexOf('_');
            if (index == -1)
            {
                fileNames.add(0, ".properties"); //$NON-NLS-1$
                break;
            }
            locale = locale.substring(0, index);
        }

        String baseName = FunctionToolbarDisplayItem_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = FunctionToolbarDisplayItem_LS.class.getClassLoader();

        for (String localeExt : fileNames)
        {
            String fileName = baseName + localeExt;
            InputStream propStream = classLoader != null ? classLoader
                    .getResourceAsStream(fileName) : ClassLoader
                    .getSystemResourceAsStream(fileName);
            if (propStream != null)
            {
                try
                {
                    // Each loaded file wraps the tables loaded before it as its defaults, so a key
                    // in a more specific locale file wins and missing keys fall back to the less
                    // specific files.
                    props = new Properties(props);
                    props.load(propStream);
                }
                catch (IOException e)
                {
                    System.err.println("Error: Unable to load resource bundle: " + fileName); //$NON-NLS-1$
                }
                finally
                {
                    try
                    {
                        propStream.close();
                    }
                    catch (IOException e)
                    {
                        /* ignore */
                    }
                }
            }
        }

        // When no file was found, an empty table is used, so every message becomes the
        // missing-message warning.
        if (props == null)
            props = new Properties();

        /* Initialize messages */
        FORMAT = getLocalizedMessage("FORMAT", props); //$NON-NLS-1$
        NA = getLocalizedMessage("NA", props); //$NON-NLS-1$
        SAMPLES = getLocalizedMessage("SAMPLES", props); //$NON-NLS-1$
        SAMPLES_TOOLTIP = getLocalizedMessage("SAMPLES_TOOLTIP", props); //$NON-NLS-1$
        TOTAL = getLocalizedMessage("TOTAL", props); //$NON-NLS-1$
        TOTAL_TOOLTIP = getLocalizedMessage("TOTAL_TOOLTIP", props); //$NON-NLS-1$
    }

    /**
     * Returns the value for ID by searching the chain of defaults, or a warning text naming the
     * key and this class when no file defines it.
     */
    private static final String getLocalizedMessage(String ID, java.util.Properties props)
    {
        return props.getProperty(ID, "Warning: Missing message for " + ID + " in: "+ FunctionToolbarDisplayItem_LS.class.getName());
    }
}
