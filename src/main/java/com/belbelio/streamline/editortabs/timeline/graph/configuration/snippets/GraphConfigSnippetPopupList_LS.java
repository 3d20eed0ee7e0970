/*
 * Loads the snippet popup list's localized warning text once, during class initialization, into
 * WARNING_MESSAGE. The static block derives candidate properties files from the default locale,
 * loads each one found from general to specific, and chains them so later files override earlier
 * ones; getLocalizedMessage then resolves the key through that chain.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class GraphConfigSnippetPopupList_LS {
    static final String WARNING_MESSAGE;
    
    static {
        String nl = Locale.getDefault().toString();
        ArrayList<String> elements = new ArrayList<String>(4);
        // For "en_US" this yields "_en.properties" then "_en_US.properties", because each shorter
        // suffix is inserted in front.
        for (;;) {
            String elem = "_" + nl + ".properties";
            elements.add(0, elem);
            int cut = nl.lastIndexOf('_');
            if (cut == -1)
                break;
            nl = nl.substring(0, cut);
        }
        elements.add(0, ".properties");
        String baseName = GraphConfigSnippetPopupList_LS.class.getName().replace('.', '/');
        ClassLoader loader = GraphConfigSnippetPopupList_LS.class.getClassLoader();
        Properties bundle = null;
        for (String elem : elements) {
            String deflt = baseName + elem;
            InputStream is = loader != null? loader.getResourceAsStream(deflt) : ClassLoader.getSystemResourceAsStream(deflt);
            if (is != null) {
                try {
                    // Wrapping the previous bundle as defaults lets a locale-specific file
                    // override only some keys.
                    bundle = new Properties(bundle);
                    bundle.load(is);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + deflt);
                } finally {
                    try {
                        is.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
        if (bundle == null)
            bundle = new Properties();
        WARNING_MESSAGE = getLocalizedMessage("WARNING_MESSAGE", bundle);
        }
    
    /**
     * A key absent from every loaded file returns a warning text naming the key and this class
     * instead of null.
     */
    private static final String getLocalizedMessage(String key, Properties bundle) {
        return bundle.getProperty(key, "Warning: Missing message for " + key + " in: " +
        GraphConfigSnippetPopupList_LS.class.getName());
    }
}
