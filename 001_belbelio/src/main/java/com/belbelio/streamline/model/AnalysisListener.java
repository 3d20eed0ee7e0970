package com.belbelio.streamline.model;

/**
 * Both callbacks must be implemented; there are no default methods.
 */
public interface AnalysisListener
{
    /**
     * Event: A {@link SourceFile}'s path changed.
     */
    public void sourceFilePathChanged(SourceFile[] files);

    /**
     * Event: The analysis model has been updated.
     */
    public void recomputeFromModel();
}
