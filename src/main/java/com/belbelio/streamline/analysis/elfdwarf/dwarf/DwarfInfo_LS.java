/*
 * Loads localized message strings for the debug info parser's errors into six constants during
 * class initialization. Candidate properties resources are named from the default locale by
 * stripping one underscore-separated part at a time. Every candidate that exists is loaded into a
 * chain in which more specific files override more general ones. Each constant is then resolved by
 * getLocalizedMessage, which falls back to a warning text.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class DwarfInfo_LS
{
    static final String ABBREVIATION_CODE;
    static final String COMPILATION_CORRUPT;
    static final String DEBUG_INFO_ERROR;
    static final String DEBUG_INFO_VERSION;
    static final String DEBUG_INLINE_ERROR;
    static final String UNDECLARED_ABBREVIATION_CODE;
    static
    {
        String lStr = Locale.getDefault().toString();
        ArrayList<String> lArray = new ArrayList<String>(4);
        while (true)
        {
            // For a locale such as de_AT the front insertions leave .properties, _de.properties,
            // _de_AT.properties, so loading runs from most general to most specific.
            lArray.add(0, '_' + lStr + ".properties");
            int lIndex = lStr.lastIndexOf('_');
            if (lIndex == -1)
            {
                lArray.add(0, ".properties");
                break;
            }
            lStr = lStr.substring(0, lIndex);
        }
        String lLoc = DwarfInfo_LS.class.getName().replace('.', '/');
        ClassLoader lClassLoader = DwarfInfo_LS.class.getClassLoader();
        Properties lProperties = null;
        Iterator<String> lIterator = lArray.iterator();
        while (lIterator.hasNext())
        {
            String lStr1 = lLoc + lIterator.next();
            // When getClassLoader returns null, the lookup goes through the system class loader
            // instead.
            InputStream lStream = (lClassLoader != null) ?
                lClassLoader.getResourceAsStream(lStr1) :
                ClassLoader.getSystemResourceAsStream(lStr1);
            if (lStream != null)
            {
                try
                {
                    // The new Properties takes the previous one as its defaults, so keys absent
                    // from this file fall back to the files loaded before it.
                    lProperties = new Properties(lProperties);
                    lProperties.load(lStream);
                }
                catch (IOException exc)
                {
                    // A failed load is reported on standard error; the partly filled Properties
                    // stays in the chain, and later files are still tried.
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
        if (lProperties == null) lProperties = new Properties();
        ABBREVIATION_CODE = getLocalizedMessage("ABBREVIATION_CODE", lProperties);
        COMPILATION_CORRUPT = getLocalizedMessage("COMPILATION_CORRUPT", lProperties);
        DEBUG_INFO_ERROR = getLocalizedMessage("DEBUG_INFO_ERROR", lProperties);
        DEBUG_INFO_VERSION = getLocalizedMessage("DEBUG_INFO_VERSION", lProperties);
        DEBUG_INLINE_ERROR = getLocalizedMessage("DEBUG_INLINE_ERROR", lProperties);
        UNDECLARED_ABBREVIATION_CODE = getLocalizedMessage("UNDECLARED_ABBREVIATION_CODE", lProperties);
    }
    private static final String getLocalizedMessage(final String pKey,
            final Properties pProperties)
    {
        // Keys missing from every loaded file yield a warning naming the key and this class, so
        // each constant is set to a non-null string.
        return pProperties.getProperty(pKey,
            "Warning: Missing message for " + pKey + " in: " +
            DwarfInfo_LS.class.getName());
    }
}
