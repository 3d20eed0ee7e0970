/*
 * Supplies the localized labels for the HTML tab's back and forward actions, its error message and
 * its open button. They are read once, at class initialization, from properties files next to this
 * class.
 */
package com.belbelio.streamline.editortabs.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

class HtmlTab_LS
{
    /* The following are the keys for the message IDs for this package. */
    static final String BACK;
    static final String ERROR;
    static final String FORWARD;
    static final String OPEN;

    /* Load properties to get messages */
    static
    {
        Properties props = null;
        // Trailing _parts are stripped one at a time, and each suffix is put first in the list; a
        // locale of de_CH yields .properties, _de.properties, _de_CH.properties.
        ArrayList<String> fileNames = new ArrayList<String>(4);
        String locale = java.util.Locale.getDefault().toString();

        while (true)
        {
            fileNames.add(0, "_" + locale + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$

            int index = locale.lastIndexOf('_');
            if (index == -1)
            {
                fileNames.add(0, ".properties"); //$NON-NLS-1$
                break;
            }
            locale = locale.substring(0, index);
        }

        String baseName = HtmlTab_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = HtmlTab_LS.class.getClassLoader();

        for (String localeExt : fileNames)
        {
            String fileName = baseName + localeExt;
            InputStream propStream = classLoader != null ? classLoader
                    .getResourceAsStream(fileName) : ClassLoader
                    .getSystemResourceAsStream(fileName);
            if (propStream != null)
            {
                try
                {
                    // Chaining each newly loaded file over the previous table makes the most
                    // specific locale take precedence, key by key.
                    props = new Properties(props);
                    props.load(propStream);
                }
                catch (IOException e)
                {
                    System.err.println("Error: Unable to load resource bundle: " + fileName); //$NON-NLS-1$
                }
                finally
                {
                    try
                    {
                        propStream.close();
                    }
                    catch (IOException e)
                    {
                        /* ignore */
                    }
                }
            }
        }

        // Keeps lookups working when no properties file exists; each field then holds the
        // missing-message warning.
        if (props == null)
            props = new Properties();

        /* Initialize messages */
        BACK = getLocalizedMessage("BACK", props); //$NON-NLS-1$
        ERROR = getLocalizedMessage("ERROR", props); //$NON-NLS-1$
        FORWARD = getLocalizedMessage("FORWARD", props); //$NON-NLS-1$
        OPEN = getLocalizedMessage("OPEN", props); //$NON-NLS-1$
    }

    /**
     * Looks ID up through the chain of defaults and falls back to a warning string naming the key
     * and this class.
     */
    private static final String getLocalizedMessage(String ID, java.util.Properties props)
    {
        return props.getProperty(ID, "Warning: Missing message for " + ID + " in: "+ HtmlTab_LS.class.getName());
    }
}
