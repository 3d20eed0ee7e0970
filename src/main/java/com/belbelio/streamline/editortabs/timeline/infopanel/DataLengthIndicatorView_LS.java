/*
 * Loads the data length indicator's label and tooltip strings once, when the class is initialized,
 * from properties resources stored beside the class. Candidate resource names are built from the
 * default locale and loaded from most general to most specific. Each new Properties takes the
 * previous one as its defaults, so more specific files override general ones. Keys that no file
 * supplies resolve to a warning text naming the key and this class.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for {@link DataLengthIndicatorView}.
 */
/* package */class DataLengthIndicatorView_LS
{
    /* package */static final String LABEL;
    /* package */static final String TOOLTIP;

    static
    {
        // build the candidate property files, from the most general to the most specific locale
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<>(4);
        // For a default locale of en_US the loop first adds "_en_US.properties", cuts at the last
        // underscore to get "en", puts "_en.properties" in front of it, then stops because no
        // underscore is left.
        while (true)
        {
            variants.add(0, "_" + nl + ".properties");
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1)
            {
                break;
            }
            nl = nl.substring(0, lastSeparator);
        }
        // The base file is put first, so it is loaded first and ends up deepest in the defaults
        // chain.
        variants.add(0, ".properties");

        // Turns the class name into a resource path, so the files are looked up in this class's
        // package directory under its own name.
        String root = DataLengthIndicatorView_LS.class.getName().replace('.', '/');
        ClassLoader loader = DataLengthIndicatorView_LS.class.getClassLoader();

        // each more specific bundle falls back to the previously loaded ones
        Properties props = null;
        for (String extension : variants)
        {
            String variant = root + extension;
            // A null class loader makes the lookup go through the system class loader instead.
            InputStream input = loader != null ? loader.getResourceAsStream(variant)
                    : ClassLoader.getSystemResourceAsStream(variant);
            if (input != null)
            {
                try
                {
                    // Wrapping the previous set as defaults lets a lookup fall through to more
                    // general files for keys this file lacks.
                    props = new Properties(props);
                    props.load(input);
                }
                catch (IOException e)
                {
                    // A failed read is only reported; the loop goes on with the remaining
                    // candidates.
                    System.err.println("Error: Unable to load resource bundle: " + variant);
                }
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {}
                }
            }
        }
        // With no file found, an empty set makes both strings resolve to their warning text.
        if (props == null)
        {
            props = new Properties();
        }

        LABEL = getLocalizedMessage("LABEL", props);
        TOOLTIP = getLocalizedMessage("TOOLTIP", props);
    }

    /**
     * getProperty also searches the defaults chain, so the warning is returned only when no loaded
     * file defines the key.
     */
    private static final String getLocalizedMessage(String key, Properties properties)
    {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
                + DataLengthIndicatorView_LS.class.getName());
    }
}
