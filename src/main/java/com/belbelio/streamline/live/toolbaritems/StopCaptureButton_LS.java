/*
 * Builds the four tooltip texts for the stop capture button once, at class initialization, by
 * layering properties resources from the class's base name up to the full default locale.
 * StopCaptureButton picks among them by the amount kept (0, 1, -1 or any other value), and
 * TOOLTIP_KEEP_PLURAL is used as a String.format pattern with that amount, so its text needs a
 * matching integer placeholder.
 */
package com.belbelio.streamline.live.toolbaritems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class StopCaptureButton_LS {

	static final String TOOLTIP;
	static final String TOOLTIP_DISCARD;
	static final String TOOLTIP_KEEP;
	static final String TOOLTIP_KEEP_PLURAL;

    static
    {
    	final String tokenisedName = Locale.getDefault().toString();
    	final List<String> candidateNames = new ArrayList<String>(4);
    	String unqualifiedName = tokenisedName;

        while (true)
        {
        	// Each shorter locale prefix is inserted at the front, so de_CH_x yields
        	// _de.properties, _de_CH.properties, _de_CH_x.properties in that order.
        	candidateNames.add(0, new StringBuilder("_").append(unqualifiedName).append(".properties").toString());
        	int index = unqualifiedName.lastIndexOf('_');

        	if (index == -1)
        	{
        		break;
        	}

        	unqualifiedName = unqualifiedName.substring(0, index);
        }

        candidateNames.add(0, ".properties");

        final String className = StopCaptureButton_LS.class.getName().replace('.', '/');
        final ClassLoader classLoader = StopCaptureButton_LS.class.getClassLoader();
        Properties properties = null;

        for (final String name : candidateNames)
        {
        	final String candidateName = new StringBuilder(className).append(name).toString();
	        // A null class loader means the bootstrap loader, so lookup goes through the system
	        // class loader instead.
	        InputStream inputStream = (classLoader != null) ?
	        	classLoader.getResourceAsStream(candidateName) :
	        	ClassLoader.getSystemResourceAsStream(candidateName);

	        if (inputStream != null)
	        {
	            try
	            {
	            	// The new layer takes the previous one as defaults before loading, so keys
	            	// read later win and unread keys resolve through earlier layers.
	            	properties = new Properties(properties);
	            	properties.load(inputStream);
	            }
	            catch (final IOException e)
	            {
	                // The partly loaded layer stays in the chain and the remaining names are still
	                // tried.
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

        // With no resource found, all four fields get warning text.
        if (properties == null)
        {
        	properties = new Properties();
        }

        TOOLTIP = getLocalizedMessage("TOOLTIP", properties);
        TOOLTIP_DISCARD = getLocalizedMessage("TOOLTIP_DISCARD", properties);
        TOOLTIP_KEEP = getLocalizedMessage("TOOLTIP_KEEP", properties);
        TOOLTIP_KEEP_PLURAL = getLocalizedMessage("TOOLTIP_KEEP_PLURAL", properties);
    }

    /**
     * The default is built on every call, even when the key exists.
     */
    private static final String getLocalizedMessage(final String name, final Properties properties)
    {
    	return properties.getProperty(name, new StringBuilder("Warning: Missing message for ").append(name).append(" in: ").append(StopCaptureButton_LS.class.getName()).toString());
    }
}
