package com.belbelio.utils.collections;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An item placed at one point in time.
 */
public interface ITimeStampedData
{
    long getTimestamp();

    /**
     * Binary search of a list sorted by timestamp.
     *
     * @return the index of an item with the timestamp, or (-(insertion point) - 1)
     */
    static int binarySearch(@NonNull List<? extends ITimeStampedData> _list, long _timestamp)
    {
        int low = 0;
        int high = _list.size() - 1;
        while (low <= high)
        {
            final int mid = (low + high) >>> 1;
            final long midTimestamp = _list.get(mid).getTimestamp();
            if (midTimestamp < _timestamp)
            {
                low = mid + 1;
            }
            else if (midTimestamp > _timestamp)
            {
                high = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -(low + 1);
    }
}
