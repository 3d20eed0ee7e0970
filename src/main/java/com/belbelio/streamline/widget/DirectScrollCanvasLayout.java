package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Slider;

/**
 * Places the sliders of a {@link DirectScrollCanvas}: the vertical one along the right edge, the
 * horizontal one along the bottom, each leaving the corner to the other when both show.
 */
public class DirectScrollCanvasLayout extends Layout
{
    @Override
    protected Point computeSize(Composite _composite, int _wHint, int _hHint, boolean _flushCache)
    {
        return new Point(1, 1);
    }

    @Override
    protected void layout(Composite _composite, boolean _flushCache)
    {
        if (!(_composite instanceof DirectScrollCanvas))
        {
            return;
        }
        DirectScrollCanvas canvas = (DirectScrollCanvas) _composite;
        Rectangle area = canvas.getClientArea();
        Slider horizontal = canvas.getHorizontalSlider();
        Slider vertical = canvas.getVerticalSlider();
        int width = vertical.getVisible() ? vertical.computeSize(SWT.DEFAULT, SWT.DEFAULT).x : 0;
        int height = horizontal.getVisible() ? horizontal.computeSize(SWT.DEFAULT, SWT.DEFAULT).y : 0;
        if (vertical.getVisible())
        {
            vertical.setBounds(area.x + area.width - width, area.y, width, Math.max(0, area.height - height));
        }
        if (horizontal.getVisible())
        {
            horizontal.setBounds(area.x, area.y + area.height - height, Math.max(0, area.width - width), height);
        }
    }
}
