/*
 * Holds this package's translatable texts as static strings. NLS fills each public field at class
 * load from the bundle named by BUNDLE_NAME, matching field names to keys.
 */
package com.belbelio.streamline.widget.outline;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this package, loaded from OutlineMessages.properties beside this class.
 */
public class OutlineMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.widget.outline.OutlineMessages"; //$NON-NLS-1$

    public static String COLLAPSE_ALL;
    public static String COLLAPSE_SELECTED;
    public static String COPY;
    public static String EXPAND_ALL;
    public static String EXPAND_SELECTED;
    public static String MORE;
    public static String RESET_COLUMNS;
    public static String SELECT_ALL;
    public static String SHOW_ALL_COLUMNS;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, OutlineMessages.class);
    }

    /**
     * Private, so the class is used only through its static fields.
     */
    private OutlineMessages()
    {
    }
}
