package com.belbelio.streamline.model;

/**
 * Both callbacks must be implemented; the analysis's call without the files goes to the first
 * with an empty list.
 */
public interface AnalysisListener extends IAnalysisListener
{
    /**
     * Event: A {@link SourceFile}'s path changed.
     */
    public void sourceFilePathChanged(SourceFile[] files);

    /**
     * Event: The analysis model has been updated.
     */
    public void recomputeFromModel();

    /**
     * The analysis tells of a path change without the files; listeners hear an empty list.
     */
    @Override
    default void sourceFilePathChanged()
    {
        sourceFilePathChanged(new SourceFile[0]);
    }
}
