package com.belbelio.streamline.model;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Follows a recompute of the analysis (new caliper range, thread filter or settings).
 */
public interface IReAnalysisProgressListener
{
    void progress(@NonNull String _title, @Nullable String _subTitle, int _percent);

    void reAnalysisFinished();
}
