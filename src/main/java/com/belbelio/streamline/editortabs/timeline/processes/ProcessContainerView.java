/*
 * Builds one process row of the timeline: a handle strip on the left holding a thread tree, an
 * aggregate bar row at the top, and thread, annotation and group rows stacked below it as tree
 * nodes are disclosed. The class is also the tree's data source, resolving each index path against
 * the process's ThreadHierarchy. Disclosing inserts rows into mThreadViews and animates them into
 * place. Hiding only flags rows, and animationComplete later removes them and clears the
 * mDisclosing and mHiding flags. While mTriggered is set, each animated setFrame step restacks the
 * sibling containers.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.CollectionControllerInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.editortabs.timeline.genericviews.TreeView.TreeDataSource;
import com.belbelio.streamline.editortabs.timeline.genericviews.TreeView.TreeNodeView;
import com.belbelio.streamline.editortabs.timeline.genericviews.TreeView.TreeView;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.process.ThreadHierarchy;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public class ProcessContainerView extends ContainerView implements TreeDataSource {

	// Constants

	private static final String IDLE = "[idle]";
	/**
	 * Row height for every row. The aggregate row takes the first slot, so child rows start at y =
	 * 19 and the container is 19 * (1 + visible rows) tall; three visible rows give 76.
	 */
	private static final double THREAD_HEIGHT = 19.0;
	private static final ViColor XRAY_BG_COLOR = new ViColor(0.05, 0.055, 0.210);

	// Instance variables

	private int mProcessIndex;
	/**
	 * Process id used to look up the ThreadHierarchy; mProcessIndex is used instead for call-path
	 * and per-thread lookups.
	 */
	private int mProcessId;
	private String mTitle = "";
	/**
	 * True when the title is exactly IDLE; it is passed to every ThreadBarsView created here.
	 */
	private boolean mIdle = false;
	private boolean mThreadVisibility = false;
	/**
	 * Set by showChildren and cleared in animationComplete, which then turns row backgrounds back
	 * on.
	 */
	private boolean mDisclosing = false;
	/**
	 * Set by hideChildren only when rows were flagged, so that animationComplete removes them.
	 */
	private boolean mHiding = false;
	/**
	 * Set from outside; while it is set during a disclose or hide, setFrame restacks the other
	 * containers on each frame.
	 */
	private boolean mTriggered = false;
	/**
	 * When true, redraw draws nothing for this container.
	 */
	private boolean mFiltered = false;
	private ThreadBarsView mAggregateThreadView;
	/**
	 * Stays null unless setUpTreeView finds more than a single unannotated thread.
	 */
	private TreeView mTreeView = null;
	/**
	 * Order matches the vertical order of rows below the aggregate row; showChildren inserts by
	 * index into this list.
	 */
	private ArrayList<ThreadView> mThreadViews = new ArrayList<ThreadView>();

	// Construction and setup

	public ProcessContainerView(TimelineScene scene, ScrollView2 scrollView, CollectionControllerInterface controller, String title, int processIndex, int processId) {
		super(scene, scrollView, controller);
		mTitle = title;
		// IDLE.equals puts the constant first, so a null title yields false instead of throwing.
		if (IDLE.equals(mTitle)) {
			mIdle = true;
		}
		mProcessIndex = processIndex;
		mProcessId = processId;

		// The handle takes the left strip of handle width; setBounds later resizes it to the
		// container's full height.
		mHandleView = new ProcessHandleView(this, new ViRect(0.0, 0.0, mScene.getHandleWidth(), getBounds().size.width), scene, mTitle);
		// The aggregate row uses thread id -1 and fills the width to the right of the handle in
		// the first row slot.
		mAggregateThreadView = new ThreadBarsView(this, new ViRect(mScene.getHandleWidth(), 0.0, getBounds().size.width - mScene.getHandleWidth(), THREAD_HEIGHT),
				this, scene, -1, mIdle);
	}

	/**
	 * Must run before showChildren for processes with children, because showChildren uses
	 * mTreeView once it passes the single-thread check.
	 */
	public void setUpTreeView(ProcessCollectionController controller) {
		ThreadHierarchy td = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		if (!td.isSingleThreadedWithNoAnnotations()) {
			// The tree is inset 20 from the handle's top-left and 30 narrower than the handle. It
			// starts with zero height.
			mTreeView = new TreeView(mHandleView, new ViRect(20.0, 20.0, mHandleView.getFrame().size.width - 30.0, 0.0), this, mScene);
			mTreeView.registerListener(controller.getThreadSelectionManager());
			// Kept hidden until the first showChildren.
			mTreeView.setVisible(false);
		}
	}

	// Drawing

	@Override
	public void draw(GC gc, ViRect inRect) {
		// An xray status of 0 gives a white background; any other value gives the dark
		// XRAY_BG_COLOR.
		if (mScene.xrayStatus() == 0) {
			setBackgroundColor(ViColor.whiteColor(), gc);
		} else {
			setBackgroundColor(XRAY_BG_COLOR, gc);
		}
		// Only the area right of the handle is filled; the handle draws itself.
		fillRectangle(
				new ViRect(mScene.getHandleWidth(), 0.0, getBounds().size.width - mScene.getHandleWidth(), getBounds().size.height),
				gc);
	}

	@Override
	public void redraw(GC gc, GC bufferGC, ViRect inRect) {
		// A filtered container skips super.redraw entirely, so its subviews are not drawn either.
		if (mFiltered == false) {
			super.redraw(gc, bufferGC, inRect);
		}
	}

	// Updating

	@Override
	public void update(boolean animated) {
		// Ignore
	}

	@Override
	public double updateCSMContents() {
		return 0;
	}

	@Override
	public void updateCSM() {
		// Forwards the CSM update to the aggregate row first, then to each child row in list
		// order.
		mAggregateThreadView.updateCSM();
		for (ThreadView threadView : mThreadViews) {
			threadView.updateCSM();
		}
	}

	@Override
	public void updateContentHeight(double height) {
		// Ignore
	}

	public void updateHandleWidth(double width) {
		updateHandleWidth(width, false);
	}

	public void updateHandleWidth(double width, boolean animated) {

		// Edits a clone and passes it to setFrame or the animator, so the change is applied
		// through the setter.
		ViRect handleFrame = mHandleView.getFrame().clone();
		handleFrame.size.width = width;
		if (animated) {
			mHandleView.animator().setFrame(handleFrame);
		} else {
			mHandleView.setFrame(handleFrame);
		}

		ViRect aggregateFrame = mAggregateThreadView.getFrame().clone();
		// Rows begin where the handle ends and take the rest of the width; bounds of 1000 with a
		// handle of 200 give x = 200 and width 800.
		aggregateFrame.point.x = width;
		aggregateFrame.size.width = getBounds().size.width - width;
		if (animated) {
			mAggregateThreadView.animator().setFrame(aggregateFrame);
		} else {
			mAggregateThreadView.setFrame(aggregateFrame);
		}

		for (ThreadView threadView : mThreadViews) {
			ViRect frame = threadView.getFrame().clone();
			frame.point.x = width;
			frame.size.width = getBounds().size.width - width;
			if (animated) {
				threadView.animator().setFrame(frame);
			} else {
				threadView.setFrame(frame);
			}
		}
	}

	// Toggling threads

	public boolean toggleThreads() {
		// Keeps the bottom view's position fixed during the animation; animationComplete releases
		// it.
		mScene.getBottomView().setStickPosition(true);
		if (!threadVisibility()) {
			// An empty index path addresses the process root, so this toggles the top level of the
			// tree.
			int[] test = new int[0];
			showChildren(test);
			AnalyticsCollector.addToCount("streamline", "timeline_process_show_threads", 1L);
			return true;
		} else {
			int[] test = new int[0];
			hideChildren(test);

			return false;
		}
	}

	/**
	 * Adds one row per child of the node at indexPath, placed right after that node's row, then
	 * relays out all rows and grows the container.
	 */
	public void showChildren(int[] indexPath) {

		// Get tree data and animation start point
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		ThreadView parentView = null;
		double parentY = 0.0;

		// Return if single threaded with no annotations
		if (th.isSingleThreadedWithNoAnnotations()) {
			return;
		}

		// Get correct child hierarchy item for indexPath
		for (int element : indexPath) {
			// Each element picks a child by index, walking down from the process root.
			th = (ThreadHierarchy) th.getChildren().get(element);
		}

		// Find the view of the parent hierarchy item, if shown
		int position = -1;
		// If the node already has a row, new rows go after it and slide out from its y. Otherwise
		// position stays -1 and parentY 0, so rows are inserted from index 0.
		for (ThreadView threadView : mThreadViews) {
			if (threadView.getThreadId() == th.getID()) {
				position = mThreadViews.indexOf(threadView);
				parentView = threadView;
				parentY = threadView.getFrame().point.y;
				break;
			}
		}

		boolean showPlaceholder = false;
		boolean showAggregateProcessPlaceholder = false;
		int max = th.getChildren().size();

		// Add thread rows
		mDisclosing = true;
		for (int i = 0; i < max; i++) {
			ThreadHierarchy h = (ThreadHierarchy) th.getChildren().get(i);
			if (h.isThread()) {
				AnalyticsCollector.addToCount("streamline", "timeline_process_show_threads", 1L);
				// The row starts at the parent's y so the animation slides it down from there to
				// its final slot.
				ViRect frame = new ViRect(mScene.getHandleWidth(), parentY, getBounds().size.width - mScene.getHandleWidth(), THREAD_HEIGHT);
				ThreadBarsView threadView = new ThreadBarsView(this, frame, this, mScene, h.getID(), mIdle);
				threadView.setThreadIndex(i);
				threadView.setThreadId(h.getID());
				threadView.update();
				threadView.updateCSM();
				threadView.setDrawBackground(false);
				// Threads filtered out in the collection controller are cloaked at once, so the
				// layout below gives them no slot.
				if (mScene.getProcessCollectionController().getFilteredThreadIds().contains(h.getID())) {
					threadView.setCloaked(true);
				}
				// Inserting at position + 1 and then incrementing keeps the children together in
				// their order; with a parent at index 2, three children land at 3, 4 and 5.
				mThreadViews.add(position + 1, threadView);
				// Only thread children make the aggregate row draw its placeholder.
				showAggregateProcessPlaceholder = true;
				position++;
			} else if (h.isAnnotation()) {
				AnalyticsCollector.addToCount("streamline", "timeline_process_show_annotation", 1L);
				ViRect frame = new ViRect(mScene.getHandleWidth(), parentY, getBounds().size.width - mScene.getHandleWidth(), THREAD_HEIGHT);
				ThreadAnnotationView annotationView = new ThreadAnnotationView(this, frame, this, mScene, h);
				annotationView.setThreadIndex(i);
				annotationView.setThreadId(h.getID());
				annotationView.update();
				annotationView.updateCSM();
				annotationView.setDrawBackground(false);
				mThreadViews.add(position + 1, annotationView);
				showPlaceholder = true;
				position++;
			} else if (h.isGroup()) {
				AnalyticsCollector.addToCount("streamline", "timeline_process_show_annotation_group", 1L);
				ViRect frame = new ViRect(mScene.getHandleWidth(), parentY, getBounds().size.width - mScene.getHandleWidth(), THREAD_HEIGHT);
				ThreadAnnotationView annotationView = new ThreadAnnotationView(this, frame, this, mScene, h);
				annotationView.setThreadIndex(i);
				annotationView.setThreadId(h.getID());
				annotationView.update();
				annotationView.updateCSM();
				annotationView.setDrawBackground(false);
				mThreadViews.add(position + 1, annotationView);
				showPlaceholder = true;
				position++;
			}
		}

		// Update positions of visible thread row views
		double y = THREAD_HEIGHT;
		double totalHeight = THREAD_HEIGHT;
		for (ThreadView threadView : mThreadViews) {
			if (!threadView.isCloaked()) {
				ViRect frame = threadView.getFrame().clone();
				frame.point.y = y;
				threadView.animator().setFrame(frame);
				y += THREAD_HEIGHT;
				totalHeight += THREAD_HEIGHT;
			}
		}

		// For a root-level disclosure, every row is pushed to z-order 0, walking from the last row
		// to the first.
		if (parentView == null) {
			max = mThreadViews.size();
			for (int i = max - 1; i >= 0; i--) {
				ThreadView threadView = mThreadViews.get(i);
				threadView.setZOrder(0);
			}
		}

		// Relies on setUpTreeView having created the tree, since the single-threaded case returned
		// earlier.
		mTreeView.setVisible(true);
		mTreeView.animator().setBackgroundOpacity(1.0);

		// Expand container
		final ViRect frame = getFrame().clone();
		frame.size.height = totalHeight;
		animator().setFrame(frame);

		// Show aggregate thread placeholder
		if (showAggregateProcessPlaceholder) {
			mAggregateThreadView.setDrawAggregatePlaceholder(true);
		} else {
			mAggregateThreadView.setZOrder(0);
		}

		// When annotation or group rows appear under a parent row that is not a THREAD node, that
		// parent row draws an aggregate placeholder.
		if (showPlaceholder && parentView != null) {
			ThreadHierarchy pth = threadHierarchyForId(parentView.getThreadId());
			if (pth.getType() != ThreadHierarchy.HierarchyType.THREAD) {
				parentView.setDrawAggregatePlaceholder(true);
			}
		}
		// Marks threads visible, which toggleThreads reads to choose hide the next time.
		mThreadVisibility = true;
	}

	/**
	 * Flags the descendants' rows of the node at indexPath for removal and animates the collapse;
	 * the views are removed in animationComplete. getDescendants must return at least one entry
	 * here.
	 */
	public void hideChildren(int[] indexPath) {

		// Get tree data
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		ArrayList<Integer> removeIds = new ArrayList<Integer>();

		// Get correct child hierarchy item for indexPath
		for (int element : indexPath) {
			th = (ThreadHierarchy) th.getChildren().get(element);
		}
		// This list is modified below, so it must not be reused elsewhere.
		List<ThreadHierarchy> children = th.getDescendants();

		// Set update aggregate placeholder state
		for (ThreadView threadView : mThreadViews) {
			// The row of the last descendant entry gets its placeholder state reset after the
			// animation. That entry is then dropped, so its row is not removed.
			if (threadView.getThreadId() == children.get(children.size() - 1).getID()) {
				threadView.setUpdateAggregatePlaceholderState(true);
				break;
			}
		}
		children.remove(children.size() - 1);

		for (ThreadHierarchy h : children) {
			removeIds.add(h.getID());
		}

		// Flag thread views for removal
		for (ThreadView threadView : mThreadViews) {
			for (Integer id : removeIds) {
				if (threadView.getThreadId() == id) {
					threadView.setRemove(true);
				}
			}
		}

		// With nothing to remove, nothing is laid out and mHiding stays false, so
		// animationComplete removes nothing.
		if (removeIds.size() > 0) {
			// Update thread row view positions
			double y = THREAD_HEIGHT;
			double totalHeight = THREAD_HEIGHT;
			for (ThreadView threadView : mThreadViews) {
				ViRect frame = threadView.getFrame().clone();
				if (!threadView.remove()) {
					frame.point.y = y;

					y += THREAD_HEIGHT;
					totalHeight += THREAD_HEIGHT;
				} else {
					// A removed row slides up one slot above the next free position, clamped at 0.
					// After two kept rows (y = 57), it moves to 38, behind the last kept row.
					frame.point.y = Math.max(0.0, y - THREAD_HEIGHT);
					threadView.setDrawBackground(false);
				}
				threadView.animator().setFrame(frame);
			}

			// Order flagged views using setZOrder()
			for (int i = mThreadViews.size() - 1; i >= 0; i--) {
				ThreadView threadView = mThreadViews.get(i);
				if (threadView.remove()) {
					threadView.setZOrder(0);
				}
			}

			// Only a root-level collapse fades the tree's background.
			if (indexPath.length == 0) {
				mTreeView.animator().setBackgroundOpacity(0.0);
			}

			// Collapse container
			final ViRect frame = getFrame().clone();
			frame.size.height = totalHeight;
			animator().setFrame(frame);

			// Tells animationComplete to remove the flagged rows.
			mHiding = true;
		}
	}

	/**
	 * Cloaks each row whose thread id is listed, together with the rows of that thread's
	 * descendants, then relays out the rows and shrinks the container.
	 */
	public void cloakThreads(int[] threadIds) {
		// Cloak thread row views
		for (int i = 0; i < threadIds.length; i++) {
			for (ThreadView threadView : mThreadViews) {
				if (threadView.getThreadId() == threadIds[i]) {
					threadView.setCloaked(true);
					// Descendants are found by process index and the row's thread index, not by
					// process id.
					List<ThreadHierarchy> children = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessIndex(), threadView.getThreadIndex()).getDescendants();
					for (ThreadHierarchy th : children) {
						for (ThreadView tv : mThreadViews) {
							if (tv.getThreadId() == th.getID()) {
								tv.setCloaked(true);
							}
						}
					}
				}
			}
		}

		// Update thread row view positions
		double y = THREAD_HEIGHT;
		double totalHeight = THREAD_HEIGHT;
		for (ThreadView threadView : mThreadViews) {
			ViRect frame = threadView.getFrame().clone();
			// Rows that are flagged for removal or cloaked take no slot and slide under the row
			// above, as in hideChildren.
			if (!threadView.remove() && !threadView.isCloaked()) {
				frame.point.y = y;
				y += THREAD_HEIGHT;
				totalHeight += THREAD_HEIGHT;
			} else {
				frame.point.y = Math.max(0.0, y - THREAD_HEIGHT);
				threadView.setDrawBackground(false);
			}
			threadView.animator().setFrame(frame);
		}

		// Order flagged views using setZOrder()
		for (int i = mThreadViews.size() - 1; i >= 0; i--) {
			ThreadView threadView = mThreadViews.get(i);
			if (threadView.remove()) {
				threadView.setZOrder(0);
			}
		}

		// Collapse container
		final ViRect frame = getFrame().clone();
		frame.size.height = totalHeight;
		animator().setFrame(frame);
	}

	/**
	 * Clears the cloak on every row and its descendants' rows, then lays the rows out again so
	 * they reappear.
	 */
	public void uncloakThreads() {
		// Uncloak thread row views
		for (ThreadView threadView : mThreadViews) {
			threadView.setCloaked(false);
			List<ThreadHierarchy> children = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessIndex(), threadView.getThreadIndex()).getDescendants();
			for (ThreadHierarchy th : children) {
				for (ThreadView tv : mThreadViews) {
					if (tv.getThreadId() == th.getID()) {
						tv.setCloaked(false);
					}
				}
			}
		}

		// Update thread row view positions
		double y = THREAD_HEIGHT;
		double totalHeight = THREAD_HEIGHT;
		for (ThreadView threadView : mThreadViews) {
			ViRect frame = threadView.getFrame().clone();
			// Only rows flagged for removal stay out of the layout now, since every row was
			// uncloaked above.
			if (!threadView.remove() && !threadView.isCloaked()) {
				frame.point.y = y;
				y += THREAD_HEIGHT;
				totalHeight += THREAD_HEIGHT;
			} else {
				frame.point.y = Math.max(0.0, y - THREAD_HEIGHT);
				threadView.setDrawBackground(false);
			}
			threadView.animator().setFrame(frame);
		}

		// Order flagged views using setZOrder()
		for (int i = mThreadViews.size() - 1; i >= 0; i--) {
			ThreadView threadView = mThreadViews.get(i);
			if (threadView.remove()) {
				threadView.setZOrder(0);
			}
		}

		// Resize container
		final ViRect frame = getFrame().clone();
		frame.size.height = totalHeight;
		animator().setFrame(frame);
	}

	/**
	 * Runs when a container animation ends and finishes the state that showChildren or
	 * hideChildren left.
	 */
	@Override
	public void animationComplete() {
		if (mDisclosing == true) {
			mDisclosing = false;
			for (ThreadView threadView : mThreadViews) {
				threadView.setDrawBackground(true);
			}
		}
		if (mHiding == true) {
			mHiding = false;

			// Walks backwards so that removing from mThreadViews does not skip the next row.
			for (int i = mThreadViews.size() - 1; i >= 0; i--) {
				ThreadView threadView = mThreadViews.get(i);
				if (threadView.remove()) {
					removeSubview(threadView);
					mThreadViews.remove(threadView);
				} else if (threadView.updateAggregatePlaceholderState()) {
					threadView.setDrawAggregatePlaceholder(false);
					threadView.setUpdateAggregatePlaceholderState(false);
				}
			}
			// Once no rows are left, thread visibility resets, the aggregate placeholder goes off
			// and the tree collapses.
			if (mThreadViews.size() == 0) {
				mThreadVisibility = false;
				mAggregateThreadView.setDrawAggregatePlaceholder(false);
				mTreeView.collapseAllNodes();
			}
		}
		// Always clears the trigger, releases the bottom view, restacks all containers (-1
		// argument) and redraws the scene.
		mTriggered = false;
		mScene.getBottomView().setStickPosition(false);
		mScene.getProcessCollectionController().setContainerPositions(-1, false);
		mScene.redraw();
	}

	@Override
	public void setFrame(ViRect frame) {
		// Rounds y to a whole value before storing the frame.
		frame.point.y = Math.round(frame.point.y);
		super.setFrame(frame);
		// Deriving the bounds from the frame makes setBounds re-lay out the handle and every row
		// for the new size.
		setBounds(frame.clone(true, true, false, false));
		// During a triggered disclose or hide, each animated frame step restacks the containers
		// from this container's index.
		if ((mTriggered) && ((mDisclosing) || (mHiding))) {
			mScene.getProcessCollectionController().setContainerPositions(
					mScene.getProcessCollectionController().getContainers().indexOf(this), false);
		}
	}

	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		// The handle spans the full height, while the aggregate row stays one row tall at the top.
		mHandleView.setFrame(new ViRect(0.0, 0.0, mScene.getHandleWidth(), getBounds().size.height));
		mAggregateThreadView.setFrame(new ViRect(mScene.getHandleWidth(), 0.0, getBounds().size.width - mScene.getHandleWidth(), THREAD_HEIGHT));
		for (ThreadView threadView : mThreadViews) {
			ViRect frame = threadView.getFrame().clone();
			frame.point.x = mScene.getHandleWidth();
			frame.size.width = getBounds().size.width - mScene.getHandleWidth();
			threadView.setFrame(frame);
		}
	}

	// Getters and setters

	public ArrayList<ThreadView> getThreadViews() {
		return mThreadViews;
	}

	public int getProcessIndex() {
		return mProcessIndex;
	}

	public int getProcessId() {
		return mProcessId;
	}
	
	public int numberOfThreads() {
		// Counts children by process index through the process data, not through the
		// ThreadHierarchy tree.
		return mScene.getTimelineModelController().getProcessData().numberOfChildren(getProcessIndex());
	}

	public boolean hasChildren() {
		// A missing hierarchy counts as having no children.
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		if (th != null) {
			return !th.isSingleThreadedWithNoAnnotations();
		} else {
			return false;
		}
	}

	public boolean threadVisibility() {
		return mThreadVisibility;
	}
	
	public TreeView getTreeView() {
		return mTreeView;
	}

	public boolean isIdle() {
		return mIdle;
	}

	public boolean isFiltered() {
		return mFiltered;
	}

	public void setFiltered(boolean filtered) {
		this.mFiltered = filtered;
	}

	public void update() {
		mAggregateThreadView.update();
		for (ThreadView view : mThreadViews) {
			view.update();
		}
	}

	// TreeDataSource methods

	@Override
	public int numberOfNodesForPath(int[] indexPath) {
		// With an empty path this is the root's child count. Each element descends only if in
		// range, and the count is re-read at the current node, so [1] under a root with 3 children
		// gives child 1's child count.
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		int count = th.getChildren().size();

		for (int element : indexPath) {
			if (th.getChildren().size() > element) {
				th = (ThreadHierarchy) th.getChildren().get(element);
			}
			count = th.getChildren().size();
		}

		return count;
	}

	@Override
	public String nodeTitleForPath(int[] indexPath) {
		// Throws or misbehaves in the same way as threadHierarchyForIndexPath on a bad path.
		ThreadHierarchy th = threadHierarchyForIndexPath(indexPath);
		return th.getName();
	}

	@Override
	public String nodeTooltipForPath(int[] indexPath) {
		ThreadHierarchy th = threadHierarchyForIndexPath(indexPath);
		// The format string depends on the node type; any other type gets an empty tooltip.
		if (th.getType() == ThreadHierarchy.HierarchyType.GROUP) {
			return String.format(ProcessContainerView_LS.NODE_TOOLTIP_GROUP, th.getName());
		} else if (th.getType() == ThreadHierarchy.HierarchyType.ANNOTATION) {
			return String.format(ProcessContainerView_LS.NODE_TOOLTIP_ANNOTATION, th.getName());
		} else if (th.getType() == ThreadHierarchy.HierarchyType.THREAD) {
			return String.format(ProcessContainerView_LS.NODE_TOOLTIP_THREAD, th.getName());
		}
		return "";
	}

	@Override
	public int nodeIDForPath(int[] indexPath) {
		ThreadHierarchy th = threadHierarchyForIndexPath(indexPath);
		return th.getID();
	}

	@Override
	public ViColor colorForNodeAtPath(int[] indexPath) {
		// The colour depends on whether the id of the node at indexPath is selected.
		int threadId = threadHierarchyForIndexPath(indexPath).getID();
		// The colour comes from the selection manager's state, not from the node view.
		if (mScene.getProcessCollectionController().getThreadSelectionManager().isThreadSelected(threadId)) {
			return ThreadSelectionManager.SELECTED_NODE_COLOR;
		} else {
			return ThreadSelectionManager.DESELECTED_NODE_COLOR;
		}
	}

	@Override
	public ViColor textColorForNodeAtPath(int[] indexPath) {
		return ViColor.whiteColor();
	}

	@Override
	public void nodesWillBeRemoved(List<Integer> nodeIds) {
		// Do nothing
	}

	@Override
	public void treeViewFrameChanged(ViRect treeViewFrame) {
		// Do nothing
	}

	/**
	 * Utility method to retrieve a thread hierarchy object using an index path
	 * specifying a child of that object
	 *
	 * @param indexPath
	 *            Integer array specifying indices of children traversing toward
	 *            requested hierarchy object
	 * @return ThreadHierarchy object belonging to this process object identified
	 *         by indexPath
	 */
	private ThreadHierarchy threadHierarchyForIndexPath(int[] indexPath) {
		// Each index selects a child, starting from the process root found by process id.
		ThreadHierarchy threadData = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		for (int i : indexPath) {
			threadData = (ThreadHierarchy) threadData.getChildren().get(i);
		}

		return threadData;
	}

	/**
	 * Utility method to retrieve a thread hierarchy using the unique id of the
	 * hierarchy passed.
	 *
	 * @param id
	 *            Integer identifying the hierarchy object you want to retrieve.
	 * @return ThreadHierarchy object referred to by id, or null if none matches
	 */
	private ThreadHierarchy threadHierarchyForId(int id) {
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		// Searches the root's descendants linearly and returns the first id match.
		List<ThreadHierarchy> h = th.getDescendants();
		for (ThreadHierarchy i : h) {
			if (i.getID() == id) {
				return i;
			}
		}

		return null;
	}

	/**
	 * Deselect all thread nodes in child tree view
	 *
	 * @param animated
	 *            Boolean specifying whether selection should be animated
	 */
	public void deselectAllThreadNodes(boolean animated) {
		// Does nothing when the process has no tree view.
		if (mTreeView != null) {
			for (TreeNodeView node : mTreeView.getNodes()) {
				if (animated) {
					node.animator().setBackgroundColor(ThreadSelectionManager.DESELECTED_NODE_COLOR);
				} else {
					node.setBackgroundColor(ThreadSelectionManager.DESELECTED_NODE_COLOR);
				}
			}
		}
	}

	public TreeNodeView nodeViewForThreadId(int id) {
		if (mTreeView != null) {
			for (TreeNodeView node : mTreeView.getNodes()) {
				// Returns the first node with that id, or null when none matches or there is no
				// tree.
				if (node.getID() == id) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Select thread specified by threadId in child tree view
	 *
	 * @param threadId
	 *            Integer identifying thread to be selected
	 */
	public void selectThread(int threadId) {
		if (mTreeView != null) {
			for (TreeNodeView node : mTreeView.getNodes()) {
				// Colours every node with a matching id and counts one analytics event for each.
				if (node.getID() == threadId) {
					node.setBackgroundColor(ThreadSelectionManager.SELECTED_NODE_COLOR);
					AnalyticsCollector.addToCount("streamline", "timeline_process_thread_focus", 1L);
				}
			}
		}
	}

	/**
	 * Select all thread nodes of the process in child tree view
	 *
	 * @param animated
	 *            Boolean specifying whether view should be animated on selection
	 */
	public void selectAllThreadNodes(boolean animated) {
		if (mTreeView != null) {
			for (TreeNodeView node : mTreeView.getNodes()) {
				ThreadHierarchy th = threadHierarchyForId(node.getID());
				// Only THREAD nodes are selected; group and annotation nodes keep their colour.
				if (th.getType() == ThreadHierarchy.HierarchyType.THREAD) {
					if (animated) {
						node.animator().setBackgroundColor(ThreadSelectionManager.SELECTED_NODE_COLOR);
					} else {
						node.setBackgroundColor(ThreadSelectionManager.SELECTED_NODE_COLOR);
					}
				}
			}
		}
	}

	/**
	 * Select all thread nodes in the process that exist between bottom and
	 * top
	 *
	 * @param animated
	 * Boolean specifying whether view should be animated on selection
	 * @param bottom
	 * Double specifying y value of bottom selection boundary
	 * @param top
	 * Double specifying y value of top selection boundary
	 */
	public void selectAllThreadNodes(boolean animated, double bottom, double top) {
		if (mTreeView != null) {
			for (TreeNodeView node : mTreeView.getNodes()) {
				// Uses the node's translated y at offset 0 and includes both bounds.
				if ((bottom <= node.translateY(0.0)) && (node.translateY(0.0) <= top)) {
					if (animated) {
						node.animator().setBackgroundColor(ThreadSelectionManager.SELECTED_NODE_COLOR);
					} else {
						node.setBackgroundColor(ThreadSelectionManager.SELECTED_NODE_COLOR);
					}
				}
			}
		}
	}

	/**
	 * Get the set of thread IDs existing inside the process display row.
	 *
	 * Only thread IDs belonging to CallPath objects immediately under the process
	 * call path are returned.
	 *
	 * @return Set of thread IDs
	 */
	public TIntHashSet getThreadIds() {
		TIntHashSet ids = new TIntHashSet();
		// For the root call path, only the ids of its immediate children are collected; any other
		// path contributes its own id.
		CallPath callPath = mScene.getTimelineModelController().getProcessData().getAnnotatedCallPath(getProcessIndex()).getCallPath();
		if (callPath.isRoot()) {
			for (CallPath cp : callPath.getChildren()) {
				ids.add(cp.getID());
			}
		} else {
			ids.add(callPath.getID());
		}

		return ids;
	}

	/**
	 * Overloaded getThreadIds(); returns the set of thread IDs existing between bottom and
	 * top, or all thread IDs if there is no tree view
	 *
	 * @param bottom
	 * Double specifying y value of bottom boundary
	 * @param top
	 * Double specifying y value of top boundary
	 *
	 * @return Set of thread IDs selected
	 */
	public TIntHashSet getThreadIds(double bottom, double top) {
		// With a tree view, only nodes whose translated y lies between bottom and top (inclusive)
		// count.
		if (mTreeView != null) {
			TIntHashSet ids = new TIntHashSet();
			for (TreeNodeView node : mTreeView.getNodes()) {
				if ((bottom <= node.translateY(0.0)) && (node.translateY(0.0) <= top)) {
					ids.add(node.getID());
				}
			}
			return ids;
		}

		return getThreadIds();
	}

	/**
	 * Get the type of display row (group, annotation, thread) associated with a particular
	 * unique identifier
	 *
	 * @param id
	 * Integer identifying the display row
	 *
	 * @return HierarchyType enum value specifying the type of display row identified by id,
	 * or PROCESS if no row matches
	 */
	public ThreadHierarchy.HierarchyType nodeTypeForId(int id) {
		// Searches descendants by id and returns PROCESS when nothing matches.
		ThreadHierarchy th = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getProcessId());
		List<ThreadHierarchy> descendants = th.getDescendants();
		for (ThreadHierarchy h : descendants) {
			if (h.getID() == id) {
				return h.getType();
			}
		}

		return ThreadHierarchy.HierarchyType.PROCESS;
	}

	public boolean isTriggered() {
		return mTriggered;
	}

	/**
	 * Enables container restacking in setFrame during the next disclose or hide; animationComplete
	 * clears it.
	 */
	public void setTriggered(boolean triggered) {
		this.mTriggered = triggered;
	}
}
