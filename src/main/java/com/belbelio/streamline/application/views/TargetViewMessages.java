/*
 * Holds the target view's labels, tooltips and status texts as static strings that NLS assigns
 * when the class is first loaded, from the bundle named by BUNDLE_NAME, matching each public field
 * to the key of the same name.
 */
package com.belbelio.streamline.application.views;

import org.eclipse.osgi.util.NLS;

/**
 * Texts loaded from TargetViewMessages.properties beside this class.
 */
public class TargetViewMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.application.views.TargetViewMessages"; //$NON-NLS-1$

    public static String ADDRESS;
    public static String ADDRESS_TOOLTIP;
    public static String APPLY;
    public static String ANDROID_DEVICES;
    public static String REFRESH;
    public static String INVALID_ADDRESS;
    public static String NO_ADB;
    public static String NO_DEVICES;
    public static String FOUND_TARGETS;
    public static String COUNTERS;
    public static String CAPTURE_OPTIONS;
    public static String SSH;
    public static String START_CAPTURE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, TargetViewMessages.class);
    }

    /**
     * Private, since the class only holds static texts and is never instantiated.
     */
    private TargetViewMessages()
    {
    }
}
