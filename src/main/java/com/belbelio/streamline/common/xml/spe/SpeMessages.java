/*
 * Holds the SPE configuration's user texts; NLS loads them from the SpeMessages bundle into the
 * public static fields when the class is first used.
 */
package com.belbelio.streamline.common.xml.spe;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the SPE configuration.
 */
public class SpeMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.xml.spe.SpeMessages"; //$NON-NLS-1$

    /**
     * Each field is filled from the bundle key with the same name.
     */
    public static String MISSING_ID;
    public static String UNKNOWN_ID;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, SpeMessages.class);
    }

    private SpeMessages()
    {
    }
}
