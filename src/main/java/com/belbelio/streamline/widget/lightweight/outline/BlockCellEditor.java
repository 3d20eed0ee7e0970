package com.belbelio.streamline.widget.lightweight.outline;

/**
 * Edits the cell of one row and column in place. The outline keeps it aligned with the cell,
 * commits it when the user clicks elsewhere and disposes it when it is replaced.
 */
public abstract class BlockCellEditor
{
    private final BlockOutline mOutline;
    private final BlockRow mRow;
    private final BlockColumn mColumn;

    protected BlockCellEditor(BlockOutline _outline, BlockRow _row, BlockColumn _column)
    {
        mOutline = _outline;
        mRow = _row;
        mColumn = _column;
    }

    protected BlockOutline getOutline()
    {
        return mOutline;
    }

    public BlockRow getRow()
    {
        return mRow;
    }

    public BlockColumn getColumn()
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
