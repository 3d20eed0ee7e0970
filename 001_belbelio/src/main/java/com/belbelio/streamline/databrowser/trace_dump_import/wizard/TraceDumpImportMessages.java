package com.belbelio.streamline.databrowser.trace_dump_import.wizard;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.databrowser.trace_dump_import.wizard.
 */
public class TraceDumpImportMessages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.databrowser.trace_dump_import.wizard.TraceDumpImportMessages"; //$NON-NLS-1$

    public static String GenerateITMBarmanConfigPage_invalidClockFrequency;

    static {
        NLS.initializeMessages(BUNDLE_NAME, TraceDumpImportMessages.class);
    }

    private TraceDumpImportMessages() {
    }
}
