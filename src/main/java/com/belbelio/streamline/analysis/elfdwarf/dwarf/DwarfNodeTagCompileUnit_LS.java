/*
 * Loads this class's localized error messages once, when the class initializes, from .properties
 * resources named after the class. The default locale string, for example "en_GB", is cut back at
 * each underscore to build the ordered list ".properties", "_en.properties", "_en_GB.properties".
 * Each resource found wraps the previous Properties as its defaults, so more specific files
 * override general ones key by key. Each constant is then looked up under its own name.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class DwarfNodeTagCompileUnit_LS
{
    private static final String BUNDLE_NAME = DwarfNodeTagCompileUnit_LS.class.getName().replace('.', '/');
    static final String LINE_LENGTH_MISMATCH;
    static final String SKIPPING_UNSUPPORTED;
    static final String INDEX_OUT_OF_RANGE;
    static final String UNEXPECTED_END;
    static final String DEBUG_INFO;
    static final String UNSUPPORTED_ADDRESS_SIZE;

    private static final String getLocalizedMessage(String tag, Properties properties)
    {
        // A missing key gives a warning naming the key and the class, so no message is ever null.
        return properties.getProperty(tag, "Warning: Missing message for " + tag + " in: " + DwarfNodeTagCompileUnit_LS.class.getName());
    }

    static {
        // initialize resource bundles
        String language = Locale.getDefault().toString();
        ArrayList<String> bundles = new ArrayList<String>(4);

        // Each pass puts the current locale suffix at the front; once no underscore is left, the
        // base name goes to the front and loading begins, so files load from least to most
        // specific.
        while(true) {
            bundles.add(0, "_" + language + ".properties");
            int i = language.lastIndexOf('_');
            if (i == -1) {
                bundles.add(0, ".properties");
                ClassLoader loader = (DwarfNodeTagCompileUnit_LS.class).getClassLoader();
                Properties properties = null;
                Iterator<String> iterator = bundles.iterator();

                while(iterator.hasNext()) {
                    String extension = iterator.next();
                    String path = BUNDLE_NAME + extension;
                    InputStream resourceStream;
                    // When the class has no class loader, the system class loader is asked
                    // instead.
                    if (loader != null) {
                        resourceStream = loader.getResourceAsStream(path);
                    } else {
                        resourceStream = ClassLoader.getSystemResourceAsStream(path);
                    }

                    if (resourceStream != null) {
                        try {
                            // Wrapping happens before loading, so the earlier files stay in place
                            // as defaults even if this load fails.
                            properties = new Properties(properties);
                            properties.load(resourceStream);
                        } catch (IOException e) {
                            // A failed load is reported and skipped; the other files still apply.
                            System.err.println("Error: Unable to load resource bundle: " + path);
                        } finally {
                            try {
                                resourceStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }


                // If no resource was found, an empty set is used, so every constant takes the
                // fallback warning.
                if (properties == null) {
                    properties = new Properties();
                }

                LINE_LENGTH_MISMATCH = getLocalizedMessage("LINE_LENGTH_MISMATCH", properties);
                SKIPPING_UNSUPPORTED = getLocalizedMessage("SKIPPING_UNSUPPORTED", properties);
                INDEX_OUT_OF_RANGE = getLocalizedMessage("INDEX_OUT_OF_RANGE", properties);
                UNEXPECTED_END = getLocalizedMessage("UNEXPECTED_END", properties);
                DEBUG_INFO = getLocalizedMessage("DEBUG_INFO", properties);
                UNSUPPORTED_ADDRESS_SIZE = getLocalizedMessage("UNSUPPORTED_ADDRESS_SIZE", properties);
                break;
            }

            language = language.substring(0, i);
        }
    }
}
