/*
 * Pairs an object with a long as one value whose equals and hashCode read both fields, so it can
 * serve as a hash key.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable pair of an object and a long.
 */
public class ObjLongPair<A>
{
    public final A first;
    public final long second;

    public ObjLongPair(A _first, long _second)
    {
        first = _first;
        second = _second;
    }

    @Override
    public boolean equals(Object _other)
    {
        if (this == _other)
        {
            return true;
        }
        if (!(_other instanceof ObjLongPair))
        {
            return false;
        }
        final ObjLongPair<?> that = (ObjLongPair<?>) _other;
        // A null first equals only a null first.
        return Objects.equals(first, that.first) && second == that.second;
    }

    @Override
    public int hashCode()
    {
        // Long.hashCode folds the high half into the low half, so a second of 1L << 32 with a null
        // first hashes to 1.
        return Objects.hashCode(first) * 31 + Long.hashCode(second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
