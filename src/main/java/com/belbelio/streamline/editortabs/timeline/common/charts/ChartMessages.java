/*
 * Holds the chart texts in public static String fields, filled by Eclipse NLS. The static
 * initializer runs when the class is first used and loads the properties bundle named by
 * BUNDLE_NAME. It assigns each field the value of the key with the same name.
 */
package com.belbelio.streamline.editortabs.timeline.common.charts;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline's charts.
 */
public class ChartMessages extends NLS
{
    /**
     * Base name of the properties file on the class path; locale-specific variants are looked up
     * alongside it.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.common.charts.ChartMessages"; //$NON-NLS-1$

    /**
     * These fields must stay public, static and non-final, and each name must match a bundle key
     * exactly, because NLS assigns them by reflection.
     */
    public static String ALWAYS_REMOVE_WITHOUT_ASKING;
    public static String CHART_CONFIGURATION_TOOLTIP;
    public static String DISCLOSURE_CLOSED_TOOLTIP;
    public static String DISCLOSURE_OPEN_TOOLTIP;
    public static String HIDDEN;
    public static String MORE;
    public static String MOVE_CHART_TO_BOTTOM;
    public static String MOVE_CHART_TO_TOP;
    public static String REMOVE_CHART_QUESTION;
    public static String REMOVE_CHART_TITLE;
    public static String SERIES_DESCRIPTION_TITLE;
    public static String SERIES_IS_FILTERED;
    public static String SERIES_UNIT;
    public static String SERIES_WARNING;
    public static String UNKNOWN;
    public static String VISUAL_ANNOTATION_NOT_VISIBLE_IN_LIVE;
    public static String ADD_SERIES;
    public static String CHART_TITLE;
    public static String NEW_SERIES;
    public static String OPEN_HEAT_MAP_LINES;
    public static String REMOVE_SERIES;
    public static String SERIES_EXPRESSION;
    public static String SERIES_NAME;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, ChartMessages.class);
    }

    /**
     * Private so the holder is never instantiated; only its static fields are used.
     */
    private ChartMessages()
    {
    }
}
