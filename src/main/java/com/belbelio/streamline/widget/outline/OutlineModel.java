package com.belbelio.streamline.widget.outline;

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
 * The data behind an {@link Outline}: its columns, its top-level rows, the rows currently shown
 * (top-level rows plus the descendants of open rows, in display order) and the selection of shown
 * rows.
 *
 * @param <C> the column type
 */
public class OutlineModel<C extends Column<C>> implements IStdSelectionOwner
{
    private final List<C> mColumns = new ArrayList<>();
    private final List<Row<C>> mTopLevelRows = new ArrayList<>();
    private final List<Row<C>> mRows = new ArrayList<>();
    private final Map<Row<C>, Integer> mRowIndexes = new HashMap<>();
    private boolean mRowIndexesValid;
    private final List<IOutlineModelListener<C>> mListeners = new ArrayList<>();
    private final StdSelection mSelection = new StdSelection(this);
    private int mRowHeight;
    private int mIndentWidth;
    private boolean mShowIndent = true;
    private boolean mShowOutline = true;
    private boolean mAccumulateRowOpens;
    private boolean mRowOpensPending;
    private boolean mExporting;
    private Object mUserRef;

    public void addListener(IOutlineModelListener<C> _listener)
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
    public List<C> getColumns()
    {
        return mColumns;
    }

    public int getColumnCount()
    {
        return mColumns.size();
    }

    public int getVisibleColumnCount()
    {
        int count = 0;
        for (C column : mColumns)
        {
            if (column.isVisible())
            {
                count++;
            }
        }
        return count;
    }

    public C getColumnAtIndex(int _index)
    {
        return mColumns.get(_index);
    }

    /**
     * @return the column with the given ID, or null
     */
    public C getColumnWithID(int _id)
    {
        for (C column : mColumns)
        {
            if (column.getID() == _id)
            {
                return column;
            }
        }
        return null;
    }

    public void addColumn(C _column)
    {
        addColumn(mColumns.size(), _column);
    }

    public void addColumn(int _index, C _column)
    {
        _column.setOwner(this);
        mColumns.add(_index, _column);
    }

    public void removeColumn(C _column)
    {
        mColumns.remove(_column);
    }

