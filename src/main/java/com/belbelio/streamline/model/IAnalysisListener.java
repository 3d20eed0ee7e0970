package com.belbelio.streamline.model;

/**
 * Told when an analysis has been recomputed or its source file paths changed.
 */
public interface IAnalysisListener
{
    void recomputeFromModel();

    void sourceFilePathChanged();
}
