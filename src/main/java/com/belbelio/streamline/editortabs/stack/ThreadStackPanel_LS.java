/*
 * Loads this class's properties once, at class initialization, layering locale-specific files over
 * the base file, and exposes the resulting TITLE and TITLE_10 strings to the panel.
 */
package com.belbelio.streamline.editortabs.stack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class ThreadStackPanel_LS
{
	static final String TITLE;
	static final String TITLE_10;

	static
	{
		String lang = Locale.getDefault().toString();
		ArrayList<String> suffixes = new ArrayList<String>(4);
		int sep;
		// Builds suffixes from least to most specific; for example, a default locale of en_US
		// gives .properties, then _en.properties, then _en_US.properties.
		do
		{
			suffixes.add(0, '_' + lang + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			sep = lang.lastIndexOf('_');

			if (sep == -1)
			{
				suffixes.add(0, ".properties"); //$NON-NLS-1$
				break;
			}

			lang = lang.substring(0, sep);
		}
		while (true);

		String base = ThreadStackPanel_LS.class.getName().replace('.', '/');
		ClassLoader loader = ThreadStackPanel_LS.class.getClassLoader();
		Properties properties = null;

		for (Iterator<String> i = suffixes.iterator(); i.hasNext();)
		{
			String name = base + i.next();
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name)
					: ClassLoader.getSystemResourceAsStream(name);

			if (stream != null)
			{
				try
				{
					// Each loaded file wraps the previous Properties as its defaults, so later,
					// more specific files override keys and fall back to earlier ones for the
					// rest.
					properties = new Properties(properties);
					properties.load(stream);
				}
				catch (IOException exc)
				{
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				}
				finally
				{
					try
					{
						stream.close();
					}
					catch (IOException exc)
					{
					}
				}
			}
		}

		if (properties == null)
		{
			properties = new Properties();
		}

		TITLE = getLocalizedMessage("TITLE", properties); //$NON-NLS-1$
		TITLE_10 = getLocalizedMessage("TITLE_10", properties); //$NON-NLS-1$
	}

	private static final String getLocalizedMessage(String property, Properties properties)
	{
		// A key that is absent from every file yields a warning text naming the key instead of
		// null.
		return properties.getProperty(property,
				"Warning: Missing message for " + property + " in: " + ThreadStackPanel_LS.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
