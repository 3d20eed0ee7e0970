/*
 * Resolves twenty-one message strings for session processing once, when the class is initialised,
 * from properties resources stored beside the class. The base file is read first, and each locale
 * file found after it is layered on top, so lookups fall from the most specific locale down to the
 * default. Every field gets a value: a key absent from every loaded file yields a warning text
 * naming the key and this class. Some fields are public, and the rest are package-private.
 */
package com.belbelio.streamline.analysis.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class SessionProcessor_LS {
  /**
   * Each static final field here must be assigned exactly once in the static block below, so
   * adding a message needs both a field and a getLocalizedMessage call with the matching key.
   */
  public static final String CANARY_ERROR;
  public static final String COMMUNITY_COUNTERS_DESCRIPTION;
  public static final String COMMUNITY_COUNTERS_TITLE;
  public static final String COMMUNITY_EBS_DESCRIPTION;
  public static final String COMMUNITY_EBS_TITLE;
  static final String COMMUNITY_ENERGY_METER_COUNTERS;
  public static final String FAILED_TO_CREATE_CAPTURE;
  public static final String FAILED_TO_CREATE_REPORT;
  public static final String FAILED_TO_DELETE_CAPTURE;
  static final String GENERATE_FAILURE;
  public static final String INVALID_SUMMARY_FRAME;
  static final String LIVE_NON_STREAMING_ERROR;
  static final String LIVE_NO_SAMPLE_RATE_ERROR;
  static final String LIVE_VERSION_ERROR;
  static final String MULTIPLE_MATCHING_NAMES;
  static final String NO_APC_DATA;
  static final String ONLY_ONE_IMAGE_PERMITTED;
  static final String PMU_NOT_CONFIGURED_DESCRIPTION;
  static final String PMU_NOT_CONFIGURED_TITLE;
  public static final String TRACE_ERROR;
  public static final String TRACE_ERROR_IN;

  static {
    String localeName = Locale.getDefault().toString();
    ArrayList<String> bundleNames = new ArrayList<String>(4);
    // Each pass prepends a suffix, so "de_DE" ends as "_de.properties" followed by
    // "_de_DE.properties", general before specific.
    while (true) {
      bundleNames.add(
          0, "_" //NON-NLS-1$
              + localeName
              + ".properties"); //NON-NLS-1$
      int ix = localeName.lastIndexOf('_');
      if (ix == -1) {
        break;
      }
      localeName = localeName.substring(0, ix);
    }
    // make sure that the default translations are always first
    bundleNames.add(0, ".properties"); //NON-NLS-1$

    // Resources are looked up by the class's path. For example, ".properties" resolves to
    // com/belbelio/streamline/analysis/session/SessionProcessor_LS.properties.
    String classloc = SessionProcessor_LS.class.getName().replace('.', '/');
    ClassLoader loader = SessionProcessor_LS.class.getClassLoader();
    Properties lastProps = null;
    for (String bname : bundleNames) {
      String bundleLoc = classloc + bname;
      InputStream is;
      // A class loaded by the bootstrap loader reports a null loader, hence the fallback to the
      // system class loader.
      if (loader != null) {
        is = loader.getResourceAsStream(bundleLoc);
      } else {
        is = ClassLoader.getSystemResourceAsStream(bundleLoc);
      }
      if (is != null) {
        try {
          // The new layer takes the previous layer as its defaults, so getProperty searches this
          // layer first and then the earlier ones.
          lastProps = new Properties(lastProps);
          lastProps.load(is);
        } catch (IOException ex) {
          // A read error is only reported: lookup continues with whatever was loaded, and the
          // remaining files are still tried.
          System.err.println("Error: Unable to load resource bundle: " + bundleLoc); //NON-NLS-1$
        } finally {
          try {
            is.close();
          } catch (IOException e2) {
            // close failure is ignored
          }
        }
      }
    }
    // Without any resource the table is empty, and every field below gets the warning text.
    if (lastProps == null) {
      lastProps = new Properties();
    }
    // Keys are passed as literals and must match the property names in the files exactly, or the
    // field silently gets the warning text.
    CANARY_ERROR = getLocalizedMessage("CANARY_ERROR", lastProps); //NON-NLS-1$
    COMMUNITY_COUNTERS_DESCRIPTION =
        getLocalizedMessage(
            "COMMUNITY_COUNTERS_DESCRIPTION", lastProps); //NON-NLS-1$
    COMMUNITY_COUNTERS_TITLE =
        getLocalizedMessage("COMMUNITY_COUNTERS_TITLE", lastProps); //NON-NLS-1$
    COMMUNITY_EBS_DESCRIPTION =
        getLocalizedMessage("COMMUNITY_EBS_DESCRIPTION", lastProps); //NON-NLS-1$
    COMMUNITY_EBS_TITLE =
        getLocalizedMessage("COMMUNITY_EBS_TITLE", lastProps); //NON-NLS-1$
    COMMUNITY_ENERGY_METER_COUNTERS =
        getLocalizedMessage(
            "COMMUNITY_ENERGY_METER_COUNTERS", lastProps); //NON-NLS-1$
    FAILED_TO_CREATE_CAPTURE =
        getLocalizedMessage("FAILED_TO_CREATE_CAPTURE", lastProps); //NON-NLS-1$
    FAILED_TO_CREATE_REPORT =
        getLocalizedMessage("FAILED_TO_CREATE_REPORT", lastProps); //NON-NLS-1$
    FAILED_TO_DELETE_CAPTURE =
        getLocalizedMessage(
            "FAILED_TO_DELETE_CAPTURE", lastProps); //NON-NLS-1$
    GENERATE_FAILURE = getLocalizedMessage("GENERATE_FAILURE", lastProps); //NON-NLS-1$
    INVALID_SUMMARY_FRAME =
        getLocalizedMessage("INVALID_SUMMARY_FRAME", lastProps); //NON-NLS-1$
    LIVE_NON_STREAMING_ERROR =
        getLocalizedMessage(
            "LIVE_NON_STREAMING_ERROR", lastProps); //NON-NLS-1$
    LIVE_NO_SAMPLE_RATE_ERROR =
        getLocalizedMessage(
            "LIVE_NO_SAMPLE_RATE_ERROR", lastProps); //NON-NLS-1$
    LIVE_VERSION_ERROR =
        getLocalizedMessage("LIVE_VERSION_ERROR", lastProps); //NON-NLS-1$
    MULTIPLE_MATCHING_NAMES =
        getLocalizedMessage(
            "MULTIPLE_MATCHING_NAMES", lastProps); //NON-NLS-1$
    NO_APC_DATA = getLocalizedMessage("NO_APC_DATA", lastProps); //NON-NLS-1$
    ONLY_ONE_IMAGE_PERMITTED =
        getLocalizedMessage(
            "ONLY_ONE_IMAGE_PERMITTED", lastProps); //NON-NLS-1$
    PMU_NOT_CONFIGURED_DESCRIPTION =
        getLocalizedMessage(
            "PMU_NOT_CONFIGURED_DESCRIPTION", lastProps); //NON-NLS-1$
    PMU_NOT_CONFIGURED_TITLE =
        getLocalizedMessage("PMU_NOT_CONFIGURED_TITLE", lastProps); //NON-NLS-1$
    TRACE_ERROR = getLocalizedMessage("TRACE_ERROR", lastProps); //NON-NLS-1$
    TRACE_ERROR_IN = getLocalizedMessage("TRACE_ERROR_IN", lastProps); //NON-NLS-1$
  }

    private static final String getLocalizedMessage(
        String key, Properties properties) {
        // The default is a non-null warning string, so this method never returns null and a
        // missing translation shows up as readable text.
        return properties.getProperty(
            key,
            "Warning: Missing message for " //NON-NLS-1$
            + key
            + " in: " //NON-NLS-1$
                + SessionProcessor_LS.class.getName());
    }
}
