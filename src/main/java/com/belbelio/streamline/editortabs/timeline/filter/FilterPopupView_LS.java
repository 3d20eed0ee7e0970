package com.belbelio.streamline.editortabs.timeline.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class FilterPopupView_LS
{
	static final String APPLY_BUTTON_LABEL;
	static final String APPLY_BUTTON_TOOLTIP;
	static final String LABEL_ANNOTATIONS;
	static final String LABEL_FILTERS;
	static final String LABEL_PROCESSES;
	static final String LABEL_THREADS;

	static
	{
		String nl = Locale.getDefault().toString();
		
		// Activate fallback logic for language, country and variant. Search is from 
		// most specific to least specific. The "most specific" search item includes all 
		// variants (i.e. language, country and variant). The "least specific" file name 
		// includes just the base name of the properties file, with no reference to a 
		// language, country or variant. 
		
		final ArrayList<String> candidates = new ArrayList<String>(4);
		// For "en_US" this adds "_en_US.properties" and then inserts "_en.properties" before it.
		// The list runs from least to most specific.
		for (;;)
		{
			candidates.add(0, '_' + nl + ".properties");
			int last_sep = nl.lastIndexOf('_');
			if (last_sep == -1)
				break;
			nl = nl.substring(0, last_sep);
		}
		
		// Always search for properties file that includes no reference 
		// to language, country or variant. 
		candidates.add(0, ".properties");
		
		// Resources are looked up next to the class, for example
		// ".../FilterPopupView_LS_en.properties".
		String bundle_name = FilterPopupView_LS.class.getName().replace('.', '/');

		final ClassLoader loader = FilterPopupView_LS.class.getClassLoader();
		Properties properties = null;
		for (final String candidate : candidates)
		{
			final String resource = bundle_name + candidate;
			// A null loader means the bootstrap loader, so the system loader is used instead.
			final InputStream inputStream = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
			if (inputStream != null)
			{
				try
				{
					// Each file found wraps the previous ones as defaults. More specific files
					// override keys, and absent keys fall back to less specific files.
					properties = new Properties(properties);
					properties.load(inputStream);
				}
				catch (final IOException e)
				{
					// The failed file is only logged. Lookups still reach layers loaded earlier.
					final String message = "Error: Unable to load resource bundle: " + resource;
					System.err.println(message);
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch (final IOException e2)
					{
						// Ignore failure on input stream close
					}
				}
			}
		}
		
		// If the required message cannot be found in any of the properties files, 
		// create an instance so we can return a warning string for each key.
		if (properties == null)
			properties = new Properties();
		
		APPLY_BUTTON_LABEL = FilterPopupView_LS.getLocalizedMessage("APPLY_BUTTON_LABEL", properties);
		APPLY_BUTTON_TOOLTIP = FilterPopupView_LS.getLocalizedMessage("APPLY_BUTTON_TOOLTIP", properties);
		LABEL_ANNOTATIONS = FilterPopupView_LS.getLocalizedMessage("LABEL_ANNOTATIONS", properties);
		LABEL_FILTERS = FilterPopupView_LS.getLocalizedMessage("LABEL_FILTERS", properties);
		LABEL_PROCESSES = FilterPopupView_LS.getLocalizedMessage("LABEL_PROCESSES", properties);
		LABEL_THREADS = FilterPopupView_LS.getLocalizedMessage("LABEL_THREADS", properties);
	}

	private static final String getLocalizedMessage(String key, Properties properties)
	{
		// A missing key yields a warning string rather than null, so labels are never null.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + FilterPopupView_LS.class.getName());
	}
}
