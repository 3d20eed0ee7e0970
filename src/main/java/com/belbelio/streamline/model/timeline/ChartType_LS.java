/*
 * Supplies localized display names for chart types from properties files that sit beside this
 * class on the class path. The static initializer loads the layered properties once, when the
 * class is initialized, and fills the three constants; toString then maps a chart type to the
 * matching constant. load lists candidate file names from the most general locale to the most
 * specific, so a more specific file overrides a general one and falls back to it for keys it
 * lacks.
 */
package com.belbelio.streamline.model.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class ChartType_LS {
    static final String BAR;
    static final String OVERLAY;
    static final String STACKED;

    static {
        // All three lookups share this one layered set, which is loaded only once.
        Properties properties = load();
        BAR = getLocalizedMessage("BAR", properties);
        OVERLAY = getLocalizedMessage("OVERLAY", properties);
        STACKED = getLocalizedMessage("STACKED", properties);
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        // When no layer has the key, the result is a warning that names the key and this class
        // instead of null, so callers always get text they can display.
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ChartType_LS.class.getName());
    }

    static final String toString(ChartType chartType) {
        switch (chartType) {
            case BAR:
                return BAR;
            case OVERLAY:
                return OVERLAY;
            case STACKED:
                return STACKED;
        }

        // Any constant that has no case above is returned as its enum name.
        return chartType.name();
    }

    private static final Properties load() {
        String cfgBundleName = ChartType_LS.class.getName().replace('.', '/');
        String localeName = Locale.getDefault().toString();
        List<String> candidates = new ArrayList<String>(4);

        // With a default locale of en_US, this loop inserts _en_US.properties, then puts
        // _en.properties in front of it, then stops because en has no underscore.
        while (true) {
            candidates.add(0, '_' + localeName + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = localeName.lastIndexOf('_');
            if (index != -1) {
                localeName = localeName.substring(0, index);
            } else {
                break;
            }
        }
        // The base file goes in front, which in that example gives the order .properties,
        // _en.properties, _en_US.properties.
        candidates.add(0, ".properties"); //$NON-NLS-1$

        ClassLoader loader = ChartType_LS.class.getClassLoader();
        Properties properties = null;
        for (String candidateName : candidates) {
            String bundleName = cfgBundleName + candidateName;
            InputStream bundleStream;
            if (loader != null) {
                bundleStream = loader.getResourceAsStream(bundleName);
            } else {
                bundleStream = ClassLoader.getSystemResourceAsStream(bundleName);
            }
            if (bundleStream != null) {
                try {
                    // Each file found becomes a new layer whose defaults are the previous layer,
                    // so getProperty checks the most specific file first and then falls back
                    // through the others.
                    properties = new Properties(properties);
                    properties.load(bundleStream);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + bundleName);
                } finally {
                    try {
                        bundleStream.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

        // When no candidate file exists, the empty properties make every lookup return its warning
        // text.
        if (properties == null) {
            properties = new Properties();
        }

        return properties;
    }
}
