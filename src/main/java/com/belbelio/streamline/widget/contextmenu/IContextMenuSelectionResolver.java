package com.belbelio.streamline.widget.contextmenu;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * A control that works out what a context menu opened over it applies to.
 */
public interface IContextMenuSelectionResolver
{
    /**
     * @param _control the control the menu was opened on
     * @param _where the menu's location in the control's coordinates
     */
    ISelection getSelection(Control _control, Point _where);
}
