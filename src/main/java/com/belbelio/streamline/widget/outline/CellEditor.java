package com.belbelio.streamline.widget.outline;

/**
 * Edits the cell of one row and column in place. The outline keeps it aligned with the cell,
 * commits it when the user clicks elsewhere and disposes it when it is replaced.
 *
 * @param <C> the column type
 */
public abstract class CellEditor<C extends Column<C>>
{
    private final Outline<C> mOutline;
    private final Row<C> mRow;
    private final C mColumn;

    protected CellEditor(Outline<C> _outline, Row<C> _row, C _column)
    {
        mOutline = _outline;
        mRow = _row;
        mColumn = _column;
    }

    protected Outline<C> getOutline()
    {
        return mOutline;
    }

    public Row<C> getRow()
    {
        return mRow;
    }

    public C getColumn()
    {
        return mColumn;
    }

    /**
     * Moves the editor over the cell's current bounds.
     */
    public abstract void adjustToOutline();

    /**
     * Stores the edited value in the row.
     *
     * @param _keepEditing true when the editor stays open afterwards
     */
    public abstract void commit(boolean _keepEditing);

    public abstract void dispose();
}
