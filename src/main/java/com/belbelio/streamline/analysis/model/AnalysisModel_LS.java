/*
 * Loads two localized warning messages once, when the class is first initialized, and keeps them
 * in static strings. The static block builds a list of properties resource names from the default
 * locale, ordered from most general to most specific. It then loads each one it finds into a
 * Properties object that uses the previously loaded one as its defaults, so a more specific locale
 * overrides broader ones key by key. Keys found in no bundle resolve to a placeholder warning that
 * names the key and this class.
 */
package com.belbelio.streamline.analysis.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class AnalysisModel_LS {
        static final String EXCEEDS_24_DAYS;
        static final String TOO_LONG_FOR_HI_RES;
        
        static {
                String locale = Locale.getDefault().toString();
                List<String> bundles = new ArrayList<String>(4);
                for (;;) {
                        bundles.add(0, "_" + locale + ".properties");
                        int index = locale.lastIndexOf('_');
                        if (index == -1)
                                break;
                        locale = locale.substring(0, index);
                }
                bundles.add(0, ".properties");
                // Resource names sit next to the class file, using the class name with dots turned
                // into slashes.
                String base = AnalysisModel_LS.class.getName().replace('.', '/');
                ClassLoader loader = AnalysisModel_LS.class.getClassLoader();
                Properties properties = null;
                for (String bundle : bundles) {
                        String name = base + bundle;
                        // getClassLoader returns null for classes loaded by the bootstrap loader,
                        // so the system loader is used in that case.
                        InputStream stream = 
                                        loader != null ? loader.getResourceAsStream(name) : 
                                                ClassLoader.getSystemResourceAsStream(name);
                        if (stream != null) {
                                try {
                                        // Each bundle wraps the previous chain as its defaults. If
                                        // load throws, the new object stays empty but still falls
                                        // through to the earlier bundles.
                                        properties = new Properties(properties);
                                        properties.load(stream);
                                } catch (IOException e) {
                                        System.err.println("Error: Unable to load resource bundle: " + name);
                                } finally {
                                        try {
                                                stream.close();
                                        } catch (IOException e) {}
                                }
                        }
                }
                // Stays null only when no resource was found at all.
                if (properties == null)
                        properties = new Properties();
                EXCEEDS_24_DAYS = getLocalizedMessage("EXCEEDS_24_DAYS", properties);
                TOO_LONG_FOR_HI_RES = getLocalizedMessage("TOO_LONG_FOR_HI_RES", properties);
        }
        
        /**
         * getProperty searches the whole defaults chain before returning the placeholder.
         */
        private static final String getLocalizedMessage(String key, Properties properties) {
                return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + AnalysisModel_LS.class.getName());
        }
}
