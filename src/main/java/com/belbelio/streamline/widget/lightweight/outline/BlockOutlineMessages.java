/*
 * Public static String fields receive the texts whose keys match their names when
 * NLS.initializeMessages runs at class load, using the bundle named by BUNDLE_NAME.
 */
package com.belbelio.streamline.widget.lightweight.outline;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this package, loaded from BlockOutlineMessages.properties beside this class.
 */
public class BlockOutlineMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.widget.lightweight.outline.BlockOutlineMessages"; //$NON-NLS-1$

    public static String CLOSE;
    public static String MORE;
    public static String OPEN;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, BlockOutlineMessages.class);
    }

    private BlockOutlineMessages()
    {
    }
}
