/*
 * Shows a tree of heat-map row handles for a timeline and keeps a multi-row selection that maps
 * each selected row UID to the thread-like UID of that row. The constructor seeds the selection
 * from the given row ids, switches the map provider to heat-map mode, builds the child handles and
 * then registers with the content, charts, divider, scales, cross-section marker and calipers.
 * Filter and focus-chart changes rebuild the children through updateForHeatMapFilter and ask the
 * parent wrapper to lay out again, while most other events only repaint. Every selection change
 * ends in selectionWasChanged, which pushes the selected thread UIDs to the content unless
 * selectUIDs has suspended that, then repaints. The anchor row id is where shift-range selection
 * starts.
 */
package com.belbelio.streamline.editortabs.timeline.common.heatmap;

import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.IFocusChartListener;
import com.belbelio.streamline.editortabs.timeline.common.IRowSelection;
import com.belbelio.streamline.editortabs.timeline.common.ITimelineConstants;
import com.belbelio.streamline.editortabs.timeline.common.IUniqueThreadSelectionHandler;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICalipersListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.process.TimelineMapMode;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.streamline.utility.ui.StreamlineUIConstants;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.IScrollableBlock;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class HeatMapsPanel extends Block
	implements IUniqueThreadSelectionHandler, IAnnotationFilterListener, IHeatMapFilterListener, IFocusChartListener, IBookmarkListener, IBlockLayout, IScrollableBlock, IHandleAreaListener, ITimelinePositionListener, IScaleListener, ICrossSectionMarkerListener, ICalipersListener, ITimelineConstants,
		IRowSelection {

	/**
	 * Normal font height plus 4 pixels, also returned as the vertical scroll increment.
	 */
	public static final int ROW_HEIGHT = FontInfo.get(Fonts.getNormal()).getHeight() + 4;
	/**
	 * Both are -1, so get, put and remove on mSelection return -1 for an absent row, which the
	 * code tests through getNoEntryValue; getThreadUIDForRow also returns this value when no row
	 * matches.
	 */
	public static final int SELECTION_NO_ENTRY_KEY = -1;
	public static final int SELECTION_NO_ENTRY_VALUE = -1;

	/**
	 * Looks only at the direct children of parent, matching the row by identity rather than UID,
	 * and returns null when none matches; show calls it once per tree level.
	 */
	private static final HeatMapHandlePanel find(Block parent, ITimelineRowProvider one) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; ++i) {
			Block child = parent.getChild(i);
			if (child instanceof HeatMapHandlePanel) {
				HeatMapHandlePanel handle = (HeatMapHandlePanel) child;
				if (handle.getRow() == one) {
					return handle;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first, pre-order search by UID over the whole row tree, checking each row before its
	 * children; the first match wins and null means no row has that UID.
	 */
	private static final ITimelineRowProvider findRow(@NonNull List<@NonNull ITimelineRowProvider> rows, int id) {
		for (ITimelineRowProvider row : rows) {
			if (row.getUID() == id) {
				return row;
			}
			ITimelineRowProvider result = findRow(row.getChildren(), id);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private final @NonNull BaseTimelineContent mContent;
	/**
	 * Key is a row UID, value is that row's thread-like UID; the values become the thread
	 * selection sent to the content.
	 */
	private @NonNull TIntIntHashMap mSelection = new TIntIntHashMap(10, 0.5f, SELECTION_NO_ENTRY_KEY, SELECTION_NO_ENTRY_VALUE);
	/**
	 * Row UID where a range selection starts; -1 means there is no anchor.
	 */
	private int mAnchorId = -1;
	private final @NonNull HeatMapWrapper mParentWrapper;
	/**
	 * Switched off only for the duration of a selectUIDs call, which restores the previous value.
	 */
	private boolean notifySelectionChanged = true; // true by default unless disabled

	public HeatMapsPanel(@NonNull BaseTimelineContent content, TIntHashSet selectedRowIds, @NonNull HeatMapWrapper parent) {
		mContent = content;
		mParentWrapper = parent;

		if (selectedRowIds != null) {
			TIntIterator it = selectedRowIds.iterator();
			while (it.hasNext()) {
				int id = it.next();
				// we need to get the thread UID
				int threadId = getThreadUIDForRow(id);
				// Ids with no matching row in the map provider are dropped, so the selection holds
				// only rows that exist at construction.
				if (threadId != SELECTION_NO_ENTRY_VALUE) {
					mSelection.put(id, threadId);
				}
			}
		}

		setFocusable(true);
		setLayout(this);

		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		// The mode is set before updateForHeatMapFilter, which builds the handles from the
		// provider's root rows.
		cdp.getMapProvider().setMode(TimelineMapMode.HEAT_MAP);
		updateForHeatMapFilter();

		mContent.getChartsPanel().addHandleAreaListener(this);
		mContent.getDividerPanel().addPositionListener(this);
		cdp.getScales().addListener(this);
		cdp.getCrossSectionMarker().addListener(this);
		cdp.getCalipers().addListener(this);
		mContent.addFocusChartListener(this);
		mContent.addBookmarkListener(this);
		mContent.addHeatMapFilterListener(this);
		mContent.addAnnotationFilterListener(this);
	}

	@Override
	public final void annotationFilterChanged() {
		repaint();
	}

	@Override
	public final void bookmarkChanged() {
		repaint();
	}

	@Override
	public final void calipersChanged(Calipers calipers) {
		repaint();
	}

	@Override
	public final void crossSectionMarkerChanged(CrossSectionMarker csm) {
		repaint();
	}

	/**
	 * Fires a change only when something was selected, so clearing an empty selection is silent.
	 */
	public final void deselect() {
		if (!mSelection.isEmpty()) {
			mSelection.clear();
			mAnchorId = -1;
			selectionWasChanged();
		}
	}

	public final void deselect(int id) {
		// remove returns -1 for an absent id, so only a row that was really selected triggers a
		// change.
		if (mSelection.remove(id) != mSelection.getNoEntryValue()) {

			if (mAnchorId == id) {
				// removed the anchor id
				// find the new top of the selection
				selectNewAnchorId();
			}

			selectionWasChanged();
		}
	}

	/**
	 * Batch form: the anchor is recomputed once after all removals and at most one change is
	 * fired; e.g. removing {3, 5} with anchor 5 drops both, then picks the first remaining
	 * selected row as the anchor.
	 */
	public final void deselect(int... ids) {

		boolean changed = false;
		boolean needNewAnchorId = false;

		for (int id : ids) {
			if (mSelection.remove(id) != mSelection.getNoEntryValue()) {

				// something removed
				changed = true;

				if (mAnchorId == id) {
					// removed the anchor id
					// find the new top of the selection
					needNewAnchorId = true;
				}
			}
		}
		if (needNewAnchorId) {
			selectNewAnchorId();
		}
		if (changed) {
			selectionWasChanged();
		}
	}

	@Override
	public final void focusChartChanged() {
		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		ITimelineMapProvider mapProvider = cdp.getMapProvider();

		// Rows are rebuilt and laid out again only when the provider reports a change, but a
		// repaint always happens.
		if (mapProvider.focusChartChanged()) {
			updateForHeatMapFilter();
			mParentWrapper.layoutAll();
		}
		repaint();
	}

	@Override
	public final int getHorizontalIncrement() {
		// Horizontal scrolling moves one pixel per step.
		return 1;
	}

	@Override
	public final Point getMinimumSize(Block target, int widthHint, int heightHint) {
		// Width is the widest child, height the sum of all child heights; the walk order does not
		// matter.
		int width = 0;
		int height = 0;

		int i = getChildCount();
		while (--i >= 0) {
			final Point size = getChild(i).getMinimumSize(widthHint, SWT.DEFAULT);
			if (width < size.x) {
				width = size.x;
			}
			height += size.y;
		}
		return new Point(width, height);
	}

	@Override
	public final Point getPreferredSize(Block target, int widthHint, int heightHint) {
		int width = 0;
		int height = 0;
		int i = getChildCount();
		while (--i >= 0) {
			final Point size = getChild(i).getPreferredSize(widthHint, SWT.DEFAULT);
			if (width < size.x) {
				width = size.x;
			}
			height += size.y;
		}
		return new Point(width, height);
	}

	/**
	 * Returns the live map itself, so changes made by a caller alter the selection without any
	 * notification or repaint.
	 */
	public final @NonNull TIntIntHashMap getSelection() {
		return mSelection;
	}

	public final @NonNull TIntSet getSelectionRows() {
		return Checks.requireNonNull(mSelection.keySet());
	}

	public final @NonNull TIntSet getSelectionThreads() {
		// A new set built from the values, so several rows sharing one thread collapse; e.g. rows
		// 4 and 9 both mapping to thread 7 give {7}.
		return new TIntHashSet(mSelection.valueCollection());
	}

	@Override
	public final int getVerticalIncrement() {
		return ROW_HEIGHT;
	}

	@Override
	public final void handleAreaWidthChanged() {
		// Lays out only this panel, unlike the filter handlers, which lay out the whole parent
		// wrapper.
		layoutAll();
	}

	@Override
	public final void heatMapFilterChanged() {
		// The rebuild changes the set of children, so the parent wrapper must lay everything out
		// again.
		updateForHeatMapFilter();
		mParentWrapper.layoutAll();
	}

	public final boolean isSelected(int id) {
		return mSelection.contains(id);
	}

	@Override
	public final void layout(Block target) {
		// Stacks children from top to bottom at full width, each taking its preferred height for
		// that width, with y accumulating the heights.
		Rectangle bounds = getLocalBounds();
		int count = getChildCount();
		int y = bounds.y;
		for (int i = 0; i < count; ++i) {
			Block child = getChild(i);
			int height = child.getPreferredSize(bounds.width, SWT.DEFAULT).y;
			child.setBounds(bounds.x, y, bounds.width, height);
			y += height;
		}
	}

	@Override
	public final void scaleChanged(Scales scales) {
		repaint();
	}

	public final void select(int id, boolean add) {
		// prepSelection clears the old rows when not adding and may move the anchor; changed is
		// true if that cleared anything or a new row is put. E.g. selection {4} and select(9,
		// false): 4 is cleared, the anchor becomes 9, and 9 is added.
		boolean changed = prepSelection(id, add);
		if (id != -1) {
			int threadId = getThreadUIDForRow(id);
			if (threadId != SELECTION_NO_ENTRY_VALUE) {
				if (mSelection.put(id, threadId) == mSelection.getNoEntryValue()) {
					changed = true;
				}
			}
		}
		if (changed) {
			selectionWasChanged();
		}
	}

	/**
	 * Maps a click to a selection: MOD2 with an anchor selects a range from the anchor, MOD1
	 * toggles one row, a plain click on one of several selected rows keeps only that row, a plain
	 * click on the sole selected row deselects it, and id -1 clears everything.
	 */
	public final void select(int id, int stateMask) {
		if (id != -1) {
			// The masked state must equal the modifier exactly, so pressing MOD1 and MOD2 together
			// matches neither branch and is treated as a plain click.
			if (mAnchorId != -1 && (stateMask & SWT.MODIFIER_MASK) == SWT.MOD2) {
				select(mAnchorId, id, true);
			} else if ((stateMask & SWT.MODIFIER_MASK) == SWT.MOD1) {
				if (isSelected(id)) {
					deselect(id);
				} else {
					select(id, true);
					// prepSelection keeps an existing anchor when adding, so the toggled row is
					// made the anchor here explicitly.
					mAnchorId = id;
				}
			} else if (isSelected(id)) {
				if (mSelection.size() > 1) {
					select(id, false);
				} else {
					deselect(id);
				}
			} else {
				select(id, false);
			}
		} else {
			deselect();
		}
	}

	public final void select(int fromId, int toId, boolean add) {
		// Flattens the attached handles in display order, finds both ids and selects everything
		// between them; if only one id is found the range is that single row, and if neither is
		// found the selection is cleared. E.g. list [10, 11, 12, 20] with from 20 and to 11 gives
		// indices 3 and 1, swapped to 1..3, so 11, 12 and 20 are added.
		boolean changed = prepSelection(fromId, add);
		int fromIndex = -1;
		int toIndex = -1;
		TIntArrayList list = new TIntArrayList();
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			// The cast holds because updateForHeatMapFilter adds only handles to this panel.
			addIdsToList((HeatMapHandlePanel) getChild(i), list);
		}
		count = list.size();
		search: for (int i = 0; i < count; ++i) {
			int id = list.get(i);
			if (id == fromId) {
				fromIndex = i;
				if (toIndex != -1) {
					break search;
				}
			}
			if (id == toId) {
				toIndex = i;
				if (fromIndex != -1) {
					break search;
				}
			}
		}
		if (toIndex != -1 || fromIndex != -1) {
			toIndex = toIndex == -1 ? fromIndex : toIndex;
			fromIndex = fromIndex == -1 ? toIndex : fromIndex;
			if (fromIndex > toIndex) {
				int tmp = fromIndex;
				fromIndex = toIndex;
				toIndex = tmp;
			}
			for (int i = fromIndex; i <= toIndex; ++i) {
				int rowId = list.get(i);
				int threadId = getThreadUIDForRow(rowId);
				if (threadId != SELECTION_NO_ENTRY_VALUE) {
					if (mSelection.put(rowId, threadId) == mSelection.getNoEntryValue()) {
						changed = true;
					}
				}
			}
			if (changed) {
				selectionWasChanged();
			}
		} else {
			deselect();
		}
	}

	public final void setMode(String mode) {
		// Unrecognised strings fall through to the plain, non-inverted heat map; the inversion is
		// set first because setInverted may rebuild the rows before the mode is applied.
		switch (mode) {
		case "core":
			setInverted(false);
			setMode(TimelineMapMode.CORE_MAP);
			break;

		case "cluster":
			setInverted(false);
			setMode(TimelineMapMode.CLUSTER_MAP);
			break;

		case "heat_inverted":
			setInverted(true);
			setMode(TimelineMapMode.HEAT_MAP);
			break;

		default:
			setInverted(false);
			setMode(TimelineMapMode.HEAT_MAP);
			break;
		}

		mParentWrapper.layoutAll();
	}

	/**
	 * Set the mode for Core Map, Cluster Map and Heat Map.
	 */
	public final void setMode(@NonNull TimelineMapMode mode) {
		// Only sets the mode and repaints; it does not rebuild rows or lay out the wrapper.
		mContent.getCaptureDataProvider().getMapProvider().setMode(mode);
		repaint();
	}

	@Override
	public void timelinePositionChanged() {
		repaint();
	}

	@Override
	protected final boolean mouseScrolled(Point where, int stateMask, int amount, boolean vertical) {
		// do horizontal scroll only
		if (vertical) {
			return false;
		}
		DividerPanel dividerPanel = mContent.getDividerPanel();
		// The position moves back by amount times the scroll bar increment; e.g. amount 3 with
		// increment 10 lowers the position by 30.
		dividerPanel.setPosition(dividerPanel.getPosition() - (amount * dividerPanel.getScrollBar().getIncrement()));
		return true;
	}

	private final void addIdsToList(HeatMapHandlePanel handle, TIntArrayList list) {
		// Pre-order: the handle's own row, then the rows of its nested handles, so the list
		// follows display order and holds only attached handles.
		list.add(handle.getRow().getUID());
		int count = handle.getChildCount();
		for (int i = 0; i < count; ++i) {
			Block child = handle.getChild(i);
			if (child instanceof HeatMapHandlePanel) {
				addIdsToList((HeatMapHandlePanel) child, list);
			}
		}
	}

	/**
	 * Builds a handle for every row, but attaches it to parent only when it or any descendant
	 * passes the filter and every ancestor is open; it returns that filter result so ancestors of
	 * matching rows are kept.
	 */
	private final boolean addRow(Block parent, boolean parentIsOpen, ITimelineRowProvider row, int indent) {
		boolean passesFilter = row.passesFilter();
		HeatMapHandlePanel handle = new HeatMapHandlePanel(mContent, this, row, indent, this);
		for (ITimelineRowProvider child : row.getChildren()) {
			// The recursive call comes before "|| passesFilter" so it is never short-circuited and
			// every child is visited; each level indents by half the disclosure image width plus
			// 4.
			passesFilter = addRow(handle, parentIsOpen && row.isOpen(), child, indent + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width / 2 + 4) || passesFilter;
		}

		if (passesFilter && parentIsOpen) {
			parent.add(handle);
		}
		return passesFilter;
	}

	/**
	 * Clears the selection when not adding; the anchor becomes id when replacing or when no anchor
	 * exists yet. Returns whether clearing removed anything.
	 */
	private final boolean prepSelection(int id, boolean add) {
		boolean changed = false;
		if (!add) {
			// we need to clear the old selection
			if (!mSelection.isEmpty()) {
				mSelection.clear();
				changed = true;
			}
		}

		if (!add || mAnchorId == -1) {
			mAnchorId = id;
		}

		return changed;
	}

	private final void selectionWasChanged() {
		if (notifySelectionChanged) {
			// The content receives the deduplicated thread UIDs, and this wrapper is passed along
			// with them.
			mContent.setProcessAndThreadSelectionFromUIDs(mParentWrapper, getSelectionThreads());
		}
		repaint();
		mContent.getChartsPanel().repaint();
	}

	/**
	 * Scan handles for the first row in the current selection and use it as the new target of the cursor.
	 */
	private final void selectNewAnchorId() {
		mAnchorId = -1;
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			if (selectNewAnchorId((HeatMapHandlePanel) getChild(i))) {
				break;
			}
		}
	}

	/**
	 * Pre-order, so the first selected row in display order becomes the anchor; only attached
	 * handles are searched.
	 */
	private final boolean selectNewAnchorId(HeatMapHandlePanel handle) {
		int id = handle.getRow().getUID();

		if (isSelected(id)) {
			mAnchorId = id;
			return true;
		}

		int count = handle.getChildCount();
		for (int i = 0; i < count; ++i) {
			Block child = handle.getChild(i);
			if (child instanceof HeatMapHandlePanel) {
				if (selectNewAnchorId((HeatMapHandlePanel) child)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Opens each handle on the path from the root before searching its children, returns false if
	 * any level has no attached handle, for example a filtered-out row, and scrolls the final
	 * handle into view.
	 */
	private final boolean show(ITimelineRowProvider row) {
		//
		// Stack the ancestors so we can traverse them in lineal order.
		//
		List<ITimelineRowProvider> rows = new ArrayList<>();
		while (row != null) {
			rows.add(0, row);
			row = row.getParent();
		}

		Block target = this;
		for (ITimelineRowProvider one : rows) {
			if (target instanceof HeatMapHandlePanel) {
				HeatMapHandlePanel handle = (HeatMapHandlePanel) target;
				if (!handle.isOpen()) {
					handle.setOpen(true);
				}
			}
			target = find(target, one);
			if (target == null) {
				return false;
			}
		}
		target.scrollIntoView();
		return true;
	}

	private final void updateForHeatMapFilter() {
		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		ITimelineMapProvider mapProvider = cdp.getMapProvider();
		Pattern pattern = mContent.getHeatMapFilterPattern();
		// The filter pattern is handed to the provider before its root rows are read for the
		// rebuild.
		mapProvider.setFilterPattern(pattern);

		// Children are removed from the last index down, so removing one does not shift the
		// indexes still to be removed.
		int i = getChildCount();
		while (--i >= 0) {
			remove(i);
		}

		// The selection map is left as it is, so selected rows stay selected even if the new
		// filter hides them.
		List<ITimelineRowProvider> rows = mapProvider.getRootTimelineRows();
		for (ITimelineRowProvider row : rows) {
			addRow(this, true, row, 0);
		}

	}

	/**
	 * Set the inverted property in the mapProvider
	 *
	 * @param inverted
	 */
	private void setInverted(boolean inverted) {
		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		ITimelineMapProvider mapProvider = cdp.getMapProvider();
		// Rows are rebuilt only when the provider reports that the inversion actually changed.
		if (mapProvider.setInverted(inverted)) {
			updateForHeatMapFilter();
		}
	}

	/**
	 * Get the preferred width of the {@link HeatMapHandlePanel} children
	 *
	 * @return The preferred width
	 */
	public int getPreferredHandlePanelsWidth() {
		// Widest preferred width among the handle children, or 0 when there are none.
		return Arrays.stream(getChildren())
				.filter(block -> block instanceof HeatMapHandlePanel)
				.map(block -> (HeatMapHandlePanel) block)
				.mapToInt(handlePanel -> handlePanel.getPreferredWidth())
				.max().orElse(0);
	}

	private int getThreadUIDForRow(int uid) {
		// Searches the provider's full row tree, not just the attached handles, and returns -1
		// when no row has the UID.
		ITimelineRowProvider row = findRow(mContent.getCaptureDataProvider().getMapProvider().getRootTimelineRows(), uid);
		if (row == null) {
			// row with that UID was not found
			return SELECTION_NO_ENTRY_VALUE;
		}
		return row.getThreadLike();
	}

	/**
	 * @see com.belbelio.streamline.editortabs.timeline.common.IRowSelection#selectRow(int, int)
	 */
	@Override
	public void selectRow(int rowUID, int stateMask) {
		select(rowUID, stateMask);
	}

	/**
	 * @see com.belbelio.streamline.editortabs.timeline.common.IRowSelection#deselectRows(int[])
	 */
	@Override
	public void deselectRows(int[] array) {
		deselect(array);
	}

	/**
	 * @see com.belbelio.streamline.editortabs.timeline.common.IRowSelection#isRowSelected(int)
	 */
	@Override
	public boolean isRowSelected(int id) {
		return isSelected(id);
	}

	/**
	 * @see com.belbelio.streamline.editortabs.timeline.common.IUniqueThreadSelectionHandler#handleUniqueThreadSelection(IUniqueID[])
	 */
	@Override
	public void handleUniqueThreadSelection(IUniqueID[] uniqueIDs) {
		// A null or empty array clears the selection.
		if (uniqueIDs == null || uniqueIDs.length == 0) {
			deselect();
			return;
		}

		List<ITimelineRowProvider> rows = mContent.getCaptureDataProvider().getMapProvider().getRootTimelineRows();

		int anchorId = -1;
		// A fresh map is filled and then swapped in, so the previous selection is replaced
		// completely.
		TIntIntHashMap selection = new TIntIntHashMap(10, 0.5f, SELECTION_NO_ENTRY_KEY, SELECTION_NO_ENTRY_VALUE);

		// The loop runs from the end of the array, so the anchor ends as the earliest array entry
		// that was newly added; e.g. [A, B] visits B then A and anchors on A.
		for (int i = uniqueIDs.length; --i >= 0;) {
			IUniqueID uniqueThread = uniqueIDs[i];
			if (uniqueThread == null) {
				continue;
			}
			int id = uniqueThread.getUID();
			ITimelineRowProvider row = findRow(rows, id);
			// A thread with no row of its own falls back to its process's row.
			if (row == null && uniqueThread instanceof UniqueThread) {
				// the given ID does not belong to any of the rows
				// so select the process of this thread instead
				UniqueThread target = (UniqueThread) uniqueThread;
				id = target.getProcess().getUID();
				// get the row again with the updated ID
				row = findRow(rows, id);
			}
			if (row == null) {
				continue;
			}
			assert row != null;

			// Only a newly added row is revealed and anchored; a duplicate UID in the array is
			// skipped.
			if (selection.put(id, getThreadUIDForRow(id)) == selection.getNoEntryValue()) {
				show(row); // thus open handles containing the row
				anchorId = id;
			}
		}

		mSelection = selection;
		mAnchorId = anchorId;
		selectionWasChanged();
	}

	/**
	 * Replaces the selection with the given row UIDs, with notification temporarily set to
	 * notifyChange; the finally block restores the previous flag on every exit, including the
	 * early returns.
	 */
	public void selectUIDs(@NonNull TIntSet selection, boolean notifyChange) {
		boolean previousNotify = notifySelectionChanged;
		notifySelectionChanged = notifyChange;
		try {
			// An identical key set returns early with no change, including when both sets are
			// empty.
			if (mSelection.keySet().equals(selection)) {
				// Already selected
				return;
			}
			if (selection.isEmpty()) {
				deselect();
				return;
			}

			List<ITimelineRowProvider> rows = mContent.getCaptureDataProvider().getMapProvider().getRootTimelineRows();
			int anchorId = -1;
			mSelection.clear();
			// UIDs with no row are dropped, and the anchor ends as the last found UID in the set's
			// iteration order.
			for (TIntIterator it = selection.iterator(); it.hasNext();) {
				int uid = it.next();
				ITimelineRowProvider row = findRow(rows, uid);
				if (row != null) {
					mSelection.put(uid, row.getThreadLike());
					show(row);
					anchorId = uid;
				}
			}
			mAnchorId = anchorId;
			selectionWasChanged();
		} finally {
			notifySelectionChanged = previousNotify;
		}
	}

	@Override
	public void heatMapModeChanged() {
		// Repaint selection
		repaint();
	}
}
