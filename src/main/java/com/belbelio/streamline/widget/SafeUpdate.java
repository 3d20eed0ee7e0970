package com.belbelio.streamline.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Redraws, lays out or packs a control from any thread: off the UI thread the work is posted to
 * it, and a control disposed meanwhile is left alone.
 */
public final class SafeUpdate
{
    private SafeUpdate()
    {
    }

    public static void redraw(final Control _control)
    {
        run(_control, () -> _control.redraw());
    }

    public static void layout(final Composite _composite)
    {
        run(_composite, () -> _composite.layout(true, true));
    }

    public static void pack(final Control _control)
    {
        run(_control, () -> _control.pack());
    }

    private static void run(Control _control, Runnable _runnable)
    {
        if (_control == null || _control.isDisposed())
        {
            return;
        }
        Display display = _control.getDisplay();
        if (display.getThread() == Thread.currentThread())
        {
            _runnable.run();
        }
        else
        {
            display.asyncExec(() -> {
                if (!_control.isDisposed())
                {
                    _runnable.run();
                }
            });
        }
    }
}
