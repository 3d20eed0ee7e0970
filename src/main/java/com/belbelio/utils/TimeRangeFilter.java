package com.belbelio.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Selects the items of a list that overlap a time window.
 */
public final class TimeRangeFilter
{
    /**
     * An item that spans the time range [start, stop].
     */
    public interface ITimeRange
    {
        long getStartTime();

        long getStopTime();
    }

    private TimeRangeFilter()
    {
    }

    /**
     * @param _items the items sorted by start time; may be null
     * @return the items that overlap [_rangeStart, _rangeEnd), in their order
     */
    public static <T extends ITimeRange> @NonNull List<T> filterTimeRangeWindow(long _rangeStart, long _rangeEnd,
            @Nullable List<T> _items)
    {
        if (_items == null || _items.isEmpty())
        {
            return NullChecking.neverNull(Collections.emptyList());
        }
        final List<T> result = new ArrayList<>();
        for (T item : _items)
        {
            if (item.getStartTime() >= _rangeEnd)
            {
                // sorted by start: nothing further can overlap
                break;
            }
            if (item.getStopTime() >= _rangeStart)
            {
                result.add(item);
            }
        }
        return result;
    }
}
