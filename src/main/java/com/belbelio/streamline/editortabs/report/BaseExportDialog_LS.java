/*
 * Loads the export dialog's labels, tooltips and messages once, when the class is initialized,
 * from properties files chosen by the default locale. The base file is read first and the
 * full-locale file last. Each later file wraps the earlier result as its defaults, so a lookup
 * searches from most to least specific. The constants are assigned only inside the static block,
 * so a later change of locale does not affect them.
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
class BaseExportDialog_LS
{
    /**
     * Each constant below is read from the key spelled exactly as its field name.
     */
    static final String ALL_FILES;
    static final String BROWSE;
    static final String BROWSE_TOOLTIP;
    static final String COMMAS;
    static final String COMMAS_TOOLTIP;
    static final String EXISTS_FORMAT;
    static final String EXISTS_TITLE;
    static final String EXPORT;
    static final String FILE;
    static final String FILE_TOOLTIP;
    static final String MAY_NOT_BE_EMPTY;
    static final String NO_DIRECTORIES;
    static final String SPACES;
    static final String SPACES_TOOLTIP;
    static final String TABS;
    static final String TABS_TOOLTIP;
    static final String TEXT_FILES;
    static final String TITLE;

    static
    {
        // The full class name is used as the path, so the files must be named after this class and
        // placed beside it, e.g. BaseExportDialog_LS_de.properties.
        String package_ = BaseExportDialog_LS.class.getName().replace('.', '/');

        String locale_ = Locale.getDefault().toString();
        List<String> candidates_ = new ArrayList<>(4);

        // Each pass strips one trailing _segment; de_CH yields _de_CH.properties and then
        // _de.properties, each inserted at the front.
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

        ClassLoader loader_ = BaseExportDialog_LS.class.getClassLoader();
        Properties properties_ = null;

        // Every candidate is tried; an absent one gives a null stream and is skipped.
        for (String candidate_ : candidates_)
        {
            String resource_ = package_ + candidate_;

            InputStream stream_ = (loader_ != null) ? loader_.getResourceAsStream(resource_) : ClassLoader.getSystemResourceAsStream(resource_);
            if (stream_ != null)
            {
                try
                {
                    // Chaining keeps earlier, more general files as fallbacks beneath this one.
                    properties_ = new Properties(properties_);
                    properties_.load(stream_);
                }
                catch (IOException exception_)
                {
                    // The new layer stays in the chain even when loading fails, so files loaded
                    // earlier still answer lookups.
                    System.err.println("Error: Unable to load resource bundle: " + resource_);
                }
                finally
                {
                    try
                    {
                        // Closed in finally, so the stream is released whether or not load threw.
                        stream_.close();
                    }
                    catch (IOException thrown_)
                    {
                        // Nothing we can do about this...
                    }
                }
            }
        }

        // Reached only when no candidate was found; an empty set makes every lookup return the
        // warning text.
        if (properties_ == null)
        {
            properties_ = new Properties();
        }

        ALL_FILES = getLocalizedMessage("ALL_FILES", properties_);
        BROWSE = getLocalizedMessage("BROWSE", properties_);
        BROWSE_TOOLTIP = getLocalizedMessage("BROWSE_TOOLTIP", properties_);
        COMMAS = getLocalizedMessage("COMMAS", properties_);
        COMMAS_TOOLTIP = getLocalizedMessage("COMMAS_TOOLTIP", properties_);
        EXISTS_FORMAT = getLocalizedMessage("EXISTS_FORMAT", properties_);
        EXISTS_TITLE = getLocalizedMessage("EXISTS_TITLE", properties_);
        EXPORT = getLocalizedMessage("EXPORT", properties_);
        FILE = getLocalizedMessage("FILE", properties_);
        FILE_TOOLTIP = getLocalizedMessage("FILE_TOOLTIP", properties_);
        MAY_NOT_BE_EMPTY = getLocalizedMessage("MAY_NOT_BE_EMPTY", properties_);
        NO_DIRECTORIES = getLocalizedMessage("NO_DIRECTORIES", properties_);
        SPACES = getLocalizedMessage("SPACES", properties_);
        SPACES_TOOLTIP = getLocalizedMessage("SPACES_TOOLTIP", properties_);
        TABS = getLocalizedMessage("TABS", properties_);
        TABS_TOOLTIP = getLocalizedMessage("TABS_TOOLTIP", properties_);
        TEXT_FILES = getLocalizedMessage("TEXT_FILES", properties_);
        TITLE = getLocalizedMessage("TITLE", properties_);
    }

    private static final String getLocalizedMessage(String key_, Properties properties_)
    {
        // getProperty walks the whole defaults chain; if no layer holds the key, a warning naming
        // the key and this class is returned instead of null.
        return properties_.getProperty(key_, "Warning: Missing message for " + key_ + " in: " + BaseExportDialog_LS.class.getName());
    }
}
