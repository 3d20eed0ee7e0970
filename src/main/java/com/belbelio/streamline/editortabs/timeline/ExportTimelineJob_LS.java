/*
 * Loads the localized TITLE string once, when the class is initialized, from properties files
 * stored beside the class and named after it. More specific locale files are layered over less
 * specific ones, and a missing key falls back to a warning text.
 */
package com.belbelio.streamline.editortabs.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ExportTimelineJob_LS {
    
    static final String TITLE;
    
    static { 
        String language =  Locale.getDefault().toString();
        ArrayList<String> alternatives = new ArrayList<String>(4);
        // Each pass strips one underscore-separated segment and inserts the result at the front,
        // so a locale such as de_CH yields _de.properties and then _de_CH.properties.
        while (true) {
            alternatives.add(0, "_" + language + ".properties");
            int index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        }
        alternatives.add(0, ".properties");
        String cls = ExportTimelineJob_LS.class.getName().replace('.', '/');
        ClassLoader cl = ExportTimelineJob_LS.class.getClassLoader();
        Properties p = null;
        for (String ext : alternatives) {
            String name = cls + ext;
            InputStream is = (cl != null ? cl.getResourceAsStream(name)
                                       : ClassLoader.getSystemResourceAsStream(name));
            if (is != null) {
                try {
                    // Each loaded file becomes a new layer whose defaults are the previous layer,
                    // so the more specific file wins a lookup.
                    p = new Properties(p);
                    p.load(is);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + name);
                } finally {
                    try { is.close(); } catch (IOException ioe) {}
                }
            }
        }
        if (p == null) {
            p = new Properties();
        }
        TITLE = getLocalizedMessage("TITLE", p);
    }
    private static final String getLocalizedMessage(String key, Properties p) {
        return p.getProperty(key, "Warning: Missing message for " + key + " in: " + ExportTimelineJob_LS.class.getName());
    }
}
