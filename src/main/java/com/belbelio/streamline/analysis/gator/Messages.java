/*
 * Holds this package's message texts as static String fields, which NLS fills from a resource
 * bundle when the class loads.
 */
package com.belbelio.streamline.analysis.gator;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.analysis.gator.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.analysis.gator.Messages"; //$NON-NLS-1$

    public static String DUPLICATE_KEY_ERROR;
    public static String INVALID_KEY_ERROR;
    public static String MISSING_SPE_ID_ERROR;
    public static String MISSING_SPE_KEY_ERROR;

    static {
        // Each field gets the bundle entry whose key matches its name.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
