/*
 * Holds the application's texts as static fields, each filled at class load by NLS from the
 * bundle, matching field name to key; the private constructor stops instances.
 */
package com.belbelio.streamline.application;

import org.eclipse.osgi.util.NLS;

/**
 * The application's texts, loaded from PluginMessages.properties beside this class.
 */
public class PluginMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.application.PluginMessages"; //$NON-NLS-1$

    /**
     * Each name must equal a key in the properties file exactly, or NLS cannot fill it.
     */
    public static String ANALYZE;
    public static String CANCELED;
    public static String CANCELED_TEXT;
    public static String ERROR;
    public static String FIRST_RUN_MESSAGEBOX_MESSAGE;
    public static String FIRST_RUN_MESSAGEBOX_TITLE;
    public static String MENU_FILE;
    public static String MENU_HELP;
    public static String MENU_WINDOW;
    public static String TITLE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, PluginMessages.class);
    }

    private PluginMessages()
    {
    }
}
