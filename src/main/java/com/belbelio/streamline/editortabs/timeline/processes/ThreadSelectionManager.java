/*
 * Tracks which thread IDs are selected in the timeline's process list and keeps node colours,
 * process handles and the container collection in step with that set. Tree-node events reach
 * modified(), which expands or collapses a node or sends a notify to the thread-click handler.
 * Process-handle clicks come in through selectWithProcessHandle. Both click paths read the mouse
 * modifier mask: no modifier replaces the selection, Shift extends it from the stored anchor by
 * vertical position, and Ctrl or Command toggles one item. The shared set mThreadIds is the source
 * of truth; most paths end by pushing it to the container collection controller, and
 * isProcessSelected compares it with a process's call-path IDs.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.TreeView.TreeNodeView;
import com.belbelio.streamline.editortabs.timeline.genericviews.TreeView.TreeView;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.process.ProcessData;
import com.belbelio.streamline.model.process.ThreadHierarchy;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import gnu.trove.TIntHashSet;

import org.eclipse.swt.SWT;

public class ThreadSelectionManager implements ViModifyListener
{
	public static final ViColor SELECTED_NODE_COLOR   = new ViColor(86,98,156);
	public static final ViColor DESELECTED_NODE_COLOR = new ViColor(.57,.57,.57);

	private TimelineScene mScene;

	/**
	 * Process index of the last plainly clicked process or thread, or -1 for no anchor; while it
	 * is -1 a Shift-click changes nothing.
	 */
	private int mAnchorProcessId = -1;
	/**
	 * Thread ID of the anchor node, or -1 when the anchor is a whole process, in which case Shift
	 * ranges start from the process container's own top.
	 */
	private int mAnchorThreadId = -1;

	/**
	 * Selected thread IDs; being a set, IDs added twice by overlapping ranges or repeated toggles
	 * are stored once.
	 */
	private TIntHashSet mThreadIds;
	
	public ThreadSelectionManager(TimelineScene scene)
	{
		mThreadIds = new TIntHashSet();
		mScene = scene;
	}

	@Override
	public void modified(ViEvent event)
	{
		if ( event.view instanceof TreeNodeView )
		{
			if ( event.eventObject.getDescriptor().equals("event_descriptor_id_show_children") ) {
				TreeNodeView tnv = (TreeNodeView)event.view;

				// The owning container is taken as the third ancestor of the node view; the cast
				// throws if the node is nested any other way.
				ProcessContainerView cv = (ProcessContainerView)event.view.parent().parent().parent();
				cv.setTriggered(true);
				cv.showChildren(tnv.getIndexPath());
			} else if ( event.eventObject.getDescriptor().equals("event_descriptor_id_hide_children") ) {
				TreeNodeView tnv = (TreeNodeView)event.view;

				ProcessContainerView cv = (ProcessContainerView)event.view.parent().parent().parent();
				cv.setTriggered(true);
				cv.hideChildren(tnv.getIndexPath());
			} else if ( event.eventObject.getDescriptor().equals("event_descriptor_id_notify") ) {
				selectWithThreadNode(event);
			}
		}
	}

	public void selectWithProcessHandle(ProcessHandleView handle)
	{
		ProcessContainerView container = (ProcessContainerView)handle.parent();
		int stateMask = handle.getLastMouseEvent().stateMask();
		
		/* Single selection: neither Ctrl (0x40000) nor Shift (0x20000) is held */
		if ( (stateMask & SWT.CTRL) == 0 && (stateMask & SWT.SHIFT) == 0 )
		{
			// Starts true only if every thread of this process is selected, and the loop then
			// clears it if the set holds any thread outside the process. So with {1,2,3} selected
			// and process threads {1,2}, thread 3 is not found, isSelected becomes false, and the
			// click narrows the selection to {1,2} instead of clearing it.
			boolean isSelected = isProcessSelected(container);
			
			int pIds[] = container.getThreadIds().toArray();
			int tIds[] = mThreadIds.toArray();
			for ( int i=0; i<tIds.length; i++ )
			{
				boolean found = false;
				for ( int j=0; j<pIds.length; j++ )
				{
					if ( pIds[j] == tIds[i] )
					{
						found = true;
						break;
					}
				}
				if ( !found )
				{
					isSelected = false;
					break;
				}
			}
			
			// Cleared before both branches so the result is either exactly this process or
			// nothing.
			mThreadIds.clear();
			mScene.getProcessCollectionController().deselectAllThreadNodes(false);
			
			/* If not selected, select it and deselect all processes */
			if ( !isSelected )
			{
				mThreadIds.addAll(container.getThreadIds().toArray());

				/* Deselect all processes */
				mScene.getProcessCollectionController().deselectAllProcesses();
				
				handle.setSelected(true);
				container.selectAllThreadNodes(true);
				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
				
				// The process becomes the anchor with no anchor thread, so a later Shift-click
				// spans whole containers starting from this one.
				setAnchorProcessId(container.getProcessIndex());
				setAnchorThreadId(-1);
			}
			else /* If it's selected, deselect everything */
			{
				mScene.getContainerCollectionController().deselectAllThreads();
				handle.setSelected(false);
				container.deselectAllThreadNodes(true);
				setAnchorThreadId(-1);
				setAnchorProcessId(-1);
			}
		}
		/* Shift is held without Command (0x400000) or Ctrl: range selection from the anchor */
		else if ( (stateMask & SWT.COMMAND) == 0 && (stateMask & SWT.CTRL) == 0 )
		{
			if ( (stateMask & SWT.SHIFT) != 0 && mAnchorProcessId >= 0 )
			{
				// If the anchor container can no longer be found, anchorY stays 0.
				double anchorY = 0;
				ProcessContainerView anchorContainer = mScene.getProcessCollectionController().containerForProcessIndex(mAnchorProcessId);
				if ( anchorContainer != null )
				{
					anchorY = anchorContainer.translateY(0);
				}
				double destY = container.translateY(0);

				// start and end are list positions; the loop direction below is chosen from the
				// on-screen Y values, not from these indices.
				int start = mScene.getProcessCollectionController().getContainers().indexOf(anchorContainer);
				int end = mScene.getProcessCollectionController().getContainers().indexOf(container);
				
				mThreadIds.clear();

				/* Deselect all processes */
				mScene.getProcessCollectionController().deselectAllProcesses();

				mScene.getProcessCollectionController().deselectAllThreadNodes(false);

				// The clicked process lies below the anchor, so containers are walked forward; if
				// both Y values are equal, the selection is only cleared and an empty array is
				// pushed.
				if ( destY > anchorY )
				{
					for ( int i=start; i<=end; i++ )
					{
						ProcessContainerView containerView = (ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i);
						// In the anchor's own container, with a thread as anchor, only the nodes
						// from that thread's Y down to destY are taken, so the range starts
						// partway through the process.
						if ( containerView == anchorContainer && mAnchorThreadId != -1 )
						{
							double tAnchorY = anchorY;
							TreeNodeView node = containerView.nodeViewForThreadId(mAnchorThreadId);
							if ( node != null )
								tAnchorY = node.translateY(0);
							else
								tAnchorY = containerView.translateY(0);
							containerView.selectAllThreadNodes(true, tAnchorY, destY);
							mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds(tAnchorY, destY).toArray());

							// The handle shows selected only if that partial range still covers
							// every thread of the process.
							containerView.getHandleView().setSelected(isProcessSelected(containerView));
						}
						else
						{
							containerView.selectAllThreadNodes(true);

							containerView.getHandleView().setSelected(true);
							mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds().toArray());
							containerView.getHandleView().setSelected(isProcessSelected(containerView));
						}
					}
				}
				else if ( destY < anchorY )
				{
					// Walks backward, and the Y band is passed as (destY, tAnchorY) so the smaller
					// value always comes first.
					for ( int i=start; i>=end; i-- )
					{
						ProcessContainerView containerView = (ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i);
						if ( containerView == anchorContainer && mAnchorThreadId != -1 )
						{
							double tAnchorY = anchorY;
							TreeNodeView node = containerView.nodeViewForThreadId(mAnchorThreadId);
							if ( node != null )
								tAnchorY = node.translateY(0);
							else
								tAnchorY = containerView.translateY(0);

							containerView.selectAllThreadNodes(true, destY, tAnchorY);
							mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds(destY, tAnchorY).toArray());

							containerView.getHandleView().setSelected(isProcessSelected(containerView));
						}
						else
						{
							containerView.selectAllThreadNodes(true);

							containerView.getHandleView().setSelected(true);
							mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds().toArray());
							containerView.getHandleView().setSelected(isProcessSelected(containerView));
						}
					}
				}

				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
			}
		}
		/* Ctrl or Command is held: toggle this process */
		else
		{
			// Toggles only this process's threads; other selected threads and the anchor are left
			// alone.
			if ( !isProcessSelected(container) )
			{
				mThreadIds.addAll(container.getThreadIds().toArray());
				handle.setSelected(true);
				container.selectAllThreadNodes(true);
				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
			}
			else
			{
				mThreadIds.removeAll(container.getThreadIds().toArray());
				handle.setSelected(false);
				container.deselectAllThreadNodes(true);
				// Removing the last selected thread clears the controller's selection and both
				// anchors instead of pushing an empty array.
				if ( mThreadIds.size() > 0 )
				{
					mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
				}
				else
				{
					mScene.getContainerCollectionController().deselectAllThreads();
					setAnchorThreadId(-1);
					setAnchorProcessId(-1);
				}
			}
		}

		// Every branch ends here, including a Shift-click that was ignored for lack of an anchor.
		mScene.animate(200);
	}

	private void selectWithThreadNode(ViEvent event)
	{
		TreeNodeView nodeView = (TreeNodeView)event.view;
		int stateMask = nodeView.getLastMouseEvent().stateMask();
		ProcessContainerView container = (ProcessContainerView)nodeView.parent().parent().parent();
		
		// Only nodes of type THREAD take part; clicks on other hierarchy levels return before any
		// selection state changes.
		if ( container.nodeTypeForId(nodeView.getID()) != ThreadHierarchy.HierarchyType.THREAD )
			return;

		/* Single selection: neither Ctrl (0x40000) nor Shift (0x20000) is held */
		if ( (stateMask & SWT.CTRL) == 0 && (stateMask & SWT.SHIFT) == 0 )
		{
			boolean isSelected = false;
			
			// With two or more threads selected, isSelected stays false, so a plain click on one
			// of them narrows the selection to it; only a lone selected thread clicked again is
			// deselected.
			if ( mThreadIds.size() < 2 )
				isSelected = isThreadSelected(nodeView.getID());
			
			mThreadIds.clear();
			
			/* Deselect all processes */
			mScene.getProcessCollectionController().deselectAllProcesses();
			mScene.getProcessCollectionController().deselectAllThreadNodes(true);
			
			/* If not selected, select it */
			if ( !isSelected )
			{
				mThreadIds.add(nodeView.getID());

				nodeView.animator().setBackgroundColor(SELECTED_NODE_COLOR);
				
				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
				
				setAnchorThreadId(nodeView.getID());
				// The anchor process is the container that owns the clicked node.
				setAnchorProcessId(((ProcessContainerView)nodeView.parent().parent().parent()).getProcessIndex());
			}
			else /* If it's selected, deselect everything */
			{
				nodeView.animator().setBackgroundColor(DESELECTED_NODE_COLOR);
				mScene.getContainerCollectionController().deselectAllThreads();
				setAnchorThreadId(-1);
				setAnchorProcessId(-1);
			}
		}
		/* Shift is held without Command (0x400000) or Ctrl: range selection from the anchor */
		else if ( (stateMask & SWT.COMMAND) == 0 && (stateMask & SWT.CTRL) == 0 )
		{
			if ( (stateMask & SWT.SHIFT) != 0 && mAnchorProcessId >= 0 )
			{
				double anchorY = 0;
				ProcessContainerView anchorContainer = mScene.getProcessCollectionController().containerForProcessIndex(mAnchorProcessId);
				if ( anchorContainer != null )
				{
					/* Start from the anchor thread's node if it has one, otherwise from the process */
					TreeNodeView node = anchorContainer.nodeViewForThreadId(mAnchorThreadId);
					if ( node != null )
						anchorY = node.translateY(0);
					else
						anchorY = anchorContainer.translateY(0);
				}
				double destY = nodeView.translateY(0);

				if ( destY > anchorY )
				{
					int start = mScene.getProcessCollectionController().getContainers().indexOf(anchorContainer);
					int end = mScene.getProcessCollectionController().getContainers().indexOf(nodeView.parent().parent().parent());

					mThreadIds.clear();
					mScene.getProcessCollectionController().deselectAllProcesses();
					mScene.getProcessCollectionController().deselectAllThreadNodes(false);
					// Math.max keeps the loop inside the list when the anchor container was not
					// found and indexOf gave -1.
					for ( int i=Math.max(start, 0); i<=end; i++ )
					{
						ProcessContainerView containerView = (ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i);
						
						// The same vertical band is applied to every container in the range, so
						// the containers at both ends are partly selected and those between are
						// fully selected.
						containerView.selectAllThreadNodes(true, anchorY, destY);
						mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds(anchorY, destY).toArray());
						
						containerView.getHandleView().setSelected(isProcessSelected(containerView));
					}
				}
				else if ( destY < anchorY )
				{
					int start = mScene.getProcessCollectionController().getContainers().indexOf(anchorContainer);
					int end = mScene.getProcessCollectionController().getContainers().indexOf(nodeView.parent().parent().parent());

					mThreadIds.clear();
					mScene.getProcessCollectionController().deselectAllProcesses();
					mScene.getProcessCollectionController().deselectAllThreadNodes(false);
					for ( int i=start; i>=end; i-- )
					{
						ProcessContainerView containerView = (ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i);
						
						containerView.selectAllThreadNodes(true, destY, anchorY);
						mThreadIds.addAll(((ProcessContainerView)mScene.getProcessCollectionController().getContainers().get(i)).getThreadIds(destY, anchorY).toArray());

						containerView.getHandleView().setSelected(isProcessSelected(containerView));
					}
				}

				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
			}
		}
		/* Ctrl or Command is held: toggle this thread */
		else
		{
			// Toggles this one thread without touching the anchor or other threads; an emptied set
			// is still pushed as an empty array.
			if ( !isThreadSelected(nodeView.getID()) )
			{
				mThreadIds.add(nodeView.getID());

				nodeView.animator().setBackgroundColor(SELECTED_NODE_COLOR);
				
				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
			}
			else
			{
				mThreadIds.remove(nodeView.getID());
				nodeView.animator().setBackgroundColor(DESELECTED_NODE_COLOR);
				mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
			}
		}

		// Recomputed after every branch so the handle of the clicked node's process shows whether
		// all its threads are now selected.
		container.getHandleView().setSelected(isProcessSelected(container));
	}

	/**
	 * Linear scan over an array of the set's contents.
	 */
	public boolean isThreadSelected(int threadId)
	{
		int ids[] = mThreadIds.toArray();
		for ( int i=0; i<ids.length; i++ )
		{
			if ( ids[i] == threadId )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the selection with the given IDs, clears process and node highlighting, pushes the
	 * IDs to the controller, then colours every tree node whose ID matches. The anchors are left
	 * unchanged. The nested loops cost threads × containers × nodes.
	 */
	public void selectThreads(TIntHashSet ids)
	{
		int threadIds[] = ids.toArray();
		
		mThreadIds.clear();		
		mThreadIds.addAll(threadIds);
		
		/* Deselect all processes */
		mScene.getProcessCollectionController().deselectAllProcesses();
		mScene.getProcessCollectionController().deselectAllThreadNodes(false);
		
		/* Select the thread */
		mScene.getContainerCollectionController().selectThread(threadIds);
		
		for ( int i=0; i<threadIds.length; i++ )
		{
			for ( ProcessContainerView container : mScene.getProcessCollectionController().getContainers() ) {
				TreeView treeView = container.getTreeView();
				if ( treeView != null ) {
					for ( TreeNodeView node : treeView.getNodes() ) {
						if ( threadIds[i] == node.getID() ) {
							// Sets the colour directly rather than through animator() as the click
							// handlers do.
							node.setBackgroundColor(SELECTED_NODE_COLOR);
						}
					}
				}
			}
		}
	}

	public void reselectThreads()
	{
		// An empty selection pushes nothing, so the controller's current selection is left as it
		// is.
		if ( mThreadIds.size() > 0 )
		{
			mScene.getContainerCollectionController().selectThread(mThreadIds.toArray());
		}
	}
	
	/**
	 * A process counts as selected when every ID in its thread list is in mThreadIds. For a root
	 * call path the list is the IDs of its children; otherwise it is the call path's own ID. A
	 * root with no children yields an empty list and so counts as selected. Example: children
	 * {4,5} with {4,5,9} selected gives true; with {4} selected, 5 is missing, so false.
	 */
	public boolean isProcessSelected(ProcessContainerView container)
	{
		ProcessData data = mScene.getTimelineModelController().getProcessData();

		int ids[] = mThreadIds.toArray();
		TIntHashSet searchIds = new TIntHashSet();
		boolean selected = true;

		/* Get all threads for this process */
		CallPath callPath = data.getAnnotatedCallPath(container.getProcessIndex()).getCallPath();
		if ( callPath.isRoot() )
		{
			for ( CallPath cp : callPath.getChildren() ) {
				searchIds.add(cp.getID());
			}
		}
		else
		{
			searchIds.add(callPath.getID());
		}
		
		/* Check that every one of searchIds is in ids[] */
		int sids[] = searchIds.toArray();
		for ( int i=0; i<sids.length; i++ )
		{
			boolean found = false;
			for ( int j=0; j<ids.length; j++ )
			{
				if ( ids[j] == sids[i] )
				{
					found = true;
					break;
				}
			}
			if ( !found )
			{
				selected = false;
				return selected;
			}
		}
		
		return selected;
	}

	public int getAnchorProcessId()
	{
		return mAnchorProcessId;
	}

	public void setAnchorProcessId(int anchorProcessId)
	{
		mAnchorProcessId = anchorProcessId;
	}

	public int getAnchorThreadId()
	{
		return mAnchorThreadId;
	}

	public void setAnchorThreadId(int anchorThreadId)
	{
		mAnchorThreadId = anchorThreadId;
	}

	public int[] getThreadIds()
	{
		return mThreadIds.toArray();
	}
}
