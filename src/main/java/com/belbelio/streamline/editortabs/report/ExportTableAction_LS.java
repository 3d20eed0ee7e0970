/*
 * Provides the localized EXPORT_TABLE label, resolved once when the class is initialized.
 * Properties files for the default locale are stacked so that the most specific file found
 * overrides the base file.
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
class ExportTableAction_LS
{
    /**
     * Read from the key EXPORT_TABLE; holds the warning text when no loaded file defines it.
     */
    static final String EXPORT_TABLE;

    static
    {
        String package_ = ExportTableAction_LS.class.getName().replace('.', '/');

        // Locale.toString() gives forms like en_GB; the loop below breaks it into _en_GB and _en
        // candidates.
        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        for (;;)
        {
            // Inserting at index 0 reverses the discovery order, so the shorter, more general
            // locale ends up earlier in the list.
            candidates_.add(0, '_' + locale_ + ".properties");

            int index_ = locale_.lastIndexOf('_');
            if (index_ == -1)
            {
                break;
            }

            locale_ = locale_.substring(0, index_);
        }

        candidates_.add(0, ".properties");

        ClassLoader loader_ = ExportTableAction_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            // When the class loader is null, the system class loader performs the lookup.
            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // The new Properties keeps the earlier set as its defaults, forming a chain
                    // that getProperty searches downward.
                    properties_ = new Properties(properties_);
                    properties_.load(stream_);
                }
                catch (IOException exception_)
                {
                    // The layer created just above stays in place, so earlier files still provide
                    // values after a failed load.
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

        // No file was found at all; an empty set keeps the lookup working and yields the warning.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        EXPORT_TABLE = getLocalizedMessage("EXPORT_TABLE", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + ExportTableAction_LS.class.getName());
    }
}
