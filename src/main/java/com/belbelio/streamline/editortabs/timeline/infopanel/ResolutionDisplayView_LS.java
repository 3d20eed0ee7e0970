/*
 * Supplies the resolution display's TOOLTIP string, read once in the static initializer.
 * Properties files named after the class, with suffixes derived from the default locale, are
 * loaded from least to most specific. Later files overlay earlier ones through the Properties
 * defaults chain. A missing key produces a warning text instead of null.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for {@link ResolutionDisplayView}.
 */
/* package */class ResolutionDisplayView_LS
{
    /* package */static final String TOOLTIP;

    static
    {
        // build the candidate property files, from the most general to the most specific locale
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<>(4);
        // Each pass prepends the name for the current locale string and then drops its last
        // underscore-separated part, so fr_FR ends up as "_fr.properties" followed by
        // "_fr_FR.properties".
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
        // Prepended last, so the locale-neutral file is read first and serves as the final
        // fallback.
        variants.add(0, ".properties");

        // The class name with slashes forms the resource path prefix inside the class path.
        String root = ResolutionDisplayView_LS.class.getName().replace('.', '/');
        ClassLoader loader = ResolutionDisplayView_LS.class.getClassLoader();

        // each more specific bundle falls back to the previously loaded ones
        Properties props = null;
        for (String extension : variants)
        {
            String variant = root + extension;
            // The system class loader is used when this class reports no class loader.
            InputStream input = loader != null ? loader.getResourceAsStream(variant)
                    : ClassLoader.getSystemResourceAsStream(variant);
            if (input != null)
            {
                try
                {
                    // The new set defers to the previous one for keys it does not define, so
                    // specific files only override what they contain.
                    props = new Properties(props);
                    props.load(input);
                }
                catch (IOException e)
                {
                    // On a read error the message is printed and loading continues with the next
                    // candidate.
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
        // No file found leaves an empty set, so TOOLTIP becomes the warning text.
        if (props == null)
        {
            props = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", props);
    }

    /**
     * Searches the whole defaults chain before falling back to the warning text naming the key and
     * this class.
     */
    private static final String getLocalizedMessage(String key, Properties properties)
    {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
                + ResolutionDisplayView_LS.class.getName());
    }
}
