/*
 * Holds three values as one whose equals and hashCode read all three, so it can serve as a hash
 * key.
 */
package com.belbelio.utils.collections;

import java.util.Objects;

/**
 * An immutable triple of values.
 */
public class Triplet<A, B, C>
{
    public final A first;
    public final B second;
    public final C third;

    public Triplet(A _first, B _second, C _third)
    {
        first = _first;
        second = _second;
        third = _third;
    }

    @Override
    public boolean equals(Object _other)
    {
        if (this == _other)
        {
            return true;
        }
        if (!(_other instanceof Triplet))
        {
            return false;
        }
        final Triplet<?, ?, ?> that = (Triplet<?, ?, ?>) _other;
        // Each part is compared with Objects.equals, so a null matches only a null.
        return Objects.equals(first, that.first) && Objects.equals(second, that.second) && Objects.equals(third, that.third);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash starts at 1 and folds in each part as h * 31 + part, so three nulls give
        // 31, then 961, then 29791.
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ", " + third + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
