package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Action to toggle showing the mini-map.
 *
 */
public class ToggleMiniMapAction
extends Action
{
    private CallGraphPanel mCallGraph;


    public ToggleMiniMapAction(CallGraphPanel callgraph)
    {
        super(ToggleMiniMapAction_LS.TOOLTIP,
              StreamlinePlugin.getImageDescriptor("ToolbarIconShowMiniMap.png"));
        mCallGraph = callgraph;
        // Sets the initial checked state so the button matches the panel from the start.
        adjustToCurrentState();
    }
    
    
    /**
     * Toggle the state of the mini-map.
     */
    @Override
    public void run()
    {
        // The state is read back from the panel after toggling rather than assumed, so the check
        // mark shows what the panel actually did.
        mCallGraph.setMiniMapVisible(!mCallGraph.isMiniMapVisible());
        adjustToCurrentState();
    }


    /**
     * Make the action reflect the current state of the call graph.
     */
    private void adjustToCurrentState()
    {
        boolean visible = mCallGraph.isMiniMapVisible();
        setToolTipText(ToggleMiniMapAction_LS.TOOLTIP);
        setChecked(visible);
    }
}
