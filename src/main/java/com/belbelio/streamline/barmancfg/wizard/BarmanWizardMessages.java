/*
 * Holds the user-visible texts of the configuration wizard as public static String fields. Eclipse
 * NLS fills these fields once, from a properties bundle, when the class is first loaded. Callers
 * read the fields directly and never create an instance.
 */
package com.belbelio.streamline.barmancfg.wizard;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.barmancfg.wizard.
 */
public class BarmanWizardMessages extends NLS {
    /**
     * NLS resolves this base name as a properties file on the classpath. If this class is moved or
     * renamed, the bundle file must be moved or renamed with it, or every field loses its text.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.barmancfg.wizard.BarmanWizardMessages"; //$NON-NLS-1$

    /**
     * NLS matches each field to the bundle key with exactly the same name. Renaming a field
     * therefore means renaming its key too. The fields must stay public, static and non-final,
     * because NLS assigns them by reflection.
     */
    public static String PAGE_1A_CHANNELS_RANGE_LABEL;
    public static String PAGE_1A_INVALID_INPUTS_ERROR_MESSAGE;
    public static String PAGE_1A_LIST_OF_MASTERS_LABEL;
    public static String PAGE_1A_MASTERS_CHANNELS_GROUP;
    public static String PAGE_1A_MESSAGE;
    public static String PAGE_1A_PROMPT_MESSAGE;
    public static String PAGE_1A_SAMPLES_SUFFIX_LABEL;
    public static String PAGE_1A_SENDING_HEADER_RECORDS_LABEL;
    public static String PAGE_1A_STREAMING_GROUP;
    public static String PAGE_1A_TITLE;
    public static String PAGE_2_CANNOT_MIX_M_WITH_AR_PROFILE;
    public static String PAGE_2_ERROR_FAILED_TO_LOAD_PMUS_XML;
    public static String PAGE_2_LABEL_COLUMN_CPUID;
    public static String PAGE_2_LABEL_COLUMN_IMPLEMENTER;
    public static String PAGE_2_LABEL_COLUMN_NAME;
    public static String PAGE_2_NUM_PROCESSORS_SELECTED_LABEL;
    public static String PAGE_2_TITLE;
    public static String PAGE_2_TOOLTIP_PROCESSOR_LIST;
    public static String PAGE_3_LABEL_AVAILABLE_EVENT_LIST;
    public static String PAGE_3_LABEL_SELECTED_EVENT_LIST;
    public static String PAGE_3_TITLE;
    public static String PAGE_3_TOOLTIP_AVAILABLE_EVENT_LIST;
    public static String PAGE_3_TOOLTIP_SELECTED_EVENT_LIST;
    public static String PAGE_4_LABEL_NAME_INPUT;
    public static String PAGE_4_LABEL_SERIES_CLASS_AND_DISPLAY;
    public static String PAGE_4_LABEL_SERIES_COLOUR;
    public static String PAGE_4_LABEL_SERIES_MULTIPLIER;
    public static String PAGE_4_LABEL_SERIES_SAMPLE;
    public static String PAGE_4_TITLE_COLOUR_PICKER;
    public static String PAGE_4_TOOLTIP_SERIES_CLASS;
    public static String PAGE_4_TOOLTIP_SERIES_COLOUR;
    public static String PAGE_4_TOOLTIP_SERIES_DISPLAY;
    public static String PAGE_4_TOOLTIP_SERIES_MULTIPLIER;
    public static String PAGE_4_TOOLTIP_SERIES_NAME_INPUT;
    public static String PAGE_4_TOOLTIP_SERIES_SAMPLE;
    public static String PAGE_1_TITLE;
    public static String PAGE_1_MESSAGE;
    public static String PAGE_1_LABEL_TARGET_NAME;
    public static String PAGE_1_LABEL_DATA_STORE;
    public static String PAGE_1_LABEL_PMUS_XML;
    public static String PAGE_1_LABEL_EVENTS_XML;
    public static String PAGE_1_LABEL_BROWSE;
    public static String PAGE_1_LABEL_BUILT_IN;
    public static String PAGE_1_LABEL_MAX_CORES;
    public static String PAGE_1_LABEL_MAX_TASKS;
    public static String PAGE_1_LABEL_MAX_MMAPS;
    public static String PAGE_1_LABEL_MIN_SAMPLE_PERIOD;
    public static String PAGE_1_LABEL_ENABLE_LOGGING;
    public static String PAGE_1_LABEL_ENABLE_DEBUG_LOGGING;
    public static String PAGE_1_LABEL_BUILTIN_MEMFUNCS;
    public static String PAGE_1_ERROR_FILE_NOT_FOUND;
    public static String PAGE_DWT_TITLE;
    public static String PAGE_DWT_MESSAGE;
    public static String PAGE_DWT_LABEL_PC_SAMPLING_PERIOD;
    public static String PAGE_4_LABEL_CHART_NAME;
    public static String PAGE_4_LABEL_SERIES_COMPOSITION;
    public static String PAGE_4_LABEL_RENDERING_TYPE;
    public static String PAGE_4_LABEL_AVERAGE_SELECTION;
    public static String PAGE_4_LABEL_AVERAGE_CORES;
    public static String PAGE_4_LABEL_PERCENTAGE;
    public static String PAGE_4_LABEL_PER_CPU;
    public static String PAGE_4_LABEL_ADD_SERIES;
    public static String PAGE_4_LABEL_REMOVE_CHART;
    public static String PAGE_4_TITLE;
    public static String PAGE_4_MESSAGE;
    public static String PAGE_4_LABEL_ADD_CHART;
    public static String PAGE_5_TITLE;
    public static String PAGE_5_MESSAGE;
    public static String PAGE_5_LABEL_CONFIG_FILE;
    public static String PAGE_5_LABEL_OUTPUT_FOLDER;
    public static String PAGE_5_ERROR_MISSING;
    public static String WIZARD_TITLE;
    public static String WIZARD_GENERATE_FAILED;

    static {
        // Runs once during class initialisation, so every field is filled before the first read of
        // any of them.
        NLS.initializeMessages(BUNDLE_NAME, BarmanWizardMessages.class);
    }

    /**
     * The private constructor blocks instantiation, since the class only carries static texts.
     */
    private BarmanWizardMessages() {
    }
}
