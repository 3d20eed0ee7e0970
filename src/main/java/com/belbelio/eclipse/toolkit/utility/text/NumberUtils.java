package com.belbelio.eclipse.toolkit.utility.text;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formatting and parsing of numbers for display (localized) and for files (non-localized).
 */
public class NumberUtils
{
    private static final String[] SUFFIXES = { "", "K", "M", "G", "T", "P", "E" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    protected NumberUtils()
    {
    }

    /**
     * @return the value with the locale's digit grouping, e.g. 1,234,567
     */
    public static String format(long value)
    {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * @return the value with the given number of decimal places, grouped if asked
     */
    public static String format(double value, int decimals, boolean grouping)
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(grouping);
        return format.format(value);
    }

    /**
     * @return the value with the locale's digit grouping; used where columns of numbers are aligned
     */
    public static String prettyFormat(long value)
    {
        return format(value);
    }

    /**
     * @return the value with the locale's digit grouping and up to two decimal places
     */
    public static String prettyFormat(double value)
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(true);
        return format.format(value);
    }

    /**
     * @return the percentage with two decimal places and a percent sign, e.g. 12.50%
     */
    public static String formatPercentage(double percentage)
    {
        return formatPercentage(percentage, true);
    }

    /**
     * @return the percentage with two decimal places, with or without a percent sign
     */
    public static String formatPercentage(double percentage, boolean withSign)
    {
        final String text = format(percentage, 2, false);
        return withSign ? text + '%' : text;
    }

    /**
     * @return the address in hexadecimal, 8 digits for 32-bit values and 16 for wider ones, e.g.
     *         0x0000a000
     */
    public static String formatAddress(long address)
    {
        if ((address & 0xffffffff00000000L) == 0)
        {
            return String.format("0x%08x", Long.valueOf(address)); //$NON-NLS-1$
        }
        return String.format("0x%016x", Long.valueOf(address)); //$NON-NLS-1$
    }

    /**
     * Formats a time in microseconds as seconds, with six decimal places at most (trailing zeros
     * dropped down to minDecimals), e.g. 2500 with minDecimals 0 gives "0.0025s".
     */
    public static String formatMicroseconds(long microseconds, int minDecimals, boolean withUnit)
    {
        return formatSeconds(microseconds, 1000000L, 6, minDecimals, withUnit);
    }

    /**
     * Formats a time in milliseconds as seconds, with three decimal places at most (trailing zeros
     * dropped down to minDecimals), e.g. 1500 with minDecimals 3 gives "1.500s".
     */
    public static String formatMilliseconds(long milliseconds, int minDecimals, boolean withUnit)
    {
        return formatSeconds(milliseconds, 1000L, 3, minDecimals, withUnit);
    }

    private static String formatSeconds(long value, long perSecond, int maxDecimals, int minDecimals, boolean withUnit)
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(Math.min(minDecimals, maxDecimals));
        format.setMaximumFractionDigits(maxDecimals);
        format.setGroupingUsed(true);
        final String text = format.format(value / (double) perSecond);
        return withUnit ? text + 's' : text;
    }

    /**
     * Formats a duration in seconds as h:mm:ss, or m:ss under an hour.
     */
    public static String formatTime(long seconds)
    {
        final long hours = seconds / 3600;
        final long minutes = (seconds / 60) % 60;
        final long secs = seconds % 60;
        if (hours > 0)
        {
            return String.format("%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(secs)); //$NON-NLS-1$
        }
        return String.format("%d:%02d", Long.valueOf(minutes), Long.valueOf(secs)); //$NON-NLS-1$
    }

    /**
     * Formats a value with a decimal suffix (K, M, G...), keeping three significant digits, e.g. 1234
     * gives "1.23K" and 999 gives "999". Values below 1000 are rounded to whole numbers.
     */
    public static String formatWholeSuffixedNumber(double value)
    {
        double scaled = Math.abs(value);
        int index = 0;
        while (scaled >= 999.5 && index < SUFFIXES.length - 1)
        {
            scaled /= 1000.0;
            index++;
        }
        final String sign = value < 0 ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
        if (index == 0)
        {
            return sign + Math.round(scaled);
        }
        final int decimals = scaled >= 100 ? 0 : scaled >= 10 ? 1 : 2;
        return sign + format(scaled, decimals, false) + SUFFIXES[index];
    }

    /**
     * @return the nearest "round" value at or above the limit, taken from the series 1, 2, 2.5, 5, 10,
     *         20, 25, 50... (and the same below 1); 0 stays 0 and negative values are mirrored
     */
    public static double calculateLimit(double limit)
    {
        if (limit == 0 || Double.isNaN(limit) || Double.isInfinite(limit))
        {
            return limit;
        }
        if (limit < 0)
        {
            return -calculateLimit(-limit);
        }
        final double magnitude = Math.pow(10, Math.floor(Math.log10(limit)));
        final double fraction = limit / magnitude;
        final double nice;
        if (fraction <= 1.0)
        {
            nice = 1.0;
        }
        else if (fraction <= 2.0)
        {
            nice = 2.0;
        }
        else if (fraction <= 2.5)
        {
            nice = 2.5;
        }
        else if (fraction <= 5.0)
        {
            nice = 5.0;
        }
        else
        {
            nice = 10.0;
        }
        return nice * magnitude;
    }

    /**
     * @see #calculateLimit(double)
     */
    public static long calculateLimit(long limit)
    {
        return (long) Math.ceil(calculateLimit((double) limit));
    }

    /**
     * @return the integer in the text, read with the locale's grouping, or the default
     */
    public static int getLocalizedInteger(String text, int defaultValue)
    {
        if (text == null)
        {
            return defaultValue;
        }
        final String trimmed = text.trim();
        final NumberFormat format = NumberFormat.getIntegerInstance();
        format.setParseIntegerOnly(true);
        final ParsePosition position = new ParsePosition(0);
        final Number number = format.parse(trimmed, position);
        if (number == null || position.getIndex() != trimmed.length())
        {
            return defaultValue;
        }
        final long value = number.longValue();
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? defaultValue : (int) value;
    }

    /**
     * @return the integer in the text (decimal, or hexadecimal after 0x), or the default
     */
    public static int getNonLocalizedInteger(String text, int defaultValue)
    {
        return com.belbelio.utils.text.BasicNumberUtils.getNonLocalizedInteger(text, defaultValue);
    }

    /**
     * @return the double in the text, or the default
     */
    public static double getNonLocalizedDouble(String text, double defaultValue)
    {
        return com.belbelio.utils.text.BasicNumberUtils.getNonLocalizedDouble(text, defaultValue);
    }

    /**
     * @return true for "true", "yes" or "1" (any case)
     */
    public static boolean getBoolean(String text)
    {
        return com.belbelio.utils.text.BasicNumberUtils.getBoolean(text);
    }
}
