/*
 * Holds the default capture name, filled from the message bundle that shares this class's name
 * when the class loads.
 */
package com.belbelio.streamline.common.preferences;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the shared preferences.
 */
public class CommonPreferencesMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.preferences.CommonPreferencesMessages"; //$NON-NLS-1$

    public static String DEFAULT_CAPTURE_NAME;

    static
    {
        // Assigns each public static String field its value from the bundle.
        NLS.initializeMessages(BUNDLE_NAME, CommonPreferencesMessages.class);
    }

    private CommonPreferencesMessages()
    {
    }
}
