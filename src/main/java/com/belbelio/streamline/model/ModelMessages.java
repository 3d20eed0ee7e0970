/*
 * Holds the model's translatable texts; NLS fills each public static field with the bundle message
 * whose key matches the field's name.
 */
package com.belbelio.streamline.model;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the analysis model.
 */
public class ModelMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.model.ModelMessages"; //$NON-NLS-1$

    public static String LOADING_DATA;
    public static String UNABLE_TO_LOAD;
    public static String UNNAMED;
    public static String STATE_FILE_MISSING;
    public static String STATE_VERSION_TOO_OLD;
    public static String STATE_VERSION_TOO_NEW;
    public static String RECOMPUTING;

    static
    {
        // Runs once, when the class is first used, so the fields are set before anything reads
        // them.
        NLS.initializeMessages(BUNDLE_NAME, ModelMessages.class);
    }

    private ModelMessages()
    {
    }
}
