/*
 * Loads the localized tooltip for the badge shown by CommunityEditionBadgeToolbarItem once, when
 * the class is initialized. The properties files are chosen by the default locale, and each more
 * specific file is layered over the more general ones.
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
class CommunityEditionBadgeToolbarItem_LS
{
    static final String TOOLTIP;

    static
    {
        String package_ = CommunityEditionBadgeToolbarItem_LS.class.getName().replace('.', '/');

        // Candidates come from this string by cutting one trailing _part at a time; e.g. it_IT
        // gives _it_IT and then _it.
        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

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

        // The unsuffixed base file goes first, so it is the fallback layer for all others.
        candidates_.add(0, ".properties");

        ClassLoader loader_ = CommunityEditionBadgeToolbarItem_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            // A null class loader sends the lookup to the system class loader.
            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // The previous result becomes the defaults of the new layer, so a key absent
                    // here still resolves from earlier files.
                    properties_ = new Properties(properties_);
                    properties_.load(stream_);
                }
                catch (IOException exception_)
                {
                    // Loading stops for this file only; the remaining candidates are still tried.
                    System.err.println("Error: Unable to load resource bundle: " + resource_);
                }
                finally
                {
                    try
                    {
                        stream_.close();
                    }
                    catch (IOException thrown_)
                    {
                        // Nothing we can do about this...
                    }
                }
            }
        }

        // An empty set is used when no file exists, so TOOLTIP becomes the warning text rather
        // than null.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + CommunityEditionBadgeToolbarItem_LS.class.getName());
    }
}
