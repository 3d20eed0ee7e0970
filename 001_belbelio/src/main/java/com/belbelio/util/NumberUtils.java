package com.belbelio.util;

import java.text.NumberFormat;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Number formatting for display.
 */
public final class NumberUtils
{
    private NumberUtils()
    {
    }

    /**
     * @return the value with the locale's digit grouping, e.g. 1,234,567
     */
    public static @NonNull String format(long _value)
    {
        return NumberFormat.getIntegerInstance().format(_value);
    }
}
