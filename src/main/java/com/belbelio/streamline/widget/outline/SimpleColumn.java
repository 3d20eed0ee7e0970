package com.belbelio.streamline.widget.outline;

import org.eclipse.swt.SWT;

/**
 * A column that stands alone, given its title and cell directly.
 */
public class SimpleColumn extends Column<SimpleColumn>
{
    /**
     * A column whose rows show left-aligned text, sorted as text.
     */
    public SimpleColumn(int _id, String _name)
    {
        this(_id, _name, (String) null);
    }

    public SimpleColumn(int _id, String _name, String _toolTip)
    {
        super(_id, _name, _toolTip, new TextCell<SimpleColumn>(SWT.LEFT, IColumnCompareType.<SimpleColumn> TEXT()));
    }

    public SimpleColumn(int _id, String _name, ICell<SimpleColumn> _rowCell)
    {
        super(_id, _name, null, _rowCell);
    }
}
