package com.belbelio.streamline.utility.text;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A way of showing numbers of one magnitude: a decimal prefix (k, M, G...) that scales them and a
 * number of decimal places, chosen so that about three significant digits show. Percentages are never
 * scaled and end with a percent sign.
 */
public final class ScaledFormat
{
    private static final String[] PREFIXES = { "", "k", "M", "G", "T", "P", "E" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private final boolean m_percentage;
    private final int m_prefixIndex;
    private final int m_decimals;

    private ScaledFormat(boolean _percentage, int _prefixIndex, int _decimals)
    {
        m_percentage = _percentage;
        m_prefixIndex = _prefixIndex;
        m_decimals = _decimals;
    }

    /**
     * @param _decimals the decimal places to show, or -1 to choose them from the value
     * @param _units the units the values are in; not used in choosing, given for symmetry with format
     * @return the format that best shows the value
     */
    public static @NonNull ScaledFormat getBestFormat(double _value, boolean _isPercentage, int _decimals, @Nullable String _units)
    {
        double magnitude = Math.abs(_value);
        int index = 0;
        if (!_isPercentage && !Double.isNaN(magnitude) && !Double.isInfinite(magnitude))
        {
            while (magnitude >= 999.5 && index < PREFIXES.length - 1)
            {
                magnitude /= 1000.0;
                index++;
            }
        }
        int decimals = _decimals;
        if (decimals < 0)
        {
            if (magnitude == Math.rint(magnitude) && index == 0)
            {
                decimals = 0;
            }
            else
            {
                decimals = magnitude >= 100 ? 0 : magnitude >= 10 ? 1 : 2;
            }
        }
        return new ScaledFormat(_isPercentage, index, decimals);
    }

    /**
     * @return the format that shows values of both this and the other format: the larger prefix, with
     *         the more decimal places
     */
    public @NonNull ScaledFormat mergeWith(@Nullable ScaledFormat _other)
    {
        if (_other == null)
        {
            return this;
        }
        return new ScaledFormat(m_percentage || _other.m_percentage, Math.max(m_prefixIndex, _other.m_prefixIndex),
                Math.max(m_decimals, _other.m_decimals));
    }

    /**
     * @return the value scaled and written in this format, followed by the prefix and units
     */
    public @NonNull String format(double _value, @Nullable String _units)
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(m_decimals);
        format.setMaximumFractionDigits(m_decimals);
        format.setGroupingUsed(true);
        final String number = format.format(_value / Math.pow(1000.0, m_prefixIndex));
        if (m_percentage)
        {
            return number + '%';
        }
        final String suffix = PREFIXES[m_prefixIndex] + (_units != null ? _units : ""); //$NON-NLS-1$
        return suffix.isEmpty() ? number : number + ' ' + suffix;
    }

    /**
     * @return the value written in its best format
     */
    public static @NonNull String format(double _value, boolean _isPercentage, int _decimals, @Nullable String _units)
    {
        return getBestFormat(_value, _isPercentage, _decimals, _units).format(_value, _units);
    }

    /**
     * @return the value unscaled and without grouping or units, for reports read by programs: whole
     *         values without decimals, others with up to the given decimal places (6 when -1), trailing
     *         zeros dropped; percentages with two decimal places
     */
    public static @NonNull String formatForReport(double _value, boolean _isPercentage, int _decimals, @Nullable String _units)
    {
        if (Double.isNaN(_value) || Double.isInfinite(_value))
        {
            return Double.toString(_value);
        }
        if (_isPercentage)
        {
            return String.format(Locale.ROOT, "%.2f", Double.valueOf(_value)); //$NON-NLS-1$
        }
        if (_value == Math.rint(_value) && Math.abs(_value) < 1e18)
        {
            return Long.toString((long) _value);
        }
        final NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(_decimals >= 0 ? _decimals : 6);
        return format.format(_value);
    }
}
