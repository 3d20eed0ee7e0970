package com.belbelio.streamline.analysis.fileio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class IndexDataFile_LS {
    static final String UNABLE_TO_CREATE;

    static {
        // load message values from bundle file
        String bundleName = null, extension = null; //$NON-NLS-1$ //$NON-NLS-2$
        Properties properties = null;
        String language = Locale.getDefault().toString();
        ArrayList<String> bundleList = new ArrayList<String>(4);
        // This builds suffixes from general to specific. For locale "en_US" the list is
        // ".properties", "_en.properties", "_en_US.properties".
        while (true) {
            bundleList.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        }
        bundleList.add(0, ".properties"); //$NON-NLS-1$
        bundleName = IndexDataFile_LS.class.getName().replace('.', '/');

        ClassLoader loader = IndexDataFile_LS.class.getClassLoader();

        Iterator<String> iter = bundleList.iterator();
        while (iter.hasNext()) {
            extension = iter.next();
            String bundleFile = bundleName + extension;
            InputStream nlStream = null;
            // A null class loader means the class came from the bootstrap loader, so system
            // resources are searched instead.
            if (loader != null) {
                nlStream = loader.getResourceAsStream(bundleFile);
            } else {
                nlStream = ClassLoader.getSystemResourceAsStream(bundleFile);
            }
            try {
                if (nlStream != null) {
                    // Each loaded bundle uses the previous one as its defaults, so a more specific
                    // locale file overrides general ones key by key.
                    properties = new Properties(properties);
                    properties.load(nlStream);
                }
            } catch (IOException e) {
                // report errors while loading bundles and carry on
                System.err.println("Error: Unable to load resource bundle: " + bundleFile); //$NON-NLS-1$
            } finally {
                try {
                    if (nlStream != null) {
                        nlStream.close();
                    }
                } catch (IOException e) {
                    // ignore errors while closing stream
                }
            }
        }

        // With no bundle found, lookups fall back to a "Missing message" text rather than failing
        // class initialisation.
        if (properties == null) {
            // If the default properties files is missing we run with the literals
            properties = new Properties();
        }
        UNABLE_TO_CREATE = getLocalizedMessage("UNABLE_TO_CREATE", properties); //$NON-NLS-1$
    }

    /**
     * @param key absolute key for a message
     * @param properties properties object containing all loaded values
     * @return loaded message or error
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key //$NON-NLS-1$
                + " in: " + IndexDataFile_LS.class.getName()); //$NON-NLS-1$
    }
}
