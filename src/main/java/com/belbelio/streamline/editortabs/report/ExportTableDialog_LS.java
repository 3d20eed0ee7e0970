/*
 * Holds the export-table dialog's localized labels, tooltips and messages, all resolved once when
 * the class is initialized. Candidate properties files run from the base file to the full default
 * locale. Each file found wraps the previous result as its defaults, so a specific locale file
 * overrides only the keys it defines. Missing keys yield a warning text that names the key and
 * this class.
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
class ExportTableDialog_LS
{
    /**
     * Each field is filled from the key with its own name; a key missing from every layer leaves
     * the warning text.
     */
    static final String EXPORT_ALL_COLUMNS;
    static final String EXPORT_ALL_COLUMNS_TOOLTIP;
    static final String EXPORT_ALL_ROWS;
    static final String EXPORT_ALL_ROWS_TOOLTIP;
    static final String EXPORT_ONLY_SELECTED_COLUMNS;
    static final String EXPORT_ONLY_SELECTED_ROWS;
    static final String EXPORT_SELECTED_COLUMNS_TOOLTIP;
    static final String EXPORT_SELECTED_ROWS_TOOLTIP;
    static final String MESSAGE;
    static final String MUST_SELECT_A_COLUMN;

    static
    {
        // The class name with dots turned into slashes is the resource prefix, so the files sit
        // beside this class and share its name.
        String package_ = ExportTableDialog_LS.class.getName().replace('.', '/');

        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        // For es_MX, this adds _es_MX.properties, trims to es, adds _es.properties, then breaks
        // when no underscore remains.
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

        // The base file is first in the list and therefore the deepest fallback layer.
        candidates_.add(0, ".properties");

        ClassLoader loader_ = ExportTableDialog_LS.class.getClassLoader();
        Properties properties_ = null;

        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            // A null class loader means the system class loader is asked instead.
            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // Every found file becomes the top layer, with all earlier files beneath it as
                    // defaults.
                    properties_ = new Properties(properties_);
                    properties_.load(stream_);
                }
                catch (IOException exception_)
                {
                    // Only this file is abandoned; the loop continues with the next candidate.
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

        // An empty set covers the case where no candidate existed, making every constant the
        // warning text.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        EXPORT_ALL_COLUMNS = getLocalizedMessage("EXPORT_ALL_COLUMNS", properties_);
        EXPORT_ALL_COLUMNS_TOOLTIP = getLocalizedMessage("EXPORT_ALL_COLUMNS_TOOLTIP", properties_);
        EXPORT_ALL_ROWS = getLocalizedMessage("EXPORT_ALL_ROWS", properties_);
        EXPORT_ALL_ROWS_TOOLTIP = getLocalizedMessage("EXPORT_ALL_ROWS_TOOLTIP", properties_);
        EXPORT_ONLY_SELECTED_COLUMNS = getLocalizedMessage("EXPORT_ONLY_SELECTED_COLUMNS", properties_);
        EXPORT_ONLY_SELECTED_ROWS = getLocalizedMessage("EXPORT_ONLY_SELECTED_ROWS", properties_);
        EXPORT_SELECTED_COLUMNS_TOOLTIP = getLocalizedMessage("EXPORT_SELECTED_COLUMNS_TOOLTIP", properties_);
        EXPORT_SELECTED_ROWS_TOOLTIP = getLocalizedMessage("EXPORT_SELECTED_ROWS_TOOLTIP", properties_);
        MESSAGE = getLocalizedMessage("MESSAGE", properties_);
        MUST_SELECT_A_COLUMN = getLocalizedMessage("MUST_SELECT_A_COLUMN", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        // Because the default is never null, callers can use each constant without a null check.
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + ExportTableDialog_LS.class.getName());
    }
}
