/*
 * Callbacks through which a running analysis reports errors, warnings, cancellation, progress and
 * interruptible parts to its owner.
 */
package com.belbelio.streamline.analysis;

import com.belbelio.streamline.model.warnings.WarningItem;

public interface AnalysisHandler {
    void error(Exception e);

    void warning(WarningItem item);

    void cancel();

    void addInterrupt(Interruptible interrupt);

    void progress(Object source, int value);
}
