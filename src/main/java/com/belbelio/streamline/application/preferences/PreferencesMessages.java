/*
 * Static texts for the preference page and the capture-name default, filled by NLS from the bundle
 * named BUNDLE_NAME when the class first loads; each public field is matched by its name to a key
 * in that bundle.
 */
package com.belbelio.streamline.application.preferences;

import org.eclipse.osgi.util.NLS;

/**
 * The preferences' texts, loaded from PreferencesMessages.properties beside this class.
 */
public class PreferencesMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.application.preferences.PreferencesMessages"; //$NON-NLS-1$

    public static String ADB_PATH;
    public static String ANALYTICS_ENABLED;
    public static String CHOOSE_FOLDER;
    public static String DATA_LOCATIONS;
    public static String DEFAULT_CAPTURE_NAME;
    public static String RETRIEVE_IMAGES;
    public static String SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG;
    public static String SHOW_REMOVE_CHART_CONFIRM_DIALOG;
    public static String SOURCE_SEARCH_PATHS;
    public static String TARGET_SETUP_SCRIPT_PATH;
    public static String THEME;
    public static String THEME_DARK;
    public static String THEME_LIGHT;
    public static String TOGGLE_STATE_LABEL;

    static
    {
        // Runs once, on class load; a field whose key is missing from the bundle gets a
        // placeholder message instead of staying null.
        NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
    }

    private PreferencesMessages()
    {
    }
}
