/*
 * When the class loads, NLS.initializeMessages fills each public static String field with the
 * bundle entry whose key matches its name, e.g. InvalidVersionException_LIVE_NOT_CURRENT.
 */
package com.belbelio.streamline.common.model;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the shared model.
 */
public class CommonModelMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.model.CommonModelMessages"; //$NON-NLS-1$

    public static String InvalidVersionException_LIVE_NOT_CURRENT;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, CommonModelMessages.class);
    }

    private CommonModelMessages()
    {
    }
}
