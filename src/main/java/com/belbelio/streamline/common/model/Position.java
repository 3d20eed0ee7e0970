package com.belbelio.streamline.common.model;

/**
 * Converts bin positions between zoom levels.
 */
public final class Position
{
    private Position()
    {
    }

    /** The bin at zoom level _to that holds the start of bin _position at zoom level _from. */
    public static long scale(long _position, ZoomLevel _from, ZoomLevel _to)
    {
        final int from = _from.getBps();
        final int to = _to.getBps();
        if (from == to)
        {
            return _position;
        }
        if (to % from == 0)
        {
            return _position * (to / from);
        }
        if (from % to == 0)
        {
            return Math.floorDiv(_position, (long) (from / to));
        }
        return (long) Math.floor((double) _position * to / from);
    }
}
