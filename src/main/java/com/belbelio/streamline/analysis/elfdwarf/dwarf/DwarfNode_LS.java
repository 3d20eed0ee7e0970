/*
 * Builds the texts for DwarfNode's errors from properties resources named after this class, once,
 * at class initialization. Candidate files run from the base ".properties" through each longer
 * suffix of the default locale. Each file found takes the earlier set as its defaults, so the most
 * specific file wins per key. All five constants get their text after loading ends.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class DwarfNode_LS
{
    private static final String BUNDLE_NAME = DwarfNode_LS.class.getName().replace('.', '/');

    static final String INVALID_FORMAT;
    static final String BLOCK_FORM;
    static final String BLOCK_ATTRIBUTE;
    static final String UNHANDLED_ATTRIBUTE;
    static final String REFERENCE_ATTRIBUTE;

    private static final String getLocalizedMessage(String tag, Properties properties)
    {
        // Returns a warning naming the missing tag and this class in place of null.
        return properties.getProperty(tag, "Warning: Missing message for " + tag + " in: " + DwarfNode_LS.class.getName());
    }

    static {
        // initialize resource bundles
        String language = Locale.getDefault().toString();
        ArrayList<String> bundles = new ArrayList<String>(4);

        // For locale "de_DE", this collects "_de_DE.properties", then "_de.properties", then
        // ".properties", each at the front, before anything is loaded.
        while(true) {
            bundles.add(0, "_" + language + ".properties");
            int i = language.lastIndexOf('_');
            if (i == -1) {
                bundles.add(0, ".properties");
                ClassLoader loader = (DwarfNode_LS.class).getClassLoader();
                Properties properties = null;
                Iterator<String> iterator = bundles.iterator();

                while(iterator.hasNext()) {
                    String extension = iterator.next();
                    String path = BUNDLE_NAME + extension;
                    InputStream resourceStream;
                    if (loader != null) {
                        resourceStream = loader.getResourceAsStream(path);
                    } else {
                        resourceStream = ClassLoader.getSystemResourceAsStream(path);
                    }

                    if (resourceStream != null) {
                        try {
                            // The new set chains the earlier one, so its keys override and missing
                            // ones fall through.
                            properties = new Properties(properties);
                            properties.load(resourceStream);
                        } catch (IOException e) {
                            System.err.println("Error: Unable to load resource bundle: " + path);
                        } finally {
                            try {
                                resourceStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }


                // With no resources found, every constant falls back to the warning text.
                if (properties == null) {
                    properties = new Properties();
                }

                INVALID_FORMAT = getLocalizedMessage("INVALID_FORMAT", properties);
                BLOCK_FORM = getLocalizedMessage("BLOCK_FORM", properties);
                BLOCK_ATTRIBUTE = getLocalizedMessage("BLOCK_ATTRIBUTE", properties);
                UNHANDLED_ATTRIBUTE = getLocalizedMessage("UNHANDLED_ATTRIBUTE", properties);
                REFERENCE_ATTRIBUTE = getLocalizedMessage("REFERENCE_ATTRIBUTE", properties);
                break;
            }

            language = language.substring(0, i);
        }
    }
}
