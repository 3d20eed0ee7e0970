/*
 * Declares the callbacks a tree view uses to pull its content by index path: child counts, titles,
 * tooltips, IDs and colors. It also pushes back frame changes and the IDs of nodes about to be
 * removed.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import java.util.List;

public interface TreeDataSource
{
	/**
	 * An index path lists child indices from the root, and an empty path means the top level. A
	 * count above zero also makes the node at that path disclosable.
	 */
	public abstract int numberOfNodesForPath(int[] path);
	public abstract String nodeTitleForPath(int[] path);
	public abstract String nodeTooltipForPath(int[] path);
	public abstract int nodeIDForPath(int[] path);
	public abstract ViColor colorForNodeAtPath(int[] path);
	public abstract ViColor textColorForNodeAtPath(int[] path);

	public abstract void treeViewFrameChanged(ViRect newFrame);
	public abstract void nodesWillBeRemoved(List<Integer> nodeIDs);
}
