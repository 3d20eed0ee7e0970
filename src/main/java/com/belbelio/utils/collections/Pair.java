/*
 * Holds two values as one whose equals and hashCode read both, so it can serve as a hash key;
 * MapUtils.stream turns map entries into these.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public class Pair<A, B>
{
    public final A first;
    public final B second;

    public Pair(A _first, B _second)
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
        if (!(_other instanceof Pair))
        {
            return false;
        }
        final Pair<?, ?> that = (Pair<?, ?>) _other;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode()
    {
        // Order matters: with part hashes 1 and 2, (a, b) gives 1 * 31 + 2 = 33 and (b, a) gives 2
        // * 31 + 1 = 63, while two nulls give 0.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
