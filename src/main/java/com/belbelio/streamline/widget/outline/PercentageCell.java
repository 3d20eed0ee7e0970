package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;

import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a percentage as a bar filling that share of the cell, with the figure right-aligned over
 * it; optionally with the value the percentage stands for before it.
 *
 * @param <C> the column type
 */
public abstract class PercentageCell<C extends Column<C>> implements ICell<C>
{
    private static final int H_MARGIN = 3;
    private static final int V_MARGIN = 2;
    /** The widest figure drawn. */
    private static final String WIDEST_PERCENTAGE = "100.00%"; //$NON-NLS-1$
    /** A value as wide as most the cell shows. */
    private static final String WIDE_VALUE = "9,999,999,999 "; //$NON-NLS-1$

    /**
     * @return the percentage, 0 to 100, shown for _row
     */
    protected abstract double getPercentage(Row<C> _row, C _column);

    protected abstract Font getFont();

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, Row<C> _row, C _column, boolean _selected, boolean _active)
    {
        drawPercentage(_gc, getFont(), _bounds, getPercentage(_row, _column), false, _selected, _active);
    }

    @Override
    public Point getPreferredSize(Row<C> _row, C _column)
    {
        return new Point(getMinimumContentWidth(getFont(), false), FontInfo.get(getFont()).getHeight() + 2 * V_MARGIN);
    }

    @Override
    public String getToolTipText(Outline<C> _outline, Point _where, Row<C> _row, C _column)
    {
        return null;
    }

    @Override
    public int compare(C _column, Row<C> _one, Row<C> _two)
    {
        return Double.compare(getPercentage(_one, _column), getPercentage(_two, _column));
    }

    /**
     * @param _withValue include room for the value drawn before the percentage
     * @return the width needed for the text, without the bar
     */
    public static int getMinimumContentWidth(Font _font, boolean _withValue)
    {
        FontInfo info = FontInfo.get(_font);
        return info.getWidth(WIDEST_PERCENTAGE) + (_withValue ? info.getWidth(WIDE_VALUE) : 0) + 2 * H_MARGIN;
    }

    private static String formatPercentage(double _percentage)
    {
        return String.format("%.2f%%", Double.valueOf(_percentage)); //$NON-NLS-1$
    }

    /**
     * @param _textOnly draw the figure without the bar
     */
    public static void drawPercentage(GC _gc, Font _font, Rectangle _bounds, double _percentage, boolean _textOnly,
            boolean _selected, boolean _active)
    {
        draw(_gc, _font, _bounds, formatPercentage(_percentage), _percentage, _textOnly, _selected, _active);
    }

    /**
     * Draws the value and, after it, its percentage, over the bar for the percentage.
     */
    public static void drawValueAndPercentage(GC _gc, Font _font, Rectangle _bounds, long _value, double _percentage,
            boolean _textOnly, boolean _selected, boolean _active)
    {
        String text = NumberFormat.getIntegerInstance().format(_value) + " (" + formatPercentage(_percentage) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        draw(_gc, _font, _bounds, text, _percentage, _textOnly, _selected, _active);
    }

    private static void draw(GC _gc, Font _font, Rectangle _bounds, String _text, double _percentage, boolean _textOnly,
            boolean _selected, boolean _active)
    {
        Rectangle clipping = _gc.getClipping();
        _gc.setClipping(clipping.intersection(_bounds));
        if (!_textOnly)
        {
            int width = (int) Math.round((_bounds.width - 2 * H_MARGIN) * Math.max(0.0, Math.min(100.0, _percentage)) / 100.0);
            if (width > 0)
            {
                _gc.setBackground(Colors.heat(_percentage));
                _gc.fillRectangle(_bounds.x + H_MARGIN, _bounds.y + V_MARGIN, width, _bounds.height - 2 * V_MARGIN);
            }
        }
        FontInfo info = FontInfo.get(_font);
        _gc.setFont(_font);
        _gc.setForeground(Colors.getText(_selected && _active));
        int x = _bounds.x + _bounds.width - H_MARGIN - info.getWidth(_text);
        int y = _bounds.y + (_bounds.height - info.getHeight()) / 2;
        _gc.drawText(_text, x, y, SWT.DRAW_TRANSPARENT);
        _gc.setClipping(clipping);
    }
}
