/*
 * Holds the warning texts shown on chart series. When the class initialises, NLS fills each public
 * static String field from the bundle named by BUNDLE_NAME, matching keys to field names. The
 * private constructor stops the class from being instantiated.
 */
package com.belbelio.streamline.model.chart;

import org.eclipse.osgi.util.NLS;

/**
 * Warnings shown on chart series.
 */
public class ChartModelMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.model.chart.ChartModelMessages"; //$NON-NLS-1$

    public static String INCOMPATIBLE_DISPLAY;
    public static String INVALID_EXPRESSION;
    public static String MISSING_SOURCES;
    public static String DUMMY_SOURCES;
    public static String NO_COUNTER_AVAILABLE_SOURCES;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, ChartModelMessages.class);
    }

    private ChartModelMessages()
    {
    }
}
