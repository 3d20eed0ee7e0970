/*
 * Localised error texts, filled from the named bundle when the class loads.
 */
package com.belbelio.streamline.capture.astf;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.capture.astf.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.capture.astf.Messages"; //$NON-NLS-1$

    public static String Error_ASTF_Duplicate_ClusterId;
    public static String Error_ASTF_Duplicate_CoreId;

    static {
        // Each public String field gets the bundle entry of its own name.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
