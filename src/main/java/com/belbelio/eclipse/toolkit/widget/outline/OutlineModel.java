package com.belbelio.eclipse.toolkit.widget.outline;

/**
 * The columns, rows and selection of a non-generic {@link Outline}.
 */
public class OutlineModel extends com.belbelio.streamline.widget.outline.OutlineModel<Column>
{
    @Override
    public Row getRowAtIndex(int _index)
    {
        return (Row) super.getRowAtIndex(_index);
    }

    @Override
    public Row getFirstSelectedRow()
    {
        return (Row) super.getFirstSelectedRow();
    }
}
