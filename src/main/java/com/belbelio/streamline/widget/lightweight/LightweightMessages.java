/*
 * Holds the package's user-visible texts as static strings that NLS fills from the resource
 * bundle.
 */
package com.belbelio.streamline.widget.lightweight;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this package, loaded from LightweightMessages.properties beside this class.
 */
public class LightweightMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.widget.lightweight.LightweightMessages"; //$NON-NLS-1$

    public static String CONTENT_PROPOSAL;
    public static String COPY;
    public static String CUT;
    public static String PASTE;
    public static String SELECT_ALL;

    static
    {
        // NLS assigns each public static String field the bundle entry whose key matches its name.
        NLS.initializeMessages(BUNDLE_NAME, LightweightMessages.class);
    }

    private LightweightMessages()
    {
    }
}
