/*
 * Holds the editor tabs' translatable texts. When the class is first used, NLS fills each public
 * static String field from the bundle, matching keys to field names.
 */
package com.belbelio.streamline.editortabs;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the editor tabs package.
 */
public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.Messages"; //$NON-NLS-1$

    public static String Badges_EBS_TOOLTIP;
    public static String ProcessingDialog_DIALOG_TITLE;
    public static String ProcessingDialog_MESSAGE;
    public static String ProcessingDialog_TITLE;
    public static String LoaderTab_CAPTURE_MISSING;
    public static String LoaderTab_CAPTURE_NEEDS_ANALYZING;

    static
    {
        // Runs once at class load, before any field is read.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
