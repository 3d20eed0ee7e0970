package com.belbelio.eclipse.toolkit.widget.outline;

/**
 * A row of the non-generic outline. Its rows give text; the numeric value of a cell is read off
 * that text, and rows are not edited.
 */
public abstract class Row extends com.belbelio.streamline.widget.outline.Row<Column>
{
    @Override
    public Row getParent()
    {
        return (Row) super.getParent();
    }

    @Override
    public Row getChild(int _index)
    {
        return (Row) super.getChild(_index);
    }

    @Override
    public long getDataAsLong(Column _column)
    {
        return Math.round(getDataAsDouble(_column));
    }

    @Override
    public double getDataAsDouble(Column _column)
    {
        String text = getDataAsText(_column);
        if (text == null)
        {
            return 0;
        }
        StringBuilder number = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (Character.isDigit(c) || c == '.' || (c == '-' && number.length() == 0))
            {
                number.append(c);
            }
            else if (c != ',' && number.length() > 0)
            {
                break;
            }
        }
        try
        {
            return Double.parseDouble(number.toString());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public void setData(Column _column, Object _data)
    {
    }
}
