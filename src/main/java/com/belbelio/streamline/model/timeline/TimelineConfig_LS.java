/*
 * Provides the localized file-type name that the timeline configuration's version errors use, read
 * from properties files beside the class. The single constant is filled at class initialization by
 * load. load stacks the base file under the language file and the full-locale file, so the most
 * specific one wins and missing keys fall back to the more general files. If no file is found, the
 * lookup returns a warning string that names the key.
 */
package com.belbelio.streamline.model.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class TimelineConfig_LS {
    /**
     * Computed once, the first time the class is used, and shared by every later version error.
     */
    static final String FILE_TYPE = getLocalizedMessage("FILE_TYPE", load());

    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + TimelineConfig_LS.class.getName());
    }

    private static final Properties load() {
        String cfgBundleName = TimelineConfig_LS.class.getName().replace('.', '/');
        String localeName = Locale.getDefault().toString();
        List<String> candidates = new ArrayList<String>(4);

        while (true) {
            // For a locale such as de_AT, this inserts _de_AT.properties, then _de.properties in
            // front of it; the base file is added last, at the very front.
            candidates.add(0, '_' + localeName + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = localeName.lastIndexOf('_');
            if (index != -1) {
                localeName = localeName.substring(0, index);
            } else {
                break;
            }
        }
        candidates.add(0, ".properties"); //$NON-NLS-1$

        ClassLoader loader = TimelineConfig_LS.class.getClassLoader();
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
                    // Each loaded file sits on top of the previous one, which serves as its
                    // defaults.
                    properties = new Properties(properties);
                    properties.load(bundleStream);
                } catch (IOException e) {
                    // After a failed read, loading goes on with the next candidate.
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

        if (properties == null) {
            properties = new Properties();
        }

        return properties;
    }
}
