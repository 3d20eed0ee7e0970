/*
 * Loads localized message strings for frame-parsing errors into three constants when the class
 * initializes. The static block builds candidate properties resource names from the default locale
 * and loads every one that exists into a chain of Properties defaults. Each constant is then
 * resolved through getLocalizedMessage, which falls back to a warning text naming the key.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class DwarfFrame_LS
{
    static final String CIE_ERROR;
    static final String FDE_ERROR;
    static final String INIT_ERROR;
    static
    {
        String lStr = Locale.getDefault().toString();
        ArrayList<String> lArray = new ArrayList<String>(4);
        // Names are built from most general to most specific by inserting each one at the front:
        // for locale en_US the list ends as .properties, _en.properties, _en_US.properties.
        while (true)
        {
            lArray.add(0, '_' + lStr + ".properties");
            int lIndex = lStr.lastIndexOf('_');
            if (lIndex == -1)
            {
                lArray.add(0, ".properties");
                break;
            }
            lStr = lStr.substring(0, lIndex);
        }
        String lLoc = DwarfFrame_LS.class.getName().replace('.', '/');
        ClassLoader lClassLoader = DwarfFrame_LS.class.getClassLoader();
        Properties lProperties = null;
        Iterator<String> lIterator = lArray.iterator();
        while (lIterator.hasNext())
        {
            String lStr1 = lLoc + lIterator.next();
            InputStream lStream = (lClassLoader != null) ?
                lClassLoader.getResourceAsStream(lStr1) :
                ClassLoader.getSystemResourceAsStream(lStr1);
            if (lStream != null)
            {
                try
                {
                    // Each loaded file wraps the previous Properties as its defaults, so a more
                    // specific locale file overrides keys while missing keys fall back to the more
                    // general files.
                    lProperties = new Properties(lProperties);
                    lProperties.load(lStream);
                }
                catch (IOException exc)
                {
                    System.err.println(
                        "Error: Unable to load resource bundle: " + lStr1);
                }
                finally
                {
                    try
                    {
                        lStream.close();
                    }
                    catch (IOException exc)
                    {
                        /* ignore */
                    }
                }
            }
        }
        // With no resource found, an empty Properties makes every constant take the fallback
        // warning text.
        if (lProperties == null) lProperties = new Properties();
        CIE_ERROR = getLocalizedMessage("CIE_ERROR", lProperties);
        FDE_ERROR = getLocalizedMessage("FDE_ERROR", lProperties);
        INIT_ERROR = getLocalizedMessage("INIT_ERROR", lProperties);
    }
    private static final String getLocalizedMessage(final String pKey,
            final Properties pProperties)
    {
        return pProperties.getProperty(pKey,
            "Warning: Missing message for " + pKey + " in: " +
            DwarfFrame_LS.class.getName());
    }
}
