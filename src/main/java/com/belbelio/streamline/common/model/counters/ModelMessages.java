/*
 * Supplies the display texts of the counter model, such as the presentation names that
 * GraphRenderingType and SeriesComposition give their constants, loaded into its public fields
 * when the class first initializes.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the counter model.
 */
public class ModelMessages extends NLS
{
    /**
     * Names the properties bundle beside this class; its keys must equal the field names below.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.model.counters.ModelMessages"; //$NON-NLS-1$

    public static String CounterClass_ABSOLUTE;
    public static String CounterClass_ACTIVITY;
    public static String CounterClass_CONSTANT;
    public static String CounterClass_DELTA;
    public static String CounterClass_INCIDENT;
    public static String CounterDisplay_ACCUMULATE;
    public static String CounterDisplay_AVERAGE;
    public static String CounterDisplay_HERTZ;
    public static String CounterDisplay_MAXIMUM;
    public static String CounterDisplay_MINIMUM;
    public static String GraphRenderingType_BAR;
    public static String GraphRenderingType_FILLED;
    public static String GraphRenderingType_HEATMAP;
    public static String GraphRenderingType_LINE;
    public static String SeriesComposition_LOG10;
    public static String SeriesComposition_OVERLAY;
    public static String SeriesComposition_STACKED;
    public static String SeriesComposition_VISUAL_ANNOTATION;
    public static String UNNAMED;

    static
    {
        // Runs before any enum constant reads a field, since that first read initializes this
        // class.
        NLS.initializeMessages(BUNDLE_NAME, ModelMessages.class);
    }

    private ModelMessages()
    {
    }
}
