package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Action to toggle showing the system functions in the call graph.
 *
 */
class ToggleSystemFunctionsAction
extends Action
{
    private CallGraphPanel mCallGraph;


    ToggleSystemFunctionsAction(CallGraphPanel callGraph)
    {
        super(ToggleSystemFunctionsAction_LS.TOOLTIP,
              StreamlinePlugin.getImageDescriptor("ToolbarIconShowSystemFunctions.png"));
        mCallGraph = callGraph;
        // Sets the initial checked state so the button matches the panel from the start.
        adjustToCurrentState();
    }
    
    
    @Override
    public void run()
    {
        // setFunctionVisibility sets both flags together, so the uncalled-functions flag is passed
        // through unchanged while only the system flag flips.
        mCallGraph.setFunctionVisibility(!mCallGraph.areSystemFunctionsVisible(),
                                         mCallGraph.areUncalledFunctionsVisible());
        adjustToCurrentState();
    }


    /**
     * Make the action reflect the current state of the call graph.
     */
    public void adjustToCurrentState()
    {
        // The check mark mirrors the panel's current flag, whatever changed it.
        boolean visible = mCallGraph.areSystemFunctionsVisible();
        setChecked(visible);
    }
    

    /**
     * Convert the current state of the action to an appropriate title for the button.
     * 
     * @param visible <b>true</b> if the system functions are currently visible.
     * @return The appropriate title for the button.
     */
    public static String getTitle(boolean visible)
    {
        // The title names the action the button will perform, so visible functions produce the
        // "hide" text.
        return (visible ? ToggleSystemFunctionsAction_LS.HIDE_SYSTEM_FUNCTIONS
                        : ToggleSystemFunctionsAction_LS.SHOW_SYSTEM_FUNCTIONS);
    }
}
