/*
 * Resolves the process count indicator's LABEL and TOOLTIP text during class initialization.
 * Resource names are derived from the default locale, and every file that exists is read in order
 * from least to most specific. Each file's values are stacked over the earlier ones through
 * Properties defaults, so the most specific definition of a key wins. A key found nowhere yields a
 * warning message containing the key and the class name.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for {@link ProcessCountIndicatorView}.
 */
/* package */class ProcessCountIndicatorView_LS
{
    /* package */static final String LABEL;
    /* package */static final String TOOLTIP;

    static
    {
        // build the candidate property files, from the most general to the most specific locale
        String nl = Locale.getDefault().toString();
        ArrayList<String> variants = new ArrayList<>(4);
        // Peels one underscore-separated segment off the locale string per pass, inserting each
        // name at the front; de_CH yields "_de.properties" then "_de_CH.properties".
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
        // The locale-free file goes in front so its values are the last fallback.
        variants.add(0, ".properties");

        // Dots become slashes, so the names resolve relative to this class's package in the class
        // path.
        String root = ProcessCountIndicatorView_LS.class.getName().replace('.', '/');
        ClassLoader loader = ProcessCountIndicatorView_LS.class.getClassLoader();

        // each more specific bundle falls back to the previously loaded ones
        Properties props = null;
        for (String extension : variants)
        {
            String variant = root + extension;
            // When the class has no class loader, the system loader is asked for the resource
            // instead.
            InputStream input = loader != null ? loader.getResourceAsStream(variant)
                    : ClassLoader.getSystemResourceAsStream(variant);
            if (input != null)
            {
                try
                {
                    // The earlier set becomes the defaults of the new one, so a file only needs
                    // the keys it changes.
                    props = new Properties(props);
                    props.load(input);
                }
                catch (IOException e)
                {
                    // Read errors are printed and skipped, so a broken file does not stop later
                    // candidates from loading.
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
        // If no candidate existed, an empty set is used and every key falls back to its warning
        // text.
        if (props == null)
        {
            props = new Properties();
        }

        LABEL = getLocalizedMessage("LABEL", props);
        TOOLTIP = getLocalizedMessage("TOOLTIP", props);
    }

    /**
     * The second argument of getProperty is returned only when neither this set nor any set in its
     * defaults chain has the key.
     */
    private static final String getLocalizedMessage(String key, Properties properties)
    {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
                + ProcessCountIndicatorView_LS.class.getName());
    }
}
