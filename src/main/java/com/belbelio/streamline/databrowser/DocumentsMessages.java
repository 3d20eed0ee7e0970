/*
 * Holds the Data view's user-visible strings as public static fields that the class initializer
 * fills once, when the class is first used. Eclipse's NLS reads the bundle named by BUNDLE_NAME
 * and, by reflection, gives each field the value whose key equals the field's name. Other code
 * just reads a field such as DocumentsMessages.DELETE. Nothing has to be called first, because
 * touching any field runs the initializer.
 */
package com.belbelio.streamline.databrowser;

import org.eclipse.osgi.util.NLS;

/**
 * The Data view's texts, loaded from DocumentsMessages.properties beside this class.
 */
public class DocumentsMessages extends NLS
{
    /**
     * This is a base name, not a path. The dots map to package folders, and NLS adds the
     * .properties suffix, trying locale-specific variants before the default file. If the class or
     * bundle moves without this string changing, lookup fails for every field at once.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.databrowser.DocumentsMessages"; //$NON-NLS-1$

    /**
     * The fields are left non-final because NLS assigns them by reflection, and final would block
     * that. Each field name is the property key itself, so renaming a field needs the same rename
     * in the properties file, or the field loses its text.
     */
    public static String ADD_LOCATION;
    public static String ADD_PROGRAM;
    public static String ANALYSIS;
    public static String ANALYZE_AGAIN;
    public static String AT;
    public static String BAD_DATA;
    public static String BAD_PROGRAM;
    public static String BAD_PROGRAMS;
    public static String CANCEL_ANALYSIS_TOOLTIP;
    public static String CAPTURE_NOT_FOUND;
    public static String COLLAPSE_ALL;
    public static String CONFIGURATION_REJECTED;
    public static String CONFIGURING_TARGET;
    public static String CONNECT_FAILED;
    public static String COPY_TO;
    public static String DATA_MISSING;
    public static String DELETE;
    public static String DELETE_CONFIRM;
    public static String EXPAND_ALL;
    public static String FILTER_CALL_STACKS;
    public static String FILTER_CALL_STACKS_TOOLTIP;
    /**
     * Keys are matched by name alone. The shared prefixes and the alphabetical order only group
     * related texts for readers, so a new field can go anywhere in the list.
     */
    public static String GATOR_ERROR_COMMUNICATION;
    public static String GATOR_ERROR_FROM_TARGET;
    public static String GATOR_ERROR_INVALID_CONTROL_CODE;
    public static String GATOR_ERROR_INVALID_LENGTH;
    public static String GATOR_ERROR_MAGIC_SEQUENCE;
    public static String GATOR_ERROR_READING_DATA;
    public static String GPU_TIMELINE_LAYER_INSTALLING;
    public static String IMAGES;
    public static String IMAGES_IMPORTING_JOB;
    public static String IMAGES_NO_TEXT_SECTION;
    public static String IMAGES_SEPARATE_DEBUG_FILES;
    public static String IMAGE_ADD_PROGRAM_TOOLTIP;
    public static String IMAGE_COLUMN_CODE;
    public static String IMAGE_COLUMN_DEBUG_CFI;
    public static String IMAGE_COLUMN_DEBUG_INFO;
    public static String IMAGE_COLUMN_NAME;
    public static String IMAGE_COLUMN_REMARKS;
    public static String IMAGE_COLUMN_SYMBOLS;
    public static String IMAGE_COLUMN_USE;
    public static String IMAGE_IMAGE_REMOVE_TOOLTIP;
    public static String IMAGE_IMAGE_SELECT_SEPARATE_FILE_TOOLTIP;
    public static String IMAGE_REMOVE;
    public static String IMAGE_SELECT_SEPARATE_FILE;
    public static String IMAGE_STATUS_NOT_AVAILABLE;
    public static String IMAGE_STATUS_PRESENT;
    public static String IMAGE_STATUS_SEPARATE_FILE_REQUIRED;
    public static String IMAGE_STATUS_UNKNOWN;
    public static String IMAGE_USE_ALL_TOOLTIP;
    public static String IMAGE_USE_NONE_TOOLTIP;
    public static String IMPORTING_IMAGES_IN_PROGRESS;
    public static String IMPORTING_ONE;
    public static String IMPORTING_TITLE;
    public static String IMPORT_ERROR_EXCEPTION;
    public static String IMPORT_PERF;
    public static String MICROSECOND;
    public static String MILLISECOND;
    public static String MOVE_TO;
    public static String OPEN;
    public static String OPTIONS_BUFFER_MODE;
    public static String OPTIONS_CALL_STACK_UNWINDING;
    public static String OPTIONS_CAPTURE;
    public static String OPTIONS_CAPTURE_LOG;
    public static String OPTIONS_DISCARD;
    public static String OPTIONS_DURATION;
    /**
     * A label and its _TOOLTIP partner are two independent keys paired only by naming. Each needs
     * its own entry in the bundle.
     */
    public static String OPTIONS_DURATION_TOOLTIP;
    public static String OPTIONS_MESSAGE;
    public static String OPTIONS_STOP_GATOR;
    public static String OPTIONS_TARGET;
    public static String OPTIONS_TARGET_INVALID;
    public static String OPTIONS_TITLE;
    public static String OPTIONS_TOOLTIP;
    public static String PARSE_DEBUG_INFO;
    public static String PARSE_DEBUG_INFO_TOOLTIP;
    /**
     * Import error texts and import progress texts sit in the same bundle as the menu and column
     * labels. The ERROR and STATUS parts of the names are what keep the two kinds apart.
     */
    public static String PERF_IMPORT_ERROR_BAD_META_INFO_EVENT_TYPE_INFO;
    public static String PERF_IMPORT_ERROR_BIG_ENDIAN_NOT_SUPPORTED;
    public static String PERF_IMPORT_ERROR_CANNOT_DECODE_ID;
    public static String PERF_IMPORT_ERROR_DUPLICATE_IDS;
    public static String PERF_IMPORT_ERROR_FILE_NOT_RECOGNIZED;
    public static String PERF_IMPORT_ERROR_INVALID_CLUSTER_DATA;
    public static String PERF_IMPORT_ERROR_INVALID_COMPRESSED_RECORD;
    public static String PERF_IMPORT_ERROR_INVALID_RECORD_TYPE;
    public static String PERF_IMPORT_ERROR_META_INFO_MISSING_EVENT_TYPE_INFO;
    public static String PERF_IMPORT_ERROR_MISSING_CMDLINE_ARG_T;
    public static String PERF_IMPORT_ERROR_MISSING_HEADER_EVENT_DESC;
    public static String PERF_IMPORT_ERROR_MISSING_HEADER_PMU_MAPPINGS;
    public static String PERF_IMPORT_ERROR_MISSING_HEADER_TRACING_DATA;
    public static String PERF_IMPORT_ERROR_MISSING_ID;
    public static String PERF_IMPORT_ERROR_NO_SAMPLES;
    public static String PERF_IMPORT_ERROR_NO_SAMPLE_ID_ALL;
    public static String PERF_IMPORT_ERROR_NO_SAMPLE_TYPE_READ_OR_FREQ_PERIOD;
    public static String PERF_IMPORT_ERROR_UNEXPECTED_READ_FORMAT;
    public static String PERF_IMPORT_STATUS_COUNT_EVENT_RECORDS;
    public static String PERF_IMPORT_STATUS_EXAMINE_RECORDS;
    public static String PERF_IMPORT_STATUS_MAPPING_ATTRIBUTES_TO_IDS;
    public static String PERF_IMPORT_STATUS_PARSING_TRACING_DATA;
    public static String PERF_IMPORT_STATUS_VALIDATING_INPUT;
    public static String PERF_IMPORT_STATUS_WRITING_APC;
    public static String PROGRAM_PROMPT;
    public static String REMOVE;
    public static String REMOVE_TRACK;
    public static String RENAME;
    public static String RENAME_FAILED;
    public static String RENAME_INVALID;
    public static String RENAME_PROMPT;
    public static String RESET_TRACKS;
    public static String RESOLUTION_LABEL;
    public static String RESOLUTION_TOOLTIP;
    public static String RESOLUTION_ULTRA_WARNING;
    public static String SAMPLE_RATE;
    public static String SAVE;
    public static String SCANNING;
    public static String SEARCH_FOR_IMAGES;
    public static String SEARCH_FOR_IMAGES_TOOLTIP;
    public static String SEPARATOR;
    public static String SESSION_REJECTED;
    public static String SSH_CONFIGURATION_ADDRESS;
    public static String SSH_CONFIGURATION_ADDRESS_TOOLTIP;
    public static String SSH_CONFIGURATION_GATOR_PATH;
    public static String SSH_CONFIGURATION_GATOR_PATH_TOOLTIP;
    public static String SSH_CONFIGURATION_GATOR_PORT;
    public static String SSH_CONFIGURATION_GATOR_PORT_TOOLTIP;
    public static String SSH_CONFIGURATION_MESSAGE;
    public static String SSH_CONFIGURATION_PASSWORD;
    public static String SSH_CONFIGURATION_PASSWORD_TOOLTIP;
    public static String SSH_CONFIGURATION_PORT;
    public static String SSH_CONFIGURATION_PORT_TOOLTIP;
    public static String SSH_CONFIGURATION_PRIVATE_KEY;
    public static String SSH_CONFIGURATION_PRIVATE_KEY_TOOLTIP;
    public static String SSH_CONFIGURATION_TITLE;
    public static String SSH_CONFIGURATION_USERNAME;
    public static String SSH_CONFIGURATION_USERNAME_TOOLTIP;
    public static String STOP_CAPTURE_TOOLTIP;
    public static String UNKNOWN;
    public static String UNKNOWN_HOST;
    public static String USES_EBS;

    /**
     * Java runs this block once per loaded class, before the first read of any field completes, so
     * callers never see a field before the bundle has been applied.
     */
    static
    {
        // The Class object tells NLS which static fields to fill. Passing a different class would
        // load this bundle into that class's fields instead.
        NLS.initializeMessages(BUNDLE_NAME, DocumentsMessages.class);
    }

    /**
     * Private and empty, because the class only carries static fields and is never instantiated.
     * NLS needs only the Class object passed in the initializer.
     */
    private DocumentsMessages()
    {
    }
}
