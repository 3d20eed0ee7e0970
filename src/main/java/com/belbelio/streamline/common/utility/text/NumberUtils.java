package com.belbelio.streamline.common.utility.text;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers for display in the user's locale.
 */
public final class NumberUtils
{
    private static final String[] SUFFIXES = { "", "K", "M", "G", "T", "P", "E" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private NumberUtils()
    {
    }

    /** _value with the locale's digit grouping, e.g. "1,234,567". */
    public static String format(long _value)
    {
        return NumberFormat.getIntegerInstance().format(_value);
    }

    /**
     * _value with up to _decimals decimals; with _fixed, always exactly _decimals.
     */
    public static String format(double _value, int _decimals, boolean _fixed)
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(_decimals);
        format.setMinimumFractionDigits(_fixed ? _decimals : 0);
        return format.format(_value);
    }

    /** _value shortened with a metric suffix once it has five digits or more, e.g. "12.3K". */
    public static String prettyFormat(long _value)
    {
        if (Math.abs(_value) < 10000)
        {
            return format(_value);
        }
        return prettyFormat((double) _value);
    }

    /** _value shortened with a metric suffix once it is 10000 or more, with three significant digits. */
    public static String prettyFormat(double _value)
    {
        double value = _value;
        int suffix = 0;
        if (Math.abs(value) >= 10000)
        {
            while (Math.abs(value) >= 1000 && suffix < SUFFIXES.length - 1)
            {
                value /= 1000;
                suffix++;
            }
        }
        final double magnitude = Math.abs(value);
        final int decimals = suffix == 0 && magnitude >= 100 ? 0 : magnitude >= 100 ? 0 : magnitude >= 10 ? 1 : 2;
        return format(value, decimals, false) + SUFFIXES[suffix];
    }

    /**
     * _percentage (100.0 for all) with two decimals and a percent sign, e.g. "12.34%". With
     * _padded the number is padded on the left to the width of "100.00".
     */
    public static String formatPercentage(double _percentage, boolean _padded)
    {
        final String number = format(_percentage, 2, true);
        final StringBuilder result = new StringBuilder();
        if (_padded)
        {
            for (int i = number.length(); i < format(100.0, 2, true).length(); i++)
            {
                result.append(' ');
            }
        }
        return result.append(number).append('%').toString();
    }

    /** _address as "0x" and hex digits: 8 for a 32 bit value, 16 otherwise. */
    public static String formatAddress(long _address)
    {
        final int digits = (_address >>> 32) == 0 ? 8 : 16;
        return "0x" + formatHex(_address, digits, false); //$NON-NLS-1$
    }

    /**
     * The low _digits hex digits of _value, zero padded, with "0x" in front if _prefix.
     */
    public static String formatHex(long _value, int _digits, boolean _prefix)
    {
        final long value = _digits >= 16 ? _value : _value & ((1L << (4 * _digits)) - 1);
        final String hex = Long.toHexString(value);
        final StringBuilder result = new StringBuilder(_prefix ? "0x" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = hex.length(); i < _digits; i++)
        {
            result.append('0');
        }
        return result.append(hex).toString();
    }

    /**
     * The bytes of an instruction as hex: little endian halfwords for Thumb, little endian words
     * for Arm, and single bytes otherwise, separated by spaces.
     */
    public static String formatOpcode(byte[] _opcode, boolean _thumb, boolean _arm)
    {
        if (_opcode == null)
        {
            return ""; //$NON-NLS-1$
        }
        final int unit = _thumb ? 2 : _arm ? 4 : 1;
        final StringBuilder result = new StringBuilder();
        int i = 0;
        for (; i + unit <= _opcode.length; i += unit)
        {
            if (result.length() > 0)
            {
                result.append(' ');
            }
            for (int b = unit - 1; b >= 0; b--)
            {
                result.append(String.format(Locale.ROOT, "%02x", _opcode[i + b] & 0xff)); //$NON-NLS-1$
            }
        }
        for (; i < _opcode.length; i++)
        {
            if (result.length() > 0)
            {
                result.append(' ');
            }
            result.append(String.format(Locale.ROOT, "%02x", _opcode[i] & 0xff)); //$NON-NLS-1$
        }
        return result.toString();
    }

    /** A duration in seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(long _seconds)
    {
        final long hours = _seconds / 3600;
        final long minutes = (_seconds / 60) % 60;
        final long seconds = _seconds % 60;
        if (hours > 0)
        {
            return String.format("%d:%02d:%02d", hours, minutes, seconds); //$NON-NLS-1$
        }
        return String.format("%d:%02d", minutes, seconds); //$NON-NLS-1$
    }
}
