package com.belbelio.streamline.report.model.icounters;

/**
 * A counter value with the percentage it is of some total.
 */
public final class PercentAndValue
{
    public final long value;
    public final double percent;

    public PercentAndValue(long _value, double _percent)
    {
        value = _value;
        percent = _percent;
    }

    @Override
    public String toString()
    {
        return value + " (" + percent + "%)"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
