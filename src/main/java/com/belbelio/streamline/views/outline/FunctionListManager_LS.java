/*
 * Loads the localized NAME message pattern once, when the class initializes, from properties files
 * named after this class. Files for the default locale are layered from general to specific, each
 * chaining the previous one as defaults, and a missing key yields a warning string instead of
 * failing.
 */
package com.belbelio.streamline.views.outline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class FunctionListManager_LS
{
    static final String NAME;

    private static final String getLocalizedMessage(String key, Properties properties)
    {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + FunctionListManager_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    static
    {           
        // Retrieve the base name of the resource bundle and the current locale
        String basename = FunctionListManager_LS.class.getName().replace('.', '/');
        String nl = Locale.getDefault().toString();
        
        // Build a list of available resource bundle files
        ArrayList<String> names = new ArrayList<String>(4);
        
        // For locale en_US the loop adds _en_US.properties, then inserts _en.properties before it,
        // and stops when no underscore is left; prepending .properties then gives .properties,
        // _en.properties, _en_US.properties.
        do
        {
            names.add(0, '_' + nl + ".properties"); //$NON-NLS-1$
            int index = nl.lastIndexOf('_');
            if (index == -1)
                break;
            nl = nl.substring(0, index);
        }
        while (true);
        
        names.add(0, ".properties"); //$NON-NLS-1$
        
        // Load message localizations
        Properties localization = null;
        ClassLoader cl = FunctionListManager_LS.class.getClassLoader();
        
        Iterator<String> iter = names.iterator();
        while (iter.hasNext())
        {
            String name = basename + iter.next();
            // Uses the class's loader, or the system loader when the class has none; an absent
            // file is skipped.
            InputStream is = (cl != null) ? cl.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
            if (is != null)
            {
                try
                {
                    // Each loaded file wraps the earlier result as defaults, so a key in the
                    // _en_US file overrides _en, which overrides the base file.
                    localization = new Properties(localization);
                    localization.load(is);
                }
                catch (IOException e)
                {
                    System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
                }
                finally
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    { /* Ignore */
                    }
                }
            }
        }
        
        // Ensure our LocalizedMessages are initialized
        if (localization == null)
        {
            // With no file found at all, an empty set makes NAME fall back to the warning text.
            localization = new Properties();
        }
        
        // Initialize fields from the current localization
        NAME = getLocalizedMessage("NAME", localization); //$NON-NLS-1$
    }
}
