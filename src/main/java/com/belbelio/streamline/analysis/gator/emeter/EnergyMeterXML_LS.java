/*
 * Loads the localized titles and descriptions for the energy-meter sample-rate warnings once, when
 * the class is initialized, from properties files named after this class on the class path. Files
 * are layered from the base file to the most specific locale, each chained over the previous one
 * as its defaults, and the four constants are then looked up in the result, with a placeholder
 * message for any missing key.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class EnergyMeterXML_LS {
    static final String EMETER_SAMPLE_RATE_INVALID_DESCRIPTION;

    static final String EMETER_SAMPLE_RATE_INVALID_TITLE;

    static final String EMETER_SAMPLE_RATE_UNDEFINED_DESCRIPTION;

    static final String EMETER_SAMPLE_RATE_UNDEFINED_TITLE;

    static {
        Properties nlsBundle = null;
        String bundleName = EnergyMeterXML_LS.class.getName().replace('.', '/');
        ArrayList<String> bundles = new ArrayList<String>(4);
        {
            String locale = Locale.getDefault().toString();
            while (true) {
                // For default locale en_US the loop yields, in load order, .properties,
                // _en.properties, _en_US.properties, since each suffix is inserted at the front
                // while the locale is cut at its last underscore.
                bundles.add(0, "_" + locale + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
                int lastSeparator = locale.lastIndexOf('_');
                if (lastSeparator == -1) {
                    // the base bundle is loaded first, the most specific locale last
                    bundles.add(0, ".properties"); //$NON-NLS-1$
                    break;
                }
                locale = locale.substring(0, lastSeparator);
            }
        }
        ClassLoader loader = EnergyMeterXML_LS.class.getClassLoader();

        for (Iterator<String> iter = bundles.iterator(); iter.hasNext();) {
            String bundle = bundleName + iter.next();

            // Get the input stream
            InputStream is = loader != null ? loader.getResourceAsStream(bundle)
                    : ClassLoader.getSystemResourceAsStream(bundle);
            if (is != null) {
                try {
                    // Wrapping the previous bundle as defaults lets keys in a more specific locale
                    // override the base ones while missing keys fall through to it.
                    nlsBundle = new Properties(nlsBundle);
                    nlsBundle.load(is);
                } catch (IOException e) {
                    // Failed to load the NLS resource bundle
                    System.err.println("Error: Unable to load resource bundle: " + bundle); //$NON-NLS-1$
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore close errors
                    }
                }
            }
        }

        if (nlsBundle == null) {
            // Failed to find an NLS properties. So just create an empty one...
            nlsBundle = new Properties();
        }

        EMETER_SAMPLE_RATE_INVALID_DESCRIPTION = getLocalizedMessage("EMETER_SAMPLE_RATE_INVALID_DESCRIPTION", //$NON-NLS-1$
                nlsBundle);

        EMETER_SAMPLE_RATE_INVALID_TITLE = getLocalizedMessage("EMETER_SAMPLE_RATE_INVALID_TITLE", nlsBundle); //$NON-NLS-1$

        EMETER_SAMPLE_RATE_UNDEFINED_DESCRIPTION = getLocalizedMessage("EMETER_SAMPLE_RATE_UNDEFINED_DESCRIPTION", //$NON-NLS-1$
                nlsBundle);

        EMETER_SAMPLE_RATE_UNDEFINED_TITLE = getLocalizedMessage("EMETER_SAMPLE_RATE_UNDEFINED_TITLE", nlsBundle); //$NON-NLS-1$
    }

    /**
     * A key absent from every layer returns a text naming the key and this class rather than null,
     * so none of the constants is null.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
                + EnergyMeterXML_LS.class.getName());
    }
}
