/*
 * Holds the texts of the table export as public static fields. The static block has Eclipse NLS
 * fill each field from the properties bundle named by BUNDLE_NAME, matching keys to field names,
 * when the class is first used. The private constructor keeps the class from being made.
 */
package com.belbelio.streamline.editortabs.report;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the table export.
 */
public class ReportMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.report.ReportMessages"; //$NON-NLS-1$

    public static String EXPORT_ALL_COLUMNS;
    public static String EXPORT_ALL_COLUMNS_TOOLTIP;
    public static String EXPORT_ALL_ROWS;
    public static String EXPORT_ALL_ROWS_TOOLTIP;
    public static String EXPORT_ONLY_SELECTED_COLUMNS;
    public static String EXPORT_SELECTED_COLUMNS_TOOLTIP;
    public static String EXPORT_SELECTED_ROWS_AND_THEIR_CHILD_ROWS;
    public static String EXPORT_SELECTED_ROWS_TOOLTIP;
    public static String MESSAGE;
    public static String MUST_SELECT_A_COLUMN;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, ReportMessages.class);
    }

    private ReportMessages()
    {
    }
}
