/*
 * Supplies the single localized DOUBLE_TIP string, loaded when the class is initialized from
 * properties files beside this class. The files are chosen by the default locale, and
 * locale-specific files override the base one.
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
class ColumnUtils_LS
{
    static final String DOUBLE_TIP;

    static
    {
        String package_ = ColumnUtils_LS.class.getName().replace('.', '/');

        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        // Example: for fr_FR, _fr_FR.properties and then _fr.properties are each placed at index
        // 0, giving [_fr, _fr_FR] before the base entry is added.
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

        candidates_.add(0, ".properties");

        ClassLoader loader_ = ColumnUtils_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            // Without a class loader, the lookup uses the system class loader.
            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // Each found file is layered over the previous ones, so the most specific
                    // value of DOUBLE_TIP wins.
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
                        // Closing in finally releases the stream whether or not load threw; a
                        // failure to close is ignored.
                        stream_.close();
                    }
                    catch (IOException thrown_)
                    {
                        // Nothing we can do about this...
                    }
                }
            }
        }

        // With no file found, an empty set still lets the lookup below fall back to its warning.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        DOUBLE_TIP = getLocalizedMessage("DOUBLE_TIP", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + ColumnUtils_LS.class.getName());
    }
}
