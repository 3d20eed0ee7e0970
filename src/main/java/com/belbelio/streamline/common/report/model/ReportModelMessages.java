/*
 * Holds the labels of the four resolution modes, filled from the bundle named after this class
 * when the class first loads.
 */
package com.belbelio.streamline.common.report.model;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the report model.
 */
public class ReportModelMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.report.model.ReportModelMessages"; //$NON-NLS-1$

    public static String ResolutionMode_HIGH;
    public static String ResolutionMode_NORMAL;
    public static String ResolutionMode_SUMMARY;
    public static String ResolutionMode_ULTRAHIGH;

    static
    {
        // Assigns each public static String field the bundle entry whose key matches the field
        // name.
        NLS.initializeMessages(BUNDLE_NAME, ReportModelMessages.class);
    }

    private ReportModelMessages()
    {
    }
}
