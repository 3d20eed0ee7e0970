/*
 * Holds the timeline tab's user-visible texts as public static string fields, filled once when the
 * class is loaded. The timeline's toolbar, actions and dialogs read the fields directly.
 */
package com.belbelio.streamline.editortabs.timeline;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline tab.
 */
public class TimelineMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.TimelineMessages"; //$NON-NLS-1$

    /**
     * Each field name must equal a key in the bundle named by BUNDLE_NAME, because the fields are
     * bound to their texts by name.
     */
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
    public static String DURATION_TOOLTIP;
    public static String POSITION_TOOLTIP;
    public static String MODE_HEAT;
    public static String MODE_CORE;
    public static String MODE_CLUSTER;
    public static String MODE_PROCESSES;
    public static String MODE_SAMPLES;
    public static String MODE_IMAGES;
    public static String PROCESS_FILTER;
    public static String PROCESS_FILTER_TOOLTIP;
    public static String CENTER_ON_CSM;
    public static String RESET_CALIPERS;
    public static String NEW_CHART;
    public static String NEW_CHART_TITLE;
    public static String EXPORT_HEATMAP_MESSAGE;
    public static String SET_CALIPERS_TO_CSM;

    static
    {
        // NLS.initializeMessages loads the bundle and gives each public static String field the
        // text whose key matches its name.
        NLS.initializeMessages(BUNDLE_NAME, TimelineMessages.class);
    }

    /**
     * The private constructor keeps other classes from creating instances; the fields are only
     * used statically.
     */
    private TimelineMessages()
    {
    }
}
