/*
 * Holds the translatable texts of perf.data conversion; NLS fills each public static String field
 * from the bundle named by BUNDLE_NAME, matching fields to keys by name.
 */
package com.belbelio.streamline.perf;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the perf.data conversion.
 */
public class PerfMessages extends NLS {
    private static final String BUNDLE_NAME = "com.belbelio.streamline.perf.PerfMessages"; //$NON-NLS-1$

    public static String AND;
    public static String COUNTERS_WITHOUT_SAMPLES_MESSAGE;
    public static String COUNTERS_WITHOUT_SAMPLES_TITLE;
    public static String MISSING_CLUSTER_MAP_MESSAGE;
    public static String MISSING_CLUSTER_MAP_TITLE;

    static {
        NLS.initializeMessages(BUNDLE_NAME, PerfMessages.class);
    }

    /**
     * Private, so the class is used only through its static fields.
     */
    private PerfMessages() {
    }
}
