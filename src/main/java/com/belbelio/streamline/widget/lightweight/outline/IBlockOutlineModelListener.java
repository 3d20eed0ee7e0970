package com.belbelio.streamline.widget.lightweight.outline;

/**
 * Hears changes of a {@link BlockOutlineModel}'s rows, selection and sort.
 */
public interface IBlockOutlineModelListener
{
    void rowsAdded(BlockOutlineModel _model, BlockRow[] _rows);

    void rowsWillBeRemoved(BlockOutlineModel _model, BlockRow[] _rows);

    void rowsWereRemoved(BlockOutlineModel _model, BlockRow[] _rows);

    void selectionWillChange(BlockOutlineModel _model);

    void selectionDidChange(BlockOutlineModel _model);

    /**
     * @param _restoring true when the sort comes from a saved configuration rather than the user
     */
    void sorted(BlockOutlineModel _model, boolean _restoring);

    void sortCleared(BlockOutlineModel _model);
}
