package com.belbelio.streamline.common.analysis;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * Receives what a background analysis reports: failures, warnings, progress and cancellation.
 */
public interface IAnalysisHandler
{
    void error(Throwable _throwable);

    default void error(Exception _exception)
    {
        error((Throwable) _exception);
    }

    void warning(WarningItem _item);

    void cancel();

    /** _progress is a percentage, 0 to 100. */
    void progress(AnalysisBase _analysis, int _progress);
}
