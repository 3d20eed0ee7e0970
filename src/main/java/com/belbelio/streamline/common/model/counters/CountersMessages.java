/*
 * Supplies error texts for counter descriptions, loaded into its public fields when the class
 * first initializes.
 */
package com.belbelio.streamline.common.model.counters;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the errors in counter descriptions.
 */
public class CountersMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.common.model.counters.CountersMessages"; //$NON-NLS-1$

    public static String INVALID_NUMBER;
    public static String MISSING_COUNTER;

    static
    {
        // Each field takes the bundle entry whose key equals its name.
        NLS.initializeMessages(BUNDLE_NAME, CountersMessages.class);
    }

    private CountersMessages()
    {
    }
}
