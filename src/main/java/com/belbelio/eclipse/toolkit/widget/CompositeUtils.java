package com.belbelio.eclipse.toolkit.widget;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Small helpers for SWT composites.
 */
public final class CompositeUtils
{
    private CompositeUtils()
    {
    }

    /**
     * @return true when _control or one of its descendants has the keyboard focus
     */
    public static boolean isFocus(Control _control)
    {
        Control focus = _control.getDisplay().getFocusControl();
        for (Control control = focus; control != null; control = control.getParent())
        {
            if (control == _control)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sizes _composite to its preferred size and lays out its whole subtree.
     */
    public static void packAndForceLayout(Composite _composite)
    {
        _composite.pack(true);
        _composite.layout(true, true);
    }

    public static void setRedraw(Control _control, boolean _redraw)
    {
        if (!_control.isDisposed())
        {
            _control.setRedraw(_redraw);
        }
    }

    public static void disposeAllChildren(Composite _composite)
    {
        for (Control child : _composite.getChildren())
        {
            child.dispose();
        }
    }

    /**
     * Lays out, deeply, the nearest composite that holds both controls.
     */
    public static void layoutCommonAncestor(Control _one, Control _two)
    {
        Set<Control> ancestors = new HashSet<>();
        for (Control control = _one; control != null; control = control.getParent())
        {
            ancestors.add(control);
        }
        for (Composite composite = _two.getParent(); composite != null; composite = composite.getParent())
        {
            if (ancestors.contains(composite))
            {
                composite.layout(true, true);
                return;
            }
        }
    }
}
