/*
 * Holds the log tab's texts, filled from the bundle named by BUNDLE_NAME when the class loads,
 * with each field name used as its key.
 */
package com.belbelio.streamline.editortabs.log;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the log tab.
 */
public class LogMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.log.LogMessages"; //$NON-NLS-1$

    public static String DELTA_TOOLTIP;
    public static String EMPTY_MSG;
    public static String NA;
    public static String TOTAL_TOOLTIP;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }

    private LogMessages()
    {
    }
}
