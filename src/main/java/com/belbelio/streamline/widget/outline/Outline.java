package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.Geometry;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.DirectScrollCanvas;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.selection.ReadOnlyStdSelection;
import com.belbelio.streamline.widget.selection.StdSelection;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;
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

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.actions.ActionFactory;

/**
 * <code>Outline</code> is a virtual canvas implementation of a multi-column outline, where each row can be optionally
 * expanded to reveal a set of hierarchical subrows.
 */
public class Outline<C extends Column<C>> extends DirectScrollCanvas implements DragSourceListener, ISelectionProvider,
	IOutlineModelListener<C>, Runnable
{
    private static final int MORE_H_MARGIN = 4;
    private static final int MORE_V_MARGIN = 0;
    private static final int MORE_OFFSET = 4;
    private static final int DIVIDER_SLOP = 5;

    private static final int CONFIG_VERSION = 1;
    private static final String CONFIG_MARKER = "OutlineConfig"; //$NON-NLS-1$

    /**
     * This enumeration is used with the {@link Outline#determineMouseState(int, int, int)} method to determine what
     * portion of the outline is being accessed.
     */
    public enum MouseState
    {
	    /**
	     * The mouse click did not occur in any special portion of the outline.
	     */
	    NORMAL,
	    /**
	     * The mouse click occurred on the scroll up arrow of the outline.
	     */
	    MORE_UP,
	    /**
	     * The mouse click occurred on the scroll down arrow of the outline.
	     */
	    MORE_DOWN,
	    /**
	     * The mouse click occurred elsewhere as defined by the overriding implementation.
	     */
	    CUSTOM
    }

    private final @NonNull List<@NonNull IOutlineListener<C>> mListeners = new ArrayList<>();
    private final @NonNull Set<ISelectionChangedListener> mSelectionListeners = new HashSet<>();
    /**
     * A zero width means the notice is not shown and cannot be hit.
     */
    private Rectangle mMoreUpArea = new Rectangle(0, 0, 0, 0);
    private Rectangle mMoreDownArea = new Rectangle(0, 0, 0, 0);
    private final @NonNull OutlineModel<C> mModel;
    private Header<C> mHeader;
    private String mDefaultConfig;
    private boolean mShowColumnLines = true;
    private boolean mAllowColumnResize = true;
    /**
     * An index into the model's column list, hidden columns included, or -1 when no resize is in
     * progress.
     */
    private int mResizeColumn = -1;
    private int mResizeColumnBaseline;
    private int mResizeColumnSize;
    /**
     * A row index whose selection waits until mouse up, or -1 when none is pending.
     */
    private int mSelectOnMouseUp;
    private boolean mPermitDragSelect = true;
    private boolean mDragSelectOK;
    private boolean mWasSelectedBeforeDrag;
    private int mInitialMouseY;
    private long mInitialMouseTime;
    private StdSelection mPreservedSelection;
    private boolean mAdjustPending;
    private boolean mNoScrollOnSelect;
    private boolean mAllowLazyAdjust = true;
    private CellEditor<C> mEditor;
    private boolean mCanEdit;
    private boolean mIgnoreMouse;
    private ICellMouseHandler<C> mCellMouseHandler;
    private MouseState mMouseHandlingState = MouseState.NORMAL;
    private Row<C> mDropParentRow;
    private int mDropChildInsertIndex = -1;
    private boolean mColumnFill;
    private boolean mDropHighlight;

    /**
     * Constructor
     * 
     * @param parent The parent component.
     * @param model The outline data model for this outline.
     * @param border If true, a border will be drawn around the outline.
     * @param showIndent If true, indentation for subrow hierarchies will be reserved.
     */
    public Outline(Composite parent, @NonNull OutlineModel<C> model, boolean border, boolean showIndent)
    {
	super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | (border ? SWT.BORDER : 0));
	mModel = model;
	mModel.setShowIndent(showIndent);
	mModel.setIndentWidth(15);
	addListener(SWT.KeyDown, this);
	addListener(SWT.Traverse, this);
	addListener(SWT.FocusIn, this);
	addListener(SWT.FocusOut, this);
	addListener(SWT.MouseDown, this);
	addListener(SWT.MouseUp, this);
	addListener(SWT.MouseDoubleClick, this);
	addListener(SWT.MouseMove, this);
	addListener(SWT.MouseEnter, this);
	addListener(SWT.Dispose, this);
	ControlHacks.setBackground(this, Colors.getListBackground());
	mModel.addListener(this);
    }

    /**
     * Adds an outline listener to this outline.
     * 
     * @param listener The listener to add.
     */
    public void addOutlineListener(@NonNull IOutlineListener<C> listener)
    {
	// Duplicate outline listeners are ignored.
	if (!mListeners.contains(listener)) {
	    mListeners.add(listener);
	}
    }

    /**
     * Adds a listener to the receiver that will be notified when the selection changes.
     * 
     * @param listener the SelectionChangedListener to be added to the list
     */
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
	mSelectionListeners.add(listener);
    }

    /**
     * Adjusts the outline to use the default widths for each visible column. If there is not enough room to display all
     * of the columns, a horizontal scroll bar is automatically added. Otherwise, no horizontal scroll bar is needed, so
     * it is hidden. If there are not enough rows to fill the vertical space, the vertical scroll bar will be hidden;
     * otherwise it will be displayed.
     */
    public void adjust()
    {
	// Widths come first because scroll bar ranges depend on them; listeners are notified last.
	sizeColumnsToFit();
	adjustScrollBarsForContent();
	notifyOfSelectionChange();
    }

    /**
     * Adjusts the scroll bars to reflect the data content of the outline.
     * 
     * @see #adjust()
     */
    public void adjustScrollBarsForContent()
    {
	getHorizontalSlider().setIncrement(50);
	// One vertical scroll step is one row plus its divider.
	getVerticalSlider().setIncrement(mModel.getRowHeight() + 1);
	adjustSliders();
    }

    /**
     * Returns true if lazy row adjustment is enabled.
     * 
     * @return True if lazy row adjustment is enabled for this outline.
     * @see #lazyAdjust()
     */
    public boolean allowLazyAdjust()
    {
	return mAllowLazyAdjust;
    }

    /**
     * Applies a saved configuration of column order, visibility, width and sort order to this outline.
     * 
     * @param config The configuration string.
     * @param sortOnly True if only sort criteria should be applied.
     * @param forcePreferredWidth True if preferred column widths should be used.
     */
    public void applyConfig(String config, boolean sortOnly, boolean forcePreferredWidth)
    {
	if (config != null && config.startsWith(CONFIG_MARKER)) {
	    boolean sortWasCleared = false;
	    try {
		StringTokenizer tokenizer = new StringTokenizer(config, "\t"); //$NON-NLS-1$
		// The format is the one getConfig writes: the marker followed directly by the version,
		// then the column count, then five tokens per column (ID, visibility, width, sort
		// sequence, ascending). A config with any other version leaves the outline unchanged.
		if (BasicNumberUtils.getNonLocalizedInteger(tokenizer.nextToken().substring(CONFIG_MARKER.length()), 0) == CONFIG_VERSION) {
		    int count = BasicNumberUtils.getNonLocalizedInteger(tokenizer.nextToken(), 0);
		    boolean needSort = false;
		    // The sort is cleared without notification, so only the saved sort sequences apply.
		    // Listeners hear of the clear below only if no saved column sorts.
		    sortWasCleared = mModel.clearSortWithoutNotify();
		    // An unknown column ID or a missing token ends parsing through the catch below.
		    // Columns handled before that point keep their new position and settings; the catch
		    // then clears the sort again, with notification, and adjusts lazily.
		    for (int i = 0; i < count; i++) {
			@Nullable
                        C column = mModel.getColumnWithID(BasicNumberUtils.getNonLocalizedInteger(tokenizer.nextToken(), 0));
			if (column == null) {
			    /*
			     * The saved column no longer exists; abandon the rest of the configuration.
			     */
			    throw (new Exception());
			}
			// Moving each saved column to position i rebuilds the saved left-to-right order.
			// Columns the config does not name end up after them.
			mModel.removeColumn(column);
			mModel.addColumn(i, column);
			if (sortOnly) {
			    // The visibility and width tokens are still read so the tokenizer stays lined up
			    // with the next column's fields.
			    tokenizer.nextToken();
			    tokenizer.nextToken();
			} else /* column config only */{
			    column.setVisible(BasicNumberUtils.getBoolean(tokenizer.nextToken()));
			    if (forcePreferredWidth) {
				// The saved width is read and thrown away only to keep the tokens aligned.
				tokenizer.nextToken();
				column.setPreferredWidth(column.getDefaultPreferredWidth());
				column.setWidth(column.getPreferredWidth(this));
			    } else {
				column.setWidth(BasicNumberUtils.getNonLocalizedInteger(tokenizer.nextToken(), column.getWidth()));
			    }
			}
			// Sort criteria are applied in both modes.
			column.setSortCriteria(BasicNumberUtils.getNonLocalizedInteger(tokenizer.nextToken(), -1), BasicNumberUtils
				.getBoolean(tokenizer.nextToken()));
			if (column.getSortSequence() != -1) {
			    needSort = true;
			}
		    }
		    if (needSort) {
			mModel.sort();
		    } else if (sortWasCleared) {
			mModel.notifyOfSortCleared();
		    }
		    lazyAdjust();
		}
	    } catch (Exception ignore) {
		/*
		 * Never mind any failures in saved configuration but just use what is now current
		 */
		if (sortWasCleared) {
		    mModel.clearSortWithoutNotify();
		    mModel.notifyOfSortCleared();
		}
		lazyAdjust();
	    }
	}
    }

    /**
     * Returns true if any unselected rows are currently closable.
     * 
     * @return True if there is at least one unselected row that is currently closable.
     */
    public boolean areUnselectedRowsClosable()
    {
	Set<Row<C>> exclude = getSelectedRowExclusionSet();
	for (Row<C> row : mModel.getTopLevelRows()) {
	    if (hasOpenState(row, exclude)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns true if any unselected rows are currently expandable.
     * 
     * @return True if there is at least one unselected row that is currently expandable.
     */
    public boolean areUnselectedRowsOpenable()
    {
	Set<Row<C>> exclude = getSelectedRowExclusionSet();
	for (Row<C> row : mModel.getTopLevelRows()) {
	    if (hasClosedState(row, exclude)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns true if this outline is currently in edit mode.
     * 
     * @return True if this outline is in edit mode.
     */
    public boolean canEdit()
    {
	return mCanEdit;
    }

    /**
     * Notifies the outline that the current cell mouse handling is finished. The cell mouse handler should only call
     * this method if it returns true at the conclusion of its <code>handleCellMouseMove</code> method.
     */
    public void cellMouseHandlingFinished()
    {
	finishMouseHandling();
    }

    /**
     * Clears the display of the insertion marker that signals where the row being dragged is poised to drop. The caller
     * must ensure that re-painting is enabled.
     */
    public void clearInsertionMarker()
    {
	// The old values are captured before clearing so the area of the previously drawn marker can
	// be repainted.
	final Row<C> row = mDropParentRow;
	final int index = mDropChildInsertIndex;

	mDropParentRow = null;
	mDropChildInsertIndex = -1;

	if (index != -1) {
	    redrawVirtual(getDragRowInsertionMarkerBounds(row, index));
	}
    }

    /**
     * Closes all rows in the outline. All rows are closed regardless of whether they are selected or not.
     */
    public void closeAllRows()
    {
	prepareForRowStateChange();
	try {
	    for (Row<C> row : mModel.getTopLevelRows()) {
		setOpenRecursively(row, false);
	    }
	} finally {
	    finishRowStateChange();
	}
    }

    /**
     * Closes all selected rows. It does <em>not</em> prevent or otherwise affect the closing of rows because of
     * indirect closing through ancestor row closing.
     * 
     * @param all If true, the operation extends to all descendent rows of the selected rows. Otherwise, only the
     *            selected row (or rows) is affected.
     */
    public void closeSelectedRows(final boolean all)
    {
	prepareForRowStateChange();
	try {
	    if (all) {
		for (Row<C> row : mModel.getSelectionAsList(true)) {
		    setOpenRecursively(row, false);
		}
	    } else {
		for (Row<C> row : mModel.getSelectionAsList(false)) {
		    row.setOpen(false);
		}
	    }
	} finally {
	    finishRowStateChange();
	}
    }

    /**
     * Closes all unselected rows in the outline.
     */
    public void closeUnselectedRows()
    {
	// The selection, and the selected rows that are open, are captured before everything collapses
	// so they can be restored afterwards.
	final List<@NonNull Row<C>> selection = mModel.getSelectionAsList();
	final List<Row<C>> openRows = new ArrayList<>();

	for (final Row<C> row : mModel.getSelectionAsList()) {
	    if (row.canHaveChildren() && row.isOpen()) {
		openRows.add(row);
	    }
	}

	prepareForRowStateChange();
	try {
	    for (Row<C> row : mModel.getTopLevelRows()) {
		setOpenRecursively(row, false);
	    }
	} finally {
	    // Restoring happens in the finally block, after the full collapse. Each selected row is
	    // disclosed again, and the ones that were open are reopened, all before the single adjust
	    // in finishRowStateChange.
	    for (Row<C> row : selection) {
		row.disclose();
	    }
	    for (Row<C> row : openRows) {
		row.setOpen(true);
	    }
	    finishRowStateChange();
	    // Reselection and scrolling go through Task.callOnUIThread after the row state change has
	    // been finished.
	    Task.callOnUIThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    getModel().select(selection, false);
		    scrollSelectionIntoView(true);
		}
	    });
	}
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
	int extra;
	Point size = new Point(0, mModel.getRowCount());
	int minX = 0;
	int minY = 0;

	@NonNull
        List<@NonNull C> columns = mModel.getColumns();

	for (C col : columns) {
	    int width = col.getWidth();
	    // A width of -1 means the column has not been sized yet. It is resolved and stored here so
	    // later layout works with a real width.
	    if (width == -1) {
		width = col.getPreferredWidth(this);
		col.setWidth(width);
	    }
	    if (col.isVisible()) {
		size.x += width + (mShowColumnLines ? 1 : 0);
	    }
	}

	// The slider size is added so the scroll bars do not cover content.
	size.x += getSliderSize().x;

	if (size.x < minX) {
	    size.x = minX;
	}

	if (size.y > 0) {
	    // size.y holds the row count here. Adding it back after the multiply gives one divider
	    // pixel per row. With 10 rows of height 18 this is 10 * 18 + 10 = 190, before the slider
	    // size is added.
	    extra = size.y;
	    int height = mModel.getRowHeight();
	    // A zero row height means no height has been measured yet, so the first row's preferred
	    // height is used for every row. Scroll bar increments depend on row height, so they are
	    // recomputed later, after checking that the widget still exists.
	    if (height == 0) {
		height = mModel.getRowAtIndex(0).getPreferredHeight(columns);
		mModel.setRowHeight(height);
		getDisplay().asyncExec(new Runnable()
		{
		    @Override
		    public void run()
		    {
			if (!isDisposed()) {
			    adjustScrollBarsForContent();
			}
		    }
		});
	    }
	    size.y *= height;
	    size.y += extra;

	    size.y += getSliderSize().y;
	}

	if (size.y < minY) {
	    size.y = minY;
	}

	return size;
    }

    /**
     * Copies the selected rows into the clipboard as tab separated content.
     */
    public void copy()
    {
	@NonNull
        List<@NonNull C> columns = mModel.getColumns();
	StringBuilder buffer = new StringBuilder();

	for (Row<C> row : mModel.getSelectionAsList()) {

	    // Rows are separated by '\n' with no trailing break.
	    if (buffer.length() > 0) {
		buffer.append('\n');
	    }

	    boolean needTab = false;

	    for (C column : columns) {
		if (column.isVisible()) {
		    if (needTab) {
			buffer.append('\t');
		    } else {
			needTab = true;
		    }
		    buffer.append(row.getDataAsText(column));
		}
	    }
	}

	// Nothing is placed on the clipboard for an empty selection.
	if (buffer.length() > 0) {
	    Clipboard clipboard = new Clipboard(getDisplay());
	    try {
		clipboard.setContents(new Object[] { buffer.toString() }, new Transfer[] { TextTransfer.getInstance() });
	    } finally {
		clipboard.dispose();
	    }
	}
    }

    @Override
    public void dragFinished(DragSourceEvent event)
    {
	finishMouseHandling();
    }

    @Override
    public void dragSetData(DragSourceEvent event)
    {
	// An unsupported type or an empty selection text vetoes the transfer.
	if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
	    String text = getSelectionAsText();
	    if (text != null && !text.isEmpty()) {
		event.data = text;
		return;
	    }
	}
	event.doit = false;
    }

    @Override
    public void dragStart(DragSourceEvent event)
    {
	// Drag and drop starts only from a normal press on a row that was already selected, or
	// whenever drag selection is off. Otherwise the drag is vetoed so the pointer motion becomes a
	// drag selection. Once started, the outline ignores mouse events until dragFinished.
	if (mMouseHandlingState == MouseState.NORMAL && (mWasSelectedBeforeDrag || !mPermitDragSelect)) {
	    mIgnoreMouse = true;
	    mCellMouseHandler = null;
	    disableMouseTracking();
	    event.doit = true;
	} else {
	    event.doit = false;
	}
    }

    /**
     * Obtains the bounds of the cell for the intersection between the given row and column given they are responsible
     * for the cell. This method adjust the bounds to account for indentation padding.
     * 
     * @param row The row.
     * @param column The column.
     * @return The cell bounds.
     */
    public Rectangle getAdjustedCellBounds(@NonNull Row<C> row, @NonNull C column)
    {
	Rectangle bounds = getCellBounds(row, column);
	if (column.isPrimary()) {
	    int indent = mModel.getIndentWidth(row, column);
	    bounds.x += indent;
	    bounds.width -= indent;
	    // The width is kept at least 1 when the indent is larger than the column.
	    if (bounds.width < 1) {
		bounds.width = 1;
	    }
	}
	return bounds;
    }

    /**
     * Returns the background color that should be used for the background of the row at the given index. The default
     * implementation results in selected rows are drawn by a color specified by the row while non-selected rows use the
     * {@link #getBackgroundBandingColor(int)} to implement the white, gray, white, gray effect. The receiver may supply
     * a custom color (other than null) from <code>Row.getBackgroundColor()</code> if providing custom row formatting.
     * 
     * @param index The zero-based index of the row.
     * @param hot Indicates that the row is selected.
     * @param focus Indicates that this outline widget has the focus.
     * @return The color to use to format the background.
     */
    public Color getBackground(int index, boolean hot, boolean focus)
    {
	Color color = mModel.getRowAtIndex(index).getBackgroundColor(getDisplay(), hot, focus);
	if (color != null) {
	    return color;
	} else if (hot) {
	    return Colors.getSelection(focus);
	} else {
	    return getBackgroundBandingColor(index);
	}
    }

    /**
     * Returns the background color to use when formatting non-selected rows by alternating between two colors.
     * 
     * @param index The zero-based index of the row.
     * @return The color to use to format the background.
     */
    public Color getBackgroundBandingColor(int index)
    {
	return index % 2 == 0 ? Colors.getPrimaryBanding() : Colors.getSecondaryBanding();
    }

    /**
     * Returns the cell within the outline at the given view point or null if the point is not over a cell position.
     * 
     * @param x The x-component of the point.
     * @param y The y-component of the point.
     * @return The {@link ICell} at the point, or null if the point is not over a cell.
     */
    public ICell<C> getCellAt(int x, int y)
    {
	ObjIntPair<C> columnAndOffset = overColumnWithOffset(x);

	if (columnAndOffset != null) {
	    Row<C> row = overRow(y);

	    if (row != null) {
		return columnAndOffset.first.getRowCell(row);
	    }
	}

	return null;
    }

    /**
     * Returns the cell within the outline at the given view point or null if the point is not over a cell position.
     * 
     * @param viewPt The view point, measured in view coordinates.
     * @return The {@link ICell} at the point, or null if the point is not over a cell.
     */
    public ICell<C> getCellAt(Point viewPt)
    {
	return getCellAt(viewPt.x, viewPt.y);
    }

    /**
     * Returns the boundaries, in view coordinates, of the given column cell within the given row.
     * 
     * @param row The row.
     * @param column The column within the row.
     * @return The cell bounds.
     */
    public @NonNull Rectangle getCellBounds(@NonNull Row<C> row, @NonNull C column)
    {
	Rectangle bounds = getRowBounds(row);
	bounds.x = getColumnStart(column);
	bounds.width = getColumnWidth(column);
	return bounds;
    }

    /**
     * Returns the color to use for column dividers. Defaults to the value returned by
     * {@link Colors#getOutlineDivider()}
     * 
     * @param index The column ID.
     * @return The color to use for the divider to the right of the column.
     * @see #getRowDividerColor(int)
     */
    public Color getColumnDividerColor(int index)
    {
	return Colors.getOutlineDivider();
    }

    /**
     * Returns the leading x-coordinate of the column in view coordinates as specified by the given zero-based index in
     * the outline model.
     * 
     * @param columnIndex The column index within model.
     * @return The x-coordinate of the left edge of the column given in view coordinates.
     */
    public int getColumnIndexStart(int columnIndex)
    {
	int pos = 0;

	for (int i = 0; i < columnIndex; ++i) {
	    C column = mModel.getColumnAtIndex(i);
	    if (column.isVisible()) {
		pos += getColumnWidth(column) + (mShowColumnLines ? 1 : 0);
	    }
	}

	return pos;
    }

    /**
     * Returns the leading x-coordinate of the column, in view coordinates, as specified by the given column definition.
     * If the column is not found, the total width of all visible columns is returned.
     * 
     * @param column The column.
     * @return The x-coordinate of the left edge of the column given in view coordinates.
     */
    public int getColumnStart(C column)
    {
	int pos = 0;
	// If the column is not found, the result is the total of all visible widths plus dividers.
	int count = mModel.getColumnCount();

	for (int i = 0; i < count; ++i) {
	    C col = mModel.getColumnAtIndex(i);
	    if (col == column) {
		break;
	    }
	    if (col.isVisible()) {
		pos += getColumnWidth(col) + (mShowColumnLines ? 1 : 0);
	    }
	}
	return pos;
    }

    /**
     * Returns the width of the given column. Returns the column width or, if {@link #setColumnFill(boolean)} has been
     * called with the value <code>true</code>, and the visible client area is wider than the column, it returns the
     * width of the client area.
     * 
     * @param column The column whose width is needed.
     * @return The column width.
     */
    public int getColumnWidth(@NonNull C column)
    {
	int width = column.getWidth();
	// With column fill, any visible column narrower than the client area reports the full client
	// width.
	if (mColumnFill) {
	    int total = getClientArea().width;
	    if (total > width) {
		width = total;
	    }
	}
	return width;
    }

    /**
     * Returns the configuration of the column order, current width, visibility, and sort order. The configuration can
     * be saved to persistent storage to be restored (possibly on a later invocation) using
     * {@link #applyConfig(String, boolean, boolean)}.
     * 
     * @return The configuration string.
     */
    public @NonNull String getConfig()
    {
	// The field order here must match the order applyConfig reads. One visible column with ID 3
	// and width 120, not sorted, gives the tab-separated tokens OutlineConfig1, 1, 3, true, 120,
	// -1, true.
	StringBuilder buffer = new StringBuilder();

	int count = mModel.getColumnCount();

	buffer.append(CONFIG_MARKER);
	buffer.append(CONFIG_VERSION);
	buffer.append('\t');
	buffer.append(count);

	for (int i = 0; i < count; ++i) {
	    C column = mModel.getColumnAtIndex(i);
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
     * Returns the default configuration for the outline as defined by {@link #setDefaultConfig(String)}.
     * 
     * @return The default configuration.
     * @see #setDefaultConfig(String)
     */
    public String getDefaultConfig()
    {
	// Without an explicit default, the first call captures the configuration in effect at that
	// moment and keeps returning it afterwards.
	if (mDefaultConfig == null) {
	    mDefaultConfig = getConfig();
	}
	return mDefaultConfig;
    }

    /**
     * Returns the disclosure control image for the given row.
     * 
     * @param row The row.
     * @return The constant icon to use for the row's disclosure control in this outline.
     */
    public Image getDisclosureControl(Row<C> row)
    {
	return StreamlinePlugin.getImage(row.isOpen() ? "Collapse.gif" : "Expand.gif"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the cell editor for this outline.
     * 
     * @return The cell editor for this outline, or null if there is none.
     */
    public CellEditor<C> getEditor()
    {
	return mEditor;
    }

    /**
     * Returns the header associated with this outline, or null if there is none.
     * 
     * @return The header associated with this outline, or null if there is none.
     */
    public Header<C> getHeader()
    {
	return mHeader;
    }

    /**
     * Returns the data model for the outline.
     * 
     * @return The data model for the outline.
     */
    public @NonNull OutlineModel<C> getModel()
    {
	return mModel;
    }

    /**
     * Obtains the content area of the row, which is the total area of the row in the outline including columns. The
     * bounds are in view coordinates.
     * 
     * @param row The row.
     * @return The row bounds.
     */
    public Rectangle getRowBounds(@NonNull Row<C> row)
    {
	Rectangle bounds = toVirtual(getClientArea());
	bounds.y = getRowStart(row);
	bounds.height = mModel.getRowHeight();
	return bounds;
    }

    /**
     * Returns the color to use for row dividers. Defaults to the value returned by
     * {@link Colors#getOutlineDivider()}
     * 
     * @param index The row index.
     * @return The color to use for the bottom interior border of the row given the index.
     * @see #getColumnDividerColor(int)
     */
    public Color getRowDividerColor(int index)
    {
	return Colors.getOutlineDivider();
    }

    /**
     * Obtains the content area of the row, which is the total area of the row in the outline including columns. The
     * bounds are in view coordinates.
     * 
     * @param index The zero-based index of the row in question.
     * @return The row bounds.
     */
    public Rectangle getRowIndexBounds(int index)
    {
	Rectangle bounds = toVirtual(getClientArea());
	bounds.y = getRowIndexStart(index);
	bounds.height = mModel.getRowHeight();
	return bounds;
    }

    /**
     * Computes the vertical coordinate of the top of the row given by the index.
     * 
     * @param index The index of the row.
     * @return The view coordinate for the top of the row.
     */
    public int getRowIndexStart(int index)
    {
	// Each row takes its height plus a one-pixel divider below it. With a row height of 18, row 3
	// starts at 3 * 19 = 57.
	return index * (mModel.getRowHeight() + 1);
    }

    /**
     * Computes the vertical coordinate of the top of the given row.
     * 
     * @param row The row.
     * @return The view coordinate of the given row.
     */
    public int getRowStart(@NonNull Row<C> row)
    {
	// A row not in getRows() gives index -1, which places its start one row above 0.
	return getRowIndexStart(mModel.getRows().indexOf(row));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IStructuredSelection getSelection()
    {
	return new ReadOnlyStdSelection(mModel.getSelection());
    }

    /**
     * Returns the currently selected row content as text.
     * 
     * @return The text of the currently selected rows, which includes all visible columns delimited by a tab and all
     *         rows delimited using a line separator.
     */
    public String getSelectionAsText()
    {
	String lineSeperator = System.lineSeparator();
	List<@NonNull C> columns = mModel.getColumns();
	StringBuilder buffer = new StringBuilder();

	for (Row<C> row : mModel.getSelectionAsList(false)) {

	    boolean needTab = false;

	    for (C column : columns) {
		if (column.isVisible()) {
		    if (needTab) {
			buffer.append('\t');
		    } else {
			needTab = true;
		    }
		    String text = (row.getDataAsText(column));
		    if (text != null) {
			buffer.append(text);
		    }
		}
	    }
	    // Unlike copy, every row, the last included, ends with the system line separator, and null
	    // cell text is skipped.
	    buffer.append(lineSeperator);
	}

	return buffer.toString();
    }

    /**
     * Handles any captured events for the outline.
     */
    @Override
    public void handleEvent(Event event)
    {
	super.handleEvent(event);

	switch (event.type) {

	case SWT.KeyDown:
	    handleKeyDown(event);
	    break;

	case SWT.MouseDown:
	    // The state chosen at mouse down decides how the matching mouse up is handled. MORE_UP,
	    // MORE_DOWN and CUSTOM presses never reach the normal press logic.
	    mMouseHandlingState = determineMouseState(event.x, event.y, event.stateMask);
	    if (mMouseHandlingState == MouseState.NORMAL) {
		handleMouseDown(toVirtual(new Point(event.x, event.y)), event.stateMask, event.button);
	    }
	    break;

	case SWT.MouseUp:
	    switch (mMouseHandlingState) {
	    case MORE_UP:
		scrollMoreUp();
		break;
	    case MORE_DOWN:
		scrollMoreDown();
		break;
	    case CUSTOM:
		handleCustomMouseUp(toVirtual(new Point(event.x, event.y)), event.stateMask);
		break;
	    default:
		handleMouseUp(toVirtual(new Point(event.x, event.y)), event.stateMask);
		break;
	    }
	    break;

	case SWT.MouseMove:
	case SWT.MouseEnter: {
	    if (!mIgnoreMouse) {
		checkOverCustomArea(toVirtual(new Point(event.x, event.y)), event.stateMask);
	    }
	    handleMouseMove(toVirtual(new Point(event.x, event.y)), event.stateMask);
	    break;
	}

	case SWT.MouseDoubleClick:
	    if (mMouseHandlingState == MouseState.NORMAL) {
		handleDoubleClick(toVirtual(new Point(event.x, event.y)), event.stateMask, event.button);
	    }
	    break;

	case SWT.Dispose:
	    mListeners.clear();
	    mSelectionListeners.clear();
	    mHeader = null;
	    mDefaultConfig = null;
	    mPreservedSelection = null;
	    break;

	case SWT.Selection:
	    redrawHeader();
	    break;

	case SWT.FocusIn:
	    setEditor(null);
	    repaintSelection();
	    break;

	case SWT.FocusOut:
	    repaintSelection();
	    break;

	case SWT.MouseWheel:
	    if ((event.stateMask & SWT.SHIFT) == SWT.SHIFT) {
		Point size = getSize();

		if (event.x >= 0 && event.x < size.x && event.y >= 0 && event.y < size.y) {
		    redrawHeader();
		}
	    }
	    break;

	case SWT.Traverse:
	    // doit = true lets these keys leave the canvas, for focus traversal or default buttons,
	    // instead of being swallowed.
	    switch (event.detail) {
	    case SWT.TRAVERSE_ESCAPE:
	    case SWT.TRAVERSE_RETURN:
	    case SWT.TRAVERSE_TAB_PREVIOUS:
	    case SWT.TRAVERSE_TAB_NEXT:
		event.doit = true;
		break;
	    }
	    break;
	}
    }

    /**
     * Handles mouse wheel traversal.
     */
    @Override
    public void handleMouseWheel(boolean vertical, int notches)
    {
	super.handleMouseWheel(vertical, notches);
	if (!vertical) {
	    redrawHeader();
	}
    }

    /**
     * Returns true if a drag drop receiver wants this outline to draw a drop highlight box around the outside of the
     * outline. This is not the same as the drag insertion marker, which indicates where a row being dragged will be
     * inserted if it is dropped immediately.
     * 
     * @return True if a drag drop receiver wants this outline to draw an additional drop highlight box around the
     *         outside of the outline.
     */
    public boolean hasDropHighlight()
    {
	return mDropHighlight;
    }

    /**
     * Returns true if columns are automatically filled when the outline view is wider than the column collection. Filled
     * columns are set to the total viewing width.
     * 
     * @return true if setColumnFill(true) is in effect.
     */
    public boolean isColumnFill()
    {
	return mColumnFill;
    }

    /**
     * Returns true if the user is allowed to change the width of individual columns, <code>false</code> otherwise.
     * 
     * @return <code>true</code> if the user is allowed to change the width of individual columns, <code>false</code>
     *         otherwise.
     */
    public boolean isColumnResizeAllowed()
    {
	return mAllowColumnResize;
    }

    /**
     * Returns true if drag selection is permitted in this Outline.
     * 
     * @return True if drag selection is permitted.
     */
    public boolean isDragSelectedPermitted()
    {
	return mPermitDragSelect;
    }

    /**
     * Queues the row adjustment to occur in a later cycle. It has no effect if mAllowLazyAdjust is false. Use lazy
     * adjustment when row entries may be added or removed asynchronously.
     * 
     * @see #allowLazyAdjust()
     */
    public void lazyAdjust()
    {
	// mAdjustPending merges any number of requests made before the queued run executes into a
	// single adjust.
	if (mAllowLazyAdjust && !mAdjustPending) {
	    mAdjustPending = true;
	    getDisplay().asyncExec(this);
	}
    }

    /**
     * Notifies interested listeners of selection change as defined by {@link IOutlineListener#selectionChanged(Outline)}
     * and by {@link ISelectionChangedListener#selectionChanged(SelectionChangedEvent)}.
     * <p>
     * It will not be necessary for callers to invoke this method unless particular circumstances make it difficult for
     * the selection listeners to be notified by other means.
     * </p>
     */
    public void notifyOfSelectionChange()
    {
	for (IOutlineListener<C> listener : getCurrentOutlineListeners()) {
	    listener.selectionChanged(this);
	}

	if (!mSelectionListeners.isEmpty()) {
	    final SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
	    // Listeners are iterated over a copy, so one may add or remove listeners while being
	    // notified.
	    for (final ISelectionChangedListener listener : new ArrayList<>(mSelectionListeners)) {
		listener.selectionChanged(event);
	    }

	}
    }

    /**
     * Interprets the given command action on behalf of the outline.
     * 
     * @param action The action encapsulating the command to interpret.
     * @return true if the action was interpreted, false otherwise.
     */
    public boolean obeyCommand(CommandAction action)
    {
	String command = action.getCommand();

	if (command.equals(ActionFactory.SELECT_ALL.getId())) {
	    mModel.select();
	    return true;
	} else if (command.equals(ActionFactory.COPY.getId())) {
	    copy();
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Opens all rows in the outline.
     */
    public void openAllRows()
    {
	prepareForRowStateChange();
	mModel.setAccumulateRowOpens(true);
	try {
	    for (Row<C> row : mModel.getTopLevelRows()) {
		setOpenRecursively(row, true);
	    }
	} finally {
	    mModel.setAccumulateRowOpens(false);
	    finishRowStateChange();
	}
    }

    /**
     * Opens all selected rows. This does not open rows made invisible because of closed parent rows.
     * 
     * @param all If true, all descendent rows of the selected rows are also opened.
     */
    public void openSelectedRows(final boolean all)
    {
	prepareForRowStateChange();
	if (all) {
	    mModel.setAccumulateRowOpens(true);
	}
	try {
	    if (all) {
		for (Row<C> row : mModel.getSelectionAsList(true)) {
		    setOpenRecursively(row, true);
		}
	    } else {
		for (Row<C> row : mModel.getSelectionAsList(false)) {
		    row.setOpen(true);
		}
	    }
	} finally {
	    if (all) {
		mModel.setAccumulateRowOpens(false);
	    }
	    finishRowStateChange();
	}
    }

    /**
     * Opens all unselected rows in the outline.
     */
    public void openUnselectedRows()
    {
	Set<Row<C>> exclude = getSelectedRowExclusionSet();
	prepareForRowStateChange();
	try {
	    for (Row<C> row : mModel.getTopLevelRows()) {
		open(row, exclude);
	    }
	} finally {
	    finishRowStateChange();
	}
    }

    /**
     * Returns the visible column and offset from the left edge of the column for the given x-position of the view.
     * 
     * @param x The x-position of the view, measured in view coordinates.
     * @return The ObjIntPair{Column, <em>offset</em>}, where <em>offset</em> indicates the offset from the leading edge
     *         of the column. null is returned if the point is not within a column.
     */
    public @Nullable ObjIntPair<@NonNull C> overColumnWithOffset(int x)
    {
	int pos = 0;
	int count = mModel.getColumnCount();

	for (int i = 0; i < count; ++i) {
	    C col = mModel.getColumnAtIndex(i);
	    if (col.isVisible()) {
		int base = pos;
		pos += getColumnWidth(col) + (mShowColumnLines ? 1 : 0);
		// Each column's span includes its divider pixel, so a point on a divider maps to the
		// column to its left.
		if (x >= base && x < pos) {
		    return new ObjIntPair<>(col, x - base);
		}
	    }
	}

	return null;
    }

    /**
     * Returns the index value of the column that the point intersects, or -1 if none could be found.
     * 
     * @param x The x-position of the view, measured in view coordinates.
     * @return The index value of the column that the point intersects, or -1 if none could be found.
     */
    public int overColumnIndex(int x)
    {
	int pos = 0;
	int count = mModel.getColumnCount();

	for (int i = 0; i < count; ++i) {
	    C col = mModel.getColumnAtIndex(i);
	    if (col.isVisible()) {
		pos += getColumnWidth(col) + (mShowColumnLines ? 1 : 0);
		// Only right edges are checked, so any negative x maps to the first visible column. The
		// returned index counts hidden columns too.
		if (x < pos) {
		    return i;
		}
	    }
	}

	return -1;
    }

    /**
     * Returns true if the given view coordinates intersect with the disclosure control within the primary column for
     * the given row, assuming the outline is showing indent space. False is returned if outline has been set to hide
     * the outline hierarchy.
     * 
     * @param x The x-position of the mouse, measured in view coordinates.
     * @param y The y-position of the mouse, measured in view coordinates.
     * @param column The reference column for the row in consideration.
     * @param row The row in consideration.
     * @return True if the given view coordinates intersect with the disclosure control within the primary column,
     *         false, otherwise.
     */
    public boolean overDisclosureControl(int x, int y, C column, Row<C> row)
    {
	if (showIndent() && showOutline() && column != null && row != null && row.canHaveChildren() && column.isPrimary()) {
	    // The control occupies the last indentWidth pixels of the row's indent, with both ends
	    // inclusive.
	    int right = getCellBounds(row, column).x + mModel.getIndentWidth(row, column);
	    int left = right - mModel.getIndentWidth();
	    if (x >= left && x <= right) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the row that the vertical position intersects with the row contents or sub-contents, or null if no such
     * intersection can be found.
     * 
     * @param y The y-position of the view, measured in view coordinates.
     * @return The row that the given view point intersects with the row contents or sub-contents, or null if no such
     *         intersection can be found.
     */
    public Row<C> overRow(int y)
    {
	int which = overRowIndex(y);

	if (which != -1) {
	    return mModel.getRowAtIndex(which);
	} else {
	    return null;
	}
    }

    /**
     * Returns the row that the event intersects with the row contents or sub-contents, or null if no such intersection
     * can be found, or if the event point is over some other widget displaying the event.
     * 
     * @param event The mouse event. It is presumed that the mouse event is using the coordinate system for the
     *            capturing outline widget.
     * @return The row that the mouse event intersects with the row contents or sub-contents, or null if no such
     *         intersection can be found, or if the event point is over some other widget displaying the event.
     */
    public @Nullable Row<C> overRow(MouseEvent event)
    {
	// Only events from this widget have coordinates in this outline's system.
	if (event.widget == this) {
	    return overRow(toVirtual(new Point(event.x, event.y)).y);
	} else {
	    return null;
	}
    }

    /**
     * Returns the index value of the row that the vertical position intersects with the row contents or sub-contents.
     * This method defines the vertical positions that intersect with a row. Although the content area does not include
     * the one pixel divider between rows, this method will return the index value of the row immediately above the
     * gap.
     * 
     * @param y The y-position to use as a point, measured in view coordinates.
     * @return The index of the row that the given point intersects with the row contents or sub-contents, or -1 if no
     *         such intersection can be found.
     */
    public int overRowIndex(int y)
    {
	if (y >= 0) {
	    // This is the inverse of getRowIndexStart, and the divider pixel belongs to the row above
	    // it. With a row height of 18, y = 56 gives row 2 and y = 57 gives row 3. A negative y, or
	    // a y past the last row, gives -1.
	    int which = y / (mModel.getRowHeight() + 1);

	    if (which < mModel.getRowCount()) {
		return which;
	    }
	}

	return -1;
    }

    /**
     * Forces a redraw on the outline and on the header if it isn't already. It is valid for callers to call
     * <code>redraw()</code> directly on the outline if the no part of the header is to be included in the update
     * region.
     */
    public void redrawAll()
    {
	SafeUpdate.redraw(this);
	redrawHeader();
    }

    /**
     * Forces a redraw on the header.
     */
    public void redrawHeader()
    {
	if (mHeader != null) {
	    SafeUpdate.redraw(mHeader);
	}
    }

    /**
     * Redraws the given row.
     * 
     * @param row The row to re-draw.
     */
    public void redrawRow(@NonNull Row<C> row)
    {
	redrawVirtual(getRowBounds(row));
    }

    /**
     * Removes an outline listener from this outline.
     * 
     * @param listener The listener to remove.
     */
    public void removeOutlineListener(IOutlineListener<C> listener)
    {
	mListeners.remove(listener);
    }

    /**
     * Removes the listener from the collection of listeners who will be notified when the selection changes.
     * 
     * @param listener the listener which should no longer be notified
     */
    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
	mSelectionListeners.remove(listener);
    }

    /**
     * Refreshes and displays the selection. It is only necessary for clients to call this method if selection changes
     * are made without calling {@link #redrawAll()}.
     */
    public void repaintSelection()
    {
	repaintSelectionInternal();
    }

    @Override
    public void rowsAdded(OutlineModel<C> model, Row<C>[] rows)
    {
	lazyAdjust();
    }

    @Override
    public void rowsWereRemoved(OutlineModel<C> model, Row<C>[] rows)
    {
	lazyAdjust();
    }

    @Override
    public void rowsWillBeRemoved(OutlineModel<C> model, Row<C>[] rows)
    {
	/*
	 * Ignore
	 */
    }

    /**
     * Bulk adjust all rows.
     */
    @Override
    public void run()
    {
	// The flag is cleared before adjusting, so a request made during or after this run queues a
	// fresh one. A disposed widget is skipped because the queued call can outlive it.
	mAdjustPending = false;
	if (!isDisposed()) {
	    adjust();
	}
    }

    /**
     * Scrolls the given collection of rows into view. The client area is adjusted such that all of the rows are visible
     * or, if this is not possible, the scroll operation occurs from highest to lowest row until the view is completely
     * filled.
     * 
     * @param rows The rows to scroll into view. They need not be contiguous.
     * @param verticalOnly If <code>true</code>, only vertical sliders will be adjusted.
     */
    public void scrollRowsIntoView(Collection<? extends @NonNull Row<C>> rows, boolean verticalOnly)
    {
	Rectangle clientArea = toVirtual(getClientArea());
	Rectangle bounds = null;
	for (Row<C> row : rows) {
	    Rectangle rect = new Rectangle(clientArea.x, getRowStart(row), clientArea.width, mModel.getRowHeight());
	    if (bounds == null) {
		bounds = rect;
	    } else {
		bounds.add(rect);
	    }
	    if (rect.height > clientArea.height) {
		break;
	    }
	}
	if (bounds != null && !bounds.isEmpty()) {
	    scrollRectIntoView(bounds, verticalOnly);
	}
    }

    /**
     * Scrolls the given contiguous range of rows into view. The client area is adjusted such that at least <em>first</em>
     * is visible or, if this is not possible, the scroll operation occurs from highest to lowest row until the view is
     * completely filled.
     * 
     * @param first The index of the row to start the scroll operation.
     * @param last The index of second and last row.
     * @param verticalOnly If <code>true</code>, only vertical sliders will be adjusted.
     */
    public void scrollRowsIntoView(int first, int last, boolean verticalOnly)
    {
	// A first index outside the rows is ignored silently; last is not checked.
	if (first < 0 || first > mModel.getRowCount() - 1) {
	    return;
	}

	Rectangle bounds = getRowIndexBounds(first);

	if (first != last) {
	    bounds = Geometry.union(bounds, getRowIndexBounds(last));
	}
	scrollRectIntoView(bounds, verticalOnly);
    }

    /**
     * Scrolls the current selection into view. Readjusts the horizontal and vertical sliders if necessary.
     * 
     * @param verticalOnly If <code>true</code>, only vertical sliders will be adjusted. If <code>false</code> all sliders
     *            will be adjusted. The <code>false</code> value will cause the horizontal slider to be reset or hidden if
     *            the given bounds width is less than the client area width.
     */
    public void scrollSelectionIntoView(boolean verticalOnly)
    {
	int first = mModel.getFirstSelectedRowIndex();
	if (first < 0 || first > mModel.getRowCount() - 1) {
	    return;
	}
	scrollSelectionIntoViewInternal(verticalOnly);
    }

    @Override
    public void selectionDidChange(OutlineModel<C> model)
    {
	Rectangle bounds = repaintSelectionInternal();
	// No scrolling while drag selecting, after a click, for an empty selection, or when the
	// outline lacks focus.
	if (!mDragSelectOK && !mNoScrollOnSelect && !bounds.isEmpty() && isFocusControl()) {
	    boolean needScroll = true;
	    // Probes a row DIVIDER_SLOP pixels inside the top edge of the view.
	    Point where = toVirtual(new Point(0, DIVIDER_SLOP));
	    StdSelection selection = model.getSelection();
	    int row = overRowIndex(where.y);

	    // If the rows near both the top and the bottom edges are selected, the selection already
	    // fills the view, and scrolling would only jump.
	    if (row != -1 && selection.isSelected(row)) {
		where.x = 0;
		where.y = getBounds().height - DIVIDER_SLOP;
		where = toVirtual(where);
		row = overRowIndex(where.y);
		if (row != -1) {
		    needScroll = !selection.isSelected(row);
		}
	    }

	    if (needScroll) {
		scrollRectIntoView(bounds, true);
	    }
	}
	// Listeners are notified whether or not the view scrolled.
	notifyOfSelectionChange();
    }

    @Override
    public void selectionWillChange(OutlineModel<C> model)
    {
	repaintSelectionInternal();
    }

    /**
     * Sets whether or not this Outline may have its columns resized.
     * 
     * @param allowColumnResize Whether or not this Outline may have its columns resized.
     */
    public void setAllowColumnResize(boolean allowColumnResize)
    {
	mAllowColumnResize = allowColumnResize;
    }

    /**
     * Allows or disallows lazy adjustment of rows after each row change.
     */
    public void setAllowLazyAdjust(boolean allowLazyAdjust)
    {
	mAllowLazyAdjust = allowLazyAdjust;
    }

    /**
     * Allows or disallows editing of the outline. Any current editor is removed when the setting changes.
     * 
     * @param canEdit True if editing is to be allowed.
     */
    public void setCanEdit(boolean canEdit)
    {
	if (canEdit != mCanEdit) {
	    // The editor is cleared before the flag changes, because setEditor does nothing while
	    // editing is off. Switching editing off would otherwise leave the editor in place.
	    setEditor(null);
	    mCanEdit = canEdit;
	}
    }

    /**
     * Sets the column fill option.
     * 
     * @param columnFill whether or not columns are forced to fill the table width when the table view width exceeds the
     *            sum of the column widths.
     */
    public void setColumnFill(boolean columnFill)
    {
	mColumnFill = columnFill;
    }

    /**
     * Sets the order of the columns. The columns that are referenced in the argument are brought to the left side of
     * the table as a group in the given order. All other columns follow them.
     * 
     * @param columns The columns to re-order as a group. They are re-ordered in the given sequence.
     */
    public void setColumnOrder(List<C> columns)
    {
	// The named columns come first in the given order, then the rest in their current order. The
	// list returned by getColumns is rebuilt in place.
	List<C> list = new ArrayList<>(columns);
	List<C> cols = mModel.getColumns();
	cols.removeAll(columns);
	list.addAll(cols);
	cols.clear();
	cols.addAll(list);
	redrawAll();
    }

    /**
     * Sets the default outline configuration to be used if none can later be found from the preferences. When this
     * method is not called, the default configuration becomes that of the initial configuration of columns.
     * 
     * @param defaultConfig The default configuration.
     * @see #getDefaultConfig()
     */
    public void setDefaultConfig(String defaultConfig)
    {
	mDefaultConfig = defaultConfig;
    }

    /**
     * Turns on or off a special drop highlight border for this outline. This is used by potential drop target holders
     * to indicate this an approved drop location for the drag. This is not the same as the "drag insertion marker",
     * which indicates where a row being dragged will be inserted if it is dropped immediately.
     * 
     * @param dropHighlight True to draw the drop highlight border.
     */
    public void setDropHighlight(boolean dropHighlight)
    {
	if (mDropHighlight != dropHighlight) {
	    mDropHighlight = dropHighlight;
	    redraw();
	}
    }

    /**
     * Assigns a new editor to the outline. Any previous editor will be disposed.
     * 
     * @param editor The new editor to assign.
     */
    public void setEditor(CellEditor<C> editor)
    {
	if (mCanEdit) {
	    // Listeners hear of a change only if an editor was removed or set.
	    boolean wasNull = mEditor == null;
	    if (!wasNull) {
		mEditor.dispose();
	    }
	    mEditor = editor;
	    if (mEditor != null) {
		// A new editor clears the row selection and scrolls its cell into view.
		mModel.deselect();
		scrollRectIntoView(getCellBounds(mEditor.getRow(), mEditor.getColumn()), false);
		mEditor.adjustToOutline();
	    }
	    if (!wasNull || mEditor != null) {
		notifyOfEditorChange();
	    }
	}
    }

    /**
     * Associates a header with this outline.
     * 
     * @param header The header to associate.
     */
    public void setHeader(Header<C> header)
    {
	mHeader = header;
	if (header != null) {
	    header.setOwner(this);
	}
    }

    /**
     * Sets the index of a child target that is newly established as an insertion context for a drag operation or -1 to
     * indicate that no insertion context exists. The call will result in the display of a drag insertion marker that
     * indicates where a row being dragged will be inserted if it is dropped immediately.
     * 
     * @param parentRow The parent row.
     * @param childInsertIndex The index of the child that would be occupied if dropped at that index.
     */
    public void setInsertionMarker(Row<C> parentRow, int childInsertIndex)
    {
	// Both the old and the new marker areas are redrawn; -1 on either side skips that redraw.
	final Row<C> row = mDropParentRow;
	final int index = mDropChildInsertIndex;

	mDropParentRow = parentRow;
	mDropChildInsertIndex = childInsertIndex;

	if (index != -1) {
	    redrawVirtual(getDragRowInsertionMarkerBounds(row, index));
	}
	if (mDropChildInsertIndex != -1) {
	    redrawVirtual(getDragRowInsertionMarkerBounds(mDropParentRow, mDropChildInsertIndex));
	}
    }

    /**
     * Sets whether or not drag selects are permitted in this Outline.
     * 
     * @param permitDragSelect Whether or not drag selects are permitted in this Outline.
     */
    public void setPermitDragSelect(boolean permitDragSelect)
    {
	mPermitDragSelect = permitDragSelect;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelection(ISelection selection)
    {
	if (selection instanceof ReadOnlyStdSelection) {
	    mModel.getSelection().select((ReadOnlyStdSelection)selection);
	}
    }

    /**
     * Sets the flag that controls whether or not column lines are shown.
     * 
     * @param showLines The flag that controls whether or not column lines are shown.
     */
    public void setShowColumnLines(boolean showLines)
    {
	if (mShowColumnLines != showLines) {
	    mShowColumnLines = showLines;
	    redraw();
	}
    }

    /**
     * Sets the sort order for the given column and resorts the model.
     * 
     * @param column The column.
     * @param ascending true to sort ascending on this column value.
     * @param add If true, the column is pushed onto the sort stack.
     */
    public void setSort(@NonNull C column, boolean ascending, boolean add)
    {
	final int count = mModel.getColumnCount();

	// Without add, the column becomes the only sort key at sequence 0. The others drop to -1 but
	// keep their direction.
	if (!add) {
	    for (int i = 0; i < count; ++i) {
		C col = mModel.getColumnAtIndex(i);
		if (column == col) {
		    col.setSortCriteria(0, ascending);
		} else {
		    col.setSortCriteria(-1, col.isSortAscending());
		}
	    }
	} else if (column.getSortSequence() == -1) {
	    // A column new to the sort stack gets one past the highest sequence: with 0 and 1 in use,
	    // it gets 2. A column already in the stack keeps its place and only changes direction.
	    int highest = -1;
	    for (int i = 0; i < count; ++i) {
		int sortOrder = mModel.getColumnAtIndex(i).getSortSequence();
		if (sortOrder > highest) {
		    highest = sortOrder;
		}
	    }
	    column.setSortCriteria(highest + 1, ascending);
	} else {
	    column.setSortCriteria(column.getSortSequence(), ascending);
	}

	mModel.sort();
    }

    /**
     * Returns the flag that controls whether or not column lines are shown.
     * 
     * @return The flag that controls whether or not column lines are shown.
     */
    public boolean showColumnLines()
    {
	return mShowColumnLines;
    }

    /**
     * Returns the show indent flag established by the model. If the flag is true, space is reserved for the disclosure
     * symbol and indentation hierarchy when any row has subrows.
     * 
     * @return The show indent flag.
     */
    public boolean showIndent()
    {
	return mModel.showIndent();
    }

    /**
     * Returns whether or not children of open rows should be shown.
     * 
     * @return Whether or not children of open rows should be shown.
     */
    public boolean showOutline()
    {
	return mModel.showOutline();
    }

    /**
     * Adjusts the widths of the visible columns to their preferred widths, requests a header layout and redraws the
     * outline and header.
     */
    public void sizeColumnsToFit()
    {
	Header<C> header = mHeader;
	try {
	    for (C column : mModel.getColumns()) {
		if (column.isVisible()) {
		    int width = column.getPreferredWidth(this);
		    if (width != column.getWidth()) {
			column.setWidth(width);
		    }
		}
	    }
	    if (header != null) {
		header.requestLayout();
	    }
	} finally {
	    redrawAll();
	}
    }

    @Override
    public void sortCleared(OutlineModel<C> model)
    {
	redrawHeader();
    }

    @Override
    public void sorted(OutlineModel<C> model, boolean restoring)
    {
	// A restoring sort, or an outline without focus, does not scroll.
	if (!restoring && isFocusControl()) {
	    scrollSelectionIntoView(true);
	}
	redrawAll();
    }

    /**
     * This method is called when a mouse move or enter event has occurred to indicate when the mouse pointer is over a
     * custom area. The default implementation does nothing.
     * 
     * @param where The current view position of the mouse.
     * @param stateMask The 'and' values of 1 or more constants that indicate the current state of keyboard modifiers.
     * @see MouseState#CUSTOM
     */
    protected void checkOverCustomArea(Point where, int stateMask)
    {
	/*
	 * Default implementation does nothing.
	 */
    }

    /**
     * Returns a text tip to display on hover over the current cursor location. The default method returns the tool tip
     * of the column cell under the cursor, if any. Custom outlines may provide special tips for specific areas.
     * 
     * @param where The current view position of the mouse.
     * @return The tool tip text to be displayed or null if none is to be assigned to the hover.
     */
    protected String computeTooltip(Point where)
    {
	String tip = null;
	ObjIntPair<C> columnAndOffset = overColumnWithOffset(where.x);

	if (columnAndOffset != null) {
	    C column = columnAndOffset.first;
	    Row<C> row = overRow(where.y);
	    if (row != null) {
		tip = SWTLabelFilter.filterForToolTip(column.getRowCell(row).getToolTipText(this, where, row, column));
	    }
	}

	return tip;
    }

    /**
     * Returns an enumeration value to indicate the portion of the outline being accessed.
     * 
     * @param x The x position of the mouse click.
     * @param y The y position of the mouse click.
     * @param stateMask The state mask from the mouse event.
     * @return One of the {@linkplain MouseState} enumeration values. The default implementation returns
     *         {@linkplain MouseState#MORE_UP} or {@linkplain MouseState#MORE_DOWN} if the position is over the area
     *         where the upward and downward jump notices appear, or {@linkplain MouseState#NORMAL} otherwise.
     */
    protected MouseState determineMouseState(int x, int y, int stateMask)
    {
	Point where = toVirtual(new Point(x, y));
	// The hit areas are the ones recorded by the last paint.
	if (mMoreUpArea.contains(where)) {
	    return MouseState.MORE_UP;
	}
	if (mMoreDownArea.contains(where)) {
	    return MouseState.MORE_DOWN;
	}
	return MouseState.NORMAL;
    }

    /**
     * Draws the &ldquo;more up&rdquo; or &ldquo;more down&rdquo; area that will alert the user of additional selected
     * items and provide a means to jump to them.
     * 
     * @param gc The GC to use for drawing.
     * @param up True if this should be the &ldquo;more up&rdquo; alert or <code>false</code> if it should be the "more
     *            down" alert.
     * @param amt The number of selected items.
     */
    protected void drawMore(GC gc, boolean up, int amt)
    {
	Rectangle clientArea = toVirtual(getClientAreaExcludingSliders());
	Image img = StreamlinePlugin.getImage(up ? StreamlineImages.UP_ARROW : StreamlineImages.DOWN_ARROW);
	Rectangle imgBounds = img.getBounds();
	Font font = Fonts.getSmall();
	gc.setFont(font);
	String text = MessageFormat.format(OutlineMessages.MORE, NumberUtils.format(amt));
	FontInfo fontInfo = FontInfo.get(font);
	final int fontHeight = fontInfo.getHeight();
	// Layout is margin, text, margin, image, margin. The notice is right aligned MORE_OFFSET
	// pixels inside the client area, at its top or bottom.
	int w = MORE_H_MARGIN + fontInfo.getWidth(text) + MORE_H_MARGIN + imgBounds.width + MORE_H_MARGIN;
	int x = (clientArea.x + clientArea.width) - (w + MORE_OFFSET);
	int h = MORE_V_MARGIN + Math.max(imgBounds.height, fontHeight) + MORE_V_MARGIN;
	int y = clientArea.y + (up ? MORE_OFFSET : (clientArea.height - (h + MORE_OFFSET)));
	if (up) {
	    mMoreUpArea.x = x;
	    mMoreUpArea.y = y;
	    // drawRectangle covers w + 1 by h + 1 pixels, so the hit area is one pixel larger than the
	    // filled area in each direction.
	    mMoreUpArea.width = w + 1;
	    mMoreUpArea.height = h + 1;
	} else {
	    mMoreDownArea.x = x;
	    mMoreDownArea.y = y;
	    mMoreDownArea.width = w + 1;
	    mMoreDownArea.height = h + 1;
	}
	gc.setBackground(Colors.getInfoBackground());
	gc.fillRectangle(x, y, w, h);
	gc.setForeground(Colors.getBlack());
	gc.drawRectangle(x, y, w, h);
	gc.setForeground(Colors.getInfoForeground());
	TextDrawing.drawString(gc, text, x + MORE_H_MARGIN, y + 1 + ((h - fontHeight) / 2), SWT.LEFT);
	gc.drawImage(img, x + w - (MORE_H_MARGIN + imgBounds.width), y + (h - imgBounds.height) / 2);
    }

    /**
     * Draws the background of the row. The default background is determined by the results of calling
     * {@link #getBackground(int, boolean, boolean)}.
     * 
     * @param gc The GC to use for drawing.
     * @param bounds The bounds for the background.
     * @param row The row for which background is to be drawn.
     * @param selected If true, the row is selected.
     * @param focus True if this outline has the focus.
     */
    protected void drawRowBackground(GC gc, Rectangle bounds, @NonNull Row<C> row, boolean selected, boolean focus)
    {
	gc.setBackground(getBackground(mModel.getIndexOfRow(row), selected, focus));
	gc.fillRectangle(bounds);
    }

    /**
     * This method is called when the mouse is clicked and the underlying state is {@linkplain MouseState#CUSTOM}. The
     * default implementation does nothing.
     * 
     * @param where The current view position of the mouse.
     * @param stateMask The 'and' values of 1 or more constants that indicate the current state of keyboard modifiers.
     * @see MouseState#CUSTOM
     */
    protected void handleCustomMouseUp(Point where, int stateMask)
    {
	/*
	 * Default implementation does nothing.
	 */
    }

    /**
     * Handles a key press.
     * 
     * @param event The event.
     */
    protected void handleKeyDown(Event event)
    {
	boolean doit = false;
	boolean shiftDown = (event.stateMask & SWT.SHIFT) != 0;

	switch (event.keyCode) {
	case SWT.CR:
	case SWT.KEYPAD_CR:
	case SWT.LF:
	    if (mModel.hasSelection()) {
		notifyOfOpenSelectionRequest();
	    }
	    break;
	case SWT.DEL:
	case SWT.BS:
	    if (mModel.hasSelection()) {
		notifyOfDeleteSelectionRequest();
	    }
	    break;
	case SWT.ARROW_LEFT:
	    // The left and right arrows close or open the selected rows only while the hierarchy is
	    // shown. Holding Shift extends this to all descendents.
	    if (showOutline()) {
		closeSelectedRows(shiftDown);
	    }
	    break;
	case SWT.ARROW_RIGHT:
	    if (showOutline()) {
		openSelectedRows(shiftDown);
	    }
	    break;
	case SWT.ARROW_UP:
	    keyScroll(mModel.getSelection().selectUp(shiftDown, false));
	    break;
	case SWT.ARROW_DOWN:
	    keyScroll(mModel.getSelection().selectDown(shiftDown, false));
	    break;
	case SWT.PAGE_UP:
	    // A page is the number of whole rows in the client area minus two, and never less than
	    // one. A 400-pixel area with rows of height 18 gives 400 / 19 - 2 = 19.
	    keyScroll(mModel.getSelection().selectToPageUp(Math.max(1, (getClientArea().height / (mModel.getRowHeight() + 1)) - 2), shiftDown));
	    break;
	case SWT.PAGE_DOWN:
	    keyScroll(mModel.getSelection().selectToPageDown(Math.max(1, (getClientArea().height / (mModel.getRowHeight() + 1)) - 2), shiftDown));
	    break;
	case SWT.HOME:
	    keyScroll(mModel.getSelection().selectToHome(shiftDown));
	    break;
	case SWT.END:
	    keyScroll(mModel.getSelection().selectToEnd(shiftDown));
	    break;
	default:
	    doit = true;
	    break;
	}

	// Handled keys get doit = false; any other key keeps its default processing.
	event.doit = doit;
    }

    /**
     * Scrolls the given row into view.
     * 
     * @param index The index of the row to scroll into view if not -1.
     */
    protected void keyScroll(int index)
    {
	// -1 means the selection did not move, so focus and scroll position are left alone.
	if (index != -1) {
	    setFocus();
	    scrollRectIntoView(getRowIndexBounds(index), true);
	}
    }

    /**
     * Paints the component.
     * 
     * @param gc The GC to use for drawing.
     */
    @Override
    protected void paintCanvas(GC gc)
    {
	// The editor is realigned on every paint so it follows scrolling and column changes.
	if (mEditor != null) {
	    mEditor.adjustToOutline();
	}

	boolean focus = isFocusControl();
	int rowHeight = mModel.getRowHeight();
	boolean showIndent = showIndent();
	boolean showOutline = showOutline();
	Rectangle clipBounds = gc.getClipping();
	int indentWidth;
	// A clip bottom below the last row gives -1 + 1 = 0, which the check below widens to the full
	// row count. A clip top below the last row leaves rowIndex at -1, so no rows are painted.
	int last = overRowIndex(clipBounds.y + clipBounds.height - 1) + 1;
	int rowIndex = overRowIndex(clipBounds.y);

	// The canvas is created with NO_BACKGROUND, so the clip area must be filled here before
	// anything else is drawn.
	gc.fillRectangle(clipBounds);

	if (last == 0) {
	    last = mModel.getRowCount();
	}

	if (rowIndex > -1) {
	    List<Row<C>> topLevelRows = mModel.getTopLevelRows();
	    Row<C> lastTopParent = topLevelRows.get(topLevelRows.size() - 1);
	    Row<C> firstRow = mModel.getRowAtIndex(0);

	    indentWidth = mModel.getIndentWidth();

	    int top = getRowIndexBounds(rowIndex).y;
	    for (; rowIndex < last; ++rowIndex) {
		Row<C> row = mModel.getRowAtIndex(rowIndex);
		boolean rowSelected = mModel.isRowSelected(row);
		Rectangle colBounds = new Rectangle(0, top, 0, rowHeight);
		int shift = 0;

		gc.setForeground(getRowDividerColor(rowIndex));
		// The divider line is drawn on the pixel just below the row's content.
		gc.drawLine(clipBounds.x, top + rowHeight, clipBounds.x + clipBounds.width, top + rowHeight);

		for (C col : mModel.getColumns()) {
		    if (col.isVisible()) {
			colBounds.width = getColumnWidth(col);

			if (clipBounds.intersects(colBounds)) {
			    drawRowBackground(gc, colBounds, row, rowSelected, focus);

			    if (showIndent && col.isPrimary()) {
				int depth = row.getDepth();
				// The primary column's bounds are shifted right by the row's indent while drawing.
				// They are restored after drawRowCell, so the next column still starts at the
				// right x.
				shift = mModel.getIndentWidth(row, col);
				colBounds.x += shift;
				colBounds.width -= shift;

				if (showOutline) {
				    Image image = getDisclosureControl(row);
				    Rectangle imageBounds = image.getBounds();
				    // Centres the disclosure image in the indent slot just left of the content.
				    // With an indent width of 15 and a 9-pixel image, the image starts (15 - 9) /
				    // 2 + 9 = 12 pixels left of the content.
				    int disclosureLeft = colBounds.x - (((indentWidth - imageBounds.width) / 2) + imageBounds.width);
				    int x = disclosureLeft + (imageBounds.width / 2);
				    int y = colBounds.y + (colBounds.height / 2);

				    gc.setForeground(Colors.getOutlineHierarchy());
				    gc.drawLine(x, y, colBounds.x - 1, y);
				    x += (indentWidth);
				    int lastY = y;
				    y = colBounds.y + colBounds.height;
				    Row<C> parent = row.getParent();
				    Row<C> child = row;
				    // Walks from the row up through its ancestors, one indent step further left
				    // each time. It draws a vertical connector at every level whose row still has
				    // later siblings. At the row's own level, a last child's line stops at the
				    // row's middle to form a corner. The line of the very first row starts at its
				    // middle.
				    for (int i = 0; i <= depth; ++i) {
					int yend = y;
					boolean isLastChild = false;
					x -= indentWidth;
					if (parent != null) {
					    isLastChild = parent.getChild(parent.getChildCount() - 1) == child;
					    child = parent;
					    parent = parent.getParent();
					} else {
					    isLastChild = lastTopParent == child;
					}
					if (isLastChild) {
					    if (i != 0) {
						continue;
					    }
					    yend = lastY;
					}
					int ys = colBounds.y;
					if (firstRow == row) {
					    ys += colBounds.height / 2;
					}
					gc.drawLine(x, ys, x, yend);
				    }

				    if (row.canHaveChildren()) {
					gc.drawImage(image, disclosureLeft, colBounds.y + (colBounds.height - imageBounds.height) / 2);
				    }
				}
			    }

			    col.drawRowCell(gc, colBounds, row, rowSelected, focus);

			    if (showIndent && col.isPrimary()) {
				colBounds.x -= shift;
				colBounds.width += shift;
			    }
			}
			colBounds.x += colBounds.width + (mShowColumnLines ? 1 : 0);
		    }
		}

		// Fills the part of the row to the right of the last visible column.
		if (clipBounds.x + clipBounds.width > colBounds.x) {
		    /*
		     * If right side of outline (more) is showing, ensure background is drawn
		     */
		    drawRowBackground(gc, new Rectangle(colBounds.x, colBounds.y, clipBounds.x + clipBounds.width - colBounds.x,
			    colBounds.height), row, rowSelected, focus);
		}
		top += rowHeight + 1;
	    }
	}

	drawColumnDividers(gc, clipBounds);

	if (mDropChildInsertIndex != -1) {
	    drawDragRowInsertionMarker(gc, mDropParentRow, mDropChildInsertIndex);
	}

	Rectangle bounds = toVirtual(getClientArea());
	// The highlight is two nested one-pixel rectangles. The bounds are shrunk for the inner one
	// and then restored, because the "more" checks below still read them.
	if (mDropHighlight) {
	    gc.setForeground(Colors.getSelection(true));
	    gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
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

	StdSelection selection = mModel.getSelection();
	// Counts the selected rows above the first and below the last visible row. A zero width on a
	// hit area makes determineMouseState ignore it until drawMore sets it again.
	if (!selection.isEmpty()) {
	    rowIndex = overRowIndex(bounds.y);
	    int remaining = rowIndex > -1 ? selection.getCountOfSelectedIndexesBefore(rowIndex) : 0;
	    if (remaining > 0) {
		drawMore(gc, true, remaining);
	    } else {
		mMoreUpArea.width = 0;
	    }
	    rowIndex = overRowIndex(bounds.y + bounds.height);
	    remaining = rowIndex > -1 ? selection.getCountOfSelectedIndexesAfter(rowIndex) : 0;
	    if (remaining > 0) {
		drawMore(gc, false, remaining);
	    } else {
		mMoreDownArea.width = 0;
	    }
	} else {
	    mMoreUpArea.width = 0;
	    mMoreDownArea.width = 0;
	}
    }

    /**
     * Redraws the selected rows that overlap the visible band. Returns the union of the bounds of
     * all selected rows walked, each including its divider pixel.
     */
    protected Rectangle repaintSelectionInternal()
    {
	Rectangle area = toVirtual(getClientArea());
	int top = area.y;
	int max = area.height;
	int bottom = area.y + max;
	StdSelection selection = mModel.getSelection();
	int index = selection.firstSelectedIndex();
	area.y = 0;
	area.height = 0;
	Rectangle bounds = new Rectangle(area.x, 0, area.width, mModel.getRowHeight() + 1);

	for (; index != -1; index = selection.nextSelectedIndex(index + 1)) {
	    bounds.y = getRowIndexStart(index);
	    if (bounds.y + bounds.height >= top && bounds.y < bottom) {
		redrawVirtual(bounds);
	    }
	    area = Geometry.union(area, bounds);
	    // Once a row lies below the view and the union is already taller than the view, further
	    // rows cannot change how selectionDidChange scrolls, so the walk stops.
	    if (bounds.y > bottom && area.height > max) {
		break;
	    }
	}

	// The "more" notices show selection counts, so they are redrawn on every selection change.
	if (mMoreUpArea.width > 0) {
	    redrawVirtual(mMoreUpArea);
	}
	if (mMoreDownArea.width > 0) {
	    redrawVirtual(mMoreDownArea);
	}

	return area;
    }

    /**
     * Draws the column dividers for the entire list including display area that would be below the last row of the
     * outline.
     * 
     * @param gc The GC used for drawing.
     * @param bounds The rectangle describing the part of the UI to repaint.
     */
    private void drawColumnDividers(GC gc, Rectangle bounds)
    {
	if (mShowColumnLines) {
	    final int y = bounds.y;
	    final int bottom = y + bounds.height;
	    final int right = bounds.x + bounds.width;
	    int x = 0;

	    for (C col : mModel.getColumns()) {
		if (col.isVisible()) {
		    // Each divider sits on the pixel right after a visible column's width, and the next
		    // column starts one pixel later. Drawing stops once past the right edge of the repaint
		    // area.
		    x += getColumnWidth(col);
		    if (x >= bounds.x) {
			gc.setForeground(getColumnDividerColor(col.getID()));
			gc.drawLine(x, y, x, bottom);
		    }
		    ++x;
		}
		if (x >= right) {
		    return;
		}
	    }
	}
    }

    private void drawDragRowInsertionMarker(GC gc, Row<C> parent, int insertAtIndex)
    {
	Rectangle bounds = getDragRowInsertionMarkerBounds(parent, insertAtIndex);

	/*
	 * Draw inter-row marks first
	 */
	gc.setForeground(Colors.getRed());
	int x1 = bounds.x;
	int x2 = x1 + bounds.width;
	int y1 = (bounds.y + (bounds.height / 2)) - 1;

	// Three pixel rows centred on the middle of the band.
	for (int i = 0; i < 3; ++i) {
	    gc.drawLine(x1, y1, x2, y1);
	    ++y1;
	}

	/*
	 * Draw nested sunken triangle marks second
	 */
	gc.setForeground(Colors.getDarkRed());
	x1 = getDragRowInsertionMarkerIndent(parent, insertAtIndex);
	y1 = bounds.y;
	int y2 = y1 + bounds.height;
	// The triangle narrows by one pixel from each end per column. An 11-pixel band gives 6 dark
	// red columns; the yellow inner triangle, inset by one column and two pixels, gets 4.
	int max = (bounds.height / 2) + 1;

	for (int i = 0; i < max; ++i) {
	    gc.drawLine(x1 + i, y1 + i, x1 + i, y2 - (1 + i));
	}

	++x1;
	y1 += 2;
	y2 -= 2;
	max -= 2;
	gc.setForeground(Colors.getYellow());

	for (int i = 0; i < max; ++i) {
	    gc.drawLine(x1 + i, y1 + i, x1 + i, y2 - (1 + i));
	}
    }

    private void finishMouseHandling()
    {
	mNoScrollOnSelect = false;
	mDragSelectOK = false;
	mPreservedSelection = null;
	// A selection deferred at mouse down is applied now. This is skipped when a cell handler or a
	// drag owned the mouse, or when a column resize was in progress.
	if (!mIgnoreMouse && mSelectOnMouseUp != -1 && !(mAllowColumnResize && mResizeColumn != -1)) {
	    mModel.select(mSelectOnMouseUp, false);
	    mSelectOnMouseUp = -1;
	}
	// Mouse tracking is re-enabled only if a cell handler or drag start disabled it.
	if (mIgnoreMouse) {
	    enableMouseTracking();
	}
	mIgnoreMouse = false;
	mCellMouseHandler = null;
	mResizeColumn = -1;
    }

    private void finishRowStateChange()
    {
	// Every prepareForRowStateChange is paired with this call in a finally block, so redraw is
	// restored even if a row operation throws. Lazy adjustment is switched back on regardless of
	// its earlier setting.
	adjust();
	setAllowLazyAdjust(true);
	Header<C> header = getHeader();
	if (header != null) {
	    header.pack();
	    header.redraw();
	}
	setRedraw(true);
    }

    /**
     * Converts a parent and a child position into a flat row index. With no parent,
     * childInsertIndex counts top-level rows: the result is the flat index of that top-level row,
     * or the end when it is past the last one. A closed or childless parent puts the insertion right after
     * itself. A position past the last child puts it after that child's whole subtree.
     */
    private int getAbsoluteInsertionIndex(@Nullable Row<C> parent, int childInsertIndex)
    {
	int count, insertAt;

	if (parent == null) {
	    count = mModel.getRowCount();
	    List<Row<C>> topRows = mModel.getTopLevelRows();
	    insertAt = childInsertIndex < topRows.size() ? mModel.getIndexOfRow(topRows.get(childInsertIndex)) : count;

	    while (insertAt < count && mModel.getRowAtIndex(insertAt).getParent() != null) {
		++insertAt;
	    }
	} else {
	    int i = parent.getChildCount();
	    if (i == 0 || !parent.isOpen()) {
		insertAt = mModel.getIndexOfRow(parent) + 1;
	    } else if (childInsertIndex < i) {
		insertAt = mModel.getIndexOfRow(NullChecking.neverNull(parent.getChild(childInsertIndex)));
	    } else {
		@NonNull
                Row<C> row = NullChecking.neverNull(parent.getChild(i - 1));
		count = mModel.getRowCount();
		insertAt = mModel.getIndexOfRow(row) + 1;
		while (insertAt < count && mModel.getRowAtIndex(insertAt).isDescendentOf(row)) {
		    ++insertAt;
		}
	    }
	}

	return insertAt;
    }

    private IOutlineListener<C>[] getCurrentOutlineListeners()
    {
	// A snapshot array, so listeners may add or remove themselves during notification.
	return mListeners.toArray(new IOutlineListener[0]);
    }

    /**
     * Returns the bounds for the drag insertion marker if it has a value other than -1.
     * 
     * @param parent The designated parent for the drop.
     * @param insertAtIndex The index within the child collection of the parent where the dragged item would be inserted
     *            if the drop occurred at this moment.
     * @return The bounds for the drag insertion marker.
     */
    private Rectangle getDragRowInsertionMarkerBounds(Row<C> parent, int insertAtIndex)
    {
	final int rowCount = mModel.getRowCount();
	Rectangle bounds;

	// A negative index or an empty outline gives an empty rectangle at the origin, before the
	// padding below.
	if (insertAtIndex < 0 || rowCount == 0) {
	    bounds = new Rectangle(0, 0, 0, 0);
	} else {
	    int insertAt = getAbsoluteInsertionIndex(parent, insertAtIndex);

	    if (insertAt < rowCount) {
		/*
		 * Draw marker just above the row occupying the target insertion location
		 */
		bounds = getRowBounds(mModel.getRowAtIndex(insertAt));
		// Except at row 0, the marker moves up onto the divider pixel of the row above.
		if (insertAt != 0) {
		    --bounds.y;
		}
	    } else {
		/*
		 * Draw marker just below the last row in the outline.
		 */
		bounds = getRowBounds(mModel.getRowAtIndex(rowCount - 1));
		bounds.y += bounds.height;
	    }
	}

	/*
	 * Ensure some padding above and below the area covered by this bounds.
	 */
	bounds.y -= 5;
	// Together with the 5-pixel shift above, this makes an 11-pixel band centred on the row
	// boundary. Inserting at row 4 with rows of height 18 gives a boundary at 75 and a band from
	// 70 to 80.
	bounds.height = 11;

	return bounds;
    }

    /**
     * Returns one of the x-position indent values for the marker, depending upon whether the outline is showing
     * indentation and outline disclosure symbols and on the depth of the parent.
     * 
     * @param parent The designated parent for the drop.
     * @param insertAtIndex The index within the child collection of the parent where the dragged item would be inserted
     *            if the drop occurred at this moment.
     * @return The suggested x-position for the left-most x-position of the row marker.
     */
    private int getDragRowInsertionMarkerIndent(Row<C> parent, int insertAtIndex)
    {
	int rowCount;
	int indent;
	C primary;

	// There is no indent when indentation is hidden, the index is negative, or there are no rows.
	// Otherwise the indent is the primary column's start, plus one indent width for the disclosure
	// slot when the outline is shown, plus one per parent level. A parent at depth 1 with an
	// indent width of 15 adds 30.
	if (!mModel.showIndent() || insertAtIndex < 0 || (rowCount = mModel.getRowCount()) <= 0) {
	    indent = 0;
	} else {
	    primary = getPrimaryColumn();
	    indent = getColumnStart(primary);
	    if (mModel.showOutline()) {
		indent += mModel.getIndentWidth();
	    }
	    if (parent != null) {
		indent += mModel.getIndentWidth() * (1 + parent.getDepth());
	    }
	}
	return indent;
    }

    private C getPrimaryColumn()
    {
	// Falls back to the first column when none is primary. An empty column list throws here.
	C primary = mModel.getColumns().get(0);
	if (!primary.isPrimary()) {
	    for (C column : mModel.getColumns()) {
		if (column.isPrimary()) {
		    primary = column;
		    break;
		}
	    }
	}
	return primary;
    }

    private Set<Row<C>> getSelectedRowExclusionSet()
    {
	// Collects the selected rows and all their ancestors. The "unselected rows" operations leave
	// these untouched, so closing never hides a selected row.
	Set<Row<C>> exclude = new HashSet<>();

	for (Row<C> row : mModel.getSelectionAsList()) {
	    exclude.add(row);
	    for (Row<C> parent = row.getParent(); parent != null; parent = parent.getParent()) {
		exclude.add(parent);
	    }
	}
	return exclude;
    }

    private void handleDoubleClick(Point where, int stateMask, int button)
    {
	if (!mIgnoreMouse) {
	    if (mAllowColumnResize && mResizeColumn != -1) {
		// Double-clicking a divider restores the default preferred width. The max width is lifted
		// while that width is applied, then restored.
		C column = mModel.getColumns().get(mResizeColumn);
		int maxWidth = column.getMaxWidth();
		column.setNoMaxWidth();
		column.setPreferredWidth(column.getDefaultPreferredWidth());
		column.setWidth(column.getPreferredWidth(this));
		column.setMaxWidth(maxWidth);
		adjustScrollBarsForContent();
		redrawAll();
	    } else {
		Row<C> row = overRow(where.y);
		if (row != null) {
		    ObjIntPair<C> columnAndOffset = overColumnWithOffset(where.x);
		    if (columnAndOffset != null) {
			C column = columnAndOffset.first;
			ICell<C> cell = column.getRowCell(row);
			if (cell instanceof ICellMouseHandler<C>) {
			    /*
			     * Repackage in local variable to satisfy static analysis
			     */
			    final ICellMouseHandler<C> cmh = (ICellMouseHandler<C>)cell;
			    mCellMouseHandler = cmh;
			    if (mCellMouseHandler.handleCellMouseDoubleClick(this, where, stateMask, button, row, column)) {
				mIgnoreMouse = true;
				disableMouseTracking();
				return;
			    }
			    mCellMouseHandler = null;
			}
		    }
		    // A double click on a selected row, away from the disclosure control, asks listeners
		    // to open the selection. On the control itself, the mouse down has already toggled the
		    // row.
		    if (columnAndOffset == null || !overDisclosureControl(where.x, where.y, columnAndOffset.first, row)) {
			if (mModel.isRowSelected(row)) {
			    notifyOfOpenSelectionRequest();
			    finishMouseHandling();
			}
		    }
		}
	    }
	}
    }

    private void handleMouseDown(Point where, int stateMask, int button)
    {
	int method;
	int rowIndexHit;
	C column;
	Row<C> row;
	Rectangle bounds;
	ICell<C> cell;

	if (mEditor != null) {
	    // An open editor is committed and removed first, so a click anywhere ends editing.
	    mEditor.commit(false);
	}
	setEditor(null);
	setFocus();
	mSelectOnMouseUp = -1;

	ObjIntPair<C> columnAndOffset = overColumnWithOffset(where.x);
	row = overRow(where.y);

	// Remembered for dragStart. A press on an already selected row may start drag and drop; a
	// press elsewhere starts a drag selection.
	mWasSelectedBeforeDrag = row != null ? mModel.isRowSelected(row) : false;

	if (button == 1) {
	    /*
	     * Do not alter selection. Only handle disclosure control.
	     */
	    if (columnAndOffset != null && row != null) {
		column = columnAndOffset.first;
		// A click on the disclosure control toggles the row and returns without changing the
		// selection. Only the indent part of the cell is redrawn.
		if (overDisclosureControl(where.x, where.y, column, row)) {
		    bounds = getCellBounds(row, column);
		    bounds.width = mModel.getIndentWidth(row, column);
		    redrawVirtual(bounds);
		    row.setOpen(!row.isOpen());
		    return;
		}
	    }

	    if (mAllowColumnResize) {
		// A press on a column divider starts a resize. The press x and the current width become
		// the baseline for handleMouseMove.
		mResizeColumn = overColumnDivider(where.x);
		if (mResizeColumn != -1) {
		    mResizeColumnBaseline = where.x;
		    mResizeColumnSize = getColumnWidth(mModel.getColumns().get(mResizeColumn));
		    return;
		}
	    }
	}

	if (columnAndOffset != null && row != null) {
	    column = columnAndOffset.first;
	    cell = column.getRowCell(row);
	    if (cell instanceof ICellMouseHandler<?>) {
		/*
		 * Repackage in local variable to satisfy static analysis
		 */
		@SuppressWarnings("unchecked")
                final ICellMouseHandler<C> cmh = (ICellMouseHandler<C>)cell;
		mCellMouseHandler = cmh;
		// A cell handler that returns true takes over the gesture. Mouse tracking is disabled, and
		// later moves go to the handler until mouse up or cellMouseHandlingFinished.
		if (mCellMouseHandler.handleCellMouseDown(this, where, stateMask, button, row, column)) {
		    mIgnoreMouse = true;
		    disableMouseTracking();
		    return;
		}
		mCellMouseHandler = null;
	    }
	}

	// Bit 1 asks selectByMouse to extend the selection (Shift). Bit 2 asks it to toggle (the
	// platform command key), and is honoured only for the left button.
	method = 0;

	rowIndexHit = overRowIndex(where.y);

	if ((stateMask & SWT.SHIFT) != 0) {
	    method |= 1;
	}

	if (button == 1 && (stateMask & WorkspaceUtils.getCommandKey()) != 0) {
	    method |= 2;
	}

	// Suppresses the scroll in selectionDidChange for a selection made by clicking, so the view
	// does not jump under the pointer.
	mNoScrollOnSelect = true;
	// selectByMouse may return a row index whose selection waits until mouse up, where
	// finishMouseHandling applies it. Other buttons never defer a selection.
	mSelectOnMouseUp = mModel.getSelection().selectByMouse(rowIndexHit, method);

	if (button != 1) {
	    mSelectOnMouseUp = -1;
	}

	// The start point and time feed the drag threshold in handleMouseMove.
	mDragSelectOK = mPermitDragSelect && button == 1;
	if (mDragSelectOK) {
	    mInitialMouseY = where.y;
	    mInitialMouseTime = System.currentTimeMillis();
	}
    }

    private void handleMouseMove(Point where, int stateMask)
    {
	// While a cell handler or a drag owns the mouse, moves skip the cursor, resize and tool tip
	// work below.
	if (mIgnoreMouse) {
	    if (mCellMouseHandler != null) {
		mCellMouseHandler.handleCellMouseMove(this, where, stateMask);
	    }
	} else {
	    // Holding the command key suppresses drag selection for that move.
	    if (mDragSelectOK && (stateMask & WorkspaceUtils.getCommandKey()) == 0) {
		if (mInitialMouseTime != 0) {
		    // Movement of under 4 pixels within 250 ms of the press still counts as a click. Once
		    // this is exceeded, the time is zeroed and the check is not repeated for this press.
		    if (Math.abs(mInitialMouseY - where.y) < 4 && System.currentTimeMillis() - mInitialMouseTime < 250) {
			return;
		    }
		    mInitialMouseTime = 0;
		}

		// A snapshot of the selection at drag start, with notifications off, is taken once per
		// drag. Each move rebuilds the selection from it, so rows the pointer leaves again drop
		// out.
		if (mPreservedSelection == null) {
		    mPreservedSelection = new StdSelection(mModel.getSelection());
		    mPreservedSelection.setNotify(false);
		}
		StdSelection newSel = new StdSelection(mPreservedSelection);
		int line = overRowIndex(where.y);
		// Dragging above the rows selects to the first row; dragging below them selects to the
		// last.
		if (line == -1) {
		    line = where.y < 0 ? 0 : mModel.getRowCount() - 1;
		}
		// Method 1 extends from the anchor as Shift does. The returned index replaces any pending
		// mouse-up selection.
		mSelectOnMouseUp = newSel.selectByMouse(line, 1);

		mModel.getSelection().select(newSel);
	    } else if (mAllowColumnResize && (mResizeColumn != -1 || overColumnDivider(where.x) != -1)) {
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		if (mResizeColumn != -1) {
		    // The width follows the pointer from the baseline, with a floor of 10 pixels. From a
		    // baseline at x = 200 and a width of 80, x = 150 gives 30 and x = 100 gives 10. The
		    // preferred width is set too, so sizeColumnsToFit keeps the chosen size.
		    int size = Math.max(mResizeColumnSize + where.x - mResizeColumnBaseline, 10);
		    C column = mModel.getColumns().get(mResizeColumn);
		    column.setPreferredWidth(size);
		    column.setWidth(size);
		    adjustScrollBarsForContent();
		    redrawAll();
		}
	    } else {
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
	    }

	    String tip = computeTooltip(where);
	    String oldTip = getToolTipText();

	    // The tool tip is only reassigned when its text changes; two nulls or equal strings count
	    // as unchanged.
	    if (tip == null ? oldTip != null : !tip.equals(oldTip)) {
		setToolTipText(tip);
	    }
	}
    }

    private void handleMouseUp(Point where, int stateMask)
    {
	// Captured first because finishMouseHandling clears mCellMouseHandler. The handler still
	// receives the mouse up, after the outline state has been reset.
	ICellMouseHandler<C> handler = mCellMouseHandler;
	Rectangle bounds = getBounds();

	// With drag selection not permitted, a release outside getBounds() leaves the mouse state as
	// it is.
	if (mPermitDragSelect || bounds.contains(where)) {
	    finishMouseHandling();

	    if (handler != null) {
		/*
		 * Re-signal cell that mouse activity has ceased and update the view.
		 */
		handler.handleCellMouseUp(this, where, stateMask);
	    }
	}
    }

    private boolean hasClosedState(Row<C> row, Set<Row<C>> exclude)
    {
	// Stops at the first closed row without looking inside it; an open row is searched through its
	// children.
	if (!row.canHaveChildren() || exclude.contains(row)) {
	    return false;
	}

	if (!row.isOpen()) {
	    return true;
	}

	int count = row.getChildCount();
	for (int i = 0; i < count; ++i) {
	    if (hasClosedState(row.getChild(i), exclude)) {
		return true;
	    }
	}

	return false;
    }

    private boolean hasOpenState(Row<C> row, Set<Row<C>> exclude)
    {
	// A closed row is still searched, so an open row hidden under a closed ancestor counts as
	// closable.
	if (!row.canHaveChildren() || exclude.contains(row)) {
	    return false;
	}

	if (row.isOpen()) {
	    return true;
	}

	int count = row.getChildCount();
	for (int i = 0; i < count; ++i) {
	    if (hasOpenState(row.getChild(i), exclude)) {
		return true;
	    }
	}

	return false;
    }

    private void notifyOfDeleteSelectionRequest()
    {
	for (IOutlineListener<C> listener : getCurrentOutlineListeners()) {
	    listener.deleteSelectionRequested(this);
	}
    }

    private void notifyOfEditorChange()
    {
	for (IOutlineListener<C> listener : getCurrentOutlineListeners()) {
	    listener.editorChanged(this);
	}
    }

    private void notifyOfOpenSelectionRequest()
    {
	for (IOutlineListener<C> listener : getCurrentOutlineListeners()) {
	    listener.openSelectionRequested(this);
	}
    }

    private void open(Row<C> row, Set<Row<C>> exclude)
    {
	// An excluded row is skipped together with its entire subtree.
	if (!row.canHaveChildren() || exclude.contains(row)) {
	    return;
	}

	row.setOpen(true);

	int count = row.getChildCount();
	for (int i = 0; i < count; ++i) {
	    open(row.getChild(i), exclude);
	}
    }

    private void prepareForRowStateChange()
    {
	// Redraw is suspended and lazy adjustment blocked while many rows open or close, each of which
	// may report row changes. finishRowStateChange then does one adjust instead of one per change.
	setRedraw(false);
	setAllowLazyAdjust(false);
    }

    private void scrollMoreDown()
    {
	StdSelection selection = mModel.getSelection();

	if (!selection.isEmpty()) {
	    Rectangle bounds = toVirtual(getClientArea());
	    int max = getClientArea().height / (mModel.getRowHeight() + 1);
	    // Starts at the first selected row below the view and extends downward while the rows stay
	    // within one view height of it.
	    int first = selection.nextSelectedIndex(overRowIndex(bounds.y + bounds.height) + 1);
	    int last = first;

	    int index = first;

	    for (;;) {
		if ((index = selection.nextSelectedIndex(index + 1)) == -1 || (index - first) > max) {
		    break;
		}
		last = index;
	    }

	    bounds = getRowIndexBounds(first);
	    bounds = bounds.union(getRowIndexBounds(last));
	    scrollRectIntoView(bounds, true);
	}
    }

    private void scrollMoreUp()
    {
	StdSelection selection = mModel.getSelection();

	if (!selection.isEmpty()) {
	    int first = overRowIndex(toVirtual(getClientArea()).y);
	    int index = -1;
	    TIntArrayList list = new TIntArrayList();

	    for (;;) {
		// Collects, in ascending order, the selected indexes above the first visible row.
		if ((index = selection.nextSelectedIndex(index + 1)) == -1 || index >= first) {
		    break;
		}
		list.add(index);
	    }

	    // Scrolls to the nearest selected row above the view, then extends upward over earlier
	    // selected rows while the range still fits in one view. With 20 visible rows and selected
	    // rows 3, 10 and 40 above the view, only row 40 is shown, since 40 - 10 exceeds 20.
	    int max = getClientArea().height / (mModel.getRowHeight() + 1);
	    int last = list.size() - 1;
	    int rangeEnd = list.get(last--);
	    int rangeStart = rangeEnd;

	    first = rangeStart;

	    while (last >= 0) {
		first = list.get(last--);
		if ((rangeEnd - first) > max) {
		    break;
		}
		rangeStart = first;
	    }

	    Rectangle bounds = getRowIndexBounds(rangeStart);
	    bounds = bounds.union(getRowIndexBounds(rangeEnd));
	    scrollRectIntoView(bounds, true);
	}
    }

    private void scrollSelectionIntoViewInternal(boolean verticalOnly)
    {
	StdSelection selection = mModel.getSelection();
	int first = selection.nextSelectedIndex(0);
	int max = mModel.getRowCount() - 1;

	if (first == -1 || first > max) {
	    return;
	}

	Rectangle bounds = getRowIndexBounds(first);
	int tmp = first;
	int last;

	// Finds the last selected index within the row count. The span from the first to the last
	// selected row is then scrolled into view.
	do {
	    last = tmp;
	} while ((tmp = selection.nextSelectedIndex(last + 1)) != -1 && tmp <= max);

	if (first != last) {
	    bounds = Geometry.union(bounds, getRowIndexBounds(last));
	}

	scrollRectIntoView(bounds, verticalOnly);
    }

    /**
     * Returns an integer &gt;=0 if the given x position is over the divider to the right of a visible column in the
     * outline, or -1 otherwise.
     * 
     * @param x The x position of the mouse.
     * @return The index of the column whose right divider is under the given x position, or -1 otherwise.
     */
    int overColumnDivider(int x)
    {
	// Without column lines there are no dividers, so dragging cannot resize a column.
	if (mShowColumnLines) {
	    int pos = 0;
	    int count = mModel.getColumnCount();

	    for (int i = 0; i < count; ++i) {
		C col = mModel.getColumnAtIndex(i);
		if (col.isVisible()) {
		    pos += getColumnWidth(col) + 1;
		    // The hot zone spans 4 pixels on either side of pos, which is one past the divider
		    // pixel. The result indexes the model's column list, hidden columns included, as
		    // mResizeColumn expects.
		    if (x > pos - DIVIDER_SLOP && x < pos + DIVIDER_SLOP) {
			return i;
		    }
		}
	    }

	    return -1;
	} else {
	    return -1;
	}
    }

    void setOpenRecursively(Row<C> row, boolean open)
    {
	row.setOpen(open);
	if (row.hasChildren()) {
	    for (Row<C> child : NullChecking.neverNull(row.getChildren())) {
		setOpenRecursively(child, open);
	    }
	}
    }
}
