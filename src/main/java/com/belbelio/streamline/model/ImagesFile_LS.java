/*
 * Resolves the progress-title text from .properties resources named after this class, chaining
 * locale-specific files over the base file.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class ImagesFile_LS
{
	static final String PROGRESS_TASK;
	static
	{
		// Load resource bundle for this class

		Properties properties = null;
		// For the default locale en_US, the list ends up as .properties, _en.properties,
		// _en_US.properties, from general to specific.
		ArrayList<String> candidates = new ArrayList<String>(4);

		String locale = Locale.getDefault().toString();
		for (;;)
		{
			candidates.add(0, "_" + locale + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int i = locale.lastIndexOf('_');
			if (i == -1)
				break;
			locale = locale.substring(0, i);
		}
		candidates.add(0, ".properties"); //$NON-NLS-1$

		String base = ImagesFile_LS.class.getName().replace('.', '/');

		ClassLoader loader = ImagesFile_LS.class.getClassLoader();
		for (String postfix : candidates)
		{
			String resourceName = base + postfix;

			InputStream in = (loader != null)
					? loader.getResourceAsStream(resourceName)
					: ClassLoader.getSystemResourceAsStream(resourceName);

			if (in != null)
			{
				try
				{
					// Each loaded file takes the previous one as its defaults, so specific keys
					// win and missing keys fall back to general files.
					properties = new Properties(properties);
					properties.load(in);
				}
				catch (IOException ex)
				{
					System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException ex2)
					{
						// Ignore
					}
				}
			}
		}

		if (properties == null)
			properties = new Properties(); // Class is free of resources
		PROGRESS_TASK = getLocalizedMessage("PROGRESS_TASK", properties); //$NON-NLS-1$
	}

	private static final String getLocalizedMessage(String key, Properties properties)
	{
		// A missing key yields a warning text instead of null.
		return properties.getProperty(
				key, "Warning: Missing message for " + key + " in: " + ImagesFile_LS.class.getName() //$NON-NLS-1$ //$NON-NLS-2$
		);
	}
}
