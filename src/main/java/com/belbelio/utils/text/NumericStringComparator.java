/*
 * Compares strings char by char, but where both have a digit at the current place the whole digit
 * runs are compared by value, and equal values are then ordered by their count of leading zeros.
 * The two shared instances choose case-sensitive or caseless mode; the caseless one breaks ties
 * with a case-sensitive pass, so strings equal but for case still get a fixed order. Null sorts
 * before any string.
 */
package com.belbelio.utils.text;

import java.util.Comparator;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Orders strings so that runs of digits compare by their numeric value ("cpu2" before "cpu10").
 */
public final class NumericStringComparator implements Comparator<String>
{
    /** Case-sensitive ordering. */
    public static final @NonNull Comparator<String> COMPARATOR = new NumericStringComparator(false);
    /** Case-insensitive ordering. */
    public static final @NonNull Comparator<String> CASELESS_COMPARATOR = new NumericStringComparator(true);

    private final boolean m_caseless;

    private NumericStringComparator(boolean _caseless)
    {
        m_caseless = _caseless;
    }

    @Override
    public int compare(String _a, String _b)
    {
        return m_caseless ? caselessCompareStrings(_a, _b) : compareStrings(_a, _b);
    }

    /**
     * Case-sensitive comparison; null sorts first.
     */
    public static int compareStrings(@Nullable String _a, @Nullable String _b)
    {
        return compare(_a, _b, false);
    }

    /**
     * Case-insensitive comparison; null sorts first. Strings equal but for case are then ordered
     * case-sensitively.
     */
    public static int caselessCompareStrings(@Nullable String _a, @Nullable String _b)
    {
        final int result = compare(_a, _b, true);
        // E.g. "A" against "a": the caseless pass gives 0, then the case-sensitive pass gives 'A'
        // - 'a' = -32, so "A" comes first.
        return result != 0 ? result : compare(_a, _b, false);
    }

    private static int compare(@Nullable String _a, @Nullable String _b, boolean _caseless)
    {
        if (_a == null || _b == null)
        {
            // Two nulls are equal; a single null sorts first.
            return _a == null ? (_b == null ? 0 : -1) : 1;
        }
        final int lengthA = _a.length();
        final int lengthB = _b.length();
        int i = 0;
        int j = 0;
        while (i < lengthA && j < lengthB)
        {
            final char ca = _a.charAt(i);
            final char cb = _b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb))
            {
                // compare the digit runs by value: skip leading zeros, then longer run is larger
                int startA = i;
                int startB = j;
                // Skips zeros only while another digit follows, so the last digit of a run is
                // kept: "007" starts at '7' and "000" keeps its last '0'.
                while (startA < lengthA - 1 && _a.charAt(startA) == '0' && Character.isDigit(_a.charAt(startA + 1)))
                {
                    startA++;
                }
                while (startB < lengthB - 1 && _b.charAt(startB) == '0' && Character.isDigit(_b.charAt(startB + 1)))
                {
                    startB++;
                }
                int endA = startA;
                int endB = startB;
                while (endA < lengthA && Character.isDigit(_a.charAt(endA)))
                {
                    endA++;
                }
                while (endB < lengthB && Character.isDigit(_b.charAt(endB)))
                {
                    endB++;
                }
                final int runA = endA - startA;
                final int runB = endB - startB;
                // With leading zeros gone, the longer run is the larger number without parsing it,
                // so runs of any length cannot overflow; "cpu2" against "cpu10" compares run
                // lengths 1 and 2, so "cpu2" first.
                if (runA != runB)
                {
                    return runA < runB ? -1 : 1;
                }
                for (int k = 0; k < runA; k++)
                {
                    // Runs of equal length: the first differing digit decides.
                    final int diff = _a.charAt(startA + k) - _b.charAt(startB + k);
                    if (diff != 0)
                    {
                        return diff;
                    }
                }
                // equal values: fewer leading zeros first
                final int zeros = (startA - i) - (startB - j);
                // E.g. "cpu01" against "cpu1": same value, one extra zero gives 1, so "cpu1" comes
                // first.
                if (zeros != 0)
                {
                    return zeros;
                }
                i = endA;
                j = endB;
            }
            else
            {
                int diff;
                if (_caseless)
                {
                    // Upper then lower case folds pairs of characters that a lowercase mapping
                    // alone would leave apart.
                    diff = Character.toLowerCase(Character.toUpperCase(ca)) - Character.toLowerCase(Character.toUpperCase(cb));
                }
                else
                {
                    diff = ca - cb;
                }
                if (diff != 0)
                {
                    return diff;
                }
                i++;
                j++;
            }
        }
        // One string ran out: the shorter remainder sorts first, so "cpu" comes before "cpu2".
        return (lengthA - i) - (lengthB - j);
    }
}
