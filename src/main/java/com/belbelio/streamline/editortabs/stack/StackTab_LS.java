/*
 * Loads this tab's localized texts once, when the class is initialised, from properties files
 * named after the class and the default locale. Files are read from the base name up to the full
 * locale, each new Properties taking the previous one as defaults, so the most specific file wins
 * key by key. A key absent from every file reads as a warning text naming the key and class
 * instead of null.
 */
package com.belbelio.streamline.editortabs.stack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;


/**
 * This is a localization class for StackTab
 */
class StackTab_LS
{
  /**
   * Loads the messages, most specific locale variant taking precedence
   */
  static
  {
    String nl = Locale.getDefault().toString();
    ArrayList<String> variants = new ArrayList<String>(4);
    while (true)
    {
      // Builds suffixes from the full locale down to the language; for en_US the list ends as
      // .properties, _en.properties, _en_US.properties once the base is put at the front.
      variants.add(0, "_" + nl + ".properties");
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1)
      {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties");
    String root = StackTab_LS.class.getName().replace('.', '/');
    ClassLoader loader = StackTab_LS.class.getClassLoader();
    Properties props = null;
    for (String extension : variants)
    {
      String variant = root + extension;
      InputStream input = loader != null ? loader.getResourceAsStream(variant)
          : ClassLoader.getSystemResourceAsStream(variant);
      if (input != null)
      {
        try
        {
          props = new Properties(props);
          props.load(input);
        }
        catch (IOException e)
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
          }
        }
      }
    }
    if (props == null)
    {
      props = new Properties();
    }
    ALL = getLocalizedMessage("ALL", props);
    FILTERED = getLocalizedMessage("FILTERED", props);
    RESTORE = getLocalizedMessage("RESTORE", props);
  }

  static final String ALL;

  static final String RESTORE;

  static final String FILTERED;

  private static final String getLocalizedMessage(String key, Properties properties)
  {
    return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
        + StackTab_LS.class.getName());
  }

}// end class StackTab_LS
