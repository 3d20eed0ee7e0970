package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.widget.selection.IStdSelectionOwner;
import com.belbelio.streamline.widget.selection.StdSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data behind a {@link BlockOutline}: its columns, its top-level rows, the rows currently shown
 * (top-level rows plus the descendants of open rows, in display order) and the selection of shown
 * rows.
 */
public class BlockOutlineModel implements IStdSelectionOwner
{
    private final List<BlockColumn> mColumns = new ArrayList<>();
    private final List<BlockRow> mTopLevelRows = new ArrayList<>();
    private final List<BlockRow> mRows = new ArrayList<>();
    private final Map<BlockRow, Integer> mRowIndexes = new HashMap<>();
    private boolean mRowIndexesValid;
    private final List<IBlockOutlineModelListener> mListeners = new ArrayList<>();
    private final StdSelection mSelection = new StdSelection(this);
    private int mRowHeight;
    private int mIndentWidth;
    private boolean mShowIndent = true;
    private boolean mShowOutline = true;
    private boolean mAccumulateRowOpens;
    private boolean mRowOpensPending;

    public void addListener(IBlockOutlineModelListener _listener)
    {
        if (!mListeners.contains(_listener))
        {
            mListeners.add(_listener);
        }
    }

    // Columns

    /**
     * @return the live list of columns, hidden ones included, in display order
     */
    public List<BlockColumn> getColumns()
    {
        return mColumns;
    }

    public int getColumnCount()
    {
        return mColumns.size();
    }

    public BlockColumn getColumnAtIndex(int _index)
    {
        return mColumns.get(_index);
    }

    /**
     * @return the column with the given ID, or null
     */
    public BlockColumn getColumnWithID(int _id)
    {
        for (BlockColumn column : mColumns)
        {
            if (column.getID() == _id)
            {
                return column;
            }
        }
        return null;
    }

    public void addColumn(BlockColumn _column)
    {
        addColumn(mColumns.size(), _column);
    }

    public void addColumn(int _index, BlockColumn _column)
    {
        mColumns.add(_index, _column);
    }

    public void removeColumn(BlockColumn _column)
    {
        mColumns.remove(_column);
    }

    // Appearance

    public int getRowHeight()
    {
        return mRowHeight;
    }

    public void setRowHeight(int _height)
    {
        mRowHeight = _height;
    }

    public int getIndentWidth()
    {
        return mIndentWidth;
    }

    public void setIndentWidth(int _width)
    {
        mIndentWidth = _width;
    }

    /**
     * @return the space left of the content of _row in _column: only the primary column is
     *         indented, by one step per level, plus one step for the disclosure control when the
     *         outline is shown
     */
    public int getIndentWidth(BlockRow _row, BlockColumn _column)
    {
        if (!mShowIndent || !_column.isPrimary())
        {
            return 0;
        }
        return mIndentWidth * (_row.getDepth() + (mShowOutline ? 1 : 0));
    }

    public boolean showIndent()
    {
        return mShowIndent;
    }

    public void setShowIndent(boolean _showIndent)
    {
        mShowIndent = _showIndent;
    }

    public boolean showOutline()
    {
        return mShowOutline;
    }

    public void setShowOutline(boolean _showOutline)
    {
        mShowOutline = _showOutline;
    }

    // Rows

    /**
     * @return the rows currently shown, in display order
     */
    public List<BlockRow> getRows()
    {
        return mRows;
    }

    public List<BlockRow> getTopLevelRows()
    {
        return mTopLevelRows;
    }

    public int getRowCount()
    {
        return mRows.size();
    }

    public BlockRow getRowAtIndex(int _index)
    {
        return mRows.get(_index);
    }

    /**
     * @return the display index of _row, or -1 when it is not shown
     */
    public int getIndexOfRow(BlockRow _row)
    {
        if (!mRowIndexesValid)
        {
            mRowIndexes.clear();
            for (int i = 0; i < mRows.size(); i++)
            {
                mRowIndexes.put(mRows.get(i), Integer.valueOf(i));
            }
            mRowIndexesValid = true;
        }
        Integer index = mRowIndexes.get(_row);
        return index == null ? -1 : index.intValue();
    }

    public void addRow(BlockRow _row)
    {
        addRow(_row, false);
    }

