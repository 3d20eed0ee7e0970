package com.belbelio.streamline.editortabs.timeline.timelinerule;

/**
 * Position, width, label and index of a value on the timeline ruler.
 */
public class TimeValue
{
    public double x;
    public double width;
    public String text;
    public int index;

    public TimeValue(double x, double width, String text, int index)
    {
        this.x = x;
        this.width = width;
        this.text = text;
        this.index = index;
    }

    /**
     * Right edge on the ruler. For example, x 10 with width 25 gives 35.
     */
    public double right()
    {
        return x + width;
    }

}
