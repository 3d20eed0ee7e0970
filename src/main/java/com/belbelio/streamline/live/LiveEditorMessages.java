/*
 * Holds the live editor's texts. The static block has NLS fill each public static String field
 * from the bundle entry with the same key when the class is first used.
 */
package com.belbelio.streamline.live;

import org.eclipse.osgi.util.NLS;

/**
 * The live editor's texts, loaded from LiveEditorMessages.properties beside this class.
 */
public class LiveEditorMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.live.LiveEditorMessages"; //$NON-NLS-1$

    public static String CAPTURING;
    public static String CHART;
    public static String CAPTURING_FOR;
    public static String CONNECTING;
    public static String DISCARD;
    public static String ELAPSED;
    public static String ENDED;
    public static String SERIES;
    public static String STOP;
    public static String VALUE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, LiveEditorMessages.class);
    }

    /**
     * Private, so the class serves only as a holder of static texts.
     */
    private LiveEditorMessages()
    {
    }
}
