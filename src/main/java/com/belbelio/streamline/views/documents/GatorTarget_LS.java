/*
 * Loads localized message strings once, in the static initializer, from properties files beside
 * this class, and exposes them as constants used in error messages. The candidate files run from
 * the base file to the most specific locale file. Each file found is chained as defaults beneath
 * the next one, so the most specific locale wins. A key missing from every file yields a warning
 * string naming that key instead of null.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class GatorTarget_LS {

  static final String ERROR_FROM_TARGET;
  static final String ERROR_READING_DATA;
  static final String ERROR_INVALID_CONTROL_CODE;
  public static final String ERROR_COMMUNICATION_CAIMAN;
  public static final String ENERGY_METER_TOOL;
  static final String ERROR_COMMUNICATION_GATOR;
  static final String ERROR_MAGIC_SEQUENCE;
  static final String ERROR_INVALID_LENGTH;
  
  /**
   * Falls back to a warning text, so none of the constants is ever null.
   */
  private final static String getLocalizedMessage(String key, Properties messages)
  {
    return messages.getProperty(key, new StringBuilder()
      .append("Warning: Missing message for ").append(key).append(" in: ").append(GatorTarget_LS.class.getName()).toString());
  }
  
  static
  {
    String nl = Locale.getDefault().toString();
    ArrayList<String> locales = new ArrayList<String>(4);
    // Example: the default locale en_US adds "_en_US.properties", strips to "en" and prepends
    // "_en.properties", then stops because no underscore remains.
    do
    {
      locales.add(0, new StringBuilder().append("_").append(nl).append(".properties").toString());
      
      int i = nl.lastIndexOf('_');
      if (i == -1) {
        break;
      }
      nl = nl.substring(0, i);
    } while (
    


      true);
    
    // The base file goes first, giving [.properties, _en.properties, _en_US.properties].
    locales.add(0, ".properties");
    
    String resName = GatorTarget_LS.class.getName().replace('.', '/');
    ClassLoader loader = GatorTarget_LS.class.getClassLoader();
    Properties properties = null;
    
    for (Iterator<String> it = locales.iterator(); it.hasNext();)
    {
      String localizedRes = resName + it.next();
      
      // Without a class loader, the system loader is used.
      InputStream input = loader != null ? 
        loader.getResourceAsStream(localizedRes) : 
        ClassLoader.getSystemResourceAsStream(localizedRes);
      if (input != null) {
        try
        {
          // The previous result becomes the defaults of the new set, so later, more specific files
          // override keys from earlier ones.
          properties = new Properties(properties);
          properties.load(input);

        } catch (IOException ioe) {
          System.err.println(new StringBuilder().append("Error: Unable to load resource bundle: ").append(localizedRes).toString());
        }
        finally {
          try {
            input.close();
          }
          catch (IOException localIOException1)
          {

          }
        }
      }
    }
    

    // If no file was found, an empty set turns every constant into a warning string.
    if (properties == null) {
      properties = new Properties();
    }
    

    ENERGY_METER_TOOL = getLocalizedMessage("ENERGY_METER_TOOL", properties);
    ERROR_COMMUNICATION_CAIMAN = getLocalizedMessage("ERROR_COMMUNICATION_CAIMAN", properties);
    ERROR_COMMUNICATION_GATOR = getLocalizedMessage("ERROR_COMMUNICATION_GATOR", properties);
    ERROR_FROM_TARGET = getLocalizedMessage("ERROR_FROM_TARGET", properties);
    ERROR_INVALID_CONTROL_CODE = getLocalizedMessage("ERROR_INVALID_CONTROL_CODE", properties);
    ERROR_INVALID_LENGTH = getLocalizedMessage("ERROR_INVALID_LENGTH", properties);
    ERROR_MAGIC_SEQUENCE = getLocalizedMessage("ERROR_MAGIC_SEQUENCE", properties);
    ERROR_READING_DATA = getLocalizedMessage("ERROR_READING_DATA", properties);
  }
}
