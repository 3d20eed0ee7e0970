/*
 * Toolbar action that halts its LiveScene when run; its tooltip text comes from HaltAction_LS.
 */
package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.streamline.live.LiveScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

public class HaltAction extends Action
{
	private LiveScene mScene;
	
	public HaltAction(LiveScene scene)
	{
		super(HaltAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("LiveToolbarIconHalt.png"));
		setScene(scene);
	}
	
	public final void run() 
	{
		mScene.halt();
	}

	/**
	 * Run acts on whichever scene was set last, so the action can be retargeted.
	 */
	public void setScene(LiveScene scene)
	{
		mScene = scene;
	}
}
