package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.swt.widgets.Composite;

/**
 * A part whose focus belongs to a composite that changes, such as the active page of an editor.
 */
public interface AlternateFocus
{
    /**
     * @return the composite that should receive the focus now, or null
     */
    Composite getAlternateFocusParent();
}
