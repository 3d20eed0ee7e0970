/*
 * Adapts the generic model listener to the non-generic OutlineModel and Row types. Every default
 * callback casts the model to OutlineModel and passes it to the abstract method of the same name.
 * Callbacks that carry rows first copy them through toRows into a new Row array. Implementers
 * therefore see only the non-generic types, and a model or row of another class makes a cast throw
 * ClassCastException.
 */
package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.streamline.widget.outline.IOutlineModelListener;

/**
 * Hears an {@link OutlineModel}'s row, selection and sort changes.
 */
public interface OutlineModelListener extends IOutlineModelListener<Column>
{
    /**
     * The row arrays passed to these methods are fresh copies made by toRows, so writing into them
     * leaves the notifier's array unchanged.
     */
    void rowsAdded(OutlineModel _model, Row[] _rows);

    void rowsWillBeRemoved(OutlineModel _model, Row[] _rows);

    void rowsWereRemoved(OutlineModel _model, Row[] _rows);

    void selectionWillChange(OutlineModel _model);

    void selectionDidChange(OutlineModel _model);

    void sorted(OutlineModel _model, boolean _restoring);

    void sortCleared(OutlineModel _model);

    /**
     * A new Row[] is built and filled one element at a time, since the incoming array's runtime
     * type need not be Row[]. An empty input gives an empty array.
     */
    private static Row[] toRows(com.belbelio.streamline.widget.outline.Row<Column>[] _rows)
    {
        Row[] rows = new Row[_rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = (Row) _rows[i];
        }
        return rows;
    }

    @Override
    default void rowsAdded(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model,
            com.belbelio.streamline.widget.outline.Row<Column>[] _rows)
    {
        rowsAdded((OutlineModel) _model, toRows(_rows));
    }

    @Override
    default void rowsWillBeRemoved(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model,
            com.belbelio.streamline.widget.outline.Row<Column>[] _rows)
    {
        rowsWillBeRemoved((OutlineModel) _model, toRows(_rows));
    }

    @Override
    default void rowsWereRemoved(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model,
            com.belbelio.streamline.widget.outline.Row<Column>[] _rows)
    {
        rowsWereRemoved((OutlineModel) _model, toRows(_rows));
    }

    @Override
    default void selectionWillChange(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model)
    {
        selectionWillChange((OutlineModel) _model);
    }

    @Override
    default void selectionDidChange(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model)
    {
        selectionDidChange((OutlineModel) _model);
    }

    @Override
    default void sorted(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model, boolean _restoring)
    {
        sorted((OutlineModel) _model, _restoring);
    }

    @Override
    default void sortCleared(com.belbelio.streamline.widget.outline.OutlineModel<Column> _model)
    {
        sortCleared((OutlineModel) _model);
    }
}
