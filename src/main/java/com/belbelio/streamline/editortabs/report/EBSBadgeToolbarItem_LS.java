/*
 * Loads the localized tooltip pattern for EBSBadgeToolbarItem once, when the class is initialized.
 * Properties files named after this class are stacked from the base file to the full default
 * locale.
 */
package com.belbelio.streamline.editortabs.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This is a helper class holding localized strings.
 */
class EBSBadgeToolbarItem_LS
{
    /**
     * Used as a MessageFormat pattern, with {0} for the counter and {1} for the threshold.
     */
    static final String TOOLTIP;

    static
    {
        String package_ = EBSBadgeToolbarItem_LS.class.getName().replace('.', '/');

        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        // Each pass adds the current locale file at the front and drops the last _part; for pt_BR
        // the list becomes [_pt, _pt_BR].
        for (;;)
        {
            candidates_.add(0, '_' + locale_ + ".properties");

            int index_ = locale_.lastIndexOf('_');
            if (index_ == -1)
            {
                break;
            }

            locale_ = locale_.substring(0, index_);
        }

        // The base file goes at the very front, so it is loaded first and ends up as the deepest
        // fallback.
        candidates_.add(0, ".properties");

        ClassLoader loader_ = EBSBadgeToolbarItem_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // Layering makes the last file found, the most specific one, take precedence
                    // on lookup.
                    properties_ = new Properties(properties_);
                    properties_.load(stream_);
                }
                catch (IOException exception_)
                {
                    System.err.println("Error: Unable to load resource bundle: " + resource_);
                }
                finally
                {
                    try
                    {
                        // Closed in finally; an exception from close is ignored.
                        stream_.close();
                    }
                    catch (IOException thrown_)
                    {
                        // Nothing we can do about this...
                    }
                }
            }
        }

        // Only null when no candidate was found; the empty set sends the lookup below to its
        // warning text.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + EBSBadgeToolbarItem_LS.class.getName());
    }
}
