/*
 * Reports whether any one of a fixed group of controls currently holds keyboard focus; after
 * cleanup the group always reports no focus.
 */
package com.belbelio.streamline.editortabs.callgraph;

import org.eclipse.swt.widgets.Control;

/**
 * Detects whether any of a set of controls has focus.
 */
public class FocusGroup
{
    private Control[] mControls;

    public FocusGroup(Control... controls)
    {
        // The controls are copied into an array owned by the group.
        mControls = new Control[controls.length];

        int i = 0;
        for (Control control : controls)
        {
            mControls[i++] = control;
        }
    }

    public boolean hasFocus()
    {
        if (mControls != null)
        {
            for (Control control : mControls)
            {
                if (control.isFocusControl() == true)
                {
                    return true;
                }
            }

            // default
            return false;
        }
        else
        {
            // no controls, no focus
            return false;
        }
    }

    public void cleanup()
    {
        mControls = null;
    }
}
