/*
 * Holds the user-visible texts of the chart templates as public static fields. Eclipse NLS fills
 * them from a properties bundle once, when the class is first loaded.
 */
package com.belbelio.streamline.editortabs.timeline.common.templates;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the timeline's chart templates.
 */
public class TemplatesMessages extends NLS
{
    /**
     * Base name of the properties file that NLS reads. It matches this class's fully qualified
     * name, so the file sits in the same package as the class.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.timeline.common.templates.TemplatesMessages"; //$NON-NLS-1$

    /**
     * Each field is filled from the bundle key spelled exactly like its name. A field with no
     * matching key gets an NLS missing-message placeholder instead of its text.
     */
    public static String ADD_NOTICE;
    public static String ALWAYS;
    public static String BUILT_IN_TEMPLATES;
    public static String CANCEL;
    public static String CAPTURE;
    public static String CAPTURED_TEMPLATES;
    public static String DEFAULT;
    public static String DEFAULT_EMPTY;
    public static String DELETE;
    public static String DELETE_MESSAGE;
    public static String EXISTS;
    public static String INSTALL_AND_LOAD;
    public static String INVALID_FILE_NAME;
    public static String NAME;
    public static String NEW_NAME;
    public static String RENAME;
    public static String RENAME_MESSAGE;
    public static String SAVE;
    public static String SAVE_AS;
    public static String SELECTED_TEMPLATES;
    public static String SERIES_SUPPORTED;
    public static String TARGET;
    public static String TEMPLATE_TOOLTIP;
    public static String UNABLE_TO_LOAD;
    public static String UNABLE_TO_RENAME;
    public static String USER_TEMPLATES;
    public static String REMOVE_CHARTS_MESSAGE;
    public static String REMOVE_CHARTS_TITLE;

    /**
     * Runs once on class load, before any field can be read.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, TemplatesMessages.class);
    }

    private TemplatesMessages()
    {
    }
}
