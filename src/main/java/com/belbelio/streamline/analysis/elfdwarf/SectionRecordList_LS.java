/*
 * Loads the localized texts for the offset warning and error once, when the class initializes,
 * from properties resources stored beside the class. Files are read from most general to most
 * specific and chained as defaults, so a key in a more specific file overrides the general one.
 * Keys found in no file get a placeholder text.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Support class for localised messages
 */ @SuppressWarnings("javadoc")
public class SectionRecordList_LS {
	
public static final String OFFSET_ERROR_DESCRIPTION;

public static final String OFFSET_ERROR_TITLE;

public static final String OFFSET_WARNING_DESCRIPTION;

public static final String OFFSET_WARNING_TITLE;

static {
    // initialize resource bundle, most general variant first
    ArrayList<String> variants = new ArrayList<>(4);
    // For a default locale of en_GB the loop adds _en_GB.properties, then _en.properties, each at
    // the front, so the more general name comes first.
    String language = Locale.getDefault().toString();
    while (true) {
      StringBuilder result = new StringBuilder();
      result.append('_');
      result.append(language);
      result.append(".properties");
      variants.add(0, result.toString()); //$NON-NLS-1$
      int pos = language.lastIndexOf('_');
      if (pos == -1) {
        break;
      }
      language = language.substring(0, pos);
    }
    
    variants.add(0, ".properties"); //$NON-NLS-1$

    String baseName = SectionRecordList_LS.class.getName().replace('.', '/');
    ClassLoader loader = SectionRecordList_LS.class.getClassLoader();
    Properties messages = null;
    
    for (String variant : variants) {
      String file = baseName + variant;
      // A null class loader means the bootstrap loader, so the system loader is asked instead.
      InputStream is = (loader != null) ? loader.getResourceAsStream(file) : ClassLoader.getSystemResourceAsStream(file);
      if (is != null) {
        try {
          // Each loaded file wraps the previous Properties as its defaults; the new object
          // replaces it even if load then fails partway.
          messages = new Properties(messages);
          messages.load(is);
        } catch (IOException e) {
          System.err.println("Error: Unable to load resource bundle: " + file); //$NON-NLS-1$
        } finally {
          try {
            is.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
    
    if (messages == null) {
    	messages = new Properties();
    }

    OFFSET_ERROR_DESCRIPTION = getLocalizedMessage("OFFSET_ERROR_DESCRIPTION", messages); //$NON-NLS-1$
    OFFSET_ERROR_TITLE = getLocalizedMessage("OFFSET_ERROR_TITLE", messages); //$NON-NLS-1$
    OFFSET_WARNING_DESCRIPTION = getLocalizedMessage("OFFSET_WARNING_DESCRIPTION", messages); //$NON-NLS-1$
    OFFSET_WARNING_TITLE = getLocalizedMessage("OFFSET_WARNING_TITLE", messages); //$NON-NLS-1$
}

private static final String getLocalizedMessage(String key, Properties messages) {
    String result = null;
    if (messages != null) {
	result = messages.getProperty(key);
    }
    // Builds a readable placeholder naming the key and this class, so the returned text is never
    // null.
    if (result == null) {
        StringBuilder sb = new StringBuilder();
        sb.append("Warning: Missing message for ");
        sb.append(key);
        sb.append(" in: ");
        sb.append(SectionRecordList_LS.class.getName());
        result = sb.toString();
    }
    return result;
  }
}
