/*
 * Resolves the log toolbar's localized strings once, when the class is initialized. It lists
 * properties files for the default locale from most general to most specific. Each file that is
 * found becomes a layer over the ones before it, and each constant is then read through
 * getLocalizedMessage. Absent files are skipped and absent keys yield a warning text, so no
 * constant is ever null.
 */
package com.belbelio.streamline.editortabs.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This is a helper class holding localized strings.
 */
class LogToolbarDisplayItem_LS
{
    static final String DELTA;
    static final String DELTA_TOOLTIP;
    static final String NA;
    static final String TOTAL;
    static final String TOTAL_TOOLTIP;

    static
    {
        String package_ = LogToolbarDisplayItem_LS.class.getName().replace('.', '/');

        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        // For the default locale en_US, this adds _en_US.properties, trims to en, adds
        // _en.properties and stops; adding at index 0 leaves the list ordered general to specific.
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

        // Placed first, so the unsuffixed file is the bottom layer of the chain.
        candidates_.add(0, ".properties");

        ClassLoader loader_ = LogToolbarDisplayItem_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            // A null loader means the bootstrap loader, so the lookup goes to the system class
            // loader instead.
            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // Wrapping the previous layer as defaults lets this more specific file
                    // override keys, while keys it lacks still resolve from earlier files.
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
                        stream_.close();
                    }
                    catch (IOException thrown_)
                    {
                        // Nothing we can do about this...
                    }
                }
            }
        }

        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        DELTA = getLocalizedMessage("DELTA", properties_);
        DELTA_TOOLTIP = getLocalizedMessage("DELTA_TOOLTIP", properties_);
        NA = getLocalizedMessage("NA", properties_);
        TOTAL = getLocalizedMessage("TOTAL", properties_);
        TOTAL_TOOLTIP = getLocalizedMessage("TOTAL_TOOLTIP", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        // The non-null default means a missing key gives a visible warning naming the key and this
        // class, never null.
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + LogToolbarDisplayItem_LS.class.getName());
    }
}
