package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * An empty control that takes up the space its layout data gives it, for example a flexible gap
 * in a {@link CustomToolbar}.
 */
public class Filler extends Canvas
{
    public Filler(Composite _parent)
    {
        super(_parent, SWT.NO_FOCUS);
    }

    @Override
    public Point computeSize(int _wHint, int _hHint, boolean _changed)
    {
        return new Point(_wHint == SWT.DEFAULT ? 0 : _wHint, _hHint == SWT.DEFAULT ? 0 : _hHint);
    }
}
