/*
 * Reads the alignment popup's three tooltip strings once, at class initialization, from properties
 * files stored next to this class on the class path.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class GraphAlignmentPopupView_LS {
  static final String OFFSET_LEFT_TOOLTIP;
  static final String OFFSET_RESET_TOOLTIP;
  static final String OFFSET_RIGHT_TOOLTIP;

  static {
    // Build the list of bundle suffixes from the most general to the most specific locale,
    // so that more specific bundles override the more general ones.
    String nl = Locale.getDefault().toString();
    ArrayList<String> variants = new ArrayList<>(4);
    // For locale en_US, the loop adds _en_US.properties and then puts _en.properties in front of
    // it. The next step puts .properties first, giving .properties, _en.properties,
    // _en_US.properties.
    while (true) {
      variants.add(0, "_" + nl + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
      int lastSeparator = nl.lastIndexOf('_');
      if (lastSeparator == -1) {
        break;
      }
      nl = nl.substring(0, lastSeparator);
    }
    variants.add(0, ".properties"); //$NON-NLS-1$

    String root = GraphAlignmentPopupView_LS.class.getName().replace('.', '/');
    ClassLoader loader = GraphAlignmentPopupView_LS.class.getClassLoader();
    Properties props = null;
    for (String extension : variants) {
      String variant = root + extension;
      // A class from the bootstrap loader has a null loader, so the system loader is asked for the
      // resource instead.
      InputStream input = loader != null ? loader.getResourceAsStream(variant)
          : ClassLoader.getSystemResourceAsStream(variant);
      if (input != null) {
        try {
          // Each new layer uses the earlier ones as defaults, so a key missing from a specific
          // file falls back to a more general one. If loading fails, the layer stays empty but
          // still falls through.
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
    // When no file is found, this empty set makes every key resolve to the warning text.
    if (props == null) {
      props = new Properties();
    }
    OFFSET_LEFT_TOOLTIP = getLocalizedMessage("OFFSET_LEFT_TOOLTIP", props); //$NON-NLS-1$
    OFFSET_RESET_TOOLTIP = getLocalizedMessage("OFFSET_RESET_TOOLTIP", props); //$NON-NLS-1$
    OFFSET_RIGHT_TOOLTIP = getLocalizedMessage("OFFSET_RIGHT_TOOLTIP", props); //$NON-NLS-1$
  }

  private static final String getLocalizedMessage(String key, Properties properties) {
    return properties.getProperty(key,
        "Warning: Missing message for " + key + " in: " //$NON-NLS-1$ //$NON-NLS-2$
            + GraphAlignmentPopupView_LS.class.getName());
  }
}
