package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Small helpers for SWT controls.
 */
public final class WidgetUtils
{
    private WidgetUtils()
    {
    }

    /**
     * @return true when a modal shell is open on the current display
     */
    public static boolean isModalDialogShowing()
    {
        Display display = Display.getCurrent();
        if (display == null)
        {
            return false;
        }
        for (Shell shell : display.getShells())
        {
            if (shell.isVisible()
                    && (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0)
            {
                return true;
            }
        }
        return false;
    }

    public static void disposeAllChildren(Composite _composite)
    {
        for (Control child : _composite.getChildren())
        {
            child.dispose();
        }
    }

    /**
     * @return the nearest of _control and its ancestors that is a _type, or null
     */
    public static <T> T getAncestorOfType(Control _control, Class<T> _type)
    {
        for (Control control = _control; control != null; control = control.getParent())
        {
            if (_type.isInstance(control))
            {
                return _type.cast(control);
            }
        }
        return null;
    }

    /**
     * Shows the text in the normal colour when valid, else in red.
     */
    public static void setTextFieldValidity(Text _field, boolean _valid)
    {
        _field.setForeground(_valid ? null : Colors.getRed());
    }
}
