package com.belbelio.streamline.hacks;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * Works around the workbench's theming, which restyles controls after they are created and so
 * replaces a background set in code.
 */
public final class ControlHacks
{
    private static final String BACKGROUND_KEY = ControlHacks.class.getName() + ".background"; //$NON-NLS-1$

    /** Puts the kept background back whenever theming has replaced it. */
    private static final Listener RESTORE_BACKGROUND = _event -> {
        Control control = (Control) _event.widget;
        Object color = control.getData(BACKGROUND_KEY);
        if (color instanceof Color && !color.equals(control.getBackground()))
        {
            control.setBackground((Color) color);
        }
    };

    private ControlHacks()
    {
    }

    /**
     * Sets the background and keeps it: a later restyling is undone before the control paints.
     */
    public static void setBackground(Control _control, Color _color)
    {
        _control.setBackground(_color);
        if (_control.getData(BACKGROUND_KEY) == null)
        {
            _control.addListener(SWT.Paint, RESTORE_BACKGROUND);
        }
        _control.setData(BACKGROUND_KEY, _color);
    }
}
