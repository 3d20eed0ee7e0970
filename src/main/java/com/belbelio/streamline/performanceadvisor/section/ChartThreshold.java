package com.belbelio.streamline.performanceadvisor.section;

/**
 * A budget line on a chart. The value is kept as given and, for drawing, divided by the same
 * divisor as the chart's data.
 */
public class ChartThreshold
{
    private final boolean isEnabled;
    private final double unscaled;
    private final String label;
    private double scalingDivisor = 1.0;

    /** A threshold that is not drawn. */
    public ChartThreshold()
    {
        this(false, 0.0, ""); //$NON-NLS-1$
    }

    public ChartThreshold(boolean _isEnabled, double _value, String _label)
    {
        this.isEnabled = _isEnabled;
        this.unscaled = _value;
        this.label = _label;
    }

    public boolean getIsEnabled()
    {
        return isEnabled;
    }

    public double getUnscaled()
    {
        return unscaled;
    }

    /** The value on the scale of the chart's drawn data. */
    public double getValue()
    {
        return unscaled / scalingDivisor;
    }

    public String getLabel()
    {
        return label;
    }

    public void setScalingDivisor(double _divisor)
    {
        this.scalingDivisor = _divisor;
    }
}
