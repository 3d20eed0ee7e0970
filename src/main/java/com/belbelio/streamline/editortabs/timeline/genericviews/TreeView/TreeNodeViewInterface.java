/*
 * Lists the node properties reachable through TreeNodeView.animator, which lets layout fade a
 * node's background opacity and allows color changes to go through the animator.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViViewInterface;

public interface TreeNodeViewInterface extends ViViewInterface
{
	public double getBackgroundOpacity();
	public void setBackgroundOpacity(double value);
	public ViColor getBackgroundColor();
	public void setBackgroundColor(ViColor value);
}
