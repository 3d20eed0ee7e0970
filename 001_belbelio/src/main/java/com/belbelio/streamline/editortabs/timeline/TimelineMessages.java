package com.belbelio.streamline.editortabs.timeline;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline tab.
 */
public class TimelineMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.TimelineMessages"; //$NON-NLS-1$

    public static String BOOKMARK_TOGGLE;
    public static String CYCLE_THEME;
    public static String EXPORT;
    public static String EXPORTING_HEATMAP_JOB_TITLE;
    public static String EXPORT_TIMELINE_MESSAGE;
    public static String EXPORT_TIMELINE_TITLE;
    public static String EXPORT_TIMELINE_TOOLTIP;
    public static String SELECT_IN_LOG;
    public static String ZOOM_IN;
    public static String ZOOM_OUT;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, TimelineMessages.class);
    }

    private TimelineMessages()
    {
    }
}
