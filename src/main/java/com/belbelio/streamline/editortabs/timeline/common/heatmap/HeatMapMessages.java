/*
 * Eclipse NLS fills the public static fields with the heat map's display strings from the
 * properties bundle named by BUNDLE_NAME, matching each key to a field of the same name.
 */
package com.belbelio.streamline.editortabs.timeline.common.heatmap;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline's heat map.
 */
public class HeatMapMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.common.heatmap.HeatMapMessages"; //$NON-NLS-1$

    public static String DORMANT;
    public static String EXITED;
    public static String HAS_ANNOTATION;
    public static String IS_ANNOTATION;
    public static String MORE;
    public static String NO_TITLE;
    public static String WAIT_CONTENTION;
    public static String WAIT_DEBUG;
    public static String WAIT_EVENT;
    public static String WAIT_IO;

    static
    {
        // Runs once, when the class loads, before any field can be read; a field with no matching
        // key gets no text from the bundle.
        NLS.initializeMessages(BUNDLE_NAME, HeatMapMessages.class);
    }

    /**
     * Private, since only the static fields are used.
     */
    private HeatMapMessages()
    {
    }
}
