/*
 * Loads the two disclosure tooltip strings once, at class initialisation, from properties files
 * stored next to this class. Files are read from the most general locale to the most specific.
 * Each loaded file takes the previous one as its defaults, so the most specific file found wins
 * key by key.
 */
package com.belbelio.streamline.live;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class LiveGraphCoreDisclosureControl_LS {

  private static final String getLocalizedMessage(String key, Properties properties)
  {
    // A missing key yields a warning text naming the key and this class, never null.
    return properties.getProperty(key, new StringBuilder("Warning: Missing message for ").append(key).append(" in: ").append(LiveGraphCoreDisclosureControl_LS.class.getName()).toString());
  }

  static
  {
    // For locale en_US the list ends as ".properties", "_en.properties", "_en_US.properties": each
    // shorter variant is inserted at the front, then the base name.
    String nl = Locale.getDefault().toString();
    ArrayList variants = new ArrayList(4);
    for (;;)
    {
      variants.add(0, new StringBuilder("_").append(nl).append(".properties").toString());
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1) {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties");
    Object root = LiveGraphCoreDisclosureControl_LS.class.getName().replace('.', '/');
    ClassLoader loader = LiveGraphCoreDisclosureControl_LS.class.getClassLoader();
    Object props = null;
    Iterator iterator = variants.iterator();
    while (iterator.hasNext())
    {
      String extension = (String)iterator.next();
      String variant = new StringBuilder(String.valueOf(root)).append(extension).toString();
      InputStream input;
      // Without a class loader, the system loader is used for the lookup.
      if (loader != null) {
        input = loader.getResourceAsStream(variant);
      } else {
        input = ClassLoader.getSystemResourceAsStream(variant);
      }
      if (input != null) {
        try
        {
          // The new Properties wraps the earlier one as its defaults, so keys missing from a
          // specific file fall back to the general ones.
          props = new Properties((Properties)props);
          ((Properties)props).load(input);
        }
        catch (IOException e)
        {
          System.err.println(new StringBuilder("Error: Unable to load resource bundle: ").append(variant).toString());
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
    // If no file was found, both tooltips become the warning text.
    if (props == null) {
      props = new Properties();
    }
    TOOLTIP_SHOW_AGGREGATE = getLocalizedMessage("TOOLTIP_SHOW_AGGREGATE", (Properties)props);
    TOOLTIP_SHOW_MULTICORE = getLocalizedMessage("TOOLTIP_SHOW_MULTICORE", (Properties)props);
  }
  
  static final String TOOLTIP_SHOW_AGGREGATE;
  static final String TOOLTIP_SHOW_MULTICORE;
}
