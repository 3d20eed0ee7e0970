/*
 * Holds the command line's user-visible texts as public static String fields that the Eclipse NLS
 * class fills in when this class is first initialized. The static block passes the bundle base
 * name and this class to NLS.initializeMessages, which reads the matching properties resource and
 * assigns each value to the field whose name equals its key. Callers read the fields directly, and
 * some pass them to MessageFormat with arguments, as the CSV header in ExportDisasm does. No
 * instance is ever created, so the fields are the whole interface.
 */
package com.belbelio.streamline.cmdline;

import org.eclipse.osgi.util.NLS;

/**
 * The command line's texts, loaded from CmdLineMessages.properties beside this class.
 */
public class CmdLineMessages extends NLS
{
    /**
     * Dotted base name of the properties resource. It must stay in step with the package and file
     * name, or NLS finds no texts and every field is left holding a missing-message placeholder.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.cmdline.CmdLineMessages"; //$NON-NLS-1$

    /**
     * Each field name is a key in the properties file, and NLS fills a field only on an exact name
     * match. Renaming a field without renaming its key leaves that field with a placeholder. The
     * fields must stay public, static and non-final for NLS to assign them.
     */
    public static String ACTIVITY_FLAGS_SPECIFIED_WITHOUT_PACKAGE_OR_ACTIVITY;
    public static String ADB_NOT_FOUND;
    public static String ANALYSIS_ERROR;
    public static String ANDROID_PACKAGE_MULTIPLE_MAIN;
    public static String ANDROID_PACKAGE_NO_MAIN;
    public static String BAD_FILE_ERROR;
    public static String BOOKMARK;
    public static String BOOKMARK_TITLE;
    public static String CALL_CHAIN_TITLE;
    public static String CAM_CMD_BUFFER;
    public static String CAM_CONTEXT_ID;
    public static String CAM_COUNT;
    public static String CAM_DEBUG_LABELS;
    public static String CAM_DEPENDENCIES;
    public static String CAM_FRAME;
    public static String CAM_ID;
    public static String CAM_NAME;
    public static String CAM_PRIMARY_DEPENDENCY;
    public static String CAM_RENDERPASS_ATTACHMENTS;
    public static String CAM_RENDERPASS_ATTACHMENTS_LOADED;
    public static String CAM_RENDERPASS_ATTACHMENTS_STORED;
    public static String CAM_RENDERPASS_SUBPASS_COUNT;
    public static String CAM_STAGE;
    public static String CAM_START;
    public static String CAM_STOP;
    public static String CAM_TITLE;
    public static String CAM_TRACK_TITLE;
    public static String CAM_TYPE;
    public static String CAM_WORKLOAD_ID;
    public static String CAM_X;
    public static String CAM_Y;
    public static String CAM_Z;
    public static String CANNOT_READ_SESSION_XML;
    public static String CAPTURE_MUST_BE_SPECIFIED;
    /**
     * Prefixes such as CaptureProcessor_, CmdLineParser_ and CmdLine_ are simply part of the key;
     * NLS treats the whole field name as one key and groups nothing by prefix.
     */
    public static String CaptureProcessor_HOW_TO_STOP_OR_DISCARD;
    public static String CmdLineParser_GENERATE_CONFIG_MISSING_TARGET_ADDRESS;
    public static String CmdLineParser_GENERATE_CONFIG_MISSING_TEMPLATE;
    public static String CmdLineParser_GENERATE_CONFIG_TOO_MANY_ARGUMENTS;
    public static String CmdLineParser_REPORT_INDIVIDUAL_THREADS_WITHOUT_DUMP_TIMELINE_OR_CALLPATH;
    public static String CmdLineParser_REPORT_INDIVIDUAL_THREADS_WITHOUT_PROCESS;
    public static String CmdLine_DEVICE_ARG_REQUIRED;
    public static String CmdLine_POSITIVE_WAIT_ARG_REQUIRED;
    public static String FINISHED;
    public static String FUNCTIONS_TITLE;
    public static String GATORD_ALREADY_RUNNING;
    public static String INVALID_DEVICE_FOR_GATORD_DEPLOY;
    public static String INVALID_GATORD_PORT;
    public static String INVALID_SCALE;
    public static String INVALID_SESSION_XML;
    public static String LOG_TITLE;
    public static String MISSING_AGENT_IMAGE_PATH;
    public static String MISSING_BARMAN_CONFIG_PATH;
    public static String MISSING_BARMAN_EVENTS_XML_PATH;
    public static String MISSING_BARMAN_OUTPUT_PATH;
    public static String MISSING_BARMAN_PMUS_XML_PATH;
    public static String MISSING_BARMAN_XML_PATH;
    public static String MISSING_CONFIG_PATH;
    public static String MISSING_DISASM_IMAGES_SOURCE;
    public static String MISSING_DURATION_ARG;
    public static String MISSING_FORMAT;
    public static String MISSING_GATORD_DEST_PATH;
    public static String MISSING_HEATMAP_MODE;
    public static String MISSING_ID_PATH;
    public static String MISSING_INT;
    public static String MISSING_NAME;
    public static String MISSING_OUTPUT_DIRECTORY;
    public static String MISSING_OUTPUT_FILE;
    public static String MISSING_PROCESS;
    public static String MISSING_REGEX;
    public static String MISSING_RESOLUTION;
    public static String MISSING_STRING;
    public static String MISSING_TEMPLATE_PATH;
    public static String MISSING_THREAD;
    public static String MISSING_TIME;
    public static String MORE_THAN_ONE_PROCESSES_FOUND;
    public static String NOT_ROOTED_USER_NEED_APP_ARGUMENT;
    public static String NOT_SUPPORTED_WITH_LICENSE;
    public static String NO_ANDROID_PACKAGE;
    public static String NO_CREDENTIALS_PROVIDED;
    public static String NO_DATA_SOURCE_ERROR;
    public static String NO_FILES_ERROR;
    public static String NO_STARTING_BOOKMARK_FOUND;
    public static String NO_SUCH_FOCUS_SOURCE_ERROR;
    public static String NO_SUCH_SOURCE_ERROR;
    public static String NO_USERNAME_ERROR;
    public static String OPENCL_COMMAND;
    public static String OPENCL_CONTEXT;
    public static String OPENCL_DEPENDENCIES;
    public static String OPENCL_DEVICE;
    public static String OPENCL_DURATION;
    public static String OPENCL_ID;
    public static String OPENCL_INITIATED_TIME;
    public static String OPENCL_QUEUE;
    public static String OPENCL_THREAD;
    public static String OPENCL_TIME_TO_START;
    public static String OPENCL_TITLE;
    public static String PACKAGE_NOT_APPLICABLE;
    public static String PER;
    public static String PROCESSING;
    public static String REPORT_ERROR;
    public static String STARTING;
    public static String STOPPING;
    public static String STOP_NOT_GREATER_THAN_START;
    public static String TIME;
    public static String TIMED_STARTING;
    public static String TIMELINE_PROGRESS_TITLE;
    public static String TIME_RANGE;
    public static String TIME_TITLE_DEFAULT;
    public static String TIME_TITLE_FILTERED_PROCESS;
    public static String TIME_TITLE_FILTERED_THREAD;
    public static String TOO_MANY_FILES_ERROR;
    public static String UNABLE_TO_LOAD_TEMPLATE;
    public static String UNKNOWN_ERROR;
    public static String WARNINGS_TITLE;
    public static String WARNING_DESC;
    public static String WARNING_NAME;
    public static String WARNING_SEVERITY;
    public static String WARNING_TYPE;
    /**
     * These fields follow on out of alphabetical order. NLS matches by name, so the order of
     * declarations has no effect on loading.
     */
    public static String CmdLine_AGENT_GENERATED;
    public static String CmdLine_ANALYSIS_DONE;
    public static String CmdLine_ANALYTICS_DISABLED;
    public static String CmdLine_BAD_ZIP_ENTRY;
    public static String CmdLine_CANNOT_WRITE;
    public static String CmdLine_CAPTURE_HEADER;
    public static String CmdLine_DEVICE_LINE;
    public static String CmdLine_IMPORTED;
    public static String CmdLine_IMPORT_NOT_AVAILABLE;
    public static String CmdLine_INVALID_OPTION;
    public static String CmdLine_MORE_THAN_ONE_DEVICE;
    public static String CmdLine_NO_ANDROID_DEVICES;
    public static String CmdLine_TRY_HELP;
    public static String CmdLine_UNKNOWN_VERSION;
    public static String CmdLine_VERSION;
    public static String CmdLine_VERSION_DETAILS;
    public static String CmdLine_HELP;
    public static String ValueReporting_AGGREGATE;
    public static String ValueReporting_PER_CORE;
    /**
     * The six ExportDisasm_ texts are the CSV column headings, written in this order. Each one is
     * wrapped in double quotes with its inner quotes doubled, so a comma or quote inside a heading
     * does not split the column.
     */
    public static String ExportDisasm_IMAGE;
    public static String ExportDisasm_ADDRESS;
    public static String ExportDisasm_OPCODE;
    public static String ExportDisasm_FUNCTION;
    public static String ExportDisasm_SOURCE;
    /**
     * ExportDisasm formats this text with MessageFormat, passing the counter source's name as
     * argument {0}. Under MessageFormat rules, a single quote in this text must be doubled to
     * appear in the output.
     */
    public static String ExportDisasm_VALUE;

    /**
     * Runs once, at the first read of any field. Until initializeMessages returns, the fields are
     * null. After it returns, each field holds its bundle text, or a placeholder naming the key
     * when that key is absent.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, CmdLineMessages.class);
    }

    /**
     * Private, so the class is never instantiated.
     */
    private CmdLineMessages()
    {
    }
}
