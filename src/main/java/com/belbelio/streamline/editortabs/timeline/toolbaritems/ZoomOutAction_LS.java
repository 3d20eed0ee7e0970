/*
 * Holds the localized tooltip text for the zoom-out toolbar action. When the class initializes, it
 * looks for a properties file named after the class under the base name and under each narrower
 * locale suffix. It then layers the files it finds and reads TOOLTIP from the most specific one
 * that defines it.
 */
package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ZoomOutAction_LS {
    static final String TOOLTIP;
    
    private static final String getLocalizedMessage(String key, final Properties properties) {
        // The default value embeds the missing key and the class name, so an absent translation is
        // visible rather than blank.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ZoomOutAction_LS.class.getName());
    }
    
    static {
        // For a locale string such as de_CH, this produces _de_CH.properties, then _de.properties,
        // and stops once no underscore is left.
        String locale = Locale.getDefault().toString();
        java.util.List<String> locales = new ArrayList<String>(4);
        while (true) {
            locales.add(0, "_" + locale + ".properties");
            int n = locale.lastIndexOf('_');
            if (n == -1) break;
            locale = locale.substring(0, n);
        }
        // The base file goes first, so it is loaded first and acts as the bottom layer of
        // defaults.
        locales.add(0, ".properties");
        String bundleName = ZoomOutAction_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = ZoomOutAction_LS.class.getClassLoader();
        Properties properties = null;
        for (String suffix : locales) {
            final String resourceName = bundleName + suffix;
            InputStream stream = (classLoader != null) ? classLoader.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
            if (stream != null) {
                try {
                    // The new Properties keeps the previously loaded layer as its fallback, so
                    // lookups fall through from the specific locale to the general one.
                    properties = new Properties(properties);
                    properties.load(stream);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + resourceName);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        // Without any bundle found, TOOLTIP becomes the warning string.
        if (properties == null) {
            properties = new Properties();
        }
        TOOLTIP = getLocalizedMessage("TOOLTIP", properties);
    }

}
