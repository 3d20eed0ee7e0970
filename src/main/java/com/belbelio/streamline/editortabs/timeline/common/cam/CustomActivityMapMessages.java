/*
 * Holds the texts of the activity maps. NLS fills each public static field from the key with the
 * same name in the bundle when the class loads.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline's custom activity maps.
 */
public class CustomActivityMapMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.common.cam.CustomActivityMapMessages"; //$NON-NLS-1$

    public static String DURATION;
    public static String INITIATED;
    public static String ITEMS;
    public static String LINK_DURATION;
    public static String MORE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, CustomActivityMapMessages.class);
    }

    /**
     * The constructor is private so the class is never instantiated; only its static fields are
     * used.
     */
    private CustomActivityMapMessages()
    {
    }
}
