/*
 * Reads the tooltip text once, at class initialization, from properties resources named after this
 * class and the default locale. Each resource found becomes a new layer whose defaults are the
 * layers read before it, so more specific locale files override the base file while missing keys
 * fall back.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class StopCaptureAction_LS {

	static final String TOOLTIP;

    static
    {
    	final String tokenisedName = Locale.getDefault().toString();
    	final List<String> candidateNames = new ArrayList<String>(4);
    	String unqualifiedName = tokenisedName;

        while (true)
        {
        	// Inserting at index 0 reverses the order found: for locale en_GB the loop adds
        	// _en_GB.properties, then _en.properties, and stops because en has no underscore.
        	candidateNames.add(0, new StringBuilder("_").append(unqualifiedName).append(".properties").toString());
        	int index = unqualifiedName.lastIndexOf('_');

        	if (index == -1)
        	{
        		break;
        	}

        	unqualifiedName = unqualifiedName.substring(0, index);
        }

        // The bare suffix names the base resource, so the list for en_GB ends up as .properties,
        // _en.properties, _en_GB.properties.
        candidateNames.add(0, ".properties");

        final String className = StopCaptureAction_LS.class.getName().replace('.', '/');
        final ClassLoader classLoader = StopCaptureAction_LS.class.getClassLoader();
        Properties properties = null;

        for (final String name : candidateNames)
        {
        	final String candidateName = new StringBuilder(className).append(name).toString();
	        InputStream inputStream = (classLoader != null) ?
	        	classLoader.getResourceAsStream(candidateName) :
	        	ClassLoader.getSystemResourceAsStream(candidateName);

	        if (inputStream != null)
	        {
	            try
	            {
	            	properties = new Properties(properties);
	            	properties.load(inputStream);
	            }
	            catch (final IOException e)
	            {
	                System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(candidateName).toString());
	            }
	            finally
	            {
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

        // When no resource exists, an empty set makes TOOLTIP take the warning text.
        if (properties == null)
        {
        	properties = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", properties);
    }

    /**
     * Returns the value for name, or a warning naming the key and this class, so the field is
     * never null.
     */
    private static final String getLocalizedMessage(final String name, final Properties properties)
    {
    	return properties.getProperty(name, new StringBuilder("Warning: Missing message for ").append(name).append(" in: ").append(StopCaptureAction_LS.class.getName()).toString());
    }
}
