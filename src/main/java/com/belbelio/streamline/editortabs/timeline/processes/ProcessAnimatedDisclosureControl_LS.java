/*
 * Loads the localized TOOLTIP text once, during class initialization, from properties resources
 * stored beside this class. Candidate names run from the plain ".properties" file through each
 * locale suffix, most general first. Each resource that exists becomes a Properties whose defaults
 * are the one loaded before it, so the most specific locale wins and missing keys fall back to
 * more general files. A key found nowhere yields a warning string rather than null.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Generated values accessor class for ProcessAnimatedDisclosureControl.properties file.
 * Access values as follows: {@linkplain ProcessAnimatedDisclosureControl_LS}.&lt;<i>key-name</i>>
 */

class ProcessAnimatedDisclosureControl_LS {

    static final String TOOLTIP;

    static {
        // initialize resource bundle
        String language = Locale.getDefault().toString();
        ArrayList<String> bundleNames = new ArrayList<String>(4);
        int index;
        do {
            // Each suffix is inserted at the front as the locale is trimmed at its last
            // underscore. For example, "en_US" yields "_en.properties", "_en_US.properties", and
            // then ".properties" is added at the front.
            bundleNames.add(0, "_" + language + ".properties");
            index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        } while (true);
        bundleNames.add(0, ".properties");
        String bundleID = ProcessAnimatedDisclosureControl_LS.class.getName().replace('.', '/');
        ClassLoader loader = ProcessAnimatedDisclosureControl_LS.class.getClassLoader();
        Properties    bundle = null;
        for (String suffix : bundleNames) {
            String resourceName = bundleID + suffix;
            InputStream input =
                (loader != null) ?
                    loader.getResourceAsStream(resourceName) :
                        ClassLoader.getSystemResourceAsStream(resourceName);

                    if (input != null) {
                        try {
                            // A new Properties is created before loading, with the previous bundle
                            // as its defaults. This is what chains the files from general to
                            // specific.
                            bundle = new Properties(bundle);
                            bundle.load(input);
                        }
                        catch (IOException e) {
                            // A failed load is only logged. The new, possibly empty bundle still
                            // defaults to the earlier ones, so lookups fall through to them.
                            System.err.println("Error: Unable to load resource bundle: " + resourceName);
                        }
                        finally {
                            //noinspection EmptyCatchBlock
                            try {
                                input.close();
                            }
                            catch (IOException e) {
                            }
                        }
                    }
        }
        // If no resource was found, an empty bundle is used, so every key resolves to the warning
        // text.
        if (bundle == null) {
            bundle = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP",bundle);
    }

    private static final String getLocalizedMessage(String key, Properties bundle) {
        return bundle.getProperty(key, "Warning: Missing message for " + key + " in: " +
            ProcessAnimatedDisclosureControl_LS.class.getName());
    }
}
