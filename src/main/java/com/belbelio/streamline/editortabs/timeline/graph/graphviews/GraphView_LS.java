/*
 * Loads localized tooltip and warning strings once, during class initialization, from properties
 * resources named after this class and the default locale. Suffixes are tried from least to most
 * specific, and each found file is layered over the previous ones as its defaults, so the most
 * specific value wins. Keys that no file defines resolve to a warning text naming the key and this
 * class.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class GraphView_LS
{
	static final String CLUSTER_CORE_TOOL_TIP;
	static final String CLUSTER_TOOL_TIP;
	static final String CORE_TOOL_TIP;
	static final String MULTICORE_TOOL_TIP;
	static final String UNASSIGNED_TOOL_TIP;
	static final String WARNING_MESSAGE;
	static
	{
		String nl = Locale.getDefault().toString();
		ArrayList<String> variants = new ArrayList<String>(4);
		// For locale en_US this loop inserts _en_US.properties, then _en.properties at the front,
		// so the shortest suffix comes first.
		do
		{
			variants.add(0, "_" + nl + ".properties");
			int separator = nl.lastIndexOf('_');
			if (separator != -1)
				nl = nl.substring(0, separator);
			else
				break;
		}
		while (true);

		variants.add(0, ".properties");
		String base = GraphView_LS.class.getName().replace('.', '/');
		ClassLoader loader = GraphView_LS.class.getClassLoader();
		Properties props = null;
		for (Iterator iter = variants.iterator(); iter.hasNext();)
		{
			String variant = base + (String)iter.next();
			InputStream input = loader != null
						? loader.getResourceAsStream(variant)
						: ClassLoader.getSystemResourceAsStream(variant);
			if (input != null)
			{
				try
				{
					// Chaining the earlier props as defaults lets this more specific file override
					// them.
					props = new Properties(props);
					props.load(input);
				}
				catch (IOException exception)
				{
					System.err.println("Error: Unable to load resource bundle: " + variant);
				}
				finally
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						//ignore exception
					}
				}
			}
		}
		
		// Stays null when no resource was found, so every constant falls back to the
		// missing-message text.
		if (props == null)
			props = new Properties();
		CLUSTER_CORE_TOOL_TIP = GraphView_LS.getLocalizedMessage("CLUSTER_CORE_TOOL_TIP", props);
		CLUSTER_TOOL_TIP = GraphView_LS.getLocalizedMessage("CLUSTER_TOOL_TIP", props);
		CORE_TOOL_TIP = GraphView_LS.getLocalizedMessage("CORE_TOOL_TIP", props);
		MULTICORE_TOOL_TIP = GraphView_LS.getLocalizedMessage("MULTICORE_TOOL_TIP", props);
		UNASSIGNED_TOOL_TIP = GraphView_LS.getLocalizedMessage("UNASSIGNED_TOOL_TIP", props);
		WARNING_MESSAGE = GraphView_LS.getLocalizedMessage("WARNING_MESSAGE", props);
	}

	private static final String getLocalizedMessage(String key, Properties properties)
	{
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GraphView_LS.class.getName());
	}
}
