/*
 * A handle panel for one heat-map timeline row that shows the row's name, icon, colour and tooltip
 * according to its row type, and owns a HeatMapPanel whose bounds it sets through
 * setRelatedControlBounds. Open state, children and filtering are delegated to the
 * ITimelineRowProvider, and child panels are built for child rows with a larger indent. Dragging a
 * handle uses MoveTracker, which floats a translucent copy of the panel and reorders both the
 * Block children and the underlying row list as the pointer crosses sibling midpoints.
 */
package com.belbelio.streamline.editortabs.timeline.common.heatmap;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.HandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.IRowSelection;
import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.utility.ui.StreamlineUIConstants;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class HeatMapHandlePanel extends HandlePanel<ITimelineRowProvider> {

	private final @NonNull ITimelineRowProvider mRow;
	private HeatMapPanel mHeatMapPanel;
	private final @NonNull HeatMapsPanel mHeatMapsPanel;

	public HeatMapHandlePanel(@NonNull BaseTimelineContent content, @NonNull HeatMapsPanel heatMapsPanel,
			@NonNull ITimelineRowProvider row, int indent, @NonNull IRowSelection selection) {
		super(content, indent, selection, HeatMapsPanel.ROW_HEIGHT);
		mHeatMapsPanel = heatMapsPanel;
		mRow = row;
		mHeatMapPanel = new HeatMapPanel(this);
		setLayout(this);
		add(mHeatMapPanel);
	}

	private final @NonNull HeatMapsPanel getHeatMapsPanel() {
		return mHeatMapsPanel;
	}

	public @NonNull ITimelineRowProvider getRow() {
		return mRow;
	}

	@Override
	protected void setRelatedControlBounds(int x, int y, int width, int height) {
		mHeatMapPanel.setBounds(x, y, width, height);
	}

	@Override
	protected Color getForegroundColor() {
		// Process, thread, VM and CPU rows are dark grey when open and black when closed; group
		// and annotation rows are blue; any other type throws AssertionError.
		switch (mRow.getRowType()) {
		case PROCESS:
		case THREAD:
		case VMUID:
		case CPU:
			return mRow.isOpen() ? Colors.getDarkGray() : Colors.getBlack();
		case GROUP:
		case ANNOTATION:
			return Colors.getBlue();
		default:
			throw new AssertionError(mRow.getRowType());
		}
	}

	@Override
	public int getRowUID() {
		return mRow.getUID();
	}

	@Override
	protected String getResizeGripToolTipText() {
		switch (mRow.getRowType()) {
		case PROCESS:
		case THREAD:
		case VMUID:
		case CPU:
			// These row types get a tooltip only when an annotation marker is shown; otherwise the
			// result is null.
			return shouldShowAnnotationMarker(getRow()) ?
					HeatMapMessages.HAS_ANNOTATION :
					null;
		case GROUP:
		case ANNOTATION:
			return HeatMapMessages.IS_ANNOTATION;
		default:
			throw new AssertionError(mRow.getRowType());
		}
	}

	@Override
	protected @NonNull String getTitle() {
		return getRow().getName();
	}

	@Override
	public void setRowOpenness(boolean open) {
		getRow().setOpenness(open);
	}

	@Override
	public @NonNull List<@NonNull ITimelineRowProvider> getRowChildren() {
		return getRow().getChildren();
	}

	@Override
	protected boolean isRowOpen() {
		return getRow().isOpen();
	}

	@Override
	protected boolean shouldShowAnnotationMarkerForRow() {
		return shouldShowAnnotationMarker(getRow());
	}

	@Override
	protected Block getTopmostContainerBlock() {
		return getHeatMapsPanel();
	}

	@Override
	protected HeatMapHandlePanel constructChildPanel(ITimelineRowProvider row) {
		// A child is indented by half the disclosure image width plus 4 beyond this panel, and
		// shares the same container and selection.
		return new HeatMapHandlePanel(getContent(), mHeatMapsPanel, row,
				mIndent+StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width/2 + 4,
				mSelection);
	}

	@Override
	protected boolean passesFilter(ITimelineRowProvider row) {
		return row.passesFilter();
	}



	@Override
	protected final List<ITimelineRowProvider> getRowSiblings() {
		// Top-level handles take the map provider's root rows, and nested handles take their
		// parent row's children. MoveTracker edits the returned list directly to record the new
		// order.
		if (getParent() instanceof HeatMapsPanel)
			return getContent().getCaptureDataProvider().getMapProvider().getRootTimelineRows();
		if (getParent() instanceof HeatMapHandlePanel)
			return ((HeatMapHandlePanel)getParent()).getRowChildren();
		return Collections.emptyList();
	}

	@Override
	protected @Nullable DragTracker createMoveTracker(Point where) {
		return new MoveTracker(where);
	}

	@Override
	protected void showHandlePanelContextMenu(Point locationInDisplayCoords) {

	}

	@Override
	protected @Nullable Image getIconImage() {
		return getIconForRow(mRow);
	}

	/**
	 * Static so it can be used without a panel; group, annotation and unknown rows have no icon.
	 */
	public static @Nullable Image getIconForRow(@NonNull ITimelineRowProvider row) {
		switch (row.getRowType()) {
			case PROCESS:
				return StreamlinePlugin.getImage("Process.png");
			case THREAD:
				return StreamlinePlugin.getImage("Thread.gif");
			case GROUP:
				return null;
			case ANNOTATION:
				return null;
			case VMUID:
				return StreamlinePlugin.getImage("VirtualMachine.png");
			case CPU:
				return StreamlinePlugin.getImage("CpuIcon.png");
			default:
				return null;
		}
	}

	/**
	 * Tracks a drag of this handle, showing a floating shell that follows the pointer vertically
	 * while the handle is reordered among its siblings.
	 */
	private class MoveTracker extends TimelineDragTracker implements PaintListener {

		private Point mStartPosition;
		private int mStartY;
		private int mPosition;
		private Shell mShell;

		public MoveTracker(Point where) {
			super(HeatMapHandlePanel.this);
			Point displayCoordsPoint = new Point(where.x, where.y);
			// mStartY is the pointer's y at press and mStartPosition is the panel's top-left, both
			// in display coordinates.
			mStartY = HeatMapHandlePanel.this.toDisplay(displayCoordsPoint).y;
			mStartPosition = HeatMapHandlePanel.this.toDisplay(0, 0);
			mPosition = mStartPosition.y;
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);

			// The shell is created on the first drag event, so a press without movement shows
			// nothing.
			if (mShell == null) {
				HeatMapHandlePanel.this.getOwner().applyCursor(StreamlinePlugin.getClosedHandCursor());
				HeatMapHandlePanel.this.repaint();
				mShell = new Shell(HeatMapHandlePanel.this.getShell(),
						SWT.NO_TRIM | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
				// An alpha of 192 of 255 makes the floating copy about three quarters opaque.
				mShell.setAlpha(192);
				mShell.addPaintListener(this);
				Rectangle bounds = HeatMapHandlePanel.this.getLocalBounds();
				mShell.setBounds(mStartPosition.x, mStartPosition.y, bounds.width, bounds.height);
				mShell.setCursor(StreamlinePlugin.getClosedHandCursor());
				mShell.setVisible(true);
			}

			HeatMapHandlePanel.this.setupAutoScroll(where.y);

			// From here on the code treats where as display coordinates.
			HeatMapHandlePanel.this.toDisplay(where);

			// For example, with the panel top at 200, a press at 215 and the pointer now at 245,
			// the shell moves to 230.
			mPosition = mStartPosition.y + (where.y - mStartY);
			mShell.setLocation(mStartPosition.x, mPosition);
			HeatMapHandlePanel.this.getOwner().applyCursor(StreamlinePlugin.getClosedHandCursor());

			Block parent = HeatMapHandlePanel.this.getParent();
			Block[] siblings = parent.getChildren();
			List<ITimelineRowProvider> rowSiblings = HeatMapHandlePanel.this.getRowSiblings();
			HeatMapHandlePanel insertBeforeSibling = null;
			parent.fromDisplay(where);
			// The target is the first handle sibling whose vertical midpoint lies below the
			// pointer; when none is found, the target is null and the handle moves to the end.
			for (Block sibling : siblings) {
				if (sibling instanceof HeatMapHandlePanel && sibling.getY() + sibling.getHeight() / 2 > where.y) {
					insertBeforeSibling = (HeatMapHandlePanel) sibling;
					break;
				}
			}
			// The row list is updated only when the block move reports a change. For example,
			// dragging A in [A,B,C] to just above C's midpoint removes A to give [B,C], finds C at
			// index 1, and gives [B,A,C].
			if (parent.move(HeatMapHandlePanel.this, insertBeforeSibling)) {
				rowSiblings.remove(HeatMapHandlePanel.this.getRow());
				int index = insertBeforeSibling == null ? rowSiblings.size() :
						rowSiblings.indexOf(insertBeforeSibling.getRow());
				rowSiblings.add(index, HeatMapHandlePanel.this.getRow());
				parent.layout();
			}
		}

		@Override
		public void mouseDown(Point where, int button, int stateMask, int count) {
			super.mouseDown(where, button, stateMask, count);
			// A press over the selection area selects this row, passing the modifier mask.
			if (HeatMapHandlePanel.this.isOverSelectionArea(where))
				HeatMapHandlePanel.this.mSelection.selectRow(HeatMapHandlePanel.this.getRowUID(), stateMask);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			// Restores the cursor and disposes of the floating shell before the base tracker
			// finishes the release.
			HeatMapHandlePanel.this.repaint();
			HeatMapHandlePanel.this.getOwner().applyCursor(null);
			if (mShell != null) {
				mShell.dispose();
				mShell = null;
			}
			super.mouseUp(where, button, stateMask, count);
		}

		@Override
		public final void paintControl(PaintEvent event) {
			// Wraps the SWT graphics context so the panel paints itself into the floating shell.
			GC gc = new GC(event.gc);
			HeatMapHandlePanel.this.paintAsRoot(gc);
		}
	}
}
