/*
 * Passes each capture event on to every listener that has been added, in the order they were
 * added, so a single ICaptureProxy can stand for many. Each event method loops over the list and
 * forwards its arguments unchanged. The list may change while an event is being passed on, and
 * that event still goes to the listeners present when its loop began. If a listener throws, the
 * listeners after it do not hear that event.
 */
package com.belbelio.streamline.databrowser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * Passes what it hears of a capture on to every listener.
 */
public final class CaptureStateProxy implements ICaptureProxy
{
    /**
     * Copy-on-write, so each loop below walks a snapshot, and adding or removing a listener during
     * a loop does not disturb it.
     */
    private final @NonNull List<@NonNull ICaptureProxy> m_listeners = new CopyOnWriteArrayList<>();

    public void addCaptureStateListener(@NonNull ICaptureProxy _listener)
    {
        // A listener already in the list, by equals, is not added again, so it hears each event
        // only once.
        if (!m_listeners.contains(_listener))
        {
            m_listeners.add(_listener);
        }
    }

    public void removeCaptureStateListener(@NonNull ICaptureProxy _listener)
    {
        // Removing a listener that was never added does nothing.
        m_listeners.remove(_listener);
    }

    @Override
    public void captureError(String _message)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.captureError(_message);
        }
    }

    @Override
    public void captureError(@NonNull Throwable _throwable)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.captureError(_throwable);
        }
    }

    @Override
    public void captureFinished(boolean _isDiscarded)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.captureFinished(_isDiscarded);
        }
    }

    @Override
    public void captureStarted(@NonNull ILiveCapture _capture, @Nullable LiveCaptureDataProvider _live, @NonNull IPreferences _settings,
            boolean _discard)
    {
        // Every listener gets the same capture, live provider (which may be null) and settings
        // objects.
        for (ICaptureProxy listener : m_listeners)
        {
            listener.captureStarted(_capture, _live, _settings, _discard);
        }
    }

    @Override
    public void captureStopped(@NonNull ILiveCapture _capture, boolean _discard)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.captureStopped(_capture, _discard);
        }
    }

    @Override
    public void liveError(String _message)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.liveError(_message);
        }
    }

    @Override
    public void liveWarning(@NonNull WarningItem _warning)
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.liveWarning(_warning);
        }
    }

    @Override
    public void stopLiveRequestSend()
    {
        for (ICaptureProxy listener : m_listeners)
        {
            listener.stopLiveRequestSend();
        }
    }
}
