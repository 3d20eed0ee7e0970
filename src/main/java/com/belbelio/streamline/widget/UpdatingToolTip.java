package com.belbelio.streamline.widget;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps a control's tool tip text in step with the pointer, asking an {@link IToolTipTracker}
 * for the text at each position.
 */
public final class UpdatingToolTip implements Listener
{
    private final Control mControl;
    private final IToolTipTracker mTracker;

    private UpdatingToolTip(Control _control, IToolTipTracker _tracker)
    {
        mControl = _control;
        mTracker = _tracker;
        _control.addListener(SWT.MouseMove, this);
        _control.addListener(SWT.MouseHover, this);
        _control.addListener(SWT.MouseExit, this);
    }

    /**
     * Starts tracking; it lasts as long as the control.
     */
    public static UpdatingToolTip create(Control _control, IToolTipTracker _tracker)
    {
        return new UpdatingToolTip(_control, _tracker);
    }

    @Override
    public void handleEvent(Event _event)
    {
        if (mControl.isDisposed())
        {
            return;
        }
        String tip = _event.type == SWT.MouseExit ? null : mTracker.getToolTipForLocation(new Point(_event.x, _event.y));
        // Setting the same text again would make some platforms flicker the tip.
        if (!Objects.equals(tip, mControl.getToolTipText()))
        {
            mControl.setToolTipText(tip);
        }
    }
}
