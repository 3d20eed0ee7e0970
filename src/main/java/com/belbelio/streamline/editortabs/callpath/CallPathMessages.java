/*
 * Holds the texts of the call paths tab. When the class is first used, NLS fills each public
 * static String field from the bundle named below, matching keys to field names. A renamed field
 * therefore needs its key renamed in the bundle too.
 */
package com.belbelio.streamline.editortabs.callpath;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the call paths tab.
 */
public class CallPathMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.callpath.CallPathMessages"; //$NON-NLS-1$

    public static String FILTER;
    public static String FILTER_TOOLTIP;
    public static String FORMAT_CUMULATIVE_PERCENT_DESCRIPTION;
    public static String NA;
    public static String REMAINDER;
    public static String SAMPLES_FORMAT;
    public static String SAMPLES_TOOLTIP;
    public static String SELECT;
    public static String TOGGLE_CALLPATH_GROUPS_ACTION;
    public static String TOP_LINKS;
    public static String TOTAL_TOOLTIP;
    public static String TOGGLE_FILTER_CALL_STACKS_ACTION;
    public static String TOGGLE_FILTER_KERNEL_ADDRESSES_ACTION;
    public static String TOGGLE_USE_INLINES_ACTION;
    public static String TOGGLE_CALLPATH_TOTALS_ACTION;
    public static String COLUMN_NAME;
    public static String COLUMN_NAME_TOOLTIP;
    public static String COLUMN_SELF;
    public static String COLUMN_SELF_TOOLTIP;
    public static String COLUMN_TOTAL;
    public static String COLUMN_TOTAL_TOOLTIP;
    public static String COLUMN_FUNCTION;
    public static String COLUMN_FUNCTION_TOOLTIP;
    public static String COLUMN_SAMPLES;
    public static String COLUMN_SAMPLES_TOOLTIP;

    static
    {
        // Runs once at class load, before any field is read; until then every field is null.
        NLS.initializeMessages(BUNDLE_NAME, CallPathMessages.class);
    }

    /**
     * The private constructor keeps the class from being instantiated elsewhere; it only carries
     * static fields.
     */
    private CallPathMessages()
    {
    }
}
