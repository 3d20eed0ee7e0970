package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Row;

/**
 * A report outline row over one model object; each column's {@link IColumnEnum} reads its values
 * from the object.
 */
public class ReportRow<T> extends Row<EnumColumn<T>>
{
    private final T mModelObject;

    public ReportRow(T _modelObject)
    {
        mModelObject = _modelObject;
    }

    public T getModelObject()
    {
        return mModelObject;
    }

    @Override
    public String getDataAsText(EnumColumn<T> _column)
    {
        return _column.getColumnEnum().getDataAsText(this);
    }

    @Override
    public long getDataAsLong(EnumColumn<T> _column)
    {
        return _column.getColumnEnum().getDataAsLong(this);
    }

    @Override
    public double getDataAsDouble(EnumColumn<T> _column)
    {
        return _column.getColumnEnum().getDataAsDouble(this);
    }

    /**
     * Report rows show their model object; nothing is edited in them.
     */
    @Override
    public void setData(EnumColumn<T> _column, Object _data)
    {
    }
}
