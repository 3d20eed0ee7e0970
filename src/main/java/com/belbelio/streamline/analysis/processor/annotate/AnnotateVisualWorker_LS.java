/*
 * Looks up one localized message and exposes it as the IMAGE_NOT_FOUND constant. The static
 * initializer derives a resource path from this class's name and builds a list of file suffixes
 * from the default locale. It loads each matching properties file found on the class path into a
 * chain of Properties, then reads the key from that chain. A missing key yields a warning text
 * instead.
 */
package com.belbelio.streamline.analysis.processor.annotate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class AnnotateVisualWorker_LS {
	/**
	 * BUNDLE_NAME = com.belbelio.streamline.analysis.processor.annotate.AnnotateVisualWorker_LS
	 */
	public static final String IMAGE_NOT_FOUND;

	static
	{
		// Initialize resource bundle.
		String name = com.belbelio.streamline.analysis.processor.annotate.AnnotateVisualWorker_LS.class.getName().replace('.', '/');
		ClassLoader loader = com.belbelio.streamline.analysis.processor.annotate.AnnotateVisualWorker_LS.class.getClassLoader();
		Properties properties = null;
			// Build the locale suffixes, from the most general to the most specific
			String defaultLanguage = Locale.getDefault().toString();
			List<String> NLs = new ArrayList<String>(4);
			// For a default locale of en_US this first inserts "_en_US.properties". It then trims
			// to "en" and inserts "_en.properties" in front. With no '_' left, the loop stops.
			do {
				NLs.add(0, "_" + defaultLanguage + ".properties");
				int i = defaultLanguage.lastIndexOf('_');
				if (i == -1)
					break;
				defaultLanguage = defaultLanguage.substring(0, i);
			} while (true);

			// Putting the bare ".properties" first orders the list from general to specific.
			NLs.add(0, ".properties");
			for (Iterator nlIter = NLs.iterator(); nlIter.hasNext();)
			{
				String nl = name + (String) nlIter.next();
				// Without a class loader, the lookup goes through the system class loader.
				InputStream stream = (loader != null) ? loader.getResourceAsStream(nl) : ClassLoader.getSystemResourceAsStream(nl);
				if (stream != null)
				{
					try
					{
						// Each new Properties takes the previous one as its defaults, so a more
						// specific file overrides a general one, and keys it lacks are still found
						// further back.
						properties = new Properties(properties);
						properties.load(stream);
					}
					catch (IOException ex)
					{
						System.err.println("Error: Unable to load resource bundle: " + nl);
					}
					finally
					{
						try
						{
							stream.close();
						}
						catch (IOException e)
						{}
					}
				}
			}
			// If no file was found, an empty Properties makes the lookup below return the warning
			// text.
			if (properties == null)
			{
				properties = new Properties();
			}
			IMAGE_NOT_FOUND = getLocalizedMessage("IMAGE_NOT_FOUND", properties);
	}

	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ com.belbelio.streamline.analysis.processor.annotate.AnnotateVisualWorker_LS.class.getName());
	}
}
