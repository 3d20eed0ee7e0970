package com.belbelio.streamline.common.model;

/**
 * A timeline resolution, given as the number of bins per second.
 */
public final class ZoomLevel
{
    private static final long NANOSECONDS_PER_SECOND = 1000000000L;

    private final int m_bps;

    public ZoomLevel(int _bps)
    {
        m_bps = _bps;
    }

    public int getBps()
    {
        return m_bps;
    }

    /** The bin that holds the given time. */
    public long convertNanosecondsToBin(long _nanoseconds)
    {
        if (NANOSECONDS_PER_SECOND % m_bps == 0)
        {
            return Math.floorDiv(_nanoseconds, NANOSECONDS_PER_SECOND / m_bps);
        }
        return (long) Math.floor((double) _nanoseconds * m_bps / NANOSECONDS_PER_SECOND);
    }

    /** The time at which the given bin starts. */
    public long convertBinToNanoseconds(long _bin)
    {
        if (NANOSECONDS_PER_SECOND % m_bps == 0)
        {
            return _bin * (NANOSECONDS_PER_SECOND / m_bps);
        }
        return (long) ((double) _bin * NANOSECONDS_PER_SECOND / m_bps);
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof ZoomLevel && ((ZoomLevel) _other).m_bps == m_bps;
    }

    @Override
    public int hashCode()
    {
        return m_bps;
    }

    @Override
    public String toString()
    {
        return Integer.toString(m_bps);
    }
}
