/*
 * Supplies the localized ANNOTATE_ERROR message for this package. The static initializer loads
 * properties files named after this class, from the plain name through each locale-specific
 * variant. The more specific files take precedence, and the message is read from the combined
 * result.
 */
package com.belbelio.streamline.analysis.processor.annotate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class Annotate_LS {
	/** property ANNOTATE_ERROR */
	static final String ANNOTATE_ERROR;

	static
	{
		// Initialize resource bundle.
		String name = com.belbelio.streamline.analysis.processor.annotate.Annotate_LS.class.getName().replace('.', '/');
		ClassLoader loader = com.belbelio.streamline.analysis.processor.annotate.Annotate_LS.class.getClassLoader();
		Properties properties = null;
			// Build the locale suffixes, from the most general to the most specific
			String defaultLanguage = Locale.getDefault().toString();
			List<String> NLs = new ArrayList<String>(4);
			// Each pass inserts the current locale suffix at the front and then drops the last "_"
			// segment. For example, de_CH yields "_de.properties" ahead of "_de_CH.properties".
			do {
				NLs.add(0, "_" + defaultLanguage + ".properties");
				int i = defaultLanguage.lastIndexOf('_');
				if (i == -1)
					break;
				defaultLanguage = defaultLanguage.substring(0, i);
			} while (true);

			NLs.add(0, ".properties");
			for (Iterator nlIter = NLs.iterator(); nlIter.hasNext();)
			{
				String nl = name + (String) nlIter.next();
				InputStream stream = (loader != null) ? loader.getResourceAsStream(nl) : ClassLoader.getSystemResourceAsStream(nl);
				if (stream != null)
				{
					try
					{
						// Chaining the previously loaded Properties as defaults lets later, more
						// specific files override earlier ones without losing their keys.
						properties = new Properties(properties);
						properties.load(stream);
					}
					catch (IOException ex)
					{
						// A read failure is only reported. The partly filled chain is kept, and
						// loading moves on to the next suffix.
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
			// When nothing loaded, an empty set falls through to the fallback message.
			if (properties == null)
			{
				properties = new Properties();
			}
			ANNOTATE_ERROR = getLocalizedMessage("ANNOTATE_ERROR", properties);
	}

	/**
	 * An absent key returns a warning naming the key and this class rather than null.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
				+ com.belbelio.streamline.analysis.processor.annotate.Annotate_LS.class.getName());
	}
}
