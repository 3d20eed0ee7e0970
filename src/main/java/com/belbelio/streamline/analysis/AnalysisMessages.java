/*
 * Holds the analysis package's localized texts as public static strings. The class initializer
 * fills them from the AnalysisMessages properties bundle through Eclipse NLS. Each field is set
 * from the bundle key with the same name, so renaming a field needs the key renamed as well.
 */
package com.belbelio.streamline.analysis;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.analysis.
 */
public class AnalysisMessages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.analysis.AnalysisMessages"; //$NON-NLS-1$

    public static String ANNOTATE_ERROR;
    public static String CALLSTACK_MISSING_DESCRIPTION;
    public static String CALLSTACK_MISSING_TITLE;
    public static String CAPTURE_COMMAND_NOT_SUPPORTED;
    public static String CAPTURE_COMMAND_NOT_SUPPORTED_TITLE;
    public static String COPY_IMAGE_ERROR;
    public static String EFFICIENT_FTRACE_NOT_SUPPORTED;
    public static String EFFICIENT_FTRACE_NOT_SUPPORTED_TITLE;
    public static String ELF_DWARF_WARNING;
    public static String ERROR_CONNECTION_LOST_DESCRIPTION;
    public static String FAILED_TO_CREATE_CAPTURE;
    public static String GATOR_DEV_BUILD;
    public static String GATOR_MISMATCH_MAX;
    public static String GATOR_MISMATCH_MIN;
    public static String GATOR_MISMATCH_VERY_MIN;
    public static String INCOMPLETE_CAPTURE_TITLE;
    public static String INVALID_CORES_COUNT;
    public static String LIVE_NON_STREAMING_ERROR;
    public static String LIVE_NO_SAMPLE_RATE_ERROR;
    public static String LIVE_UNSUPPORTED;
    public static String LOCAL_CAPTURE;
    public static String NO_IMAGES_FOR;
    public static String NO_LIVE_AND_DISCARD;
    public static String NO_SPE_TARGET_DESCRIPTION;
    public static String NO_SPLIT_DEBUG_FOR;
    public static String OUT_OF_MEMORY_MESSAGE;
    public static String RETRIEVE_IMAGE_CHECK_CREDENTIALS;
    public static String RETRIEVE_IMAGE_ERROR;
    public static String ZERO_DURATION;

    static {
        // Runs once, when the class is first used, so the fields are filled before any code reads
        // them. It looks up the bundle named in BUNDLE_NAME for the default locale.
        NLS.initializeMessages(BUNDLE_NAME, AnalysisMessages.class);
    }

    /**
     * Private, so the class serves only as a holder of static fields.
     */
    private AnalysisMessages() {
    }
}
