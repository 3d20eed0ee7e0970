/*
 * Loads the four status and error messages for the analysis model once, at class initialization,
 * from properties resources beside this class named for the default locale and each of its shorter
 * prefixes. Later, more specific resources are stacked on earlier ones as defaults, so each
 * message comes from the most specific resource that defines it and otherwise from the base file.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class Analysis_LS {

	static final String CALCULATING;
	static final String LOADING_DATA;
	static final String SETRANGE_FAILURE;
	static final String UNABLE_TO_LOAD;

    static
    {
    	final String tokenisedName = Locale.getDefault().toString();
    	final List<String> candidateNames = new ArrayList<String>(4);
    	String unqualifiedName = tokenisedName;

        while (true)
        {
        	// For locale fr_CA the loop collects _fr.properties ahead of _fr_CA.properties, since
        	// each new name goes to index 0.
        	candidateNames.add(0, new StringBuilder("_").append(unqualifiedName).append(".properties").toString());
        	int index = unqualifiedName.lastIndexOf('_');

        	if (index == -1)
        	{
        		break;
        	}

        	unqualifiedName = unqualifiedName.substring(0, index);
        }

        // Placing the bare base name first makes it the lowest layer, consulted last.
        candidateNames.add(0, ".properties");

        final String className = Analysis_LS.class.getName().replace('.', '/');
        final ClassLoader classLoader = Analysis_LS.class.getClassLoader();
        Properties properties = null;

        for (final String name : candidateNames)
        {
        	// The class name with dots replaced by slashes plus the suffix gives a resource path
        	// in this package's folder, such as .../Analysis_LS_fr.properties.
        	final String candidateName = new StringBuilder(className).append(name).toString();
	        InputStream inputStream = (classLoader != null) ?
	        	classLoader.getResourceAsStream(candidateName) :
	        	ClassLoader.getSystemResourceAsStream(candidateName);

	        if (inputStream != null)
	        {
	            try
	            {
	            	// Wrapping before load keeps every earlier layer reachable as defaults.
	            	properties = new Properties(properties);
	            	properties.load(inputStream);
	            }
	            catch (final IOException e)
	            {
	                System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(candidateName).toString());
	            }
	            finally
	            {
	                // Close failures are ignored so one stream cannot stop the remaining names
	                // from loading.
	                try
	            	{
	                	inputStream.close();
	            	}
	                catch (final IOException e)
	                {
	                	/* Continue */
	                }
	            }
	        }
        }

        // If nothing loaded, every message resolves to its warning text.
        if (properties == null)
        {
        	properties = new Properties();
        }

        CALCULATING = getLocalizedMessage("CALCULATING", properties);
        LOADING_DATA = getLocalizedMessage("LOADING_DATA", properties);
        SETRANGE_FAILURE = getLocalizedMessage("SETRANGE_FAILURE", properties);
        UNABLE_TO_LOAD = getLocalizedMessage("UNABLE_TO_LOAD", properties);
    }

    /**
     * Returns the key's value or a warning naming the key and this class, so no field is left
     * null.
     */
    private static final String getLocalizedMessage(final String name, final Properties properties)
    {
    	return properties.getProperty(name, new StringBuilder("Warning: Missing message for ").append(name).append(" in: ").append(Analysis_LS.class.getName()).toString());
    }
}
