/*
 * Holds the localized texts of the trace dump import wizard. The static initializer has NLS fill
 * each public static String field from the properties bundle named by BUNDLE_NAME, matching
 * entries by field name, so a field and its key must keep the same name.
 */
package com.belbelio.streamline.databrowser.trace_dump_import.wizard;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.databrowser.trace_dump_import.wizard.
 */
public class TraceDumpImportMessages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.databrowser.trace_dump_import.wizard.TraceDumpImportMessages"; //$NON-NLS-1$

    public static String GenerateITMBarmanConfigPage_invalidClockFrequency;
    public static String TraceDumpImportWizard_title;
    public static String TraceDumpImportWizard_importing;
    public static String TraceDumpImportWizard_failed;
    public static String DumpPage_description;
    public static String DumpPage_dumpFile;
    public static String DumpPage_type;
    public static String DumpPage_stm;
    public static String DumpPage_itm;
    public static String DumpPage_barmanXml;
    public static String DumpPage_agentImage;
    public static String DumpPage_assumeSync;
    public static String DumpPage_outputDir;
    public static String DumpPage_browse;
    public static String DumpPage_missing;
    public static String DumpPage_noFile;
    public static String GenerateITMBarmanConfigPage_title;
    public static String GenerateITMBarmanConfigPage_description;
    public static String GenerateITMBarmanConfigPage_targetName;
    public static String GenerateITMBarmanConfigPage_core;
    public static String GenerateITMBarmanConfigPage_clockFrequency;
    public static String GenerateITMBarmanConfigPage_pcSamplingInterval;

    static {
        // Runs once when the class is first loaded, so every field is filled before any code can
        // read it through this class.
        NLS.initializeMessages(BUNDLE_NAME, TraceDumpImportMessages.class);
    }

    /**
     * Private because the class only holds static fields and is never instantiated.
     */
    private TraceDumpImportMessages() {
    }
}
