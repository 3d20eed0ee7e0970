package com.belbelio.streamline.application.actions;

import org.eclipse.osgi.util.NLS;

/**
 * The actions' texts, loaded from ActionsMessages.properties beside this class.
 */
public class ActionsMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.application.actions.ActionsMessages"; //$NON-NLS-1$

    public static String MEMORY_MONITOR;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, ActionsMessages.class);
    }

    private ActionsMessages()
    {
    }
}
