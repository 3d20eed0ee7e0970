/*
 * Loads the chart tooltip pattern once, at class initialisation, from properties files named after
 * this class and the default locale, with the most specific locale variant taking precedence over
 * the base file.
 */
package com.belbelio.streamline.editortabs.stack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;


/**
 * This is a localization class for ThreadStackChart
 */
class ThreadStackChart_LS
{
  /**
   * Loads the messages, most specific locale variant taking precedence
   */
  static
  {
    // Locale text such as de_CH yields, after the base is added, the list .properties,
    // _de.properties, _de_CH.properties, read in that order.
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
    String root = ThreadStackChart_LS.class.getName().replace('.', '/');
    ClassLoader loader = ThreadStackChart_LS.class.getClassLoader();
    // Each file that opens becomes a new layer whose defaults are the layers loaded before it; a
    // read error is reported on standard error and the next file is still tried.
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
    TOOLTIP = getLocalizedMessage("TOOLTIP", props);
  }

  static final String TOOLTIP;

  private static final String getLocalizedMessage(String key, Properties properties)
  {
    // The fallback text makes a missing key visible in the tooltip instead of null.
    return properties.getProperty(key, "Warning: Missing message for " + key + " in: "
        + ThreadStackChart_LS.class.getName());
  }

}// end class ThreadStackChart_LS
