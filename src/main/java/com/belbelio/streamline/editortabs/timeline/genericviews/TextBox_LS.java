package com.belbelio.streamline.editortabs.timeline.genericviews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class TextBox_LS
{
  private static final String getLocalizedMessage(String key, Properties properties)
  {
    // Never returns null. A missing key yields a warning text, and the lookup also searches the
    // chained default tables.
    return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + TextBox_LS.class.getName());
  }
  static final String MENU_COPY;
  static final String MENU_CUT;
  static final String MENU_DELETE;
  static final String MENU_PASTE;
  static final String MENU_SELECT_ALL;
  static final String MENU_UNDO;

  static
  {
    // Load the resource bundles with the same name as this class. First the
    // bundle "<class name>.properties" (no suffix with locale code) is loaded,
    // then the bundles for the language, country and variant of the default
    // locale, with each available bundle overriding the entries from the
    // previous bundle with the same property keys.
    List<String> resourceBundlePath = new ArrayList<String>(4);
    String locale = Locale.getDefault().toString();
    while (true)
    {
      // Inserting at the front orders paths from general to specific. For "en_GB" the result is
      // ".properties", "_en.properties", "_en_GB.properties".
      resourceBundlePath.add(0, '_' + locale + ".properties");
      int index = locale.lastIndexOf('_');
      if (index == -1)
        break;
      locale = locale.substring(0, index);
    }
    resourceBundlePath.add(0, ".properties");

    // Load all resource bundles
    String basePath = TextBox_LS.class.getName().replace('.', '/');
    ClassLoader classLoader = TextBox_LS.class.getClassLoader();

    Properties properties = null;
    for (String path : resourceBundlePath)
    {
      path = basePath + path;
      InputStream inputStream = (classLoader != null) ? classLoader
          .getResourceAsStream(path) : ClassLoader
          .getSystemResourceAsStream(path);
      if (inputStream != null)
      {
        try
        {
          // Each table uses the previous one as its defaults, so later, more specific bundles
          // override earlier ones.
          properties = new Properties(properties);
          properties.load(inputStream);
        }
        catch (IOException e)
        {
          // A failed load still leaves the new table in the chain.
          System.err.println("Error: Unable to load resource bundle: " + path);
        }
        finally
        {
          try
          {
            inputStream.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    // No bundle was found, so every message falls back to its warning text.
    if (properties == null)
    {
      properties = new Properties();
    }

    // Load the messages from the resource bundle
    MENU_COPY = getLocalizedMessage("MENU_COPY", properties);
    MENU_CUT = getLocalizedMessage("MENU_CUT", properties);
    MENU_DELETE = getLocalizedMessage("MENU_DELETE", properties);
    MENU_PASTE = getLocalizedMessage("MENU_PASTE", properties);
    MENU_SELECT_ALL = getLocalizedMessage("MENU_SELECT_ALL", properties);
    MENU_UNDO = getLocalizedMessage("MENU_UNDO", properties);
  }
}
