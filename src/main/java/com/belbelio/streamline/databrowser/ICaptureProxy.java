package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * Hears how a capture goes.
 */
public interface ICaptureProxy
{
    void captureError(String _message);

    void captureError(@NonNull Throwable _throwable);

    /**
     * @param _isDiscarded true when the capture was thrown away
     */
    void captureFinished(boolean _isDiscarded);

    void captureStarted(@NonNull ILiveCapture _capture, @Nullable LiveCaptureDataProvider _live, @NonNull IPreferences _settings,
            boolean _discard);

    void captureStopped(@NonNull ILiveCapture _capture, boolean _discard);

    void liveError(String _message);

    void liveWarning(@NonNull WarningItem _warning);

    /**
     * The request to stop has been sent to the target.
     */
    void stopLiveRequestSend();
}
