/*
 * Reads the hide, show and tooltip labels for the uncalled-functions action once, in the static
 * initialiser. Property files named after this class are looked up on the class path for the base
 * name and for each locale prefix. Later, more specific files override earlier ones through the
 * defaults chain of Properties.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ToggleUncalledFunctionsAction_LS
{
    static final String HIDE_UNCALLED_FUNCTIONS;
    static final String SHOW_UNCALLED_FUNCTIONS;
    static final String TOOLTIP;
    static
    {
        String locale = Locale.getDefault().toString();
        ArrayList<String> extensions = new ArrayList<String>(4);
        
        do {
            extensions.add(0, new StringBuilder("_").append(locale).append(".properties").toString());
        
            int pos = locale.lastIndexOf('_');
            if (pos == -1) {
                break;
            }
            
            locale = locale.substring(0, pos);
        } while (true);
        // The base file goes first so it becomes the bottom layer; for de_CH the order is
        // .properties, _de.properties, _de_CH.properties.
        extensions.add(0, ".properties");

        // Replacing dots with slashes turns the class name into a class-path resource path in the
        // class's own package directory.
        String resourceName = ToggleUncalledFunctionsAction_LS.class.getName().replace('.', '/');
        ClassLoader cL = ToggleUncalledFunctionsAction_LS.class.getClassLoader();

        Properties p = null;

        for (String extension:extensions) {
            String localizedResourceName = new StringBuilder(resourceName).append(extension).toString();
            
            InputStream is;
            if (cL != null) {
                is = cL.getResourceAsStream(localizedResourceName);
            } else {
                is = ClassLoader.getSystemResourceAsStream(localizedResourceName);
            }
            
            if (is != null) {
	            try {
	                p = new Properties(p);
	                p.load(is);
	            } catch (IOException e) {
	                // A file that fails to load is reported on standard error, and the loop moves
	                // on to the next suffix.
	                System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(localizedResourceName).toString());
	            } finally {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                	/* Ignore */
	                }
	            }
            }
        }
        
        // If no file was found at all, an empty table still lets the lookups below run and return
        // their fallbacks.
        if (p == null) {
            p = new Properties();
        }
        
        HIDE_UNCALLED_FUNCTIONS = getLocalizedMessage("HIDE_UNCALLED_FUNCTIONS", p);
        SHOW_UNCALLED_FUNCTIONS = getLocalizedMessage("SHOW_UNCALLED_FUNCTIONS", p);
        TOOLTIP = getLocalizedMessage("TOOLTIP", p);
    }
    
    private static final String getLocalizedMessage(String key, Properties p)
    {
        return p.getProperty(key, new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(ToggleUncalledFunctionsAction_LS.class.getName()).toString());
    }
}