    /**
     * Appends a row to the shown rows; one without a parent becomes a top-level row.
     *
     * @param _withDisclosedChildren also show the descendants that its open state discloses
     */
    public void addRow(BlockRow _row, boolean _withDisclosedChildren)
    {
        List<BlockRow> added = new ArrayList<>();
        _row.setOwner(this);
        if (_row.getParent() == null)
        {
            mTopLevelRows.add(_row);
        }
        added.add(_row);
        if (_withDisclosedChildren)
        {
            collectDisclosed(_row, added);
        }
        mRows.addAll(added);
        rowsChanged();
        notifyRowsAdded(added.toArray(new BlockRow[added.size()]));
    }

    public void removeAllRows()
    {
        BlockRow[] rows = mRows.toArray(new BlockRow[mRows.size()]);
        notifyRowsWillBeRemoved(rows);
        mRows.clear();
        mTopLevelRows.clear();
        rowsChanged();
        mSelection.deselect();
        notifyRowsWereRemoved(rows);
    }

    /**
     * While set, rows opened or closed only mark the shown rows stale; clearing it rebuilds them
     * once.
     */
    public void setAccumulateRowOpens(boolean _accumulate)
    {
        mAccumulateRowOpens = _accumulate;
        if (!_accumulate && mRowOpensPending)
        {
            mRowOpensPending = false;
            rebuildShownRows(true);
        }
    }

    /**
     * Called by a row whose open state changed: shows or hides its descendants.
     */
    void rowOpenStateChanged(BlockRow _row)
    {
        if (mAccumulateRowOpens)
        {
            mRowOpensPending = true;
            return;
        }
        int index = getIndexOfRow(_row);
        if (index < 0)
        {
            return;
        }
        List<BlockRow> selected = getSelectionAsList();
        if (_row.isOpen())
        {
            List<BlockRow> added = new ArrayList<>();
            collectDisclosed(_row, added);
            if (added.isEmpty())
            {
                return;
            }
            // Children added to the model explicitly may already be shown.
            added.removeIf(row -> getIndexOfRow(row) >= 0);
            mRows.addAll(index + 1, added);
            rowsChanged();
            restoreSelection(selected);
            notifyRowsAdded(added.toArray(new BlockRow[added.size()]));
        }
        else
        {
            int end = index + 1;
            while (end < mRows.size() && mRows.get(end).isDescendentOf(_row))
            {
                end++;
            }
            if (end == index + 1)
            {
                return;
            }
            List<BlockRow> hidden = new ArrayList<>(mRows.subList(index + 1, end));
            BlockRow[] rows = hidden.toArray(new BlockRow[hidden.size()]);
            notifyRowsWillBeRemoved(rows);
            mRows.subList(index + 1, end).clear();
            rowsChanged();
            restoreSelection(selected);
            notifyRowsWereRemoved(rows);
        }
    }

    /**
     * Adds the descendants of _row that are shown while it is open.
     */
    private void collectDisclosed(BlockRow _row, List<BlockRow> _into)
    {
        if (_row.isOpen())
        {
            for (int i = 0; i < _row.getChildCount(); i++)
            {
                BlockRow child = _row.getChild(i);
                _into.add(child);
                collectDisclosed(child, _into);
            }
        }
    }

    /**
     * Rebuilds the shown rows from the top-level rows and their open states.
     */
    private void rebuildShownRows(boolean _notify)
    {
        List<BlockRow> selected = getSelectionAsList();
        BlockRow[] old = mRows.toArray(new BlockRow[mRows.size()]);
        if (_notify)
        {
            notifyRowsWillBeRemoved(old);
        }
        mRows.clear();
        for (BlockRow row : mTopLevelRows)
        {
            mRows.add(row);
            collectDisclosed(row, mRows);
        }
        rowsChanged();
        restoreSelection(selected);
        if (_notify)
        {
            notifyRowsWereRemoved(old);
            notifyRowsAdded(mRows.toArray(new BlockRow[mRows.size()]));
        }
    }

    private void rowsChanged()
    {
        mRowIndexesValid = false;
        boolean notify = mSelection.canNotify();
        mSelection.setNotify(false);
        mSelection.setSize(mRows.size());
        mSelection.setNotify(notify);
    }

    /**
     * Selects the given rows again after the shown rows moved, telling listeners only if the
     * selection changed.
     */
    private void restoreSelection(List<BlockRow> _rows)
    {
        StdSelection selection = new StdSelection(mSelection);
        selection.setNotify(false);
        selection.deselect();
        for (BlockRow row : _rows)
        {
            int index = getIndexOfRow(row);
            if (index >= 0)
            {
                selection.select(index, true);
            }
        }
        mSelection.select(selection);
    }

