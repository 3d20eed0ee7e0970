/*
 * Publicly exposes the graph container's warning message, resolved once at class load by layering
 * this class's locale-specific properties files over its base file.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class GraphContainerView_LS {
  public static final String WARNING_MESSAGE;

  static {
    // Build the list of bundle suffixes from the most general to the most specific locale,
    // so that more specific bundles override the more general ones.
    String nl = Locale.getDefault().toString();
    ArrayList<String> variants = new ArrayList<>(4);
    // For locale de_DE, the loop yields _de_DE.properties and _de.properties; .properties is then
    // placed at the front as the most general file.
    while (true) {
      variants.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1) {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties"); //$NON-NLS-1$

    String root = GraphContainerView_LS.class.getName().replace('.', '/');
    ClassLoader loader = GraphContainerView_LS.class.getClassLoader();
    Properties props = null;
    for (String extension : variants) {
      String variant = root + extension;
      InputStream input = loader != null ? loader.getResourceAsStream(variant)
          : ClassLoader.getSystemResourceAsStream(variant);
      // Both resource lookups return null for a file that does not exist, and this check skips
      // such files.
      if (input != null) {
        try {
          // If load throws an IOException, this new layer stays empty, so lookups still reach the
          // layers loaded before it.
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
    if (props == null) {
      props = new Properties();
    }
    // If the key is missing everywhere, the value becomes "Warning: Missing message for
    // WARNING_MESSAGE in: " followed by this class's name.
    WARNING_MESSAGE = getLocalizedMessage("WARNING_MESSAGE", props); //$NON-NLS-1$
  }

  private static final String getLocalizedMessage(String key, Properties properties) {
    return properties.getProperty(key,
        "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
            + GraphContainerView_LS.class.getName());
  }
}
