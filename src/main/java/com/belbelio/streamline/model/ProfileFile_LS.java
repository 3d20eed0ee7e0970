package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Class providing localization support for the {@link ProfileFile}.
 */
class ProfileFile_LS {
    
    static final String INVALID_ID;
    
    static final String PROFILE;
    
    /*** BUNDLE-LOADING LOGIC ***/
    
    /**
     * The loader searches for bundles with names as: NAME[_language[_country[_variant]]].
     * The bundles are loaded in the order:
     * NAME
     * NAME_language
     * NAME_language_country
     * NAME_language_country_variant
     * Each found bundle falls back to the ones loaded before it, so a more specific bundle
     * overrides the values of the same property declared in a less specific one.
     *  
     * To automate the composition of language, country and variant we use the string as provided by
     * default Locale as: language_country_variant, by simply truncating the string by the last underscore
     * we compose a decreasing set of bundle names.
     * 
     * NOTE: If the default Locale (OS, JVM) changes during run, the set of loaded bundles won't change.
     */
    static {
        // For example, "en_GB" yields the suffixes ".properties", "_en.properties" and
        // "_en_GB.properties".
        String nl = Locale.getDefault().toString();
        
        ArrayList<String> suffixes = new ArrayList<String>(4);
        
        loadBundle: while (true) {
            // Inserting at the front keeps the list ordered from least to most specific.
            suffixes.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            
            int lastSeparator = nl.lastIndexOf('_');
            if (lastSeparator == -1) {
                // No more specific bundle names, load the collected bundles.
                suffixes.add(0, ".properties"); //$NON-NLS-1$
                
                Properties bundle = null;
                
                String name = ProfileFile_LS.class.getName().replace('.', '/');
                ClassLoader loader = ProfileFile_LS.class.getClassLoader();
                
                for (String suffix : suffixes) {
                    String resourceName = name + suffix;
            
                    // A null loader means the bootstrap loader, so the system loader is used
                    // instead.
                    InputStream bundleStream = loader != null ? loader.getResourceAsStream(resourceName)
                            : ClassLoader.getSystemResourceAsStream(resourceName);
            
                    if (bundleStream != null) {
                        try {
                            // Each bundle takes the previous one as its defaults, so later, more
                            // specific bundles override earlier keys. If load fails, the new
                            // wrapper still falls back to the earlier values.
                            bundle = new Properties(bundle);
                            bundle.load(bundleStream);
                        }
                        catch (IOException e) {
                            // Failed to load given bundle.
                            System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
                        }
                        finally {
                            try {
                                bundleStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                
                // No bundle was found, so every lookup returns the warning text below.
                if (bundle == null) {
                    bundle = new Properties();
                }
                
                INVALID_ID = getLocalizedMessage("INVALID_ID", bundle);
                PROFILE = getLocalizedMessage("PROFILE", bundle);
                
                break loadBundle;
            }
            else {
                // Truncate the name at the last occurring underscore.
                nl = nl.substring(0, lastSeparator);
            }
        }
    }
    
    /**
     * Never returns null: a missing key yields a warning string naming the key and class.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + ProfileFile_LS.class.getName()); //$NON-NLS-1$
    }
}
