/*
 * Builds a tree of TreeNodeView rows from a TreeDataSource and animates their layout. Only the top
 * level is created at first, and children are generated when a node is disclosed. layoutNodes
 * places rows top to bottom and slides the rows of collapsed nodes under their parents, marking
 * them hidden. Once the scene reports that an animation cycle is complete, modified removes those
 * hidden nodes. Each layout also animates the tree's own height and reports the new frame to the
 * data source.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public class TreeView extends ViView implements TreeViewInterface, ViModifyListener
{
	private boolean mDrawHierachyStructure = true;
	
	/**
	 * Event descriptors: nodes send ID_NOTIFY on a click, and ID_SHOW_CHILDREN or ID_HIDE_CHILDREN
	 * on a disclosure toggle.
	 */
	public static final String ID_NOTIFY = "event_descriptor_id_notify";
	public static final String ID_SHOW_CHILDREN = "event_descriptor_id_show_children";
	public static final String ID_HIDE_CHILDREN = "event_descriptor_id_hide_children";

	private static final double MARGIN = 0.0;
	private static final double INDENT = 20.0;
	/**
	 * Each visible row advances y by NODE_HEIGHT + NODE_GAP, which is 19, and each depth level
	 * indents by 20.
	 */
	private static final double NODE_HEIGHT = 14.0;
	private static final double NODE_GAP = 5.0;

	private TreeDataSource mDataSource = null;
	
	private List<TreeNodeView> mNodes = new ArrayList<TreeNodeView>();

	private List<ViModifyListener> mListeners = new ArrayList<ViModifyListener>();

	/**
	 * IDs of nodes that a collapse layout newly hid. They are handed to the data source in
	 * hidingSubnodes and then cleared.
	 */
	private List<Integer> mNodesBeingRemoved = new ArrayList<Integer>();

	private TimelineScene mScene;
	
	private double mBackgroundOpacity = 1.0;

	private boolean mVisible = true;
	
	public TreeView(ViView parentView, ViRect frame, TreeDataSource datasource, TimelineScene scene)
	{
		super(parentView);
		mDataSource = datasource;
		mScene = scene;
		// Registered so that modified is called when an animation ends, which is when hidden nodes
		// are purged.
		mScene.registerAnimationCycleCompleteListener(this);
		init(frame);

		generateNodes(new int[0]);
	}
	
	
	/**
	 * Walks the path from the top level down, then cloaks that node and all its descendants and
	 * lays the tree out again, closing the gap. An empty path cloaks nothing, and an out-of-range
	 * index throws from List.get.
	 */
	public void setNodeCloaking(int[] indexPath)
	{
		TreeNodeView node = null;

		for (int i = 0; i < indexPath.length; i++)
		{
			if (node != null)
			{
				node = node.getSubnodes().get(indexPath[i]);
			}
			else
			{
				node = mNodes.get(indexPath[i]);
			}
		}

		if (node != null)
		{
			cloakNode(node);
		}
		
		updateFrameHeight(layoutNodes(mNodes, MARGIN, false));
	}
	

	public void resetCloakedNodes()
	{
		for (TreeNodeView node : mNodes)
		{
			resetCloakedNodes(node);
		}

		updateFrameHeight(layoutNodes(mNodes, MARGIN, false));
	}


	private void resetCloakedNodes(TreeNodeView baseNode)
	{
		baseNode.setCloaked(false);
		
		for(TreeNodeView node : baseNode.getSubnodes())
		{
			node.setCloaked(false);
			resetCloakedNodes(node);
		}
	}
	
	private void cloakNode(TreeNodeView baseNode)
	{
		baseNode.setCloaked(true);
		
		for(TreeNodeView node : baseNode.getSubnodes())
		{
			node.setCloaked(true);
			cloakNode(node);
		}
	}
	

	/**
	 * Draws only the connecting lines; the nodes are subviews and draw themselves.
	 */
	@Override public void draw(final GC context, final ViRect clipFrame)
	{
		if (drawsHierachyStructure())
		{
			setForegroundColor(ViColor.blackColor(), context);
			setDrawingOpacity(0.4, context);
	
			for(TreeNodeView node : getNodes())
			{
				drawHierarchyStructure(context, node);
			}
			setDrawingOpacity(1.0, context);
		}
	}


	private void drawHierarchyStructure(GC context, TreeNodeView thisNode)
	{
		for(TreeNodeView node : thisNode.getSubnodes())
		{
			drawHierarchyStructure(context, node);
		}
	
		// Draw lines to indicate hierarchy structure.
		if (!thisNode.isHidden() && thisNode.getSubnodes().size() > 0)
		{
			// The line sits at the node's x + 10, the center of the 16-wide disclosure control at
			// x 2. For example, a parent at y 0 and height 14 starts the line at 19, and a last
			// child at y 38 ends it at 45. Each child gets a 4-unit tick at its vertical middle.
			double xPos = thisNode.getFrame().point.x + 10.0;
			ViRect thatFrame = (thisNode.getSubnodes().get(thisNode.getSubnodes().size() - 1)).getFrame();
			drawLine(xPos, ViRect.bottom(thisNode.getFrame()) + NODE_GAP, xPos, thatFrame.point.y + thatFrame.size.height / 2.0, context);
			xPos += 1.0;
			for(TreeNodeView node : thisNode.getSubnodes())
			{
				double y = node.getFrame().point.y + node.getFrame().size.height / 2.0;
				drawLine(xPos, y, xPos + 4.0, y, context);
			}
		}
	}


	/**
	 * Creates the direct children of indexPath by copying the path and appending each index. For
	 * example, {2} with three children gives {2,0}, {2,1} and {2,2}. It then lays out the whole
	 * tree again.
	 */
	private void generateNodes(int[] indexPath)
	{
		int nodeCount = mDataSource.numberOfNodesForPath(indexPath);
		for (int i = 0; i < nodeCount; i++)
		{
			int[] nodeIndexPath = new int[indexPath.length + 1];
			for(int k = 0; k < indexPath.length; k++)
			{
				nodeIndexPath[k] = indexPath[k];
			}
			nodeIndexPath[nodeIndexPath.length - 1] = i;

			TreeNodeView nodeView = new TreeNodeView(this, new ViRect(), mDataSource.nodeTitleForPath(nodeIndexPath), mDataSource.nodeTooltipForPath(nodeIndexPath), nodeIndexPath);
			nodeView.setBackgroundColor(mDataSource.colorForNodeAtPath(nodeIndexPath));
			nodeView.setForegroundColor(mDataSource.textColorForNodeAtPath(nodeIndexPath));
			nodeView.setID(mDataSource.nodeIDForPath(nodeIndexPath));

			insertNodeIntoCollection(nodeView, nodeIndexPath);

			// Asks for the child's own count only to decide whether it gets a disclosure control;
			// the grandchildren themselves are not built yet.
			if (mDataSource.numberOfNodesForPath(nodeIndexPath) > 0)
			{
				nodeView.setDisclosable(true);
			}
		}
		updateFrameHeight(layoutNodes(mNodes, MARGIN, false));
	}


	/**
	 * Descends through all indices but the last to find the parent, then inserts at the last
	 * index. A one-element path appends to the top level and ignores its index, so top-level nodes
	 * must arrive in order.
	 */
	public void insertNodeIntoCollection(TreeNodeView node, int[] indexPath)
	{
		TreeNodeView superNode = null;
		for (int i = 0; i < indexPath.length - 1; i++)
		{
			if (superNode != null)
			{
				superNode = superNode.getSubnodes().get(indexPath[i]);
			}
			else
			{
				superNode = mNodes.get(indexPath[i]);
			}
		}
		if (superNode != null)
		{
			superNode.getSubnodes().add(indexPath[indexPath.length - 1], node);
			node.setParentNode(superNode);
		}
		else
		{
			mNodes.add(node);
		}
	}
	

	// --------- FUNCTIONS ---> NODE MANAGEMENT ----
	public void disclosingNode(TreeNodeView thisNode)
	{
		generateNodes(thisNode.getIndexPath());
		setNeedsRedraw(true);
		getScene().redraw();
	}


	/**
	 * The layout marks the closed node's descendants as hidden and collects their IDs. The data
	 * source is told now, while the actual removal waits for the animation end.
	 */
	public void hidingSubnodes()
	{
		updateFrameHeight(layoutNodes(mNodes, MARGIN, false));
		mDataSource.nodesWillBeRemoved(mNodesBeingRemoved);
		mNodesBeingRemoved.clear();
	}
	

	/**
	 * Unlike the other path walks, this one checks every index against the list size and returns
	 * null for a path that does not resolve. It also returns null for an empty path.
	 */
	public TreeNodeView getNodeForIndexPath(int[] indexPath)
	{
		TreeNodeView result = null;
		
		for(int index : indexPath)
		{
			if (result == null)
			{
				if (mNodes.size() > index)
				{
					result = mNodes.get(index);
				}
				else
				{
					result = null;
					break;
				}
			}
			else
			{
				if (result.getSubnodes().size() > index)
				{
					result = result.getSubnodes().get(index);
				}
				else
				{
					result = null;
					break;
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Returns the y after the last visible row, which becomes the tree height. Once a node's
	 * parent is not disclosed, hiding is true for that node and is passed down to its whole
	 * subtree. Those rows are placed one level less indented and one row higher, and y is not
	 * advanced, so they slide under the parent. For example, path {1,0,2} gets x 40 when visible
	 * and 20 when hiding, and a width of bounds minus 40.
	 */
	private double layoutNodes(List<TreeNodeView> nodes, double y, boolean hiding)
	{
		for (TreeNodeView node : nodes)
		{
			ViRect oldFrame = new ViRect();

			// don't do anything for cloaked nodes
			if (!node.isCloaked())
			{
				if (node.getParentNode() != null && !node.getParentNode().isDisclosed())
				{
					hiding = true;
				}
		
				if (node.isDeployed())
				{
					oldFrame = node.getFrame().clone();
					if (hiding)
					{
						node.animator().setBackgroundOpacity(0.0);
						if (!node.isHidden())
						{
							mNodesBeingRemoved.add(node.getID());
						}
						node.setHidden(true);
					}
				}
				else
				{
					if (node.getParentNode() != null)
					{
						oldFrame = node.getParentNode().getFrame().clone();
						node.setBackgroundOpacity(0.0);
						// A new child starts transparent at its parent's frame and fades in while
						// moving to its row.
						node.animator().setBackgroundOpacity(1.0);
					}
				}
		
				double x = hiding ? MARGIN + INDENT * Math.max(0, node.getIndexPath().length - 2) : MARGIN + Math.max(0, INDENT * (node.getIndexPath().length - 1));
				ViRect newFrame = new ViRect(x, hiding ? y - (NODE_HEIGHT + NODE_GAP) : y, getBounds().size.width
																								- Math.max(0, (node.getIndexPath().length - 1) * INDENT), NODE_HEIGHT);
		
				node.setDeployed(true);
				// The current frame is set first so that the animator moves from it to newFrame. A
				// new top-level node starts from an empty rect.
				node.setFrame(oldFrame);
				node.animator().setFrame(newFrame);
		
				if (!hiding)
				{
					y += NODE_HEIGHT + NODE_GAP;
				}
		
				y = layoutNodes(node.getSubnodes(), y, hiding);
			}
		}
		return y;
	}
	

	public List<TreeNodeView> getNodes()
	{
		return mNodes;
	}


	/**
	 * Iterates backwards because recursion removes entries from this same list. Once a node is
	 * hidden, remove is true for all its descendants. Top-level nodes have no parent and are never
	 * removed.
	 */
	private void cleanUpHiddenNodes(TreeNodeView thisNode, boolean remove)
	{
		if (thisNode.isHidden())
		{
			remove = true;
		}
		for (int i = thisNode.getSubnodes().size() - 1; i >= 0; i--)
		{
			TreeNodeView node = thisNode.getSubnodes().get(i);
			cleanUpHiddenNodes(node, remove);
		}
		if ((thisNode.isHidden() || remove) && thisNode.getParentNode() != null)
		{
			removeSubview(thisNode);
			thisNode.getParentNode().getSubnodes().remove(thisNode);
		}
	}


	/**
	 * Only top-level nodes are toggled. Each one calls back into hidingSubnodes, which also
	 * updates the tree's height.
	 */
	public void collapseAllNodes()
	{
		for (TreeNodeView node : mNodes)
		{
			if (node.isDisclosed())
			{
				node.discloseChildren(false);
			}
		}
		layoutNodes(mNodes, MARGIN, false);
	}
	

	/**
	 * Depth-first search for the first node with the ID, returning null if there is none. Only
	 * nodes generated so far are searched.
	 */
	public int[] indexPathForID(int nodeID)
	{
		int[] result = null;
		
		for (TreeNodeView node : mNodes)
		{
			result = indexPathForID(nodeID, node);
			if (result != null)
			{
				break;
			}
		}

		return result;
	}

	
	private int[] indexPathForID(int nodeID, TreeNodeView baseNode)
	{
		int[] result = null;
		if (baseNode.getID() == nodeID)
		{
			result = baseNode.getIndexPath();
		}
		else
		{
			for(TreeNodeView node : baseNode.getSubnodes())
			{
				result = indexPathForID(nodeID, node);
				if (result != null)
				{
					break;
				}
			}
		}
		
		return result;
	}
	

	@Override public void modified(ViEvent event)
	{
		if (event.eventObject.getDescriptor() == "animation_cycle_complete")
		{
			for (TreeNodeView node : mNodes)
			{
				// Runs after the collapse animation, so hidden rows finish sliding before they are
				// detached.
				cleanUpHiddenNodes(node, false);
			}
		}
		else if (ID_NOTIFY.equals(event.eventObject.getDescriptor()))
		{
			// forward to listener
			notifyListeners(event);
		}
	}


	public void registerListener(ViModifyListener listener)
	{
		// Duplicate registrations are ignored, so each listener is notified once per event.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}
	

	public void removeListener(ViModifyListener listener)
	{
		mListeners.remove(listener);
	}
	

	public void notifyListeners(ViEvent event)
	{
		for (ViModifyListener listener : mListeners)
		{
			listener.modified(event);
		}
	}
	

	@Override public void setFrame(ViRect newFrame)
	{
		super.setFrame(newFrame);
		setBounds(newFrame.clone(true, true, false, false));
	}


	private void updateFrameHeight(double newHeight)
	{
		ViRect newFrame = getFrame().clone();
		newFrame.size.height = newHeight;
		animator().setFrame(newFrame);
		// The data source receives the target frame at the start of the animation, before the
		// animation finishes.
		mDataSource.treeViewFrameChanged(newFrame);
	}
	

	// --------- SETTER/GETTER - -------------------
	
	public boolean drawsHierachyStructure()
	{
		return mDrawHierachyStructure;
	}

	public void setDrawHierachyStructure(boolean value)
	{
		mDrawHierachyStructure = value;
	}


	@Override public double getBackgroundOpacity()
	{
		return mBackgroundOpacity;
	}

	@Override public void setBackgroundOpacity(double value)
	{
		// Clamped to the range 0 to 1; for example, 1.5 becomes 1.0. The value is pushed only to
		// top-level nodes.
		mBackgroundOpacity = Math.min(Math.max(0.0, value), 1.0);
		for(TreeNodeView node : getNodes())
		{
			node.setBackgroundOpacity(mBackgroundOpacity);
			node.setNeedsRedraw(true);
		}
	
	}


	public boolean isVisible()
	{
		return mVisible;
	}


	public void setVisible(boolean value)
	{
		mVisible = value;
		if (mVisible)
		{
			// Update all CTMs so that collision checks are
			// correct.
			for (TreeNodeView node : getNodes())
			{
				node.CTMupdated();
			}
		}
	}


	/**
	 * Narrows the animator so the tree's background opacity can be animated through it.
	 */
	@Override public TreeViewInterface animator() 
	{
		return (TreeViewInterface)super.animator();
	}

}