    public void removeAllColumns()
    {
        mColumns.clear();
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
    public int getIndentWidth(Row<C> _row, C _column)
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

    public Object getUserRef()
    {
        return mUserRef;
    }

    public void setUserRef(Object _userRef)
    {
        mUserRef = _userRef;
    }

    /**
     * @return true while the rows are being written out by an export
     */
    public boolean isExporting()
    {
        return mExporting;
    }

    public void setExporting(boolean _exporting)
    {
        mExporting = _exporting;
    }

    // Rows

    /**
     * @return the rows currently shown, in display order
     */
    public List<Row<C>> getRows()
    {
        return mRows;
    }

    public List<Row<C>> getTopLevelRows()
    {
        return mTopLevelRows;
    }

    public int getRowCount()
    {
        return mRows.size();
    }

    public Row<C> getRowAtIndex(int _index)
    {
        return mRows.get(_index);
    }

    /**
     * @return the display index of _row, or -1 when it is not shown
     */
    public int getIndexOfRow(Row<C> _row)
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

    /**
     * @return the number of rows in the whole tree, shown or not
     */
    public int getRecursiveRowCount()
    {
        int count = 0;
        for (Row<C> row : mTopLevelRows)
        {
            count += countRecursive(row);
        }
        return count;
    }

    private int countRecursive(Row<C> _row)
    {
        int count = 1;
        for (int i = 0; i < _row.getChildCount(); i++)
        {
            count += countRecursive(_row.getChild(i));
        }
        return count;
    }

    public void addRow(Row<C> _row)
    {
        addRow(_row, false);
    }

    /**
     * Appends a row to the shown rows; one without a parent becomes a top-level row.
     *
     * @param _withDisclosedChildren also show the descendants that its open state discloses
     */
    @SuppressWarnings("unchecked")
    public void addRow(Row<C> _row, boolean _withDisclosedChildren)
    {
        List<Row<C>> added = new ArrayList<>();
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
        notifyRowsAdded(added.toArray(new Row[added.size()]));
    }

    /**
     * Appends rows that have no children to show, with a single notification.
     */
    @SuppressWarnings("unchecked")
    public void addNonHierarchicalRowsFast(Collection<? extends Row<C>> _rows)
    {
        for (Row<C> row : _rows)
        {
            row.setOwner(this);
            if (row.getParent() == null)
            {
                mTopLevelRows.add(row);
            }
        }
        mRows.addAll(_rows);
        rowsChanged();
        notifyRowsAdded(_rows.toArray(new Row[_rows.size()]));
    }

    /**
     * Removes the rows, and their descendants, from the model.
     */
    @SuppressWarnings("unchecked")
    public void removeRows(Collection<? extends Row<C>> _rows)
    {
        Set<Row<C>> removed = new HashSet<>(_rows);
        List<Row<C>> shown = new ArrayList<>();
        for (Row<C> row : mRows)
        {
            if (removed.contains(row) || isBelowAny(row, removed))
            {
                shown.add(row);
            }
        }
        Row<C>[] rows = shown.toArray(new Row[shown.size()]);
        List<Row<C>> selected = getSelectionAsList();
        notifyRowsWillBeRemoved(rows);
        mRows.removeAll(shown);
        mTopLevelRows.removeAll(removed);
        for (Row<C> row : removed)
        {
            if (row.getParent() != null)
            {
                row.getParent().removeChild(row);
            }
        }
        rowsChanged();
        restoreSelection(selected);
        notifyRowsWereRemoved(rows);
    }

    private static <C extends Column<C>> boolean isBelowAny(Row<C> _row, Set<Row<C>> _rows)
    {
        for (Row<C> parent = _row.getParent(); parent != null; parent = parent.getParent())
        {
            if (_rows.contains(parent))
            {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public void removeAllRows()
    {
        Row<C>[] rows = mRows.toArray(new Row[mRows.size()]);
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
    @SuppressWarnings("unchecked")
    void rowOpenStateChanged(Row<C> _row)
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
        List<Row<C>> selected = getSelectionAsList();
        if (_row.isOpen())
        {
            List<Row<C>> added = new ArrayList<>();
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
            notifyRowsAdded(added.toArray(new Row[added.size()]));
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
            List<Row<C>> hidden = new ArrayList<>(mRows.subList(index + 1, end));
            Row<C>[] rows = hidden.toArray(new Row[hidden.size()]);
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
    private void collectDisclosed(Row<C> _row, List<Row<C>> _into)
    {
        if (_row.isOpen())
        {
            for (int i = 0; i < _row.getChildCount(); i++)
            {
                Row<C> child = _row.getChild(i);
                _into.add(child);
                collectDisclosed(child, _into);
            }
        }
    }

    /**
     * Rebuilds the shown rows from the top-level rows and their open states.
     */
    @SuppressWarnings("unchecked")
    private void rebuildShownRows(boolean _notify)
    {
        List<Row<C>> selected = getSelectionAsList();
        Row<C>[] old = mRows.toArray(new Row[mRows.size()]);
        if (_notify)
        {
            notifyRowsWillBeRemoved(old);
        }
        mRows.clear();
        for (Row<C> row : mTopLevelRows)
        {
            mRows.add(row);
            collectDisclosed(row, mRows);
        }
        rowsChanged();
        restoreSelection(selected);
        if (_notify)
        {
            notifyRowsWereRemoved(old);
            notifyRowsAdded(mRows.toArray(new Row[mRows.size()]));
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
    private void restoreSelection(List<Row<C>> _rows)
    {
        StdSelection selection = new StdSelection(mSelection);
        selection.setNotify(false);
        selection.deselect();
        for (Row<C> row : _rows)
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
        List<C> columns = new ArrayList<>(mColumns);
        RowSorter.sort(columns, mTopLevelRows);
        for (Row<C> row : mTopLevelRows)
        {
            sortChildren(columns, row);
        }
        rebuildShownRows(false);
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.sorted(this, false);
        }
    }

    private void sortChildren(List<C> _columns, Row<C> _row)
    {
        List<Row<C>> children = _row.getChildren();
        if (children != null && !children.isEmpty())
        {
            RowSorter.sort(_columns, children);
            for (Row<C> child : children)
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
        for (C column : mColumns)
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
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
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

    public int getSelectionCount()
    {
        return mSelection.size();
    }

    public boolean isRowSelected(Row<C> _row)
    {
        return mSelection.isSelected(getIndexOfRow(_row));
    }

    public int getFirstSelectedRowIndex()
    {
        return mSelection.firstSelectedIndex();
    }

    /**
     * @return the first selected row, or null
     */
    public Row<C> getFirstSelectedRow()
    {
        int index = mSelection.firstSelectedIndex();
        return index < 0 ? null : mRows.get(index);
    }

    /**
     * @return the selected rows in display order
     */
    public List<Row<C>> getSelectionAsList()
    {
        return getSelectionAsList(false);
    }

    /**
     * @param _topMostOnly leave out selected rows that lie below another selected row
     * @return the selected rows in display order
     */
    public List<Row<C>> getSelectionAsList(boolean _topMostOnly)
    {
        List<Row<C>> list = new ArrayList<>();
        for (int i = mSelection.firstSelectedIndex(); i >= 0; i = mSelection.nextSelectedIndex(i + 1))
        {
            Row<C> row = mRows.get(i);
            if (_topMostOnly)
            {
                boolean below = false;
                for (Row<C> parent = row.getParent(); parent != null && !below; parent = parent.getParent())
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
     * Selects _row if it is shown, adding to the selection when _add is set.
     */
    public void select(Row<C> _row, boolean _add)
    {
        select(java.util.Collections.singletonList(_row), _add);
    }

    /**
     * Selects the rows that are shown among _rows, adding to the selection when _add is set.
     */
    public void select(Collection<? extends Row<C>> _rows, boolean _add)
    {
        StdSelection selection = new StdSelection(mSelection);
        selection.setNotify(false);
        if (!_add)
        {
            selection.deselect();
        }
        for (Row<C> row : _rows)
        {
            int index = getIndexOfRow(row);
            if (index >= 0)
            {
                selection.select(index, true);
            }
        }
        mSelection.select(selection);
    }

    /**
     * Selects the rows at the given display indexes, adding to the selection when _add is set.
     */
    public void select(int[] _indexes, boolean _add)
    {
        StdSelection selection = new StdSelection(mSelection);
        selection.setNotify(false);
        if (!_add)
        {
            selection.deselect();
        }
        for (int index : _indexes)
        {
            selection.select(index, true);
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
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.selectionWillChange(this);
        }
    }

    @Override
    public void selectionDidChange()
    {
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.selectionDidChange(this);
        }
    }

    @Override
    public Row<C> getSelectableObjectAtIndex(int _index)
    {
        return _index >= 0 && _index < mRows.size() ? mRows.get(_index) : null;
    }

    private void notifyRowsAdded(Row<C>[] _rows)
    {
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.rowsAdded(this, _rows);
        }
    }

    private void notifyRowsWillBeRemoved(Row<C>[] _rows)
    {
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.rowsWillBeRemoved(this, _rows);
        }
    }

    private void notifyRowsWereRemoved(Row<C>[] _rows)
    {
        for (IOutlineModelListener<C> listener : new ArrayList<>(mListeners))
        {
            listener.rowsWereRemoved(this, _rows);
        }
    }
}
