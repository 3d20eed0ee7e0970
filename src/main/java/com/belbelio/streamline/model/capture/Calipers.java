package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.ZoomLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The two calipers that bound the range the analysis is filtered to. Positions are
 * bins at the current zoom level; the right one is exclusive. -1 on the right means
 * "to the end of the capture".
 */
public class Calipers
{
    private final @NonNull ICaptureDataProvider m_captureDataProvider;
    private final List<ICalipersListener> m_listeners = new CopyOnWriteArrayList<>();
    private long m_left;
    private long m_right = -1;

    public Calipers(final @NonNull ICaptureDataProvider _captureDataProvider)
    {
        m_captureDataProvider = _captureDataProvider;
    }

    public void addListener(final ICalipersListener _listener)
    {
        m_listeners.add(_listener);
    }

    public void removeListener(final ICalipersListener _listener)
    {
        m_listeners.remove(_listener);
    }

    public final long getLeft()
    {
        return m_left;
    }

    /**
     * The exclusive right caliper; when unset, the end of the capture.
     */
    public final long getRight()
    {
        return m_right < 0 ? m_captureDataProvider.getBinCount() : m_right;
    }

    public final boolean isSet()
    {
        return m_left > 0 || m_right >= 0;
    }

    public void set(final long _left, final long _right)
    {
        if (_left == m_left && _right == m_right)
        {
            return;
        }
        m_left = Math.max(0, _left);
        m_right = _right;
        fireChanged();
    }

    public void setLeft(final long _left)
    {
        set(_left, m_right);
    }

    public void setRight(final long _right)
    {
        set(m_left, _right);
    }

    public void reset()
    {
        set(0, -1);
    }

    /**
     * Keeps the calipers on the same times when the zoom level changes.
     */
    public void adjustToNewScale(final @NonNull ZoomLevel _oldZoomLevel, final @NonNull ZoomLevel _newZoomLevel)
    {
        m_left = Position.scale(m_left, _oldZoomLevel, _newZoomLevel);
        if (m_right >= 0)
        {
            m_right = Position.scale(m_right, _oldZoomLevel, _newZoomLevel);
        }
        fireChanged();
    }

    public void load(final @NonNull TimelineConfig _config)
    {
        m_left = Math.max(0, _config.getCalipersLeft());
        m_right = _config.getCalipersRight();
        fireChanged();
    }

    public void save(final @NonNull TimelineConfig _config)
    {
        _config.setCalipersLeft(m_left);
        _config.setCalipersRight(m_right);
    }

    private void fireChanged()
    {
        for (final ICalipersListener listener : m_listeners)
        {
            listener.calipersChanged(this);
        }
    }
}
