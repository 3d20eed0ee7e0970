package com.belbelio.streamline.model;

/**
 * Anything that shows an analysis.
 */
public interface IAnalysisProvider
{
    Analysis getAnalysis();
}
