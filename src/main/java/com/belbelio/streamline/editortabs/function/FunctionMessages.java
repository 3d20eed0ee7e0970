/*
 * Holds the functions tab's texts: when the class is loaded, NLS.initializeMessages fills each
 * public static String field from the bundle named by BUNDLE_NAME, using the field's name as its
 * key.
 */
package com.belbelio.streamline.editortabs.function;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the functions tab.
 */
public class FunctionMessages extends NLS
{
    /**
     * Must match the bundle's resource path, or the fields will not get their texts.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.function.FunctionMessages"; //$NON-NLS-1$

    /**
     * Each field name must equal a key in the bundle; a field without a matching key does not get
     * a text from it.
     */
    public static String FILTER;
    public static String FILTER_TOOLTIP;
    public static String FORMAT;
    public static String NA;
    public static String SAMPLES_TOOLTIP;
    public static String TOTAL_TOOLTIP;
    public static String TOP_LINKS_BY_SELF;
    public static String TOP_LINKS_BY_TOTAL;
    public static String FORMAT_SELF_VALUE_PERCENT_TITLE;
    public static String FORMAT_SELF_VALUE_PERCENT_DESCRIPTION;
    public static String FORMAT_SELF_PERCENT_TITLE;
    public static String FORMAT_SELF_PERCENT_DESCRIPTION;
    public static String FORMAT_SELF_VALUE_TITLE;
    public static String FORMAT_SELF_VALUE_DESCRIPTION;
    public static String FORMAT_CUMULATIVE_VALUE_PERCENT_TITLE;
    public static String FORMAT_CUMULATIVE_VALUE_PERCENT_DESCRIPTION;
    public static String FORMAT_CUMULATIVE_PERCENT_TITLE;
    public static String FORMAT_CUMULATIVE_PERCENT_DESCRIPTION;
    public static String FORMAT_CUMULATIVE_VALUE_TITLE;
    public static String FORMAT_CUMULATIVE_VALUE_DESCRIPTION;
    public static String COLUMN_FUNCTION;
    public static String COLUMN_FUNCTION_TOOLTIP;
    public static String COLUMN_SELF;
    public static String COLUMN_SELF_TOOLTIP;
    public static String COLUMN_TOTAL;
    public static String COLUMN_TOTAL_TOOLTIP;
    public static String COLUMN_INSTANCES;
    public static String COLUMN_INSTANCES_TOOLTIP;

    /**
     * Runs once, on first use of the class, so the fields are filled before any code can read
     * them.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, FunctionMessages.class);
    }

    /**
     * Only the static fields are used, so no instance is ever created.
     */
    private FunctionMessages()
    {
    }
}
