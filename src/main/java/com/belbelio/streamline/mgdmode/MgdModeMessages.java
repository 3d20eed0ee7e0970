/*
 * Holds the texts shown by the graphics analyzer integration as public static strings. NLS fills
 * each field from the bundle named by BUNDLE_NAME when the class is first loaded.
 */
package com.belbelio.streamline.mgdmode;

import org.eclipse.osgi.util.NLS;

/**
 * The graphics analyzer integration's texts, loaded from MgdModeMessages.properties beside this class.
 */
public class MgdModeMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.mgdmode.MgdModeMessages"; //$NON-NLS-1$

    public static String ANALYZE_IN_MGD_TOOLTIP;
    public static String RUN_MGD_ACTION_CANNOT_GET_HOSTNAME;
    public static String RUN_MGD_ACTION_COULD_NOT_DETECT_HOST_VERSION;
    public static String RUN_MGD_ACTION_DAEMON_ERROR;
    public static String RUN_MGD_ACTION_DAEMON_TIMEOUT;
    public static String RUN_MGD_ACTION_NO_DAEMON_RUNNING;
    public static String RUN_MGD_ACTION_NO_EXE_FOUND;
    public static String RUN_MGD_ACTION_UNSUPPORTED_DAEMON_VERSION;
    public static String RUN_MGD_ACTION_UNSUPPORTED_HOST_VERSION_FOUND;
    public static String RUN_MGD_ACTION_UNSUPPORTED_HOST_VERSION_RUNNING;

    /**
     * Field names are matched to bundle keys, so renaming a field needs the same rename in the
     * properties file.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, MgdModeMessages.class);
    }

    /**
     * Only static fields are used, so no instance is ever created.
     */
    private MgdModeMessages()
    {
    }
}
