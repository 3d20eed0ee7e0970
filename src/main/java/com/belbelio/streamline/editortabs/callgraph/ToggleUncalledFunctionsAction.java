package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Action to toggle showing the uncalled functions in the call graph.
 *
 */
class ToggleUncalledFunctionsAction
extends Action
{
    private CallGraphPanel mCallGraph;


    ToggleUncalledFunctionsAction(CallGraphPanel callGraph)
    {
        super(ToggleUncalledFunctionsAction_LS.TOOLTIP,
        	  StreamlinePlugin.getImageDescriptor("ToolbarIconShowUncalledFunctions.png"));
        mCallGraph = callGraph;
        // Sets the initial checked state so the button matches the panel from the start.
        adjustToCurrentState();
    }
    
    
    @Override
    public void run()
    {
        // setFunctionVisibility sets both flags together, so the system-functions flag is passed
        // through unchanged while only the uncalled flag flips.
        mCallGraph.setFunctionVisibility(mCallGraph.areSystemFunctionsVisible(),
                                         !mCallGraph.areUncalledFunctionsVisible());
        adjustToCurrentState();
    }


    /**
     * Make the action reflect the current state of the call graph.
     */
    public void adjustToCurrentState()
    {
        // The check mark mirrors the panel's current flag, whatever changed it.
        boolean visible = mCallGraph.areUncalledFunctionsVisible();
        setChecked(visible);
    }
    
    
    /**
     * Convert the current state of the action to an appropriate title for the button.
     * 
     * @param visible <b>true</b> if the uncalled functions are currently visible.
     * @return The appropriate title for the button.
     */
    public static String getTitle(boolean visible)
    {
        // The title names the action the button will perform, so visible functions produce the
        // "hide" text.
        return (visible ? ToggleUncalledFunctionsAction_LS.HIDE_UNCALLED_FUNCTIONS
                        : ToggleUncalledFunctionsAction_LS.SHOW_UNCALLED_FUNCTIONS);
    }
}
