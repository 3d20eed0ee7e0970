/*
 * Binds the example-import texts by field name from the bundle named by BUNDLE_NAME when the class
 * is first used.
 */
package com.belbelio.streamline.wizard.import_examples;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the import examples wizard.
 */
public class ImportExamplesMessages extends NLS {
    /**
     * Dotted base name of the properties bundle.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.wizard.import_examples.ImportExamplesMessages"; //$NON-NLS-1$

    public static String WINDOW_TITLE;
    public static String PAGE_TITLE;
    public static String PAGE_DESCRIPTION;
    public static String EXAMPLES_LABEL;
    public static String DESTINATION_LABEL;
    public static String BROWSE;
    /**
     * A pattern taking the examples folder path.
     */
    public static String NO_EXAMPLES;
    public static String NO_SELECTION;
    public static String NO_DESTINATION;
    /**
     * A pattern taking the example and the destination folder.
     */
    public static String COPY_FAILED;

    static {
        NLS.initializeMessages(BUNDLE_NAME, ImportExamplesMessages.class);
    }

    private ImportExamplesMessages() {
    }
}
