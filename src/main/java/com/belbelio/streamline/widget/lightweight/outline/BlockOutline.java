package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.Geometry;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.streamline.widget.lightweight.IScrollableBlock;
import com.belbelio.streamline.widget.selection.ReadOnlyStdSelection;
import com.belbelio.streamline.widget.selection.StdSelection;
import com.belbelio.utils.text.BasicNumberUtils;
import com.belbelio.utils.text.SWTLabelFilter;

import gnu.trove.list.array.TIntArrayList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.actions.ActionFactory;

/**
 * An outline/table displaying block rows. Supports expand/collapse of child
 * nodes, column dividers, and drag selection. It also supports a rudimentary
 * cell editing feature.
 */
public class BlockOutline extends Block implements ISelectionProvider, IBlockOutlineModelListener,
		IScrollableBlock {

	/* A tracker for mouse interactions with a block cell. */
	private class CellTracker extends DragTracker {
		/**
		 * The handler receives every drag and the release once its mouse-down handling has claimed
		 * the gesture.
		 */
		private IBlockCellMouseHandler mHandler;

		CellTracker(IBlockCellMouseHandler handler) {
			super(BlockOutline.this);
			mHandler = handler;
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			mHandler.handleCellMouseMove(BlockOutline.this, where, stateMask);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			super.mouseUp(where, button, stateMask, count);
			mHandler.handleCellMouseUp(BlockOutline.this, where, stateMask);
		}
	}

	/* A tracker for mouse interaction with the +/- image. */
	private class DisclosureTracker extends DragTracker {
		/**
		 * The row is toggled at mouse down, not mouse up. Only the indent area of the cell is
		 * repainted.
		 */
		DisclosureTracker(BlockRow row, BlockColumn column) {
			super(BlockOutline.this);
			Rectangle bounds = getCellBounds(row, column);
			bounds.width = getModel().getIndentWidth(row, column);
			repaint(bounds);
			row.setOpen(!row.isOpen());
		}
	}

	/* A tracker for scrolling down to view the selected rows below view. */
	private class MoreDownTracker extends DragTracker {
		protected MoreDownTracker() {
			super(BlockOutline.this);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			super.mouseUp(where, button, stateMask, count);
			BlockOutlineModel model = getModel();
			StdSelection selection = model.getSelection();
			if (!selection.isEmpty()) {
				Rectangle viewBounds = getViewPortBounds();
				// This is the number of whole rows that fit in the view port, each rowHeight + 1
				// px. For example, 340 / 17 = 20.
				int maxRowsCanBeViewed = viewBounds.height / (model.getRowHeight() + 1);
				// The scan starts at the first selected row below the view's bottom edge.
				// Following selected rows are added while they stay within one view's worth of
				// rows of that first row.
				int first = selection.nextSelectedIndex(overRowIndex(viewBounds.y
						+ viewBounds.height) + 1);
				int last = first;
				int currIndex = first;
				while (true) {
					currIndex = selection.nextSelectedIndex(currIndex + 1);
					if (currIndex == -1 || currIndex - first > maxRowsCanBeViewed) {
						break;
					}
					last = currIndex;
				}
				verticallyScrollIntoView(getRowIndexBounds(first).union(getRowIndexBounds(last)));
			}
		}
	}

	/* A tracker for scrolling up to view the selected rows above view. */
	private class MoreUpTracker extends DragTracker {
		protected MoreUpTracker() {
			super(BlockOutline.this);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			super.mouseUp(where, button, stateMask, count);
			BlockOutlineModel model = getModel();
			StdSelection selection = model.getSelection();
			if (!selection.isEmpty()) {
				Rectangle viewBounds = getViewPortBounds();
				int index = overRowIndex(viewBounds.y);
				int last = -1;
				// This collects, in ascending order, every selected row above the first visible
				// row.
				TIntArrayList selectedIndexes = new TIntArrayList();
				while (true) {
					last = selection.nextSelectedIndex(last + 1);
					if (last == -1 || last >= index) {
						break;
					}
					selectedIndexes.add(last);
				}
				int maxRowsCanBeViewed = viewBounds.height / (model.getRowHeight() + 1);
				// The walk goes backward from the selected row nearest the view. It keeps earlier
				// rows while the span still fits in the view, so the scroll shows the selected
				// rows closest to the current position.
				index = selectedIndexes.size() - 1;
				int last2 = selectedIndexes.get(index--);
				int first = last2;
				while (index >= 0) {
					int before = selectedIndexes.get(index--);
					if (last2 - before > maxRowsCanBeViewed) {
						break;
					}
					first = before;
				}
				verticallyScrollIntoView(getRowIndexBounds(first).union(getRowIndexBounds(last2)));
			}
		}
	}

	/* A selection tracker. */
	private class SelectionTracker extends DragTracker {
		private long mInitialMouseTime;
		private int mInitialMouseY;
		private int mSelectOnMouseUp;
		private StdSelection mPreservedSelection;
		private boolean mDragSelectOK;

		SelectionTracker(int y, int button, int stateMask) {
			super(BlockOutline.this);

			BlockOutlineModel model = getModel();
			mSelectOnMouseUp = -1;
			int method = 0;
			int selectIndex = overRowIndex(y);

			// Bit 1 asks for a shift (range) selection. Bit 2 asks for a command-key toggle, which
			// is honoured for the left button only.
			if ((stateMask & SWT.SHIFT) != 0) { // shift
				method |= 1;
			}
			if ((button == 1) && ((stateMask & WorkspaceUtils.getCommandKey()) != 0)) {
				method |= 2;
			}

			// no scrolling on select while the mouse is down
			setAllowScrollOnSelect(false);
			// selectByMouse may return an index whose selection is applied at mouse up instead of
			// now. -1 means nothing is deferred.
			mSelectOnMouseUp = model.getSelection().selectByMouse(selectIndex, method);

			// Only the left button keeps a deferred mouse-up selection.
			if (button != 1) {
				mSelectOnMouseUp = -1;
			}

			mDragSelectOK = isDragSelectedPermitted() && button == 1;
			if (mDragSelectOK) {
				mInitialMouseY = y;
				mInitialMouseTime = System.currentTimeMillis();
			}
		}

		@Override
		public void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			// Drag selection applies only to the left button and only while MOD1 is not held. With
			// MOD1 held, a drag leaves the selection as it was at mouse down.
			if (mDragSelectOK && (stateMask & SWT.MOD1) == 0) {
				/* if we are "waiting" to see if this is dragSelect or duplicate, just return
				 * until the user moves far enough or long enough  and then we'll start 
				 * treating it as a drag select 
				 */
				if (mInitialMouseTime != 0) {
					// A drag counts as a drag select only after the mouse moves at least 4 px
					// vertically or 250 ms pass since the press. Before that, small jitter does
					// not change the selection. Setting mInitialMouseTime to 0 below ends the wait
					// for the rest of the drag.
					if (Math.abs(mInitialMouseY - where.y) < 4
							&& System.currentTimeMillis() - mInitialMouseTime < 250L) {
						return;// keep waiting for mouse movement exceeding threshold before considering this a drag select
					}
					mInitialMouseTime = 0;// no longer waiting
				}

				BlockOutlineModel model = getModel();
				// The selection as it stood when the drag began is copied once, with notifications
				// off. Every drag step below is computed from this copy, never from the live
				// selection.
				if (mPreservedSelection == null) {
					mPreservedSelection = new StdSelection(model.getSelection());
					mPreservedSelection.setNotify(false);
				}
				// Rebuilding from the preserved copy on each move means that dragging back toward
				// the start deselects the rows passed over, instead of leaving them selected.
				StdSelection newSel = new StdSelection(mPreservedSelection);
				int m = BlockOutline.this.overRowIndex(where.y);
				// Dragging above the rows clamps the target to row 0. Dragging below them clamps
				// it to the last row, so the selection still extends to the edge.
				if (m == -1) { // moved above/beyond top/bottom
					if (where.y < 0) { // moved beyond top
						m = 0;
					} else { // moved below bottom
						m = model.getRowCount() - 1;
					}
				}
				mSelectOnMouseUp = newSel.selectByMouse(m, 1);
				// select and announce the changes
				model.getSelection().select(newSel);
			}
		}

		@Override
		public void mouseUp(Point where, int button, int stateMask, int count) {
			super.mouseUp(where, button, stateMask, count);
			// Scroll-on-select was turned off in the constructor so that the view does not jump
			// while the button is held. It is turned back on before the deferred selection is
			// applied.
			setAllowScrollOnSelect(true);
			if (mSelectOnMouseUp != -1) {
				getModel().select(mSelectOnMouseUp, false);
			}
		}
	}

	private static final int MORE_H_MARGIN = 4;

	private static final int MORE_V_MARGIN = 0;

	private static final int MORE_OFFSET = 4;

	private static final int DIVIDER_SLOP = 5;

	private static final int CONFIG_VERSION = 1;

	private static final String CONFIG_MARKER = "OutlineConfig"; //$NON-NLS-1$

	private List<IBlockOutlineListener> mListeners = new ArrayList<IBlockOutlineListener>();

	private Set<ISelectionChangedListener> mSelectionListeners = new HashSet<ISelectionChangedListener>();

	private Rectangle mMoreUpArea = new Rectangle(0, 0, 0, 0);

	private Rectangle mMoreDownArea = new Rectangle(0, 0, 0, 0);

	private BlockOutlineModel mModel;

	private BlockHeader mHeader;

	private String mDefaultConfig;

	private DragTracker mTracker;

	private boolean mShowColumnLines = true;

	private boolean mAllowColumnResize = true;

	private boolean mPermitDragSelect = true;

	private boolean mAdjustPending;

	private boolean mAllowLazyAdjust = true;

	private BlockCellEditor mEditor;

	private boolean mCanEdit;

	private BlockRow mDropParentRow;

	private int mDropChildInsertIndex = -1;

	private boolean mColumnFill;

	private boolean mDropHighlight;

	private boolean mAllowScrollOnSelect = true;

	/**
	 * Constructor
	 * 
	 * @param model the data model
	 * @param showIndent true to show the indent in the primary column, false
	 *        to hide it
	 */
	public BlockOutline(BlockOutlineModel model, boolean showIndent) {
		setBackgroundColor(Colors.getListBackground());
		setFocusable(true);
		mModel = model;
		mModel.setShowIndent(showIndent);
		// The indent width is 15 px. This outline listens to its model for selection, sort and row
		// changes.
		mModel.setIndentWidth(15);
		mModel.addListener(this);
	}

	/**
	 * Adds an outline listener.
	 * 
	 * @param listener the listener
	 */
	public void addOutlineListener(IBlockOutlineListener listener) {
		// Duplicate outline listeners are ignored. Selection listeners are kept in a set, so they
		// are not duplicated either.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		mSelectionListeners.add(listener);
	}

	/**
	 * Sizes the columns to fit and notifies the listeners of the selection.
	 */
	public void adjust() {
		sizeColumnsToFit();
		notifyOfSelectionChange();
	}

	/**
	 * @return true if this outline allows adjusting later, on the UI thread
	 */
	public boolean allowLazyAdjust() {
		return mAllowLazyAdjust;
	}

	/**
	 * Applies a configuration string.
	 * 
	 * @param config the config (null or an unknown format is ignored)
	 * @param sortOnly true to just apply the sort criteria, false to apply
	 *        columns and visibility, etc.
	 * @param forcePreferredWidth true to force the preferred width, false to
	 *        use the config value
	 */
	public void applyConfig(String config, boolean sortOnly, boolean forcePreferredWidth) {
		// The expected format is the one getConfig writes. Anything without the marker, or with
		// another version, is ignored. A missing token, a bad number or an unknown column ID
		// throws and stops parsing quietly. Columns handled before that point keep their new order
		// and settings.
		if (config != null && config.startsWith(CONFIG_MARKER)) {
			boolean wasSorted = false;
			try {
				StringTokenizer tokens = new StringTokenizer(config, "\t"); //$NON-NLS-1$
				int marker = BasicNumberUtils.getNonLocalizedInteger(tokens.nextToken().substring(
						CONFIG_MARKER.length()), 0);
				if (marker == CONFIG_VERSION) {
					int i;
					int count = BasicNumberUtils.getNonLocalizedInteger(tokens.nextToken(), 0);
					boolean doSort = false;
					// The sort is cleared first without notifying anyone. Listeners then hear
					// either a sort, if the config has any sorted column, or a single sort-cleared
					// event.
					wasSorted = mModel.clearSortWithoutNotify();
					for (i = 0; i < count; ++i) {
						int id = BasicNumberUtils.getNonLocalizedInteger(tokens.nextToken(), 0);
						BlockColumn column = mModel.getColumnWithID(id);
						if (column == null) {
							throw new Exception();
						}
						// Each listed column is moved to position i, so the saved order is
						// restored. Columns not listed in the config end up after the listed ones.
						// The move happens even when sortOnly is true.
						mModel.removeColumn(column);
						mModel.addColumn(i, column);
						// Every column entry has exactly five tokens: ID, visible, width, sort
						// sequence, ascending. Tokens that are not applied must still be consumed
						// to stay aligned with the next entry.
						if (sortOnly) {
							tokens.nextToken();// skip visible
							tokens.nextToken();// skip width
						} else {
							column.setVisible(BasicNumberUtils.getBoolean(tokens.nextToken()));
							if (forcePreferredWidth) {
								tokens.nextToken();// skip width
								column.setPreferredWidth(column.getDefaultPreferredWidth());
								column.setWidth(this, column.getPreferredWidth(this));
							} else {
								column.setWidth(this, BasicNumberUtils.getNonLocalizedInteger(tokens
										.nextToken(), column.getWidth()));
							}
						}
						column.setSortCriteria(BasicNumberUtils.getNonLocalizedInteger(tokens
								.nextToken(), -1), BasicNumberUtils.getBoolean(tokens.nextToken()));
						if (column.getSortSequence() != -1) {
							doSort = true;
						}
					}
					// A sort sequence other than -1 means the column takes part in the sort.
					if (doSort) {
						mModel.sort();
					} else if (wasSorted) {
						mModel.notifyOfSortCleared();
					}
					lazyAdjust();
				}
			} catch (Exception ignore) {
				if (wasSorted) {
					mModel.clearSortWithoutNotify();
					mModel.notifyOfSortCleared();
				}
				lazyAdjust();
			}
		}
	}

	/**
	 * @return true if there are any open rows that are not selected, false if
	 *         all open rows are part of the selection
	 */
	public boolean areUnselectedRowsClosable() {
		// Selected rows and their ancestors are excluded, and the subtree below an excluded row is
		// never searched.
		Set<BlockRow> exclude = getSelectedRowExclusionSet();
		for (BlockRow row : mModel.getTopLevelRows()) {
			if (hasOpenState(row, exclude)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if there are any closed rows that are not selected, false if
	 *         all closed rows are part of the selection
	 */
	public boolean areUnselectedRowsOpenable() {
		Set<BlockRow> exclude = getSelectedRowExclusionSet();
		for (BlockRow row : mModel.getTopLevelRows()) {
			if (hasClosedState(row, exclude)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the cells of this outline are editable, false otherwise
	 */
	public boolean canEdit() {
		return mCanEdit;
	}

	/**
	 * Clears the drag insertion marker.
	 */
	public void clearInsertionMarker() {
		BlockRow oldParent = mDropParentRow;
		int oldIndex = mDropChildInsertIndex;
		mDropParentRow = null;
		mDropChildInsertIndex = -1;
		if (oldIndex != -1) {
			Rectangle dirty = getDragRowInsertionMarkerBounds(oldParent, oldIndex);
			repaint(dirty);
		}
	}

	/**
	 * Closes all the rows in one transaction
	 */
	public void closeAllRows() {
		prepareForRowStateChange();
		try {
			for (BlockRow row : mModel.getTopLevelRows()) {
				setOpenRecursively(row, false);
			}
		} finally {
			finishRowStateChange();
		}
	}

	/**
	 * Closes the currently selected rows
	 */
	public void closeSelectedRows(boolean recurse) {
		prepareForRowStateChange();
		try {
			if (recurse) {
				for (BlockRow row : mModel.getSelectionAsList(true)) {
					setOpenRecursively(row, false);
				}
			} else {
				for (BlockRow row : mModel.getSelectionAsList(false)) {
					row.setOpen(false);
				}
			}
		} finally {
			finishRowStateChange();
		}
	}

	/**
	 * Close all open rows that are not part of, or part of a path from the root
	 * to, the selection.
	 */
	public void closeUnselectedRows() {
		// The selection, and which selected rows were open, must be captured before everything is
		// closed. Closing can hide selected rows.
		List<BlockRow> openRows = new ArrayList<BlockRow>();
		List<BlockRow> selection = mModel.getSelectionAsList();

		for (BlockRow row : mModel.getSelectionAsList()) {
			if (row.canHaveChildren() && row.isOpen()) {
				openRows.add(row);
			}
		}
		prepareForRowStateChange();
		try {
			for (BlockRow row : mModel.getTopLevelRows()) {
				setOpenRecursively(row, false);
			}
		} finally {
			// Selected rows are disclosed, so their ancestors open again, and rows that were open
			// are reopened. This runs in the finally block, so the state is restored even if
			// closing fails part way.
			for (BlockRow row : selection) {
				row.disclose();
			}
			for (BlockRow row : openRows) {
				row.setOpen(true);
			}
			finishRowStateChange();
			// Reselecting and scrolling are deferred to the UI thread. By then the adjust from
			// finishRowStateChange has run on the new row layout.
			Task.callOnUIThread(new Runnable() {
				@Override
				public void run() {
					getModel().select(selection, false);
					scrollSelectionIntoView(true);
				}
			});
		}
	}

	/**
	 * Copies the currently selected rows, formatted as text in tab separated
	 * format, to the clipboard.
	 */
	public void copy() {
		List<BlockColumn> columns = mModel.getColumns();
		StringBuilder dates = new StringBuilder();
		for (BlockRow row : mModel.getSelectionAsList()) {
			if (dates.length() > 0) {
				dates.append('\n');
			}
			boolean tabCell = false;
			for (BlockColumn column : columns) {
				if (column.isVisible()) {
					if (tabCell) {
						dates.append('\t');
					} else {
						tabCell = true;
					}
					String text = row.getDataAsText(column);
					if (text != null) {
						dates.append(text);
					}
				}
			}
		}

		// Rows are joined with '\n' and have no trailing newline. Hidden columns are skipped and a
		// null cell is left empty. With nothing selected, the clipboard is left untouched.
		if (dates.length() > 0) {
			Clipboard clip = new Clipboard(getDisplay());
			try {
				clip.setContents(new Object[] { dates.toString() },
						new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clip.dispose();
			}
		}
	}

	@Override
	public final void focusGained(boolean byKey) {
		super.focusGained(byKey);
		// Focus arriving at the outline drops any active cell editor.
		setEditor(null);
	}

	/**
	 * @return the bounds of the specified cell, excluding the indent area if
	 *         this is the primary column
	 */
	public Rectangle getAdjustedCellBounds(BlockRow row, BlockColumn column) {
		Rectangle bounds = getCellBounds(row, column);
		// The width never drops below 1 px, even when the indent is wider than the column.
		if (column.isPrimary()) {
			int w = mModel.getIndentWidth(row, column);
			bounds.x += w;
			bounds.width -= w;
			if (bounds.width < 1) {
				bounds.width = 1;
			}
		}
		return bounds;
	}

	/**
	 * @return the background color for the row with the specified index and
	 *         selection state
	 */
	public Color getBackground(int rowIndex, boolean selected, boolean hasFocus) {
		// A row's own color wins. Otherwise the selection color is used, and otherwise the
		// alternating band color.
		BlockRow row = mModel.getRowAtIndex(rowIndex);
		Color color = row.getBackgroundColor(getDisplay(), selected, hasFocus);
		if (color != null) {
			return color;
		}
		if (selected) {
			return Colors.getSelection(hasFocus);
		}
		return getBackgroundBandingColor(rowIndex);
	}

	/**
	 * @return the default banding color for the specified row index
	 */
	public Color getBackgroundBandingColor(int rowIndex) {
		// Even indexes use the primary band color and odd indexes the secondary one.
		return (rowIndex % 2) == 0 ? Colors.getPrimaryBanding() : Colors.getSecondaryBanding();
	}

	/**
	 * Returns the cell at the specified point.
	 * 
	 * @param x location in local coordinates
	 * @param y location in local coordinates
	 * @return the cell; or null if the point maps to the dead zone
	 */
	public IBlockCell getCellAt(int x, int y) {
		BlockColumn column = overColumn(x);
		if (column != null) {
			BlockRow row = overRow(y);
			if (row != null) {
				return column.getRowCell(row);
			}
		}
		return null;
	}

	/**
	 * Returns the cell at the specified point.
	 * 
	 * @param viewPt point in local coordinates
	 * @return the cell; or null if the point maps to the dead zone
	 */
	public IBlockCell getCellAt(Point viewPt) {
		return getCellAt(viewPt.x, viewPt.y);
	}

	/**
	 * @return the bounds of the specified cell, including the indent area if
	 *         this is the primary column
	 */
	public Rectangle getCellBounds(BlockRow row, BlockColumn column) {
		Rectangle bounds = getRowBounds(row);
		bounds.x = getColumnStart(column);
		bounds.width = getColumnWidth(column);
		return bounds;
	}

	/**
	 * @return the color used to draw the divider at the right edge of the
	 *         column with the specified ID
	 */
	public Color getColumnDividerColor(int columnID) {
		return Colors.getOutlineDivider();
	}

	/**
	 * @return the left edge of the column with the specified index
	 */
	public int getColumnIndexStart(int columnIndex) {
		int left = 0;
		for (int i = 0; i < columnIndex; i++) {
			BlockColumn column = mModel.getColumnAtIndex(i);
			if (column.isVisible()) {
				left += getColumnWidth(column) + (mShowColumnLines ? 1 : 0);
			}
		}
		return left;
	}

	/**
	 * @return the left edge of the specified column, relative to the left edge
	 *         of the outline
	 */
	public int getColumnStart(BlockColumn find) {
		// This sums the display widths, plus one divider pixel each, of the visible columns before
		// find. For example, widths 100 and 80 with lines shown put the third column at 182. A
		// column not in the model gets the total width.
		int left = 0;
		int count = mModel.getColumnCount();
		for (int i = 0; i < count; i++) {
			BlockColumn column = mModel.getColumnAtIndex(i);
			if (column == find) {
				break;
			}
			if (column.isVisible()) {
				left += getColumnWidth(column) + (mShowColumnLines ? 1 : 0);
			}
		}
		return left;
	}

	/**
	 * @param column the column
	 * @return the display width of the column may be different than getWidth
	 *         due to column fill
	 */
	public int getColumnWidth(BlockColumn column) {
		int width = column.getWidth();
		if (mColumnFill) {
			// With column fill, every column is displayed at least as wide as the view port. A
			// column's stored width stays unchanged.
			int filler = getViewPortBounds().width;
			if (filler > width) {
				width = filler;
			}
		}
		return width;
	}

	/**
	 * Returns the column layout string for the current display. This can be
	 * used to restore column settings via applyConfig().
	 * 
	 * @return the configuration string
	 */
	public String getConfig() {
		// The layout is "OutlineConfig" + version, then the count, then five tab-separated fields
		// per column in display order. For example, two columns give
		// "OutlineConfig1\t2\t3\ttrue\t120\t0\ttrue\t5\tfalse\t80\t-1\ttrue".
		StringBuilder buffer = new StringBuilder();
		int count = mModel.getColumnCount();
		BlockColumn column;

		buffer.append(CONFIG_MARKER);
		buffer.append(CONFIG_VERSION);
		buffer.append('\t');
		buffer.append(count);
		for (int i = 0; i < count; i++) {
			column = mModel.getColumnAtIndex(i);
			buffer.append('\t');
			buffer.append(column.getID());
			buffer.append('\t');
			buffer.append(column.isVisible());
			buffer.append('\t');
			buffer.append(column.getWidth());
			buffer.append('\t');
			buffer.append(column.getSortSequence());
			buffer.append('\t');
			buffer.append(column.isSortAscending());
		}
		return buffer.toString();
	}

	/**
	 * @return the outline's default column configuration as a configuration
	 *         string, which can be applied using applyConfig()
	 */
	public String getDefaultConfig() {
		// The default is captured lazily from the current layout on first use, unless
		// setDefaultConfig set it earlier.
		if (mDefaultConfig == null) {
			mDefaultConfig = getConfig();
		}
		return mDefaultConfig;
	}

	/**
	 * Returns a disclosure control image for the specified row.
	 * 
	 * @return the expand or collapse image
	 */
	public Image getDisclosureControl(BlockRow row) {
		return StreamlinePlugin.getImage(row.isOpen() ? "Collapse.gif" //$NON-NLS-1$
				: "Expand.gif"); //$NON-NLS-1$
	}

	/**
	 * @return the editor; or null
	 */
	public BlockCellEditor getEditor() {
		return mEditor;
	}

	/**
	 * @return the header for this outline, or null
	 */
	public BlockHeader getHeader() {
		return mHeader;
	}

	@Override
	public int getHorizontalIncrement() {
		return 16;
	}

	/**
	 * @return the outline's data model
	 */
	public BlockOutlineModel getModel() {
		return mModel;
	}

	@Override
	public Point getPreferredSize(int hHint, int vHint) {
		Point size = new Point(0, mModel.getRowCount());
		List<BlockColumn> columns = mModel.getColumns();
		for (BlockColumn column : columns) {
			int w = column.getWidth();
			// A width of -1 marks an unsized column. It is given its preferred width here, as a
			// side effect, even when the column is hidden. Hidden columns still add nothing to
			// size.x.
			if (w == -1) {
				w = column.getPreferredWidth(this);
				column.setWidth(this, w);
			}
			if (column.isVisible()) {
				size.x += w + (mShowColumnLines ? 1 : 0);
			}
		}
		if (size.x < 0) {
			size.x = 0;
		}

		if (size.y > 0) {
			int m = size.y;
			int h = mModel.getRowHeight();
			// A row height of 0 means it is not yet known. It is measured once from row 0 and
			// stored on the model, and all rows then share it.
			if (h == 0) {
				h = mModel.getRowAtIndex(0).getPreferredHeight(this, columns);
				mModel.setRowHeight(h);
			}
			// size.y holds the row count before this step. Multiplying by the row height and
			// adding the count back covers one divider pixel per row. For example, 10 rows of
			// height 16 give 160 + 10 = 170.
			size.y *= h;
			size.y += m;
		}
		if (size.y < 0) {
			size.y = 0;
		}
		return size;
	}

	/**
	 * @return the bounds of the specified row
	 */
	public Rectangle getRowBounds(BlockRow row) {
		Rectangle bounds = getLocalBounds();
		bounds.y = getRowStart(row);
		bounds.height = mModel.getRowHeight();
		return bounds;
	}

	/**
	 * @return the color used to draw the divider at the bottom edge of the row
	 *         with the specified index
	 */
	public Color getRowDividerColor(int rowIndex) {
		return Colors.getOutlineDivider();
	}

	/**
	 * @return the bounds of a row at the specified index
	 */
	public Rectangle getRowIndexBounds(int rowIndex) {
		Rectangle bounds = getLocalBounds();
		bounds.y = getRowIndexStart(rowIndex);
		bounds.height = mModel.getRowHeight();
		return bounds;
	}

	/**
	 * @return the top edge of a row at the specified index
	 */
	public int getRowIndexStart(int index) {
		// Every row takes rowHeight + 1 pixels, the extra pixel being the divider below it. For
		// example, with rowHeight 16, row 3 starts at y = 51.
		return index * (mModel.getRowHeight() + 1);
	}

	/**
	 * @return the number of rows to move by for a page, based on the view port
	 *         height; at least 1
	 */
	public final int getRowPageSize() {
		// A page is the number of whole rows that fit in the view port, minus 2, and at least 1.
		// For example, a 340 px view with rowHeight 16 fits 340 / 17 = 20 rows, giving a page of
		// 18.
		return Math.max(1, getViewPortBounds().height / (mModel.getRowHeight() + 1) - 2);
	}

	/**
	 * @return the top edge of the specified row relative to the top edge of the
	 *         outline
	 */
	public int getRowStart(BlockRow row) {
		// A row not in getRows gives index -1, which places its start at -(rowHeight + 1).
		return getRowIndexStart(mModel.getRows().indexOf(row));
	}

	/**
	 * @return a read-only copy of the current selection
	 */
	@Override
	public IStructuredSelection getSelection() {
		return new ReadOnlyStdSelection(mModel.getSelection());
	}

	/**
	 * @return the selection in text format; the total size of the result may be
	 *         large, and there is no option to reduce content, so be aware of
	 *         memory usage
	 */
	public String getSelectionAsText() {
		// Unlike copy, every row here, including the last, ends with the platform line separator.
		String lineSeperator = System.getProperty("line.separator"); //$NON-NLS-1$
		List<BlockColumn> columns = mModel.getColumns();
		StringBuilder buffer = new StringBuilder();

		for (BlockRow row : mModel.getSelectionAsList(false)) {
			boolean tabCell = false;
			for (BlockColumn column : columns) {
				if (!column.isVisible()) {
					continue;
				}

				if (tabCell) {
					buffer.append('\t');
				} else {
					tabCell = true;
				}
				String text = row.getDataAsText(column);
				if (text != null) {
					buffer.append(text);
				}
			}
			buffer.append(lineSeperator);
		}
		return buffer.toString();
	}

	@Override
	public int getVerticalIncrement() {
		int height = mModel.getRowHeight();
		// 16 px is the step used until the row height is known.
		return height > 0 ? height : 16;
	}

	/**
	 * @return true if the drop highlight is set (on)
	 */
	public boolean hasDropHighlight() {
		return mDropHighlight;
	}

	/**
	 * @return true if each column is widened to at least the width of the view
	 *         port
	 */
	public boolean isColumnFill() {
		return mColumnFill;
	}

	/**
	 * @return true if column divider drag resizing is permitted
	 */
	public boolean isColumnResizeAllowed() {
		return mAllowColumnResize;
	}

	/**
	 * @return true if drag selection interactions are permitted
	 */
	public boolean isDragSelectedPermitted() {
		return mPermitDragSelect;
	}

	/**
	 * Schedules an adjust on the UI thread, if lazy adjusts are allowed and
	 * none is pending yet.
	 */
	public void lazyAdjust() {
		// Repeated requests are merged into one scheduled adjust. Requests made while lazy adjusts
		// are turned off are dropped, not queued.
		if (mAllowLazyAdjust && !mAdjustPending) {
			mAdjustPending = true;
			Task.scheduleOnUIThread(() -> {
				// The flag is cleared before adjust runs, so that a request made during or after
				// the adjust schedules a new one.
				mAdjustPending = false;
				adjust();
			});
		}
	}

	/**
	 * Notifies all outline and selection listeners of a selection change.
	 */
	public void notifyOfSelectionChange() {
		for (IBlockOutlineListener listener : getCurrentOutlineListeners()) {
			listener.selectionChanged(this);
		}

		if (!mSelectionListeners.isEmpty()) {
			SelectionChangedEvent e = new SelectionChangedEvent(this, getSelection());
			// Both listener collections are copied before iterating, so a listener may add or
			// remove listeners during the callback. The event is only built when someone is
			// listening.
			for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
					mSelectionListeners)) {
				listener.selectionChanged(e);
			}
		}
	}

	@Override
	public boolean obeyCommand(CommandAction action) {
		String command = action.getCommand();

		if (command.equals(ActionFactory.SELECT_ALL.getId())) {
			mModel.select();
			return true;
		}
		if (command.equals(ActionFactory.COPY.getId())) {
			copy();
			return true;
		}
		return super.obeyCommand(action);
	}

	/**
	 * Opens all the rows in one transaction.
	 */
	public void openAllRows() {
		// Turning on accumulated opens is paired with the finally block below, so it is turned off
		// again even if opening throws.
		prepareForRowStateChange();
		mModel.setAccumulateRowOpens(true);
		try {
			for (BlockRow row : mModel.getTopLevelRows()) {
				setOpenRecursively(row, true);
			}
		} finally {
			mModel.setAccumulateRowOpens(false);
			finishRowStateChange();
		}
	}

	/**
	 * Opens the currently selected rows
	 */
	public void openSelectedRows(boolean recurse) {
		prepareForRowStateChange();
		if (recurse) {
			mModel.setAccumulateRowOpens(true);
		}

		try {
			if (recurse) {
				for (BlockRow row : mModel.getSelectionAsList(true)) {
					setOpenRecursively(row, true);
				}
			} else {
				for (BlockRow row : mModel.getSelectionAsList(false)) {
					row.setOpen(true);
				}
			}
		} finally {
			if (recurse) {
				mModel.setAccumulateRowOpens(false);
			}
			finishRowStateChange();
		}
	}

	/**
	 * Opens all closed rows that are not part of, or part of a path from the
	 * root to, the selection.
	 */
	public void openUnselectedRows() {
		Set<BlockRow> exclude = getSelectedRowExclusionSet();
		prepareForRowStateChange();
		try {
			for (BlockRow row : mModel.getTopLevelRows()) {
				open(row, exclude);
			}
		} finally {
			finishRowStateChange();
		}
	}

	/**
	 * @return the visible column under the specified x-value; or null if there
	 *         is no such column
	 */
	public BlockColumn overColumn(int x) {
		int left = 0;
		int count = mModel.getColumnCount();
		for (int i = 0; i < count; i++) {
			BlockColumn column = mModel.getColumnAtIndex(i);
			if (column.isVisible()) {
				// A column's hit area includes its divider pixel, when column lines are shown. x
				// values past the last visible column give null.
				left += getColumnWidth(column) + (mShowColumnLines ? 1 : 0);
				if (x < left) {
					return column;
				}
			}
		}
		return null;
	}

	/**
	 * Calculates and returns the index of the visible column, if any, over
	 * which the cursor is hovering.
	 * 
	 * @param x the x position
	 * @return the column index or -1
	 */
	public int overColumnIndex(int x) {
		int left = 0;

		int count = mModel.getColumnCount();
		for (int i = 0; i < count; i++) {
			BlockColumn column = mModel.getColumnAtIndex(i);
			if (column.isVisible()) {
				left += getColumnWidth(column) + (mShowColumnLines ? 1 : 0);
				if (x < left) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return true if the x position is over the disclosure control of this
	 *         row, false otherwise; x and y are local coordinates
	 */
	public boolean overDisclosureControl(int x, int y, BlockColumn column, BlockRow row) {
		if (!showIndent() || !showOutline() || column == null || row == null
				|| !row.canHaveChildren() || !column.isPrimary()) {
			return false;
		}

		// The hit range is the last indent slot before the cell's content, and both edges count.
		// For example, a row indented 30 px with indentWidth 15 hits from cell x + 15 through cell
		// x + 30.
		Rectangle cellBounds = getCellBounds(row, column);
		int maxX = cellBounds.x + mModel.getIndentWidth(row, column);
		int minX = maxX - mModel.getIndentWidth();

		return x >= minX && x <= maxX;
	}

	/**
	 * @return the row under the specified y-value; or null if there is no such
	 *         row
	 */
	public BlockRow overRow(int y) {
		int index = overRowIndex(y);
		if (index != -1) {
			return mModel.getRowAtIndex(index);
		}
		return null;
	}

	/**
	 * @return the row index that is under the specified y-value; or -1 if it is
	 *         not over a row; y-value is in local coordinates
	 */
	public int overRowIndex(int y) {
		int index = -1;
		if (y >= 0) {
			// This is the inverse of getRowIndexStart. With rowHeight 16, y = 50 maps to row 2 and
			// y = 51 to row 3. Negative y, or y past the last row, gives -1.
			index = y / (mModel.getRowHeight() + 1);
			if (index >= mModel.getRowCount()) {
				index = -1;
			}
		}
		return index;
	}

	/**
	 * Repaints the outline and the header.
	 */
	public void redrawAll() {
		repaint();
		redrawHeader();
	}

	/**
	 * Repaints the header.
	 */
	public void redrawHeader() {
		if (mHeader != null) {
			mHeader.repaint();
		}
	}

	/**
	 * Repaints the specified row.
	 */
	public void redrawRow(BlockRow row) {
		repaint(getRowBounds(row));
	}

	/**
	 * Removes an outline listener.
	 * 
	 * @param listener the listener
	 */
	public void removeOutlineListener(IBlockOutlineListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		mSelectionListeners.remove(listener);
	}

	/**
	 * Repaints the currently selected rows.
	 */
	public void repaintSelection() {
		repaintSelectionInternal();
	}

	@Override
	public void rowsAdded(BlockOutlineModel model, BlockRow[] rows) {
		lazyAdjust();
	}

	@Override
	public void rowsWereRemoved(BlockOutlineModel model, BlockRow[] rows) {
		lazyAdjust();
	}

	@Override
	public void rowsWillBeRemoved(BlockOutlineModel model, BlockRow[] rows) {
	}

	/**
	 * Scrolls the specified rows into view, as much as possible.
	 * 
	 * @param rows the rows to scroll into view
	 * @param verticalScrollOnly true to only vertically scroll the selection
	 *            into view
	 */
	public void scrollRowsIntoView(Collection<? extends BlockRow> rows, boolean verticalScrollOnly) {
		Rectangle bounds = getLocalBounds();
		Rectangle show = null;
		for (BlockRow row : rows) {
			Rectangle rect = new Rectangle(bounds.x, getRowStart(row), bounds.width,
					mModel.getRowHeight());
			if (show == null) {
				show = rect;
			} else {
				show.add(rect);
			}
			// Rows are added to the union until a row is taller than the outline's local bounds.
			// An empty collection scrolls nothing.
			if (rect.height > bounds.height) {
				break;
			}
		}

		if (show != null && !show.isEmpty()) {
			if (verticalScrollOnly) {
				verticallyScrollIntoView(show);
			} else {
				scrollIntoView(show);
			}
		}
	}

	/**
	 * Scrolls the specified range into view.
	 * 
	 * @param firstIndex the index in the range to scroll into view
	 * @param lastIndex the last index in the range to scroll into view
	 * @param verticalScrollOnly true to only vertically scroll the selection
	 *            into view
	 */
	public void scrollRowsIntoView(int firstIndex, int lastIndex, boolean verticalScrollOnly) {
		if (firstIndex >= 0 && firstIndex <= mModel.getRowCount() - 1) {
			Rectangle bounds = getRowIndexBounds(firstIndex);
			if (firstIndex != lastIndex) {
				bounds = Geometry.union(bounds, getRowIndexBounds(lastIndex));
			}
			if (verticalScrollOnly) {
				verticallyScrollIntoView(bounds);
			} else {
				scrollIntoView(bounds);
			}
		}
	}

	/**
	 * Scrolls the current selection into view, as much as possible.
	 * 
	 * @param verticalScrollOnly true to only vertically scroll the selection
	 *            into view
	 */
	public void scrollSelectionIntoView(boolean verticalScrollOnly) {
		/* check for an out-of-bounds top index */
		int firstIndex = mModel.getFirstSelectedRowIndex();
		if (firstIndex >= 0 && firstIndex <= mModel.getRowCount() - 1) {
			scrollSelectionIntoViewInternal(verticalScrollOnly);
		}
	}

	/**
	 * Called by the outline model whenever the selection changes.
	 * 
	 * @param model the data model
	 */
	@Override
	public void selectionDidChange(BlockOutlineModel model) {
		Rectangle bounds = repaintSelectionInternal();
		/*
		 * Scroll the selection into view unless the rows at both the top and
		 * the bottom of the view port are already selected.
		 */
		if (isScrollOnSelectAllowed() && !bounds.isEmpty() && hasFocus()) {
			boolean doScroll = true;
			Rectangle viewBounds = getViewPortBounds();
			StdSelection selection = model.getSelection();
			// The rows just inside the top and bottom of the view port are tested, inset by
			// DIVIDER_SLOP to avoid divider pixels. If both are selected, the selection already
			// fills the view and scrolling would only make it jump.
			int lastSelection = BlockOutline.this.overRowIndex(viewBounds.y + DIVIDER_SLOP);
			if (lastSelection != -1 && selection.isSelected(lastSelection)) {
				// the row at the top is selected, check the row at the bottom
				lastSelection = BlockOutline.this.overRowIndex(viewBounds.y + viewBounds.height
						- DIVIDER_SLOP);
				if (lastSelection != -1) {
					doScroll = !selection.isSelected(lastSelection);
				}
			}
			if (doScroll) {
				verticallyScrollIntoView(bounds);
			}
		}

		notifyOfSelectionChange();
	}

	@Override
	public void selectionWillChange(BlockOutlineModel model) {
		repaintSelectionInternal();
	}

	/**
	 * Sets whether column divider drag resizing is permitted.
	 */
	public void setAllowColumnResize(boolean allow) {
		mAllowColumnResize = allow;
	}

	/**
	 * @param allowLazyAdjust true to allow lazy adjusts, false to ignore them
	 */
	public void setAllowLazyAdjust(boolean allowLazyAdjust) {
		mAllowLazyAdjust = allowLazyAdjust;
	}

	/**
	 * Sets whether the cells of this outline are editable.
	 * 
	 * @param canEdit true if cells can be edited, false otherwise
	 */
	public void setCanEdit(boolean canEdit) {
		// The editor must be dropped while mCanEdit still holds its old value. setEditor does
		// nothing when editing is off, so flipping the flag first would leave an editor in place
		// when editing is turned off.
		if (canEdit != mCanEdit) {
			setEditor(null);
			mCanEdit = canEdit;
		}
	}

	/**
	 * @param fill true if each column should be widened to at least the width
	 *            of the view port
	 */
	public void setColumnFill(boolean fill) {
		mColumnFill = fill;
	}

	/**
	 * Sets the display order of the columns.
	 */
	public void setColumnOrder(List<BlockColumn> columns) {
		// The given columns come first, in the given order. All other columns follow in their
		// previous relative order. The list from getColumns is edited in place.
		List<BlockColumn> order = new ArrayList<BlockColumn>(columns);
		List<BlockColumn> cols = mModel.getColumns();

		cols.removeAll(columns);
		order.addAll(cols);
		cols.clear();
		cols.addAll(order);
		redrawAll();
	}

	/**
	 * Sets the outline's default column configuration.
	 * 
	 * @param config the default configuration string
	 */
	public void setDefaultConfig(String config) {
		mDefaultConfig = config;
	}

	/**
	 * Sets whether to draw a highlight border to identify the drop target.
	 */
	public void setDropHighlight(boolean highlight) {
		if (mDropHighlight != highlight) {
			mDropHighlight = highlight;
			repaint();
		}
	}

	/**
	 * Sets the cell editor for this outline.
	 * 
	 * @param editor the editor or null
	 */
	public void setEditor(BlockCellEditor editor) {
		// When editing is off, this whole method does nothing, including disposing an existing
		// editor.
		if (mCanEdit) {
			boolean hadEditor = mEditor != null;
			if (hadEditor) {
				mEditor.dispose();
			}
			mEditor = editor;
			if (mEditor != null) {
				// Installing an editor clears the row selection, and the edited cell is scrolled
				// into view.
				mModel.deselect();
				Rectangle bounds = getCellBounds(mEditor.getRow(), mEditor.getColumn());
				scrollIntoView(bounds);
				mEditor.adjustToOutline();
			}

			// Listeners are told only when an editor was removed or installed. Setting null when
			// there was no editor is silent.
			if (hadEditor || mEditor != null) {
				notifyOfEditorChange();
			}
		}
	}

	/**
	 * Sets the outline's header and attaches the header to this outline.
	 */
	public void setHeader(BlockHeader header) {
		mHeader = header;
		if (header != null) {
			header.setOutline(this);
		}
	}

	/**
	 * Sets a highlight line indicating the insertion location for rows that are
	 * being dragged and dropped. The parent row is used to find the level of
	 * indentation, if outline row hierarchy is being shown. This should only be
	 * called during an active drag and drop operation with rows.
	 * 
	 * @param parentRow the proposed parent row for the children being dragged
	 *            and dropped, or null for the root level
	 * @param insertAtIndex the index of the child (relative to its parent) at
	 *            which the rows would be inserted
	 */
	public void setInsertionMarker(BlockRow parentRow, int insertAtIndex) {
		BlockRow oldParent = mDropParentRow;
		int oldIndex = mDropChildInsertIndex;
		mDropParentRow = parentRow;
		mDropChildInsertIndex = insertAtIndex;
		// The old marker's area is repainted from the old values, and the new area from the new
		// ones. This avoids leaving a stale marker behind.
		if (oldIndex != -1) {
			Rectangle dirty = getDragRowInsertionMarkerBounds(oldParent, oldIndex);
			repaint(dirty);
		}
		if (mDropChildInsertIndex != -1) {
			Rectangle dirty = getDragRowInsertionMarkerBounds(mDropParentRow, mDropChildInsertIndex);
			repaint(dirty);
		}
	}

	/**
	 * Sets whether drag selection interactions are permitted.
	 */
	public void setPermitDragSelect(boolean permit) {
		mPermitDragSelect = permit;
	}

	/**
	 * Replaces the current selection with the given selection.
	 * 
	 * @param selection the new selection
	 */
	@Override
	public void setSelection(ISelection selection) {
		// Only selections from getSelection are accepted. Any other ISelection is ignored and
		// leaves the selection unchanged.
		if (selection instanceof ReadOnlyStdSelection) {
			mModel.getSelection().select((ReadOnlyStdSelection) selection);
		}
	}

	/**
	 * Sets whether column dividing lines should be drawn. The default state is
	 * to show them.
	 */
	public void setShowColumnLines(boolean show) {
		if (mShowColumnLines != show) {
			mShowColumnLines = show;
			repaint();
		}
	}

	/**
	 * Sets the sort criteria for the specified column and sorts the model.
	 * 
	 * @param sortCol the column criteria
	 * @param ascending the subsort order
	 * @param add true to add to the existing sort criteria, else the specified
	 *            column will be the primary sort criteria
	 */
	public void setSort(BlockColumn sortCol, boolean ascending, boolean add) {
		int count = mModel.getColumnCount();
		if (!add) {
			// A non-adding sort makes sortCol the only criterion, with sequence 0. Every other
			// column is set to -1 and keeps its direction.
			for (int i = 0; i < count; ++i) {
				BlockColumn column = mModel.getColumnAtIndex(i);
				if (sortCol == column) {
					column.setSortCriteria(0, ascending);
				} else {
					column.setSortCriteria(-1, column.isSortAscending());
				}
			}
		} else {
			int max;
			// A column not yet in the sort joins it as the lowest-priority criterion, at the
			// current maximum sequence + 1.
			if (sortCol.getSortSequence() == -1) {
				max = -1;
				for (int i = 0; i < count; i++) {
					int sort = mModel.getColumnAtIndex(i).getSortSequence();
					if (sort > max) {
						max = sort;
					}
				}
				sortCol.setSortCriteria(max + 1, ascending);
			} else {
				// A column already in the sort keeps its priority; only its direction changes.
				max = sortCol.getSortSequence();
				sortCol.setSortCriteria(max, ascending);
			}
		}
		mModel.sort();
	}

	/**
	 * @return true if column dividing lines are shown, false otherwise
	 */
	public boolean showColumnLines() {
		return mShowColumnLines;
	}

	/**
	 * @return true if the hierarchical column will show indent
	 */
	public boolean showIndent() {
		return mModel.showIndent();
	}

	/**
	 * @return true if the hierarchical column will show an outline (+/-)
	 *         control
	 */
	public boolean showOutline() {
		return mModel.showOutline();
	}

	/**
	 * Sets the visible columns to their preferred widths, packs the outline,
	 * and repaints the outline and the header.
	 */
	public void sizeColumnsToFit() {
		// The outline is packed and redrawn even when measuring a column fails.
		try {
			List<BlockColumn> columns = mModel.getColumns();
			for (BlockColumn column : columns) {
				if (column.isVisible()) {
					int width = column.getPreferredWidth(this);
					if (width != column.getWidth()) {
						column.setWidth(this, width);
					}
				}
			}
		} finally {
			pack();
			redrawAll();
		}
	}

	@Override
	public void sortCleared(BlockOutlineModel model) {
		redrawHeader();
	}

	@Override
	public void sorted(BlockOutlineModel model, boolean internal) {
		// Internal sorts never scroll. Other sorts bring the selection back into view, but only
		// when the outline has focus.
		if (!internal) {
			if (hasFocus()) {
				scrollSelectionIntoView(true);
			}
		}
		redrawAll();
	}

	/**
	 * Creates the content for the context menu at the specified location.
	 * 
	 * @param where the current mouse context menu location
	 * @param menu the menu
	 */
	protected void createContextMenuContent(Point where, Menu menu) {
		BlockOutlineModel model = getModel();
		StdSelection selection = model.getSelection();
		MenuItem item;
		boolean doOpens = false;
		boolean doCloses = false;
		int index = -1;
		// The scan stops as soon as both an open and a closed selected parent are found. Both menu
		// items act recursively.
		while (!doOpens || !doCloses) {
			index = selection.nextSelectedIndex(index + 1);
			if (index == -1) {
				break;
			}
			BlockRow row = model.getRowAtIndex(index);
			if (row.canHaveChildren()) {
				if (row.isOpen()) {
					doCloses = true;
				} else {
					doOpens = true;
				}
			}
		}

		if (doOpens || doCloses) {
			ContextMenu.createConditionalSeparator(menu);
			if (doOpens) {
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(BlockOutlineMessages.OPEN);
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openSelectedRows(true);
					}
				});
			}
			if (doCloses) {
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(BlockOutlineMessages.CLOSE);
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						closeSelectedRows(true);
					}
				});
			}
		}
	}

	/**
	 * Draws a "more" indicator at the top or bottom right of the view port,
	 * showing how many selected rows lie outside of the view port, and records
	 * its area so that clicking it scrolls those rows into view.
	 * 
	 * @param gc the drawing graphics context
	 * @param up true if the rows are above the current view, false below
	 * @param count the number of selected rows that are not currently within
	 *            the view bounds
	 */
	protected void drawMore(GC gc, boolean up, int count) {
		Rectangle viewBounds = getViewPortBounds();
		Image image = StreamlinePlugin.getImage(up ? StreamlineImages.UP_ARROW
				: StreamlineImages.DOWN_ARROW);
		Rectangle imageBounds = image.getBounds();
		Font smallFont = Fonts.getSmall();
		gc.setFont(smallFont);
		String text = MessageFormat.format(BlockOutlineMessages.MORE, NumberUtils.format(count));
		FontInfo fontInfo = FontInfo.get(smallFont);
		int textHeight = fontInfo.getHeight();

		// Text and arrow each have a margin on both sides. For example, 40 px of text and a 16 px
		// image give 4 + 40 + 4 + 16 + 4 = 68.
		int width = MORE_H_MARGIN + fontInfo.getWidth(text) + MORE_H_MARGIN + imageBounds.width
				+ MORE_H_MARGIN;
		int x = viewBounds.x + viewBounds.width - (width + MORE_OFFSET);
		int height = Math.max(imageBounds.height, textHeight) + MORE_V_MARGIN;
		int y = viewBounds.y + (up ? MORE_OFFSET : viewBounds.height - (height + MORE_OFFSET));
		if (up) {
			mMoreUpArea.x = x;
			mMoreUpArea.y = y;
			// drawRectangle covers width + 1 by height + 1 pixels, so the click area is one pixel
			// larger than the fill.
			mMoreUpArea.width = width + 1;
			mMoreUpArea.height = height + 1;
		} else {
			mMoreDownArea.x = x;
			mMoreDownArea.y = y;
			mMoreDownArea.width = width + 1;
			mMoreDownArea.height = height + 1;
		}

		gc.setBackground(Colors.getInfoBackground());
		gc.fillRectangle(x, y, width, height);
		gc.setForeground(Colors.getBlack());
		gc.drawRectangle(x, y, width, height);

		gc.setForeground(Colors.getInfoForeground());
		TextDrawing.drawString(gc, text, x + MORE_H_MARGIN, y + 1 + (height - textHeight) / 2,
				SWT.LEFT);
		gc.drawImage(image, x + width - (imageBounds.width + MORE_H_MARGIN), y
				+ (height - imageBounds.height) / 2);
	}

	protected void drawRowBackground(GC gc, Rectangle bounds, BlockRow row, boolean selected,
			boolean hasFocus) {
		gc.setBackground(getBackground(mModel.getIndexOfRow(row), selected, hasFocus));
		gc.fillRectangle(bounds);
	}

	protected boolean isScrollOnSelectAllowed() {
		return mAllowScrollOnSelect;
	}

	@Override
	protected boolean keyPressed(int key, char character, int location, int stateMask) {
		boolean shift = (stateMask & SWT.SHIFT) != 0;
		int i;
		switch (key) {
			case SWT.CR:
			case SWT.LF:
			case SWT.KEYPAD_CR:
				// Enter and delete keys are always consumed, even when nothing is selected.
				if (mModel.hasSelection()) {
					notifyOfOpenSelectionRequest();
				}
				return true;
			case SWT.BS:
			case SWT.DEL:
				if (mModel.hasSelection()) {
					notifyOfDeleteSelectionRequest();
				}
				return true;
			case SWT.ARROW_UP:
				i = mModel.getSelection().selectUp(shift, false);
				keyScroll(i);
				return true;
			case SWT.ARROW_DOWN:
				i = mModel.getSelection().selectDown(shift, false);
				keyScroll(i);
				return true;
			case SWT.ARROW_LEFT:
				// Left and right only open or close rows when the outline control is shown. With
				// shift held the change applies recursively. Otherwise the key is not consumed.
				if (showOutline()) {
					closeSelectedRows(shift);
					return true;
				}
				break;
			case SWT.ARROW_RIGHT:
				if (showOutline()) {
					openSelectedRows(shift);
					return true;
				}
				break;
			case SWT.PAGE_UP:
				i = mModel.getSelection().selectToPageUp(getRowPageSize(), shift);
				keyScroll(i);
				return true;
			case SWT.PAGE_DOWN:
				i = mModel.getSelection().selectToPageDown(getRowPageSize(), shift);
				keyScroll(i);
				return true;
			case SWT.HOME:
				i = mModel.getSelection().selectToHome(shift);
				keyScroll(i);
				return true;
			case SWT.END:
				i = mModel.getSelection().selectToEnd(shift);
				keyScroll(i);
				return true;
		}
		return false;
	}

	/**
	 * Scroll up/down after a traverse key is processed
	 * 
	 * @param newSelection -1 or index of new selected row
	 */
	protected void keyScroll(int newSelection) {
		// -1 means the key selected no row, so no scroll happens.
		if (newSelection != -1) {
			verticallyScrollIntoView(getRowIndexBounds(newSelection));
		}
	}

	/**
	 * Handles a mouse press: shows the context menu for the right button,
	 * otherwise starts the matching tracker.
	 * 
	 * @param where the location in local coordinates
	 * @param button the mouse button
	 * @param stateMask the state mask
	 * @param count the click count
	 */
	@Override
	protected void mouseDown(Point where, int button, int stateMask, int count) {
		BlockRow row;
		BlockColumn column;

		if (button == 3) {
			showContextMenu(where);
		} else {
			column = overColumn(where.x);
			row = overRow(where.y);

			// The left button is checked against targets in a fixed priority: the "more"
			// indicators, then the disclosure control, then a column divider (only if resizing is
			// allowed).
			if (button == 1) {
				if (mMoreUpArea.contains(where)) {
					mTracker = new MoreUpTracker();
				} else if (mMoreDownArea.contains(where)) {
					mTracker = new MoreDownTracker();
				} else if (column != null && row != null
						&& overDisclosureControl(where.x, where.y, column, row)) {
					mTracker = new DisclosureTracker(row, column);
				} else if (mAllowColumnResize) {
					int index = overColumnDivider(where.x);
					if (index != -1) {
						mTracker = new BlockColumnResizeTracker(this, where.x, index, count);
					}
				}
			}

			// With no special tracker, any open editor is committed and removed before the click
			// is handled as a cell or selection click.
			if (mTracker == null) {
				if (mEditor != null) {
					mEditor.commit(false);
				}
				setEditor(null);

				if (column != null && row != null) {
					IBlockCell cell = column.getRowCell(row);
					if (cell instanceof IBlockCellMouseHandler) {
						IBlockCellMouseHandler handler = (IBlockCellMouseHandler) cell;

						// A cell handler that returns true owns the rest of the gesture: single
						// clicks through handleCellMouseDown, double clicks through
						// handleCellMouseDoubleClick.
						if (count == 1
								&& handler.handleCellMouseDown(this, where, stateMask, button, row,
										column)) {
							mTracker = new CellTracker(handler);
						} else if (count == 2
								&& handler.handleCellMouseDoubleClick(this, where, stateMask,
										button, row, column)) {
							mTracker = new CellTracker(handler);
						}
					}
				}

				// A double click outside every column, or on a selected row away from its
				// disclosure control, asks to open the selection and starts no tracker.
				if (mTracker == null) {
					/* if its a double-click on a selected row, or a double-click
					 * on a row outside of any column, just stop it here (opening the sel).
					 */
					if (count == 2
							&& row != null
							&& (column == null
									|| (!overDisclosureControl(where.x, where.y, column, row) && mModel
											.isRowSelected(row)))) {
						notifyOfOpenSelectionRequest();
					} else {
						mTracker = new SelectionTracker(where.y, button, stateMask);
					}
				}
			}
		}
	}

	@Override
	protected final void mouseDrag(Point where, int button, int stateMask) {
		if (mTracker != null) {
			mTracker.mouseDrag(where, stateMask);
		}
	}

	@Override
	protected void mouseEnter(Point where, int stateMask) {
		adjustCursorAndTooltip(where, stateMask);
	}

	@Override
	protected void mouseMove(Point where, int stateMask) {
		adjustCursorAndTooltip(where, stateMask);
	}

	@Override
	protected final boolean mouseScrolled(Point where, int stateMask, int count, boolean vertical) {
		super.mouseScrolled(where, stateMask, count, vertical);
		// After horizontal scrolling the header is redrawn, so the column titles stay aligned with
		// the columns.
		if (!vertical) {
			redrawHeader();
		}
		return false;
	}

	/**
	 * Terminates the drag operation.
	 * 
	 * @param where the location in local coordinates
	 * @param button the mouse button
	 * @param stateMask the state mask
	 * @param count the click count
	 */
	@Override
	protected final void mouseUp(Point where, int button, int stateMask, int count) {
		if (mTracker != null) {
			mTracker.mouseUp(where, button, stateMask, count);
			// The tracker lasts only from mouse down to mouse up.
			mTracker = null;
		}
	}

	/**
	 * Draws this block.
	 * 
	 * @param gc the paint graphics context
	 */
	@Override
	protected void paintSelf(GC gc) {
		super.paintSelf(gc);

		if (mEditor != null) {
			mEditor.adjustToOutline();
		}

		boolean hasFocus = hasFocus();
		int rowHeight = mModel.getRowHeight();
		boolean showIndent = showIndent();
		boolean showOutline = showOutline();
		Rectangle clipBounds = gc.getClipping();
		// Rows overlapping the clip run from nextRowIndex up to, but not including, i. If the
		// clip's bottom lies below the last row, overRowIndex gives -1, so i becomes 0 and is
		// reset to the row count below. If the clip's top lies below all rows, nextRowIndex is -1
		// and no rows are drawn.
		int i = overRowIndex(clipBounds.y + clipBounds.height - 1) + 1;
		int nextRowIndex = overRowIndex(clipBounds.y);

		gc.fillRectangle(clipBounds);

		if (i == 0) {
			i = mModel.getRowCount();
		}

		if (nextRowIndex > -1) {
			List<BlockRow> topParents = mModel.getTopLevelRows();
			BlockRow lastTopParent = topParents.get(topParents.size() - 1);
			BlockRow firstRow = mModel.getRowAtIndex(0);
			int indentWidth = mModel.getIndentWidth();
			int rowY = getRowIndexBounds(nextRowIndex).y;
			while (nextRowIndex < i) {
				BlockRow row = mModel.getRowAtIndex(nextRowIndex);
				BlockRow child;
				boolean lastChild;
				boolean selected = mModel.isRowSelected(row);
				Rectangle cellBounds = new Rectangle(0, rowY, 0, rowHeight);
				int indentDraw = 0;

				/* row divider at the bottom of the row */
				gc.setForeground(getRowDividerColor(nextRowIndex));
				gc.drawLine(clipBounds.x, rowY + rowHeight, clipBounds.x + clipBounds.width, rowY
						+ rowHeight);

				List<BlockColumn> columns = mModel.getColumns();
				for (BlockColumn column : columns) {
					if (column.isVisible()) {
						cellBounds.width = getColumnWidth(column);
						if (clipBounds.intersects(cellBounds)) {
							/* draw cell background */
							drawRowBackground(gc, cellBounds, row, selected, hasFocus);

							if (showIndent && column.isPrimary()) {
								int depth = row.getDepth();

								indentDraw = mModel.getIndentWidth(row, column);
								cellBounds.x += indentDraw;
								cellBounds.width -= indentDraw;
								if (showOutline) {
									/* disclosure image */
									Image disclosureImage = getDisclosureControl(row);
									Rectangle disclosureBounds = disclosureImage.getBounds();
									// This centres the disclosure image in the indent slot just
									// left of the content. For example, with indentWidth 15 and a
									// 9 px image, (15 - 9) / 2 + 9 = 12, so the image starts 12 px
									// left of the content and its centre line sits 4 px further
									// right.
									int imageX = cellBounds.x
											- ((indentWidth - disclosureBounds.width) / 2 + disclosureBounds.width);
									int linePoint = imageX + disclosureBounds.width / 2;
									int y = cellBounds.y + cellBounds.height / 2;
									gc.setForeground(Colors.getOutlineHierarchy());
									gc.drawLine(linePoint, y, cellBounds.x - 1, y);
									/* scoot back up along our ancestor chain 
									 * and draw lines for ancestor cells that 
									 * are not the last child in the outline
									 * hierarchy.
									 */
									linePoint += indentWidth;
									int yStartMarker = y;
									y = cellBounds.y + cellBounds.height;
									child = row;
									BlockRow temp = row.getParent();
									// The loop walks from the row's own level (p == 0) up through
									// each ancestor level, moving one indent to the left each
									// step. The += indentWidth just above offsets the first
									// subtraction, so p == 0 draws at the row's own image centre.
									for (int p = 0; p <= depth; p++) {
										int yEnd = y;
										lastChild = false;
										linePoint -= indentWidth;
										if (temp != null) {
											lastChild = temp.getChild(temp.getChildCount() - 1) == child;
											child = temp;
											temp = temp.getParent();
										} else {
											lastChild = lastTopParent == child;
										}
										// If the row, or an ancestor, is the last child at a
										// level, nothing continues downward there. At an ancestor
										// level no vertical line is drawn at all. At the row's own
										// level the line stops at the row's centre, which forms an
										// elbow joining the horizontal connector.
										if (lastChild) {
											if (p != 0) {
												continue;// no line for a last child's ancestor level
											}
											/* the row's own level ends at the center point of the row */
											yEnd = yStartMarker;
										}
										/* draw hierarchy marker */
										int ys = cellBounds.y;
										// The very first row has nothing above it, so its vertical
										// lines start at the row's middle instead of its top edge.
										if (firstRow == row) {
											ys += cellBounds.height / 2;
										}
										gc.drawLine(linePoint, ys, linePoint, yEnd);
									}

									/* draw the open/closed control image */
									if (row.canHaveChildren()) {
										gc.drawImage(disclosureImage, imageX, cellBounds.y
												+ (cellBounds.height - disclosureBounds.height) / 2);
									}
								}
							}

							column.drawRowCell(gc, cellBounds, row, selected, hasFocus);

							// cellBounds is restored to the full column width here. The column
							// advance below needs that width; without this the next column would
							// start one indent too far left.
							if (showIndent && column.isPrimary()) {
								cellBounds.x -= indentDraw;
								cellBounds.width += indentDraw;
							}
						}
						cellBounds.x += (cellBounds.width + (mShowColumnLines ? 1 : 0));
					}
				}

				// Space to the right of the last visible column is still inside the clip, so it is
				// filled with this row's background, including selection and banding.
				if (clipBounds.x + clipBounds.width > cellBounds.x) {
					drawRowBackground(gc, new Rectangle(cellBounds.x, cellBounds.y, clipBounds.x
							+ clipBounds.width - cellBounds.x, cellBounds.height), row, selected,
							hasFocus);
				}

				rowY += rowHeight + 1;
				++nextRowIndex;
			}
		}
		drawColumnDividers(gc, clipBounds);

		if (mDropChildInsertIndex != -1) {
			drawDragRowInsertionMarker(gc, mDropParentRow, mDropChildInsertIndex);
		}

		// draw the drop highlight
		Rectangle bounds = getViewPortBounds();
		if (mDropHighlight) {
			gc.setForeground(Colors.getSelection(true));
			gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			// A second, inset rectangle makes the highlight two pixels wide. bounds is restored
			// afterwards because the "more" indicators below use it.
			bounds.x++;
			bounds.y++;
			bounds.width -= 2;
			bounds.height -= 2;
			if (bounds.width > 0 && bounds.height > 0) {
				gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			}
			bounds.x--;
			bounds.y--;
			bounds.width += 2;
			bounds.height += 2;
		}

		// draw indicators at the top or bottom, if there are selected rows beyond the viewport bounds
		StdSelection selection = mModel.getSelection();
		if (!selection.isEmpty()) {
			int index = overRowIndex(bounds.y);
			// These count the selected rows before the first visible row and after the row at the
			// view's bottom edge. No indicator is drawn when the edge is not over a row.
			int count = index > -1 ? selection.getCountOfSelectedIndexesBefore(index) : 0;
			if (count > 0) {
				drawMore(gc, true, count);
			} else {
				// A zero width hides a click area, so a stale indicator area cannot start a
				// tracker in mouseDown.
				mMoreUpArea.width = 0;
			}

			index = overRowIndex(bounds.y + bounds.height);
			count = index > -1 ? selection.getCountOfSelectedIndexesAfter(index) : 0;
			if (count > 0) {
				drawMore(gc, false, count);
			} else {
				mMoreDownArea.width = 0;
			}
		} else {
			mMoreUpArea.width = 0;
			mMoreDownArea.width = 0;
		}
	}

	protected Rectangle repaintSelectionInternal() {
		Rectangle area = getViewPortBounds();
		int top = area.y;
		int max = area.height;
		int bottom = area.y + max;

		StdSelection selection = mModel.getSelection();
		int i = selection.firstSelectedIndex();
		area.y = area.height = 0;

		Rectangle bounds = new Rectangle(area.x, 0, area.width, mModel.getRowHeight() + 1);
		while (i != -1) {
			bounds.y = getRowIndexStart(i);
			// Only selected rows that touch the view port are repainted. The union of all selected
			// rows is still built up for the caller.
			if (bounds.y + bounds.height >= top && bounds.y < bottom) {
				repaint(bounds);
			}
			area = Geometry.union(area, bounds);
			// Once rows lie past the view and the union is taller than the view port, more rows
			// cannot change the caller's scroll decision, so the walk stops early.
			if (bounds.y > bottom && area.height > max) {
				break;
			}
			i = selection.nextSelectedIndex(i + 1);
		}

		// The "more" indicators show counts of selected rows outside the view, so they are
		// repainted whenever the selection changes.
		if (!mMoreUpArea.isEmpty()) {
			repaint(mMoreUpArea);
		}
		if (!mMoreDownArea.isEmpty()) {
			repaint(mMoreDownArea);
		}
		return area;
	}

	protected void setAllowScrollOnSelect(boolean allow) {
		mAllowScrollOnSelect = allow;
	}

	/**
	 * Shows the context menu at the specified location. The menu is created
	 * anew each time.
	 * 
	 * @param where the location
	 */
	protected final void showContextMenu(Point where) {
		Menu menu = new Menu(getOwner());
		createContextMenuContent(where, menu);
		showContextMenu(menu, where);
	}

	/**
	 * Scrolls the vertical extent of the specified bounds into view, keeping
	 * the horizontal extent of the view port.
	 */
	protected final void verticallyScrollIntoView(Rectangle bounds) {
		// The view port's x and width are kept, so only vertical scrolling occurs.
		Rectangle view = getViewPortBounds();
		view.y = bounds.y;
		view.height = bounds.height;
		scrollIntoView(view);
	}

	private void adjustCursorAndTooltip(Point where, int stateMask) {
		BlockRow row;
		BlockColumn column;
		String tooltip = null;
		int type = 0;

		// Over a "more" indicator, the default cursor is used and no tooltip is shown.
		if (mMoreUpArea.contains(where) || mMoreDownArea.contains(where)) {
			/* default cursor and no tooltip over the "more" indicators */
		} else {
			column = overColumn(where.x);
			row = overRow(where.y);

			if (column != null && row != null) {
				tooltip = SWTLabelFilter.filterForToolTip(column.getRowCell(row).getToolTipText(
						this, row, column));
			}

			if (column != null && row != null
					&& overDisclosureControl(where.x, where.y, column, row)) {
				/* default cursor over the disclosure control */
			} else if (mAllowColumnResize && overColumnDivider(where.x) != -1) {
				type = SWT.CURSOR_SIZEWE;
			} else if (column != null && row != null) {
				IBlockCell cell = column.getRowCell(row);
				if (cell instanceof IBlockCellMouseHandler) {
					IBlockCellMouseHandler handler = (IBlockCellMouseHandler) cell;

					// A cell handler that returns false makes this method return before the cursor
					// and tooltip below are updated.
					if (!handler.handleCellMouseMove(this, where, stateMask)) {
						return;
					}
				}
			}
		}

		// type 0 is SWT.CURSOR_ARROW, which is used everywhere except over a resizable divider.
		setCursor(getDisplay().getSystemCursor(type));
		setToolTip(tooltip);
	}

	private void drawColumnDividers(GC gc, Rectangle bounds) {
		if (mShowColumnLines) {
			int left = 0;
			int top = bounds.y;
			int bottom = top + bounds.height;
			int right = bounds.x + bounds.width;

			List<BlockColumn> columns = mModel.getColumns();
			for (BlockColumn column : columns) {
				// skip over non-visible columns
				if (!column.isVisible()) {
					continue;
				}

				// Each divider is drawn at the pixel just after its column's width, which is the
				// pixel that getColumnStart and overColumn reserve for it.
				left += getColumnWidth(column);

				if (left >= bounds.x) {
					gc.setForeground(getColumnDividerColor(column.getID()));
					gc.drawLine(left, top, left, bottom);
				}
				// Dividers left of the clip are skipped. Drawing stops once the next one would be
				// right of the clip.
				left += 1;

				// if we are past the end we can stop
				if (left >= right) {
					break;
				}
			}
		}
	}

	private void drawDragRowInsertionMarker(GC gc, BlockRow parentRow, int insertIntoIndex) {
		Rectangle bounds = getDragRowInsertionMarkerBounds(parentRow, insertIntoIndex);

		gc.setForeground(Colors.getRed());
		// Three horizontal lines give a 3 px red insertion line centred in the band.
		int x1 = bounds.x;
		int x2 = x1 + bounds.width;
		int y = bounds.y + bounds.height / 2 - 1;
		for (int i = 0; i < 3; i++) {
			gc.drawLine(x1, y, x2, y);
			y++;
		}

		gc.setForeground(Colors.getDarkRed());
		x1 = getDragRowInsertionMarkerIndent(parentRow, insertIntoIndex);
		y = bounds.y;
		int y2 = y + bounds.height;
		// The triangle is drawn as vertical lines that shrink by one pixel at each end with each
		// step right. For the 11 px band, offset is 6, giving a right-pointing triangle. The
		// yellow triangle below is inset from it: 1 px right, 2 px in from top and bottom, and 2
		// columns shorter.
		int offset = bounds.height / 2 + 1;
		for (int i = 0; i < offset; i++) {
			gc.drawLine(x1 + i, y + i, x1 + i, y2 - (1 + i));
		}
		x1++;
		y += 2;
		y2 -= 2;
		offset -= 2;

		gc.setForeground(Colors.getYellow());
		for (int i = 0; i < offset; i++) {
			gc.drawLine(x1 + i, y + i, x1 + i, y2 - (1 + i));
		}
	}

	private void finishRowStateChange() {
		// The adjust runs synchronously here, before lazy adjusts are turned back on.
		adjust();
		setAllowLazyAdjust(true);
		/* make sure the header gets packed too */
		BlockHeader header = getHeader();
		if (header != null) {
			header.pack();
		}
	}

	private int getAbsoluteInsertionIndex(BlockRow parentRow, int insertAtIndex) {
		int index;
		// For the root level, the flat index is that of the top-level row at insertAtIndex, or the
		// row count when insertAtIndex is past the last top-level row.
		if (parentRow == null) {
			int count = mModel.getRowCount();
			List<BlockRow> topRows = mModel.getTopLevelRows();
			index = insertAtIndex < topRows.size() ? mModel.getIndexOfRow(topRows.get(insertAtIndex))
					: count;
			// advance to the next top-level row
			while (index < count) {
				BlockRow row = mModel.getRowAtIndex(index);
				if (row.getParent() == null) {
					break;
				}
				++index;
			}
		} else {
			int count = parentRow.getChildCount();
			// With a closed or childless parent, the insertion goes right after the parent row,
			// because no children are shown.
			if (count == 0 || !parentRow.isOpen()) {
				index = mModel.getIndexOfRow(parentRow) + 1;
			} else {
				if (insertAtIndex < count) {
					BlockRow child = parentRow.getChild(insertAtIndex);
					index = mModel.getIndexOfRow(child);
				} else {
					// Inserting after the last child means skipping that child's whole visible
					// subtree.
					BlockRow lastChild = parentRow.getChild(count - 1);
					count = mModel.getRowCount();
					index = mModel.getIndexOfRow(lastChild) + 1;
					while (index < count) {
						BlockRow row = mModel.getRowAtIndex(index);
						if (!row.isDescendentOf(lastChild)) {
							break;
						}
						++index;
					}
				}
			}
		}
		return index;
	}

	private IBlockOutlineListener[] getCurrentOutlineListeners() {
		// The array snapshot lets listeners add or remove listeners while being notified.
		return mListeners.toArray(new IBlockOutlineListener[0]);
	}

	private Rectangle getDragRowInsertionMarkerBounds(BlockRow parentRow, int insertAtIndex) {
		int count = mModel.getRowCount();
		Rectangle bounds;
		if (insertAtIndex < 0 || count == 0) {
			bounds = new Rectangle(0, 0, 0, 0);
		} else {
			// The parent-relative position is turned into a flat row index. The marker then sits
			// at the top of that row, or below the last row when the index is past the end.
			insertAtIndex = getAbsoluteInsertionIndex(parentRow, insertAtIndex);
			if (insertAtIndex < count) {
				BlockRow row = mModel.getRowAtIndex(insertAtIndex);
				bounds = getRowBounds(row);
				// Moving up one pixel centres the marker on the divider above the row. Row 0 has
				// no divider above it.
				if (insertAtIndex != 0) {
					bounds.y -= 1;
				}
			} else {
				BlockRow row = mModel.getRowAtIndex(count - 1);
				bounds = getRowBounds(row);
				bounds.y += bounds.height;
			}
		}
		// The marker is an 11 px band centred on the insertion line: 5 px above, the line itself,
		// and 5 px below.
		bounds.y -= 5;
		bounds.height = 11;
		return bounds;
	}

	private int getDragRowInsertionMarkerIndent(BlockRow parentRow, int insertAtIndex) {
		if (mModel.showIndent()) {
			int count = mModel.getRowCount();
			if (insertAtIndex < 0 || count <= 0) {
				return 0;
			}
			BlockColumn column = getPrimaryColumn();
			int x = getColumnStart(column);
			if (mModel.showOutline()) {
				/* add the disclosure control */
				x += mModel.getIndentWidth();
			}
			// The marker is indented by one slot for each level of the parent's depth plus one, so
			// it lines up with the children being inserted.
			if (parentRow != null) {
				/* add ancestor indent controls */
				x += mModel.getIndentWidth() * (1 + parentRow.getDepth());
			}
			return x;
		}
		return 0;
	}

	private BlockColumn getPrimaryColumn() {
		// The first column is used when no column is marked primary. The model must have at least
		// one column.
		BlockColumn column = mModel.getColumns().get(0);
		if (!column.isPrimary()) {
			for (BlockColumn c : mModel.getColumns()) {
				if (c.isPrimary()) {
					column = c;
					break;
				}
			}
		}
		return column;
	}

	/* Creates a set of the selected rows and all of their ancestors. */
	private Set<BlockRow> getSelectedRowExclusionSet() {
		Set<BlockRow> exclude = new HashSet<BlockRow>();
		for (BlockRow row : mModel.getSelectionAsList()) {
			exclude.add(row);
			BlockRow parent = row.getParent();
			while (parent != null) {
				exclude.add(parent);
				parent = parent.getParent();
			}
		}
		return exclude;
	}

	private boolean hasClosedState(BlockRow row, Set<BlockRow> exclude) {
		if (row.canHaveChildren()) {
			if (exclude.contains(row)) {
				return false;
			}
			if (!row.isOpen()) {
				return true;
			}
			int count = row.getChildCount();
			for (int i = 0; i < count; i++) {
				if (hasClosedState(row.getChild(i), exclude)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasOpenState(BlockRow row, Set<BlockRow> exclude) {
		// An excluded row stops the search for its whole subtree. A closed row that is not
		// excluded is still searched below.
		if (row.canHaveChildren()) {
			if (exclude.contains(row)) {
				return false;
			}
			if (row.isOpen()) {
				return true;
			}
			int count = row.getChildCount();
			for (int i = 0; i < count; i++) {
				if (hasOpenState(row.getChild(i), exclude)) {
					return true;
				}
			}
		}
		return false;
	}

	private void notifyOfDeleteSelectionRequest() {
		for (IBlockOutlineListener listener : getCurrentOutlineListeners()) {
			listener.deleteSelectionRequested(this);
		}
	}

	private void notifyOfEditorChange() {
		for (IBlockOutlineListener listener : getCurrentOutlineListeners()) {
			listener.editorChanged(this);
		}
	}

	private void notifyOfOpenSelectionRequest() {
		for (IBlockOutlineListener listener : getCurrentOutlineListeners()) {
			listener.openSelectionRequested(this);
		}
	}

	private void open(BlockRow row, Set<BlockRow> exclude) {
		// Excluded rows and their subtrees keep their current open state.
		if (!row.canHaveChildren() || exclude.contains(row)) {
			return;
		}
		row.setOpen(true);

		int count = row.getChildCount();
		for (int i = 0; i < count; i++) {
			open(row.getChild(i), exclude);
		}
	}

	private void prepareForRowStateChange() {
		// Lazy adjusts are turned off for the duration of a batch of open or close changes. Model
		// notifications during the batch then schedule nothing, and finishRowStateChange does a
		// single adjust at the end.
		setAllowLazyAdjust(false);
	}

	private void scrollSelectionIntoViewInternal(boolean verticalScrollOnly) {
		StdSelection selection = mModel.getSelection();
		int firstIndex = selection.nextSelectedIndex(0);
		int lastIndex = mModel.getRowCount() - 1;
		if (firstIndex == -1 || firstIndex > lastIndex) {
			return;
		}

		Rectangle bounds = getRowIndexBounds(firstIndex);
		int last = firstIndex;
		int next = firstIndex;
		while (true) {
			next = selection.nextSelectedIndex(next + 1);
			if (next == -1 || next > lastIndex) {
				break;
			}
			last = next;
		}
		if (firstIndex != last) {
			bounds = Geometry.union(bounds, getRowIndexBounds(last));
		}

		if (verticalScrollOnly) {
			verticallyScrollIntoView(bounds);
		} else {
			scrollIntoView(bounds);
		}
	}

	int overColumnDivider(int x) {
		if (mShowColumnLines) {
			int left = 0;

			int count = mModel.getColumnCount();
			for (int i = 0; i < count; i++) {
				BlockColumn column = mModel.getColumnAtIndex(i);
				if (column.isVisible()) {
					// Here left is the x just past a column's divider. A hit is any x strictly
					// within DIVIDER_SLOP of it. For example, a first column 100 px wide gives
					// left = 101, and x from 97 to 105 hits divider 0. No divider is found when
					// column lines are hidden.
					left += getColumnWidth(column) + 1;

					if (x > left - DIVIDER_SLOP && x < left + DIVIDER_SLOP) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	void setOpenRecursively(BlockRow row, boolean open) {
		row.setOpen(open);
		if (row.hasChildren()) {

			for (BlockRow child : row.getChildren()) {
				setOpenRecursively(child, open);
			}
		}
	}

}
