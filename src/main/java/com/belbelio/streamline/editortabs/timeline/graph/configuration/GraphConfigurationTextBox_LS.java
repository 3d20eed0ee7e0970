/*
 * Loads this package's localized strings from properties resources named after the class, once,
 * when the class initializes. Less specific files are loaded first, and each more specific file
 * overrides them.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class GraphConfigurationTextBox_LS
{
	static final String REQUIRED_MESSAGE;

	private static final String getLocalizedMessage(String key, Properties properties)
	{
		// A missing key yields a warning text that names the key and this class.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GraphConfigurationTextBox_LS.class.getName());
	}

	static
	{
		// For locale "en_US" the loop yields "_en.properties" then "_en_US.properties", and
		// ".properties" is put in front.
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		while (true)
		{
			variants.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator == -1)
			{
				break;
			}
			nl = nl.substring(0, lastSeparator);
		}
		variants.add(0, ".properties"); //$NON-NLS-1$

		String root = GraphConfigurationTextBox_LS.class.getName().replace('.', '/');
		ClassLoader loader = GraphConfigurationTextBox_LS.class.getClassLoader();
		Properties props = null;
		for (String extension : variants)
		{
			String variant = root + extension;
			InputStream input = null;
			if (loader != null)
			{
				input = loader.getResourceAsStream(variant);
			}
			else
			{
				input = ClassLoader.getSystemResourceAsStream(variant);
			}
			if (input != null)
			{
				try
				{
					// Each file wraps the previous set as defaults, so later, more specific files
					// win.
					props = new Properties(props);
					props.load(input);
				}
				catch (IOException e)
				{
					// report bad messages files and carry on
					System.err.println("Error: Unable to load resource bundle: " + variant); //$NON-NLS-1$
				}
				finally
				{
					try
					{
						input.close();
					}
					catch (IOException ignored)
					{
						// ignored
					}
				}
			}
		}

		if(props == null) {
			// With no file found, every lookup falls back to the warning text.
			props = new Properties();
		}
		
		// initialize message fields
		REQUIRED_MESSAGE = getLocalizedMessage("REQUIRED_MESSAGE", props);

	}
}
