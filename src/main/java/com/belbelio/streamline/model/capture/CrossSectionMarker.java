package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The cross-section marker: a single bin or a range of bins on the timeline. The
 * position is kept in bins of the densest zoom level so that it does not drift when
 * zooming; getLeft/getRight give it at the current zoom level (both inclusive). A
 * parked marker is not on the timeline.
 */
public class CrossSectionMarker
{
    private final @NonNull ICaptureDataProvider m_captureDataProvider;
    private final List<ICrossSectionMarkerListener> m_listeners = new CopyOnWriteArrayList<>();
    /** Inclusive, at the densest zoom level; -1 when parked. */
    private long m_leftAtDensest = -1;
    /** Inclusive, at the densest zoom level; -1 when parked. */
    private long m_rightAtDensest = -1;
    /** Exclusive end of the right bin at the densest zoom level. */
    private long m_rangeRightAtDensest = -1;
    private @Nullable Long m_selectionStart;
    private @NonNull ZoomCentering m_zoomCentering = ZoomCentering.CROSS_SECTION_MARKER;

    public CrossSectionMarker(final @NonNull ICaptureDataProvider _captureDataProvider)
    {
        m_captureDataProvider = _captureDataProvider;
    }

    public void addListener(final ICrossSectionMarkerListener _listener)
    {
        m_listeners.add(_listener);
    }

    public void removeListener(final ICrossSectionMarkerListener _listener)
    {
        m_listeners.remove(_listener);
    }

    private @NonNull Scales scales()
    {
        return m_captureDataProvider.getScales();
    }

    public @NonNull ZoomLevel getDensestZoomLevel()
    {
        return scales().getDensestZoomLevel();
    }

    private long toCurrent(final long _densest)
    {
        if (_densest < 0)
        {
            return -1;
        }
        return Position.scale(_densest, getDensestZoomLevel(), scales().getZoomLevel());
    }

    private long toDensest(final long _current)
    {
        return Position.scale(_current, scales().getZoomLevel(), getDensestZoomLevel());
    }

    public final long getLeft()
    {
        return toCurrent(m_leftAtDensest);
    }

    public final long getRight()
    {
        return toCurrent(m_rightAtDensest);
    }

    public final long getLeftAtDensestScale()
    {
        return m_leftAtDensest;
    }

    public final long getRightAtDensestScale()
    {
        return m_rightAtDensest;
    }

    /**
     * The first densest-level bin of the marked range.
     */
    public final long getRangeLeftAtDensestScale()
    {
        return m_leftAtDensest;
    }

    /**
     * The densest-level bin just after the marked range.
     */
    public final long getRangeRightAtDensestScale()
    {
        return m_rangeRightAtDensest;
    }

    /**
     * The last bin at the current zoom level.
     */
    public final long getMax()
    {
        return m_captureDataProvider.getBinCount() - 1;
    }

    public final @Nullable Long getSelectionStart()
    {
        return m_selectionStart;
    }

    public final boolean isParked()
    {
        return m_leftAtDensest < 0;
    }

    public final boolean isRange()
    {
        return !isParked() && getLeft() != getRight();
    }

    public final @NonNull ZoomCentering getZoomCentering()
    {
        return m_zoomCentering;
    }

    public final void setZoomCentering(final @NonNull ZoomCentering _zoomCentering)
    {
        m_zoomCentering = _zoomCentering;
    }

    /**
     * Places the marker on the bins _left to _right (inclusive, current zoom level),
     * forgetting the selection anchor.
     */
    public void set(final long _left, final long _right)
    {
        m_selectionStart = null;
        place(_left, _right);
    }

    /**
     * Sets the anchor a range selection grows from.
     */
    public void setInitialPosition(final long _position)
    {
        m_selectionStart = Long.valueOf(_position);
    }

    /**
     * Places the marker between the two ends, in either order, keeping the anchor.
     */
    public void setWithInitialPosition(final long _from, final long _to)
    {
        place(Math.min(_from, _to), Math.max(_from, _to));
    }

    public void reset()
    {
        m_selectionStart = null;
        m_leftAtDensest = -1;
        m_rightAtDensest = -1;
        m_rangeRightAtDensest = -1;
        fireChanged();
    }

    private void place(final long _left, final long _right)
    {
        if (_left < 0 || _right < 0)
        {
            reset();
            return;
        }
        m_leftAtDensest = toDensest(_left);
        m_rangeRightAtDensest = toDensest(_right + 1);
        m_rightAtDensest = Math.max(m_leftAtDensest, m_rangeRightAtDensest - 1);
        m_zoomCentering = ZoomCentering.CROSS_SECTION_MARKER;
        fireChanged();
    }

    public void load(final @NonNull TimelineConfig _config)
    {
        final long left = _config.getCrossSectionMarkerLeft();
        final long right = _config.getCrossSectionMarkerRight();
        m_selectionStart = null;
        if (left < 0 || right < 0)
        {
            m_leftAtDensest = -1;
            m_rightAtDensest = -1;
            m_rangeRightAtDensest = -1;
        }
        else
        {
            m_leftAtDensest = left;
            m_rightAtDensest = right;
            m_rangeRightAtDensest = right + 1;
        }
        fireChanged();
    }

    /**
     * Stores the marker in densest-level bins.
     */
    public void save(final @NonNull TimelineConfig _config)
    {
        _config.setCrossSectionMarkerLeft(m_leftAtDensest);
        _config.setCrossSectionMarkerRight(m_rightAtDensest);
    }

    private void fireChanged()
    {
        for (final ICrossSectionMarkerListener listener : m_listeners)
        {
            listener.crossSectionMarkerChanged(this);
        }
    }
}
