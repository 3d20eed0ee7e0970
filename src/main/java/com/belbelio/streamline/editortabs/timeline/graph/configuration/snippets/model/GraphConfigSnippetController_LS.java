/*
 * Loads localized strings for the graph configuration snippet controller from .properties
 * resources stored next to this class. The files are chained so that more specific locale files
 * override broader ones, and the results are exposed as static constants filled once at class
 * initialization. Keys missing from every file resolve to a warning text naming the key and this
 * class, not to null.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class GraphConfigSnippetController_LS
{
	static
	{
		String language = Locale.getDefault().toString();
		ArrayList<String> suffixes = new ArrayList<String>(4);
		// Suffixes are built by stripping one '_' segment at a time and inserting each at the
		// front, so a default locale of en_US ends up, after the base entry below, ordered as
		// .properties, _en.properties, _en_US.properties.
		while (true)
		{
			suffixes.add(0, "_" + language + ".properties");
			
			int index = language.lastIndexOf('_');
			if (index == -1)
			{
				break;
			}
			language = language.substring(0, index);
		}
		suffixes.add(0, ".properties"); //$NON-NLS-1$
		
		String bundleName = GraphConfigSnippetController_LS.class.getName().replace('.', '/');
		ClassLoader classLoader = GraphConfigSnippetController_LS.class.getClassLoader();
		Properties properties = null;
		for (String suffix : suffixes)
		{
			String resourceName = bundleName + suffix;
			InputStream inputStream = classLoader != null ? classLoader.getResourceAsStream(resourceName) : ClassLoader
					.getSystemResourceAsStream(resourceName);
			if (inputStream != null)
			{
				InputStream propertyStream = inputStream;
				try
				{
					// Each loaded file wraps the previous one as its defaults, so a key in _en_US
					// shadows the same key in _en or the base file; if no resource exists at all,
					// properties stays null and is replaced by an empty set below.
					properties = new Properties(properties);
					properties.load(propertyStream);
				}
				catch (IOException e)
				{
					// A read failure is only reported and the loop moves on; the layer created
					// just above stays in the chain.
					System.err.println("Error: Unable to load resource bundle: " + resourceName); //$NON-NLS-1$
				}
				finally
				{
					try
					{
						propertyStream.close();
					}
					catch (IOException e)
					{
						// ignore
					}
				}
			}
		}
		if (properties == null)
		{
			properties = new Properties();
		}
		AUTO_GENERATED_CATEGORY = getLocalizedMessage("AUTO_GENERATED_CATEGORY", properties); //$NON-NLS-1$
		AUTO_GENERATED_CATEGORY_TOOLTIP = getLocalizedMessage("AUTO_GENERATED_CATEGORY_TOOLTIP", properties); //$NON-NLS-1$
	}
	
	@SuppressWarnings("unused")
	public static final String AUTO_GENERATED_CATEGORY;
	static final String AUTO_GENERATED_CATEGORY_TOOLTIP;
	
	/**
	 * Falls back to a warning string instead of null, so a missing key shows up visibly wherever
	 * the constant is displayed.
	 */
	private static final String getLocalizedMessage(String key, Properties properties)
	{
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ GraphConfigSnippetController_LS.class.getName());
	}
}
