/*
 * Callback interface that is notified once re-analysis has finished.
 */
package com.belbelio.streamline.model;

public interface ReAnalysisProgressListener {
    public void reAnalysisFinished();
}
