/*
 * Loads this package's input and output error messages once, in a static initializer, from
 * locale-specific properties files stored next to the class. The files are chained from least to
 * most specific, so the best match wins and a missing key gives a warning text.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ElfDwarf_LS {
    
    static final String INPUT_ERROR;    
    
    static final String OUTPUT_ERROR;
    
    static {
        // initialize resource bundles
        String bundleName = ElfDwarf_LS.class.getName();
        String language = Locale.getDefault().toString();
        final ArrayList<String> bundles = new ArrayList<String>(4);
        String separator = "_"; //$NON-NLS-1$
        while (true) {
            // For a locale like "de_AT" this inserts "_de_AT.properties" and then "_de.properties"
            // at the front. The base ".properties" is added first afterwards.
            bundles.add(0, separator + language + ".properties");
            int index = language.lastIndexOf('_');
            if (index == -1)
                break;
            language = language.substring(0, index);
        }
        bundles.add(0, ".properties");

        String packageName = bundleName.replace('.', '/');

        Properties properties = null;
        ClassLoader loader = ElfDwarf_LS.class.getClassLoader();
        for (String resource : bundles) {
            String name = packageName + resource;
            InputStream input;
            if (loader != null)
                input = loader.getResourceAsStream(name);
            else
                input = ClassLoader.getSystemResourceAsStream(name);
            if (input != null) {
                try {
                    // Wrapping the previous Properties as defaults lets the more specific file
                    // override only the keys it defines.
                    properties = new Properties(properties);
                    properties.load(input);
                } catch (IOException ex) {
                    System.err.println("Error: Unable to load resource bundle: " + name);
                } finally {
                    try {
                        input.close();
                    } catch (IOException exc) {
                    }
                }
            }
        }
        // With no file found, both constants get the warning text from getLocalizedMessage.
        if (properties == null)
            properties = new Properties();
        INPUT_ERROR = getLocalizedMessage("INPUT_ERROR", properties);
        OUTPUT_ERROR = getLocalizedMessage("OUTPUT_ERROR", properties);
    }

    /**
     * Never returns null, because the warning text names the missing key and this class.
     */
    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for "
                + key + " in: " + ElfDwarf_LS.class.getName());
    }
}
