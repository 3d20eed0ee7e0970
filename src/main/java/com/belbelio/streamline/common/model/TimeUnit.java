package com.belbelio.streamline.common.model;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The unit timestamps of a capture are counted in, and how they are shown in the base unit
 * (for example nanoseconds shown as seconds).
 */
public final class TimeUnit
{
    /** How a formatted value is followed by its unit. */
    public enum Style
    {
        /** The number alone. */
        NO_UNIT,
        /** The number and the unit symbol, e.g. "1.5s". */
        SYMBOL_UNIT,
        /** The number and the unit name, e.g. "1.5 seconds". */
        TEXT_UNIT;
    }

    /** Timestamps in nanoseconds, shown in seconds. */
    public static final TimeUnit NANO_SECONDS = new TimeUnit(1000000000L, "s", "seconds"); //$NON-NLS-1$ //$NON-NLS-2$
    /** Timestamps in cycles, shown in thousands of cycles. */
    public static final TimeUnit MILLI_CYCLES = new TimeUnit(1000L, "Kc", "kilocycles"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final String[] PREFIXES = { "", "m", "\u00b5", "n", "p" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private final long m_numberPerBase;
    private final String m_baseSymbol;
    private final String m_baseName;

    /**
     * @param _numberPerBase how many timestamp units make one base unit
     * @param _baseSymbol the symbol of the base unit
     * @param _baseName the name of the base unit
     */
    public TimeUnit(long _numberPerBase, String _baseSymbol, String _baseName)
    {
        m_numberPerBase = _numberPerBase;
        m_baseSymbol = _baseSymbol;
        m_baseName = _baseName;
    }

    public long getNumberPerBase()
    {
        return m_numberPerBase;
    }

    public String getBaseSymbol()
    {
        return m_baseSymbol;
    }

    /**
     * Formats _value (in timestamp units) in the base unit, with as many decimals as _precision
     * (a power of ten: 1000 gives three). With _fixed false, trailing zero decimals are dropped.
     */
    public String formatInBase(long _value, double _precision, Style _style, boolean _fixed)
    {
        return format(_value, decimals(_precision), _style, _fixed, Locale.getDefault());
    }

    /** Formats _value in the base unit to the full precision of the timestamp unit, with the symbol. */
    public String formatInBaseSymbolUnits(long _value)
    {
        return formatInBase(_value, m_numberPerBase, Style.SYMBOL_UNIT, false);
    }

    /** The width of _value formatted as {@link #formatInBase} does with fixed decimals. */
    public int maxWidth(long _value, double _precision, Style _style)
    {
        return formatInBase(_value, _precision, _style, true).length();
    }

    /** Formats the start time of _bin at _zoomLevel, to the precision of one bin. */
    public String formatBin(long _bin, ZoomLevel _zoomLevel, Style _style, boolean _fixed)
    {
        return format(binToUnits(_bin, _zoomLevel), decimals(_zoomLevel.getBps()), _style, _fixed, Locale.getDefault());
    }

    /** The width of the start time of _bin formatted as {@link #formatBin} does with fixed decimals. */
    public int formatBinMaxWidth(long _bin, ZoomLevel _zoomLevel, Style _style)
    {
        return formatBin(_bin, _zoomLevel, _style, true).length();
    }

    /** Formats the start time of _bin in the base unit without grouping, with a '.' separator. */
    public String formatTimeNonLocalised(long _bin, ZoomLevel _zoomLevel)
    {
        return format(binToUnits(_bin, _zoomLevel), decimals(_zoomLevel.getBps()), Style.NO_UNIT, true, null);
    }

    /** The length of one bin of _zoomLevel, e.g. "1ms" for 1000 bins per second. */
    public String formatZoomLevel(ZoomLevel _zoomLevel)
    {
        final int bps = _zoomLevel.getBps();
        long numerator = 1;
        int prefix = 0;
        while (numerator < bps && prefix < PREFIXES.length - 1)
        {
            numerator *= 1000;
            prefix++;
        }
        final double length = (double) numerator / bps;
        final String number = length == Math.rint(length) ? Long.toString((long) length) : Double.toString(length);
        return number + PREFIXES[prefix] + m_baseSymbol;
    }

    private long binToUnits(long _bin, ZoomLevel _zoomLevel)
    {
        // Timestamps are held as nanoseconds of capture time, whatever the unit shown.
        final long nanoseconds = _zoomLevel.convertBinToNanoseconds(_bin);
        if (m_numberPerBase == 1000000000L)
        {
            return nanoseconds;
        }
        return Math.round((double) nanoseconds * m_numberPerBase / 1000000000L);
    }

    private static int decimals(double _precision)
    {
        int decimals = 0;
        for (double p = _precision; p >= 10 && decimals < 9; p /= 10)
        {
            decimals++;
        }
        return decimals;
    }

    private String format(long _value, int _decimals, Style _style, boolean _fixed, Locale _locale)
    {
        final double base = (double) _value / m_numberPerBase;
        final String number;
        if (_locale == null)
        {
            number = String.format(Locale.ROOT, "%." + _decimals + "f", base); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            final NumberFormat format = NumberFormat.getNumberInstance(_locale);
            format.setMaximumFractionDigits(_decimals);
            format.setMinimumFractionDigits(_fixed ? _decimals : 0);
            number = format.format(base);
        }
        switch (_style)
        {
            case SYMBOL_UNIT:
                return number + m_baseSymbol;
            case TEXT_UNIT:
                return number + ' ' + m_baseName;
            default:
                return number;
        }
    }

    @Override
    public String toString()
    {
        return m_baseName;
    }
}
