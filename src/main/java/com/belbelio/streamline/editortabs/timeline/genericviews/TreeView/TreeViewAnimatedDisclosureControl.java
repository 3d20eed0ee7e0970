/*
 * Disclosure arrow placed inside a tree node. A click toggles the node's children, animates the
 * arrow toward the new state, and then starts the scene animation that plays the queued layout
 * changes.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.editortabs.timeline.genericviews.AnimatedDisclosureControl;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

public class TreeViewAnimatedDisclosureControl extends AnimatedDisclosureControl
{
	private TreeNodeView mNodeView;

	public TreeViewAnimatedDisclosureControl(ViView hostView, ViRect frame, int amount, String tooltip, TreeNodeView nodeView)
	{
		super(hostView, frame, amount, tooltip);
		mNodeView = nodeView;
	}

	
	@Override protected void mouseClick(ViMouseEvent inMouseEvent)
	{
		// Clicks are ignored while the scene is animating or while the node is hidden, so no
		// toggle starts before the previous collapse has been purged.
		if (!getScene().isAnimating() && !mNodeView.isHidden())
		{
			// True is passed only on opening; mouseIsDown true leaves the arrow's state to this
			// animate call instead of a reset.
			animate(mNodeView.discloseChildren(true));
			getScene().animate(250);
		}
	}

}
