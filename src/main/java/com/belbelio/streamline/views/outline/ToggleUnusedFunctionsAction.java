/*
 * Toolbar action that flips the function list manager's unused-function visibility and keeps its
 * tooltip and checked state in step with it.
 */
package com.belbelio.streamline.views.outline;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

public class ToggleUnusedFunctionsAction extends Action
{
    private FunctionListManager mManager;
    
    ToggleUnusedFunctionsAction(FunctionListManager manager)
    {
        super(ToggleUnusedFunctionsAction_LS.SHOW_UNUSED_FUNCTIONS, StreamlinePlugin.getImageDescriptor("ToggleUncalledFunctions.png")); //$NON-NLS-1$
        
        mManager = manager;
        adjustToCurrentState();
    }
    
    @Override
    public void run()
    {
        mManager.setUnusedFunctionVisibility(!mManager.areUnusedFunctionsVisible());
        adjustToCurrentState();
    }
    
    public void adjustToCurrentState()
    {
        boolean visible = mManager.areUnusedFunctionsVisible();
        
        setToolTipText(visible ? ToggleUnusedFunctionsAction_LS.HIDE_UNUSED_FUNCTIONS : ToggleUnusedFunctionsAction_LS.SHOW_UNUSED_FUNCTIONS);
        
        // Checked means unused functions are hidden; the tooltip names the opposite of the current
        // state, the change a click would make.
        setChecked(!visible);
    }
}
