package com.belbelio.eclipse.toolkit.utility.text;

import java.util.Comparator;

/**
 * Orders strings so that runs of digits compare by their numeric value ("cpu2" before "cpu10").
 */
public final class NumericStringComparator
{
    /** Case-sensitive ordering. */
    public static final Comparator<String> COMPARATOR = com.belbelio.utils.text.NumericStringComparator.COMPARATOR;
    /** Case-insensitive ordering. */
    public static final Comparator<String> CASELESS_COMPARATOR = com.belbelio.utils.text.NumericStringComparator.CASELESS_COMPARATOR;

    private NumericStringComparator()
    {
    }

    public static int compareStrings(String a, String b)
    {
        return com.belbelio.utils.text.NumericStringComparator.compareStrings(a, b);
    }

    public static int caselessCompareStrings(String a, String b)
    {
        return com.belbelio.utils.text.NumericStringComparator.caselessCompareStrings(a, b);
    }
}
