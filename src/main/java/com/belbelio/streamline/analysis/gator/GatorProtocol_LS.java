/*
 * Loads localized protocol error messages once, when the class is initialized, from properties
 * resources stored beside the class under its package path. Files for the base name and for each
 * locale prefix are chained so that more specific files override general ones. Each constant is
 * then looked up, and a warning text is used for any missing key.
 */
package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class GatorProtocol_LS
{
  public static final String PROTOCOL_ERROR_DESCRIPTION;
  public static final String PROTOCOL_ERROR_IN;
  public static final String PROTOCOL_ERROR_TITLE;
  static final String PROTOCOL_NOT_SUPPORTED;
  public static final String SEQUENCE_ERROR;
  
  static
  {
    String locale = Locale.getDefault().toString();
    ArrayList<String> variants = new ArrayList<String>(4);
    // Most specific locale suffix last, so that it overrides the more general ones
    for (;;)
    {
      // For locale en_US the loop inserts _en_US.properties, then trims the locale to en and
      // inserts _en.properties ahead of it; a locale with no underscore adds one entry and stops.
      variants.add(0, "_" + locale + ".properties");
      int separator = locale.lastIndexOf('_');
      if (separator == -1) {
        break;
      }
      locale = locale.substring(0, separator);
    }
    variants.add(0, ".properties");
    String root = GatorProtocol_LS.class.getName().replace('.', '/');
    ClassLoader loader = GatorProtocol_LS.class.getClassLoader();
    Properties properties = null;
    Iterator<String> iterator = variants.iterator();
    while (iterator.hasNext())
    {
      String variant = root + iterator.next();
      // A null class loader means the bootstrap loader, so the system loader is asked instead; a
      // missing resource just skips that variant.
      InputStream input = loader != null ? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);
      if (input != null) {
        try
        {
          // Each loaded file gets the previous Properties as its defaults, so lookups fall back
          // from the most specific file to the base file.
          properties = new Properties(properties);
          properties.load(input);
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
          catch (IOException e) {}
        }
      }
    }
    // If no resource was found, an empty set makes every constant take the warning text.
    if (properties == null) {
      properties = new Properties();
    }
    PROTOCOL_ERROR_DESCRIPTION = getLocalizedMessage("PROTOCOL_ERROR_DESCRIPTION", properties);
    PROTOCOL_ERROR_IN = getLocalizedMessage("PROTOCOL_ERROR_IN", properties);
    PROTOCOL_ERROR_TITLE = getLocalizedMessage("PROTOCOL_ERROR_TITLE", properties);
    PROTOCOL_NOT_SUPPORTED = getLocalizedMessage("PROTOCOL_NOT_SUPPORTED", properties);
    SEQUENCE_ERROR = getLocalizedMessage("SEQUENCE_ERROR", properties);
  }
  
  private static final String getLocalizedMessage(String key, Properties properties)
  {
    return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + GatorProtocol_LS.class.getName());
  }
}
