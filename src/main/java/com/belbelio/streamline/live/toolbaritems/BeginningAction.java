/*
 * Toolbar action that moves its LiveScene to the beginning when run; its tooltip text comes from
 * BeginningAction_LS.
 */
package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.streamline.live.LiveScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

public class BeginningAction extends Action
{
	private LiveScene mScene;
	
	public BeginningAction(LiveScene scene)
	{
		super(BeginningAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("LiveToolbarIconLeft.png"));
		setScene(scene);
	}
	
	public final void run() 
	{
		mScene.goToBeginning();
	}

	/**
	 * Run acts on whichever scene was set last.
	 */
	public void setScene(LiveScene scene)
	{
		mScene = scene;
	}
}
