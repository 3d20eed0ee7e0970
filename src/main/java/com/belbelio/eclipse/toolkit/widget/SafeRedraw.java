/*
 * Repaints a control's whole area on its display thread, from any calling thread.
 */
package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Redraws a control from any thread, leaving it alone once disposed.
 */
public final class SafeRedraw
{
    private SafeRedraw()
    {
    }

    public static void exec(Control _control)
    {
        exec(_control, false);
    }

    /**
     * @param _all redraw the children too
     */
    public static void exec(final Control _control, final boolean _all)
    {
        // getDisplay on a disposed control throws, so this is checked first.
        if (_control.isDisposed())
        {
            return;
        }
        Runnable redraw = () -> {
            // Checked again because the control may be disposed before the queued redraw runs.
            if (!_control.isDisposed())
            {
                Rectangle area = _control.getBounds();
                _control.redraw(0, 0, area.width, area.height, _all);
            }
        };
        // On the display thread it redraws at once; elsewhere it queues the redraw with asyncExec.
        if (_control.getDisplay().getThread() == Thread.currentThread())
        {
            redraw.run();
        }
        else
        {
            _control.getDisplay().asyncExec(redraw);
        }
    }
}
