package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * Places its children side by side or one above the other, with a sash between each pair that
 * the user can drag.
 */
public class Splitter extends SashForm
{
    /**
     * @param _vertical stack the children top to bottom; else left to right
     */
    public Splitter(Composite _parent, boolean _vertical)
    {
        super(_parent, (_vertical ? SWT.VERTICAL : SWT.HORIZONTAL) | SWT.SMOOTH);
        setSashWidth(4);
    }
}
