/*
 * Loads the localized tooltip text once, at class initialization, by reading properties files from
 * the base file to the most locale-specific one and chaining each as the defaults of the next, so
 * narrower locales override broader ones.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class CallGraphPanel_LS
{
  static final String FUNCTION_TOOLTIP;

  static {
	// Load language sensitive strings
    String language = Locale.getDefault().toString();
    ArrayList<String> bundles = new ArrayList<String>(4);
    // Suffixes are inserted at the front from most to least specific; for locale en_US the list
    // becomes _en.properties then _en_US.properties, and the loop stops when no underscore
    // remains.
    do {
      bundles.add(0, "_" + language + ".properties");
      int index = language.lastIndexOf('_');
      if (index == -1) {
        break;
      }
      language = language.substring(0, index);
    } while (true);
    // The plain base file goes first so it becomes the innermost default.
    bundles.add(0, ".properties");
    String baseName = CallGraphPanel_LS.class.getName().replace('.', '/');
    ClassLoader loader = CallGraphPanel_LS.class.getClassLoader();
    Properties properties = null;
    for (String bundle : bundles) {
      bundle = baseName + bundle;
      InputStream stream;
      if (loader != null) {
        stream = loader.getResourceAsStream(bundle);
      } else {
        stream = ClassLoader.getSystemResourceAsStream(bundle);
      }
      if (stream != null) {
        try {
          // Each loaded file wraps the previous result, so lookups fall back through less specific
          // files; missing files are simply skipped.
          properties = new Properties(properties);
          properties.load(stream);
        } catch (IOException exception) {
          System.err.println("Error: Unable to load resource bundle: " + bundle);
        } finally {
          try {
            stream.close();
          } catch (IOException exception) {
          }
        }
      }
    }
    // With no files found, an empty set makes every lookup return the warning text.
    if (properties == null) {
      properties = new Properties();
    }
    FUNCTION_TOOLTIP = getLocalizedMessage("FUNCTION_TOOLTIP", properties);
  }

  private static final String getLocalizedMessage(String key, Properties bundle) {
	return (bundle.getProperty(key, "Warning: Missing message for " + key + " in: " + CallGraphPanel_LS.class.getName()));
  }
}
