package com.belbelio.streamline.widget;

import org.eclipse.swt.widgets.Composite;

/**
 * A {@link DirectScrollCanvas} that scrolls vertically by whole lines: the vertical slider counts
 * lines, so subclasses report their content height and page size in lines, while the horizontal
 * slider stays in pixels.
 */
public abstract class LineScrollCanvas extends DirectScrollCanvas
{
    public LineScrollCanvas(Composite _parent)
    {
        super(_parent);
        // One step of the slider, or one wheel click, moves one line.
        getVerticalSlider().setIncrement(1);
    }
}
