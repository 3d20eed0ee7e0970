package com.belbelio.streamline.common.model;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The zoom levels a capture can be shown at, and the one currently shown. Levels are held from
 * the coarsest (fewest bins per second) to the densest.
 */
public class Scales
{
    public static final ZoomLevel HUNDRED_MILLISECONDS_ZOOM_LEVEL = new ZoomLevel(10);
    public static final ZoomLevel ONE_MILLISECOND_ZOOM_LEVEL = new ZoomLevel(1000);
    public static final ZoomLevel ONE_MICROSECOND_ZOOM_LEVEL = new ZoomLevel(1000000);
    public static final ZoomLevel ONE_NANOSECOND_ZOOM_LEVEL = new ZoomLevel(1000000000);

    /** The only level of a summary analysis. */
    public static final ZoomLevel[] SUMMARY_RES_ZOOM_LEVELS = { HUNDRED_MILLISECONDS_ZOOM_LEVEL };
    /** The levels of a normal resolution analysis, down to 1 ms bins. */
    public static final ZoomLevel[] LO_RES_ZOOM_LEVELS = { new ZoomLevel(1), HUNDRED_MILLISECONDS_ZOOM_LEVEL,
            new ZoomLevel(100), ONE_MILLISECOND_ZOOM_LEVEL };
    /** The levels of a high resolution analysis, down to 10 us bins. */
    public static final ZoomLevel[] HI_RES_ZOOM_LEVELS = { new ZoomLevel(1), HUNDRED_MILLISECONDS_ZOOM_LEVEL,
            new ZoomLevel(100), ONE_MILLISECOND_ZOOM_LEVEL, new ZoomLevel(10000), new ZoomLevel(100000) };
    /** The levels of an ultra high resolution analysis, down to 1 us bins. */
    public static final ZoomLevel[] ULTRAHIGH_RES_ZOOM_LEVELS = { new ZoomLevel(1), HUNDRED_MILLISECONDS_ZOOM_LEVEL,
            new ZoomLevel(100), ONE_MILLISECOND_ZOOM_LEVEL, new ZoomLevel(10000), new ZoomLevel(100000),
            ONE_MICROSECOND_ZOOM_LEVEL };

    /** The densest level any analysis has. */
    public static final ZoomLevel DENSEST_POSSIBLE_ZOOM_LEVEL = ONE_MICROSECOND_ZOOM_LEVEL;
    /** The level a report opens at. */
    public static final ZoomLevel REPORT_DEFAULT_ZOOM_LEVEL = ONE_MILLISECOND_ZOOM_LEVEL;
    /** The single level of a live capture: the live data arrives in 100 ms bins. */
    public static final ZoomLevel LIVE_CAPTURE_ZOOM_LEVEL = HUNDRED_MILLISECONDS_ZOOM_LEVEL;

    private final IScaleChangeListener m_owner;
    private final ZoomLevel[] m_availableZoomLevels;
    private final CopyOnWriteArrayList<IScaleListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile ZoomLevel m_zoomLevel;

    public Scales(IScaleChangeListener _owner, ZoomLevel _defaultZoomLevel, ZoomLevel[] _availableZoomLevels)
    {
        m_owner = _owner;
        m_availableZoomLevels = _availableZoomLevels.clone();
        m_zoomLevel = nearestAvailable(_defaultZoomLevel);
    }

    /** Converts a bin index at {@link #DENSEST_POSSIBLE_ZOOM_LEVEL} to microseconds. */
    public static long mapDensestBinIndexToMicroseconds(long _binIndex)
    {
        return Position.scale(_binIndex, DENSEST_POSSIBLE_ZOOM_LEVEL, ONE_MICROSECOND_ZOOM_LEVEL);
    }

    public void addListener(IScaleListener _listener)
    {
        m_listeners.addIfAbsent(_listener);
    }

    public void removeListener(IScaleListener _listener)
    {
        m_listeners.remove(_listener);
    }

    public ZoomLevel[] getAvailableZoomLevels()
    {
        return m_availableZoomLevels.clone();
    }

    public ZoomLevel getZoomLevel()
    {
        return m_zoomLevel;
    }

    public ZoomLevel getDensestZoomLevel()
    {
        return m_availableZoomLevels[m_availableZoomLevels.length - 1];
    }

    /**
     * Makes _zoomLevel current (or the nearest available level), lets the owner move its
     * positions, then tells the listeners.
     */
    public void setZoomLevel(ZoomLevel _zoomLevel)
    {
        final ZoomLevel newZoomLevel = nearestAvailable(_zoomLevel);
        final ZoomLevel oldZoomLevel = m_zoomLevel;
        if (newZoomLevel.equals(oldZoomLevel))
        {
            return;
        }
        m_zoomLevel = newZoomLevel;
        if (m_owner != null)
        {
            m_owner.adjustToNewScale(oldZoomLevel, newZoomLevel);
        }
        for (IScaleListener listener : m_listeners)
        {
            listener.scaleChanged(this);
        }
    }

    /** The next denser level, or null at the densest one. */
    public ZoomLevel getNextScaleUp()
    {
        final int index = indexOf(m_zoomLevel);
        return index + 1 < m_availableZoomLevels.length ? m_availableZoomLevels[index + 1] : null;
    }

    /** The next coarser level, or null at the coarsest one. */
    public ZoomLevel getNextScaleDown()
    {
        final int index = indexOf(m_zoomLevel);
        return index > 0 ? m_availableZoomLevels[index - 1] : null;
    }

    public boolean isAtMaxZoom()
    {
        return indexOf(m_zoomLevel) == m_availableZoomLevels.length - 1;
    }

    public boolean isAtMinZoom()
    {
        return indexOf(m_zoomLevel) == 0;
    }

    private int indexOf(ZoomLevel _zoomLevel)
    {
        for (int i = 0; i < m_availableZoomLevels.length; i++)
        {
            if (m_availableZoomLevels[i].equals(_zoomLevel))
            {
                return i;
            }
        }
        return -1;
    }

    /** The densest available level not denser than _zoomLevel, or the coarsest level. */
    private ZoomLevel nearestAvailable(ZoomLevel _zoomLevel)
    {
        ZoomLevel found = m_availableZoomLevels[0];
        for (ZoomLevel level : m_availableZoomLevels)
        {
            if (level.getBps() <= _zoomLevel.getBps())
            {
                found = level;
            }
        }
        return found;
    }
}
