package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.live.LiveData;
import com.belbelio.streamline.model.session.KeepOptions;

/**
 * Interface for capture proxy
 */
public interface CaptureProxy {

    /**
     * Capture is started.
     * 
     * @param data the live data.
     * @param keepOption the keep option.
     * @param document the synchronized analysis document.
     */
    public void captureStarted(final LiveData data, final KeepOptions keepOption, AnalysisDocument document);

    /**
     * Capture is stopped.
     * 
     * @param document the synchronized analysis document of the process.
     */
    public void captureStopped(final AnalysisDocument document);

    /**
     * The capture is finished.
     * 
     * @param document the synchronized analysis document of the process.
     */
    public void captureFinished(final AnalysisDocument document);

    /**
     * Report an error from the capture.
     * 
     * @param error the error.
     */
    public void captureError(final String error);

    /**
     * Report an error from the live processing.
     * 
     * @param error the error.
     */
    public void liveError(final String error);

    /**
     * Stop live.
     */
    public void stopLive();

}
