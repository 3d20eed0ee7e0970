/*
 * Holds the landing page's texts as static strings that NLS fills in when the class is first
 * loaded, from the bundle named by BUNDLE_NAME, matching each public field to the key of that
 * name.
 */
package com.belbelio.streamline.application.views;

import org.eclipse.osgi.util.NLS;

/**
 * Texts loaded from LandingPageMessages.properties beside this class.
 */
public class LandingPageMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.application.views.LandingPageMessages"; //$NON-NLS-1$

    public static String OPEN_FOLDER;
    public static String OPEN_FOLDER_MESSAGE;
    public static String IMPORT_EXAMPLES;
    public static String PREFERENCES;
    public static String HELP;
    public static String LOCATIONS;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, LandingPageMessages.class);
    }

    private LandingPageMessages()
    {
    }
}
