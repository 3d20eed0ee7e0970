/*
 * Holds this package's texts as static fields; the static block fills each field at class load
 * from the bundle named by BUNDLE_NAME, matching field names to keys.
 */
package com.belbelio.streamline.analysis.session;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.analysis.session.
 */
public class SessionMessages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.analysis.session.SessionMessages"; //$NON-NLS-1$

    public static String DIALOG_TITLE;
    public static String DIALOG_MESSAGE;
    public static String TASK_COPYING_DEFAULT_IMAGES;
    public static String TASK_DOWNLOADING_FROM_TARGET;

    static {
        NLS.initializeMessages(BUNDLE_NAME, SessionMessages.class);
    }

    private SessionMessages() {
    }
}
