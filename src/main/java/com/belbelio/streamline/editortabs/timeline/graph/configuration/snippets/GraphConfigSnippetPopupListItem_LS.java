/*
 * Loads the localized texts for a snippet popup list item's menu items, buttons and dialogs from
 * properties files stored next to this class, once, when the class initializes. The static block
 * chains Properties tables from the base file up to the file for the full default locale. Each
 * table defaults to the one before it. It then reads every constant from that chain, and a key
 * that no file contains gets a warning text instead.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The localized messages supported by the GraphConfigSnippetPopupListItem_LS class.
 * <p>
 */
class GraphConfigSnippetPopupListItem_LS
{
	static final String CANCEL_BUTTON;
	static final String DELETE_BUTTON;
	static final String MENU_ITEM_REMOVE_CATEGORY;
	static final String MENU_ITEM_REMOVE_CATEGORY_ERROR_MESSAGE;
	static final String MENU_ITEM_REMOVE_CATEGORY_ERROR_TITLE;
	static final String MENU_ITEM_REMOVE_SNIPPET;
	static final String MENU_ITEM_RENAME_CATEGORY;
	static final String MENU_ITEM_RENAME_SNIPPET;
	static final String MSGBOX_REMOVE_CATEGORY_QUESTION;
	static final String MSGBOX_REMOVE_SNIPPET_QUESTION;

	/**
	 * Property lookup also searches the default tables, so a key is found in the most specific
	 * file that has it, else the warning naming this class is returned.
	 */
	private static final String getLocalizedMessage(String key, Properties properties)
	{
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GraphConfigSnippetPopupListItem_LS.class.getName());
	}

	static
	{
/* Collect properties file suffixes from least to most specific; later files override earlier ones. */
		String nl = Locale.getDefault().toString();
		ArrayList<String> resourceNames = new ArrayList<String>(4);
		while (true)
		{
			resourceNames.add(0, "_" + nl + ".properties");
			
			int p = nl.lastIndexOf('_');
			if (p == -1)
			{
				break;
			}
			nl = nl.substring(0, p);
		}
		
		resourceNames.add(0, ".properties");
		
		// Dots become slashes so the class name serves as a resource path prefix.
		String resourceName = GraphConfigSnippetPopupListItem_LS.class.getName().replace('.', '/');
		ClassLoader loader = GraphConfigSnippetPopupListItem_LS.class.getClassLoader();
		Properties properties = null;
		for (Iterator<String> res = resourceNames.iterator(); res.hasNext();)
		{
			String rn = resourceName + res.next();
			// A null class loader means the bootstrap loader, so system resources are searched
			// instead.
			final InputStream stream = loader != null ? loader.getResourceAsStream(rn) 
					: ClassLoader.getSystemResourceAsStream(rn);
			if (stream != null)
			{
				try
				{
					// Wrapping the previous table as defaults makes keys missing from this file
					// resolve to less specific files.
					properties = new Properties(properties);
					properties.load(stream);
				}

				catch (IOException e)
				{
					// Loading carries on with the remaining files.
					System.err.println("Error: Unable to load resource bundle: " + rn);
				}
				
				finally
				{
					try
					{
						stream.close();
					}
					
					catch (IOException e)
					{
						/* ignore */
					}
				}
			}
		}

		// No file was found, so every constant will receive its warning text.
		if (properties == null)
		{
			properties = new Properties();
		}
		
		CANCEL_BUTTON = getLocalizedMessage("CANCEL_BUTTON", properties);
		DELETE_BUTTON = getLocalizedMessage("DELETE_BUTTON", properties);
		MENU_ITEM_REMOVE_CATEGORY = getLocalizedMessage("MENU_ITEM_REMOVE_CATEGORY", properties);
		MENU_ITEM_REMOVE_CATEGORY_ERROR_MESSAGE = getLocalizedMessage("MENU_ITEM_REMOVE_CATEGORY_ERROR_MESSAGE", properties);
		MENU_ITEM_REMOVE_CATEGORY_ERROR_TITLE = getLocalizedMessage("MENU_ITEM_REMOVE_CATEGORY_ERROR_TITLE", properties);
		MENU_ITEM_REMOVE_SNIPPET = getLocalizedMessage("MENU_ITEM_REMOVE_SNIPPET", properties);
		MENU_ITEM_RENAME_CATEGORY = getLocalizedMessage("MENU_ITEM_RENAME_CATEGORY", properties);
		MENU_ITEM_RENAME_SNIPPET = getLocalizedMessage("MENU_ITEM_RENAME_SNIPPET", properties);
		MSGBOX_REMOVE_CATEGORY_QUESTION = getLocalizedMessage("MSGBOX_REMOVE_CATEGORY_QUESTION", properties);
		MSGBOX_REMOVE_SNIPPET_QUESTION = getLocalizedMessage("MSGBOX_REMOVE_SNIPPET_QUESTION", properties);
	}
}
