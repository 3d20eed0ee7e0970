/*
 * Loads the toolbar summary's labels, tooltips, NA text and size format once, at class
 * initialisation, from properties files named after this class and the default locale. The base
 * file is read first and the most specific locale file last; each new Properties wraps the
 * previous one as defaults, so specific keys override general ones. Missing keys read as a warning
 * naming the key and class.
 */
package com.belbelio.streamline.editortabs.stack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;


/**
 * This is a localization class for StackToolbarDisplayItem
 */
class StackToolbarDisplayItem_LS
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
      variants.add(0, "_" + nl + ".properties");
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1)
      {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties");
    String root = StackToolbarDisplayItem_LS.class.getName().replace('.', '/');
    ClassLoader loader = StackToolbarDisplayItem_LS.class.getClassLoader();
    Properties props = null;
    for (String extension : variants)
    {
      String variant = root + extension;
      // With no class loader, as for classes of the bootstrap loader, the system loader is asked
      // instead.
      InputStream input = loader != null ? loader.getResourceAsStream(variant)
          : ClassLoader.getSystemResourceAsStream(variant);
      if (input != null)
      {
        try
        {
          // The new Properties is created before load, so if reading fails the earlier defaults
          // still apply through it and the loop moves on to the next file.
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
    // When no file was found props is still null, so an empty set is used and every key gets its
    // warning text.
    if (props == null)
    {
      props = new Properties();
    }
    FORMAT = getLocalizedMessage("FORMAT", props);
    NA = getLocalizedMessage("NA", props);
    SIZE = getLocalizedMessage("SIZE", props);
    SIZE_TOOLTIP = getLocalizedMessage("SIZE_TOOLTIP", props);
    TOTAL = getLocalizedMessage("TOTAL", props);
    TOTAL_TOOLTIP = getLocalizedMessage("TOTAL_TOOLTIP", props);
  }

  static final String FORMAT;

  static final String TOTAL;

  static final String NA;

  static final String TOTAL_TOOLTIP;

  static final String SIZE;

  static final String SIZE_TOOLTIP;

  private static final String getLocalizedMessage(String key, Properties properties)
  {
    return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
        + StackToolbarDisplayItem_LS.class.getName());
  }

}// end class StackToolbarDisplayItem_LS
