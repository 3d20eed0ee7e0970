/*
 * Draws a row's ratio values as one horizontal bar split into parts in proportion to each value,
 * with the values as colon-separated text right-aligned over it. A mapper given at construction
 * turns a row into its values. Drawing, preferred size, tool tip and sorting each call it afresh
 * and treat a null result as a row without values. Negative values count as zero in the bar and in
 * the sorting total, while the text shows each value formatted as unsigned.
 */
package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.report.model.icounters.RatioValue;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a ratio of several values as one bar split into coloured parts in proportion to them,
 * with the values as "a:b:c" over it.
 *
 * @param <C> the column type
 */
public class RatioCell<C extends Column<C>> implements ICell<C>
{
    private static final int H_MARGIN = 3;
    private static final int V_MARGIN = 2;

    /**
     * Called again on every draw, size, tool tip and compare, so it should be cheap; it may return
     * null.
     */
    private final Function<Row<C>, RatioValue[]> mMapper;

    /**
     * @param _mapper gives the values of a row, or null when it has none
     */
    public RatioCell(Function<Row<C>, RatioValue[]> _mapper)
    {
        mMapper = _mapper;
    }

    private static String toText(RatioValue[] _values)
    {
        StringBuilder text = new StringBuilder();
        // Joins the values with ':'; for example, the values 3, 5 and 2 give "3:5:2".
        for (RatioValue value : _values)
        {
            if (text.length() > 0)
            {
                text.append(':');
            }
            text.append(Long.toUnsignedString(value.value));
        }
        return text.toString();
    }

    private static long total(RatioValue[] _values)
    {
        long total = 0;
        for (RatioValue value : _values)
        {
            // Clamping to zero keeps a negative value from taking bar space or shrinking the
            // total.
            total += Math.max(0, value.value);
        }
        return total;
    }

    /**
     * Draws the bar and the values of a ratio within _bounds.
     */
    public static void drawBarsAndText(GC _gc, Rectangle _bounds, RatioValue[] _values, boolean _selected,
            boolean _active)
    {
        Rectangle clipping = _gc.getClipping();
        _gc.setClipping(clipping.intersection(_bounds));
        long total = total(_values);
        int width = _bounds.width - 2 * H_MARGIN;
        // With no positive value, or bounds no wider than the two margins, the bar is skipped but
        // the text is still drawn.
        if (total > 0 && width > 0)
        {
            int x = _bounds.x + H_MARGIN;
            long sum = 0;
            for (RatioValue value : _values)
            {
                // Each part ends where the running sum ends, so rounding never leaves a gap.
                int start = (int) (width * sum / total);
                sum += Math.max(0, value.value);
                // With width 100 and values 1, 1 and 1, the parts span 0–33, 33–66 and 66–100, so
                // the last part ends exactly at the full width.
                int end = (int) (width * sum / total);
                // A zero value, or one too small to cover a pixel, draws no part.
                if (end > start)
                {
                    // Only the low 24 bits of the colour are passed to Colors.create.
                    _gc.setBackground(Colors.create(value.colour & 0xffffff));
                    _gc.fillRectangle(x + start, _bounds.y + V_MARGIN, end - start, _bounds.height - 2 * V_MARGIN);
                }
            }
        }
        // Uses the same normal font that getPreferredSize measures with.
        Font font = Fonts.getNormal();
        FontInfo info = FontInfo.get(font);
        String text = toText(_values);
        _gc.setFont(font);
        _gc.setForeground(Colors.getText(_selected && _active));
        _gc.drawText(text, _bounds.x + _bounds.width - H_MARGIN - info.getWidth(text),
                _bounds.y + (_bounds.height - info.getHeight()) / 2, SWT.DRAW_TRANSPARENT);
        // Restores the caller's clip; the intersection set above keeps the bar and the text inside
        // this cell.
        _gc.setClipping(clipping);
    }

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, Row<C> _row, C _column, boolean _selected, boolean _active)
    {
        RatioValue[] values = mMapper.apply(_row);
        // A row without values leaves the cell blank.
        if (values != null)
        {
            drawBarsAndText(_gc, _bounds, values, _selected, _active);
        }
    }

    @Override
    public Point getPreferredSize(Row<C> _row, C _column)
    {
        RatioValue[] values = mMapper.apply(_row);
        FontInfo info = FontInfo.get(Fonts.getNormal());
        // The width covers only the text and its margins; the bar stretches to whatever width the
        // cell gets.
        return new Point(info.getWidth(values != null ? toText(values) : "") + 2 * H_MARGIN, //$NON-NLS-1$
                info.getHeight() + 2 * V_MARGIN);
    }

    @Override
    public String getToolTipText(Outline<C> _outline, Point _where, Row<C> _row, C _column)
    {
        RatioValue[] values = mMapper.apply(_row);
        if (values == null)
        {
            return null;
        }
        StringBuilder tip = new StringBuilder();
        for (RatioValue value : values)
        {
            if (tip.length() > 0)
            {
                tip.append('\n');
            }
            // Writes one "name: value" line per value, in mapper order.
            tip.append(value.name).append(": ").append(Long.toUnsignedString(value.value)); //$NON-NLS-1$
        }
        return tip.toString();
    }

    /**
     * Orders rows by the sum of their values; rows without values come first.
     */
    @Override
    public int compare(C _column, Row<C> _one, Row<C> _two)
    {
        RatioValue[] one = mMapper.apply(_one);
        RatioValue[] two = mMapper.apply(_two);
        // Mapping null to -1 sorts rows without values before rows whose total is zero or more.
        return Long.compare(one == null ? -1 : total(one), two == null ? -1 : total(two));
    }
}