    // Sorting

    /**
     * Sorts the top-level rows, and the children of every row, by the columns' sort criteria.
     */
    public void sort()
    {
        List<BlockColumn> columns = new ArrayList<>(mColumns);
        BlockRowSorter.sort(columns, mTopLevelRows);
        for (BlockRow row : mTopLevelRows)
        {
            sortChildren(columns, row);
        }
        rebuildShownRows(false);
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.sorted(this, false);
        }
    }

    private void sortChildren(List<BlockColumn> _columns, BlockRow _row)
    {
        List<BlockRow> children = _row.getChildren();
        if (children != null && !children.isEmpty())
        {
            BlockRowSorter.sort(_columns, children);
            for (BlockRow child : children)
            {
                sortChildren(_columns, child);
            }
        }
    }

    /**
     * Clears every column's sort criteria without telling listeners.
     *
     * @return true when some column was sorting
     */
    public boolean clearSortWithoutNotify()
    {
        boolean cleared = false;
        for (BlockColumn column : mColumns)
        {
            if (column.getSortSequence() != -1)
            {
                column.setSortCriteria(-1, column.isSortAscending());
                cleared = true;
            }
        }
        return cleared;
    }

    public void notifyOfSortCleared()
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.sortCleared(this);
        }
    }

    // Selection

    public StdSelection getSelection()
    {
        return mSelection;
    }

    public boolean hasSelection()
    {
        return !mSelection.isEmpty();
    }

    public boolean isRowSelected(BlockRow _row)
    {
        return mSelection.isSelected(getIndexOfRow(_row));
    }

    public int getFirstSelectedRowIndex()
    {
        return mSelection.firstSelectedIndex();
    }

    /**
     * @return the selected rows in display order
     */
    public List<BlockRow> getSelectionAsList()
    {
        return getSelectionAsList(false);
    }

    /**
     * @param _topMostOnly leave out selected rows that lie below another selected row
     * @return the selected rows in display order
     */
    public List<BlockRow> getSelectionAsList(boolean _topMostOnly)
    {
        List<BlockRow> list = new ArrayList<>();
        for (int i = mSelection.firstSelectedIndex(); i >= 0; i = mSelection.nextSelectedIndex(i + 1))
        {
            BlockRow row = mRows.get(i);
            if (_topMostOnly)
            {
                boolean below = false;
                for (BlockRow parent = row.getParent(); parent != null && !below; parent = parent.getParent())
                {
                    below = isRowSelected(parent);
                }
                if (below)
                {
                    continue;
                }
            }
            list.add(row);
        }
        return list;
    }

    /** Selects every shown row. */
    public void select()
    {
        mSelection.select();
    }

    public void select(int _index, boolean _add)
    {
        mSelection.select(_index, _add);
    }

    /**
     * Selects the rows that are shown among _rows, adding to the selection when _add is set.
     */
    public void select(Collection<? extends BlockRow> _rows, boolean _add)
    {
        StdSelection selection = new StdSelection(mSelection);
        selection.setNotify(false);
        if (!_add)
        {
            selection.deselect();
        }
        for (BlockRow row : _rows)
        {
            int index = getIndexOfRow(row);
            if (index >= 0)
            {
                selection.select(index, true);
            }
        }
        mSelection.select(selection);
    }

    public void deselect()
    {
        mSelection.deselect();
    }

    @Override
    public void selectionAboutToChange()
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.selectionWillChange(this);
        }
    }

    @Override
    public void selectionDidChange()
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.selectionDidChange(this);
        }
    }

    @Override
    public BlockRow getSelectableObjectAtIndex(int _index)
    {
        return _index >= 0 && _index < mRows.size() ? mRows.get(_index) : null;
    }

    private void notifyRowsAdded(BlockRow[] _rows)
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.rowsAdded(this, _rows);
        }
    }

    private void notifyRowsWillBeRemoved(BlockRow[] _rows)
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.rowsWillBeRemoved(this, _rows);
        }
    }

    private void notifyRowsWereRemoved(BlockRow[] _rows)
    {
        for (IBlockOutlineModelListener listener : new ArrayList<>(mListeners))
        {
            listener.rowsWereRemoved(this, _rows);
        }
    }
}
