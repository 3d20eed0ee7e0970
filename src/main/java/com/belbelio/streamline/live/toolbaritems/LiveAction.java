/*
 * Toolbar action that moves its LiveScene to live when run; its tooltip text comes from
 * LiveAction_LS.
 */
package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.streamline.live.LiveScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

public class LiveAction extends Action
{
	private LiveScene mScene;
	
	public LiveAction(LiveScene scene)
	{
		super(LiveAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("LiveToolbarIconRight.png"));
		setScene(scene);
	}
	
	public final void run() 
	{
		mScene.goToLive();
	}

	/**
	 * Run acts on whichever scene was set last.
	 */
	public void setScene(LiveScene scene)
	{
		mScene = scene;
	}
}
