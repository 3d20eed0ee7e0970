/*
 * Resolves the disclosure icon's tooltip once, when the class loads, from this class's layered
 * properties files, using a warning string when no file defines the key.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class GraphConfigurationDisclosureView_LS {
  static final String TOOLTIP;

  static {
    // Build the list of bundle suffixes from the most general to the most specific locale,
    // so that more specific bundles override the more general ones.
    String nl = Locale.getDefault().toString();
    ArrayList<String> variants = new ArrayList<>(4);
    // Each pass drops the last underscore segment. Locale fr_CA gives _fr_CA.properties, then
    // _fr.properties ahead of it, and .properties is then put first.
    while (true) {
      variants.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1) {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties"); //$NON-NLS-1$

    String root = GraphConfigurationDisclosureView_LS.class.getName().replace('.', '/');
    ClassLoader loader = GraphConfigurationDisclosureView_LS.class.getClassLoader();
    Properties props = null;
    for (String extension : variants) {
      String variant = root + extension;
      InputStream input = loader != null ? loader.getResourceAsStream(variant)
          : ClassLoader.getSystemResourceAsStream(variant);
      if (input != null) {
        try {
          // Wrapping the previous set as defaults means lookups try the most specific file loaded
          // and fall back through the earlier, more general ones.
          props = new Properties(props);
          props.load(input);
        } catch (IOException e) {
          System.err.println("Error: Unable to load resource bundle: " + variant); //$NON-NLS-1$
        } finally {
          try {
            input.close();
          } catch (IOException e) {
          }
        }
      }
    }
    // If no properties file exists at all, TOOLTIP ends up as the warning text from
    // getLocalizedMessage.
    if (props == null) {
      props = new Properties();
    }
    TOOLTIP = getLocalizedMessage("TOOLTIP", props); //$NON-NLS-1$
  }

  /**
   * Returns the key's value from the layer chain, or a message naming the key and this class when
   * no layer has it.
   */
  private static final String getLocalizedMessage(String key, Properties properties) {
    return properties.getProperty(key,
        "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
            + GraphConfigurationDisclosureView_LS.class.getName());
  }
}
