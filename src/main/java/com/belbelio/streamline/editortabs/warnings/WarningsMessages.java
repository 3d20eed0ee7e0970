/*
 * Holds the single text of the warnings badge and popup, filled by Eclipse NLS from the bundle
 * named by BUNDLE_NAME when the class loads.
 */
package com.belbelio.streamline.editortabs.warnings;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the warnings badge and popup.
 */
public class WarningsMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.warnings.WarningsMessages"; //$NON-NLS-1$

    public static String WARNINGS_TOOLTIP;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, WarningsMessages.class);
    }

    private WarningsMessages()
    {
    }
}
