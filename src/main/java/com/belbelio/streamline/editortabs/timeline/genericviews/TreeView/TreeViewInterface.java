/*
 * Animatable properties of the tree view, reachable through TreeView.animator.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.vision.ViViewInterface;

public interface TreeViewInterface extends ViViewInterface
{
	public double getBackgroundOpacity();
	public void setBackgroundOpacity(double opacity);
}
