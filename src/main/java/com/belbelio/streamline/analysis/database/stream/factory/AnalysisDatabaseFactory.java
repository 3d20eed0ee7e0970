package com.belbelio.streamline.analysis.database.stream.factory;

/**
 * Settings of the analysis database.
 */
public final class AnalysisDatabaseFactory {
    /**
     * Prints the database generator's results and timings; on with -Dstreamline.analysis.v3.logging=true.
     */
    public static final boolean ENABLE_V3_LOGGING = Boolean.getBoolean("streamline.analysis.v3.logging"); //$NON-NLS-1$

    private AnalysisDatabaseFactory() {
    }
}
