package com.belbelio.streamline.widget.outline;

/**
 * Hears changes of an {@link OutlineModel}'s rows, selection and sort.
 *
 * @param <C> the column type
 */
public interface IOutlineModelListener<C extends Column<C>>
{
    void rowsAdded(OutlineModel<C> _model, Row<C>[] _rows);

    void rowsWillBeRemoved(OutlineModel<C> _model, Row<C>[] _rows);

    void rowsWereRemoved(OutlineModel<C> _model, Row<C>[] _rows);

    void selectionWillChange(OutlineModel<C> _model);

    void selectionDidChange(OutlineModel<C> _model);

    /**
     * @param _restoring true when the sort comes from a saved configuration rather than the user
     */
    void sorted(OutlineModel<C> _model, boolean _restoring);

    void sortCleared(OutlineModel<C> _model);
}
