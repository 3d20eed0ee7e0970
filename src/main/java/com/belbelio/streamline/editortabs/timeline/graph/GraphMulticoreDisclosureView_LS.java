/*
 * Loads three localized tooltip strings once, during class initialization, from properties
 * resources named after this class's fully qualified path. Candidate file names come from the
 * default locale, most general first, and each file that loads is chained onto the previous one as
 * its defaults, so more specific locales override general ones.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

class GraphMulticoreDisclosureView_LS {
  static final String TOOLTIP_SHOW_AGGREGATE;
  static final String TOOLTIP_SHOW_CLUSTERS;
  static final String TOOLTIP_SHOW_MULTICORE;

  private static final String getLocalizedMessage(String key, Properties properties) {
    return properties.getProperty(key, "Warning: Missing message for "+key+" in: "+GraphMulticoreDisclosureView_LS.class.getName());
  }

  static {
    String resourceName = "";
    String language = Locale.getDefault().toString();

    java.util.List localeFileNames = new ArrayList(4);
    // Each pass prepends a suffix and strips the last underscore part; for example, "en_US" yields
    // "_en.properties" then "_en_US.properties".
    do {
      localeFileNames.add(0, "_" + language + ".properties");
      int index = language.lastIndexOf('_');
      if (index == -1) {
        break;
      }
      language = language.substring(0, index);
    }
    while (true);

    // The base file goes first, so it ends up as the deepest fallback.
    localeFileNames.add(0, ".properties");

    String fullPackageName = resourceName.concat(GraphMulticoreDisclosureView_LS.class.getName().replace('.', '/'));
    ClassLoader classLoader = GraphMulticoreDisclosureView_LS.class.getClassLoader();

    Properties properties = null;
    for (Iterator it = localeFileNames.iterator(); it.hasNext();) {
      String fileName = fullPackageName + (String)it.next();
      InputStream is = classLoader != null ? classLoader.getResourceAsStream(fileName) :
                                             ClassLoader.getSystemResourceAsStream( fileName);
      if (is != null) {
        try {
          // Created before load, so a file that fails to load still joins the chain, possibly only
          // partly filled.
          properties = new Properties(properties);
          properties.load(is);
        } catch (IOException e) {
          System.err.println("Error: Unable to load resource bundle: "+fileName);
        } finally {
          try { is.close(); } catch(IOException e) {}
        }
      }
    }

    // With no files found, an empty set makes every constant fall back to the warning text.
    if (properties == null){
      properties = new Properties();
    }

    TOOLTIP_SHOW_AGGREGATE = getLocalizedMessage("TOOLTIP_SHOW_AGGREGATE", properties);
    TOOLTIP_SHOW_CLUSTERS = getLocalizedMessage("TOOLTIP_SHOW_CLUSTERS", properties);
    TOOLTIP_SHOW_MULTICORE = getLocalizedMessage("TOOLTIP_SHOW_MULTICORE", properties);
  }
}
