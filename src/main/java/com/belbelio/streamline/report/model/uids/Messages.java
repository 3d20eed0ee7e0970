/*
 * Loads the text shown for an unresolved process or thread name from the messages bundle when the
 * class loads.
 */
package com.belbelio.streamline.report.model.uids;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the process and thread identifiers.
 */
public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.report.model.uids.messages"; //$NON-NLS-1$

    public static String NonUniqueId_UNRESOLVED;

    /**
     * NLS fills each public static String field from the bundle key of the same name.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
