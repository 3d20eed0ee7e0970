package com.belbelio.utils;

import java.util.List;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helpers for lists.
 */
public final class ListUtils
{
    private ListUtils()
    {
    }

    /**
     * Binary search of a sorted list using a comparison of each element against the sought key.
     *
     * @param _comparator returns 0 when the element matches, a negative value when the key lies before
     *            the element and a positive value when it lies after
     * @return the index of a matching element, or (-(insertion point) - 1)
     */
    public static <T> int binarySearch(@NonNull List<T> _list, @NonNull ToIntFunction<? super T> _comparator)
    {
        int low = 0;
        int high = _list.size() - 1;
        while (low <= high)
        {
            final int mid = (low + high) >>> 1;
            final int cmp = _comparator.applyAsInt(_list.get(mid));
            if (cmp > 0)
            {
                low = mid + 1;
            }
            else if (cmp < 0)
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

    /**
     * Moves the element at _fromIndex so that it stands before the element that was at _toIndex.
     * A _toIndex equal to the size moves the element to the end.
     */
    public static <T> void moveBefore(@NonNull List<T> _list, int _fromIndex, int _toIndex)
    {
        if (_fromIndex == _toIndex || _fromIndex + 1 == _toIndex)
        {
            return;
        }
        final T item = _list.remove(_fromIndex);
        _list.add(_toIndex > _fromIndex ? _toIndex - 1 : _toIndex, item);
    }
}
