/*
 * Toolbar action that stops capture by asking the documents view's panel for the scene's analysis
 * document to stop.
 */
package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.streamline.live.LiveScene;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.views.documents.DocumentPanel;
import com.belbelio.streamline.views.documents.DocumentsView;

import org.eclipse.jface.action.Action;

public class StopCaptureAction extends Action
{
	private LiveScene mScene;
	
	public StopCaptureAction(LiveScene scene)
	{
		super(StopCaptureAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("LiveToolbarIconStopCapture.png"));
		mScene = scene;
		// Starts disabled, so it cannot run until setEnabled(true) is called on it.
		setEnabled(false);
	}
	
	public void run()
	{
		stop(true, false);
	}

	/**
	 * run passes notifyDocument true and force false to the panel.
	 */
	private void stop(boolean notifyDocument, boolean force) 
	{
    	DocumentsView documentsView = DocumentsView.showView();
		
		DocumentPanel documentPanel = documentsView.getDocumentPanelFor(mScene.getAnalysisDocument());
		
		documentPanel.stop(notifyDocument, force);
    }
}
