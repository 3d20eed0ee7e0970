package com.belbelio.streamline.model;

/**
 * An object that provides an analysis instance.
 */
public interface AnalysisProvider
{
    /**
     * Get the associated analysis instance.
     *
     * @return The {@link Analysis} instance.
     */
    Analysis getAnalysis();
}
