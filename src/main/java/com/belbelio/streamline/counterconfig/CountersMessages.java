/*
 * Holds the user-visible texts of the counter configuration UI. When the class is first used, NLS
 * fills each public static String field from the properties bundle named by BUNDLE_NAME, matching
 * each field name to a key.
 */
package com.belbelio.streamline.counterconfig;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the counter configuration dialog.
 */
public class CountersMessages extends NLS {
    /**
     * This is the bundle's base name, which NLS uses to locate the properties file next to this
     * class.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.counterconfig.CountersMessages"; //$NON-NLS-1$

    /**
     * A field's name must match a bundle key exactly. NLS gives a field with no key a
     * missing-message text instead of leaving it null.
     */
    public static String ADD;
    public static String ADD_NOTICE;
    public static String ADD_TOOLTIP;
    public static String AVAILABLE_EVENTS;
    public static String CLICK_FOR_DETAIL_INFO;
    public static String CONFIGURED_EVENTS;
    public static String DIALOG_MESSAGE;
    public static String DIALOG_TITLE;
    public static String EBS_SUFFIX;
    public static String EBS_THRESHOLD_PROMPT;
    public static String EXPORT_CONFIGURATION;
    public static String EXPORT_CONFIGURATION_TOOLTIP;
    public static String FILTER_TOOLTIP;
    public static String FILTER_WATERMARK;
    public static String IMPORT_CONFIGURATION;
    public static String IMPORT_CONFIGURATION_TOOLTIP;
    public static String INSTALL_AND_LOAD;
    public static String LIST_OF_COUNTERS_NOT_ADDED;
    public static String LOAD_DEFAULTS;
    public static String LOAD_DEFAULTS_TOOLTIP;
    /**
     * MULTIPLE_DRAG_COUNT is filled with String.format and one count, while EBS_THRESHOLD_PROMPT
     * goes through MessageFormat with one title, so each text needs matching placeholders.
     */
    public static String MULTIPLE_DRAG_COUNT;
    public static String NOT_ENOUGH_COUNTERS;
    public static String NO_TEMPLATES;
    public static String REMOVE;
    public static String REMOVE_TOOLTIP;
    public static String SINGLE_DRAG;
    public static String SPE_CATEGORY;
    public static String TEMPLATE_IMPORT_TOOLTIP;
    public static String UNABLE_TO_ADD_COUNTERS;
    public static String UNABLE_TO_CONNECT;
    public static String UNABLE_TO_LOAD;
    public static String UNABLE_TO_SAVE;
    public static String UNKNOWN_CLUSTER;
    public static String UNKNOWN_CLUSTER_TITLE;

    static {
        // This runs once, when the class is first used, before any field is read.
        NLS.initializeMessages(BUNDLE_NAME, CountersMessages.class);
    }

    /**
     * The private constructor prevents instances; only the static fields are used.
     */
    private CountersMessages() {
    }
}
