package com.belbelio.streamline.performanceadvisor.report;

/**
 * One series of a chart of the report definition: its title, the counter expression that gives
 * its values, and how they are binned and shown.
 */
public class SeriesDefinition
{
    private String title;
    private String expression;
    private boolean perFrame;
    private boolean average;
    private boolean max;
    private boolean min;
    private boolean doNotShowIfAllZeroes;

    public SeriesDefinition()
    {
    }

    public SeriesDefinition(String _title, String _expression)
    {
        this.title = _title;
        this.expression = _expression;
    }

    public String getTitle()
    {
        return title == null ? "" : title; //$NON-NLS-1$
    }

    public String getExpression()
    {
        return expression == null ? "" : expression; //$NON-NLS-1$
    }

    public void setExpression(String _expression)
    {
        this.expression = _expression;
    }

    public boolean isPerFrame()
    {
        return perFrame;
    }

    public boolean isAverage()
    {
        return average;
    }

    public boolean isMax()
    {
        return max;
    }

    public boolean isMin()
    {
        return min;
    }

    public boolean doNotShowIfAllZeroes()
    {
        return doNotShowIfAllZeroes;
    }
}
