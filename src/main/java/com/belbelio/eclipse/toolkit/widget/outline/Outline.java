package com.belbelio.eclipse.toolkit.widget.outline;

import org.eclipse.swt.widgets.Composite;

/**
 * An outline over an {@link OutlineModel} of {@link Column}s and {@link Row}s.
 */
public class Outline extends com.belbelio.streamline.widget.outline.Outline<Column>
{
    /**
     * @param _border whether the outline draws a border
     */
    public Outline(Composite _parent, OutlineModel _model, boolean _border)
    {
        super(_parent, _model, _border, _model.showIndent());
    }

    @Override
    public Row overRow(int _y)
    {
        return (Row) super.overRow(_y);
    }

    @Override
    public OutlineModel getModel()
    {
        return (OutlineModel) super.getModel();
    }
}
