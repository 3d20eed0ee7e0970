package com.belbelio.eclipse.toolkit.widget;

import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A one-pixel line separating areas of a layout.
 */
public class Divider extends Canvas
{
    private final boolean mVertical;

    /**
     * @param _vertical a vertical line between areas side by side; else a horizontal one
     */
    public Divider(Composite _parent, boolean _vertical)
    {
        super(_parent, SWT.NO_FOCUS);
        mVertical = _vertical;
        setBackground(Colors.getDivider());
    }

    @Override
    public Point computeSize(int _wHint, int _hHint, boolean _changed)
    {
        if (mVertical)
        {
            return new Point(1, _hHint == SWT.DEFAULT ? 1 : _hHint);
        }
        return new Point(_wHint == SWT.DEFAULT ? 1 : _wHint, 1);
    }
}
