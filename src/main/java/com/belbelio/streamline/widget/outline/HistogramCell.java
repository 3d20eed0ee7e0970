package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.editortabs.histogram.HistogramCellDataProvider;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import java.text.NumberFormat;
import java.util.function.IntFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws the bin counts of a histogram as a row of bars, with the total count over them.
 *
 * @param <T> the type of the rows' model objects
 */
public class HistogramCell<T> implements ICell<EnumColumn<T>>
{
    private static final int H_MARGIN = 3;
    private static final int V_MARGIN = 2;
    /** The width of one bar, gap included. */
    private static final int BIN_WIDTH = 3;

    private final HistogramCellDataProvider<T> mProvider;

    public HistogramCell(HistogramCellDataProvider<T> _provider)
    {
        mProvider = _provider;
    }

    @SuppressWarnings("unchecked")
    private long[] binsOf(Row<EnumColumn<T>> _row, int _maxBins)
    {
        return mProvider.getForPixelWidth(_maxBins).apply(((ReportRow<T>) _row).getModelObject());
    }

    private static long total(long[] _bins)
    {
        long total = 0;
        for (long bin : _bins)
        {
            total += Math.max(0, bin);
        }
        return total;
    }

    /**
     * Draws the bars and the total within _bounds.
     *
     * @param _scaleRelativeToLimit bars are scaled to the largest bin; else each shows its share
     *            of the total
     * @param _binsForWidth the bins for a largest number of bars, or null for none
     * @param _colour the bar colour as 0xRRGGBB, or null for the selection colour
     */
    public static void drawBarsAndText(boolean _scaleRelativeToLimit, GC _gc, Rectangle _bounds,
            IntFunction<long[]> _binsForWidth, boolean _selected, boolean _active, Integer _colour)
    {
        int width = _bounds.width - 2 * H_MARGIN;
        long[] bins = width > 0 ? _binsForWidth.apply(Math.max(1, width / BIN_WIDTH)) : null;
        if (bins == null || bins.length == 0)
        {
            return;
        }
        Rectangle clipping = _gc.getClipping();
        _gc.setClipping(clipping.intersection(_bounds));
        long total = total(bins);
        long largest = 0;
        for (long bin : bins)
        {
            largest = Math.max(largest, bin);
        }
        long scale = _scaleRelativeToLimit ? largest : total;
        int height = _bounds.height - 2 * V_MARGIN;
        int barWidth = Math.max(1, Math.min(BIN_WIDTH, width / bins.length) - 1);
        Color colour = _colour != null ? Colors.create(_colour.intValue()) : Colors.getListSelection();
        _gc.setBackground(colour);
        if (scale > 0)
        {
            for (int i = 0; i < bins.length; i++)
            {
                int barHeight = (int) Math.round((double) height * Math.max(0, bins[i]) / scale);
                if (barHeight > 0)
                {
                    _gc.fillRectangle(_bounds.x + H_MARGIN + i * (barWidth + 1), _bounds.y + V_MARGIN + height - barHeight,
                            barWidth, barHeight);
                }
            }
        }
        Font font = Fonts.getNormal();
        FontInfo info = FontInfo.get(font);
        String text = NumberFormat.getIntegerInstance().format(total);
        _gc.setFont(font);
        _gc.setForeground(Colors.getText(_selected && _active));
        _gc.drawText(text, _bounds.x + _bounds.width - H_MARGIN - info.getWidth(text),
                _bounds.y + (_bounds.height - info.getHeight()) / 2, SWT.DRAW_TRANSPARENT);
        _gc.setClipping(clipping);
    }

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, Row<EnumColumn<T>> _row, EnumColumn<T> _column,
            boolean _selected, boolean _active)
    {
        drawBarsAndText(mProvider.shouldScaleRelativeToLimit(), _gc, _bounds, _maxBins -> binsOf(_row, _maxBins),
                _selected, _active, mProvider.getColour());
    }

    @Override
    public Point getPreferredSize(Row<EnumColumn<T>> _row, EnumColumn<T> _column)
    {
        return new Point(mProvider.getTypicalBinCount() * BIN_WIDTH + 2 * H_MARGIN,
                FontInfo.get(Fonts.getNormal()).getHeight() + 2 * V_MARGIN);
    }

    /**
     * @return the bin counts of the row, in the column's units
     */
    @Override
    public String getToolTipText(Outline<EnumColumn<T>> _outline, Point _where, Row<EnumColumn<T>> _row,
            EnumColumn<T> _column)
    {
        long[] bins = binsOf(_row, 0);
        if (bins == null)
        {
            return null;
        }
        StringBuilder tip = new StringBuilder();
        for (long bin : bins)
        {
            if (tip.length() > 0)
            {
                tip.append(", "); //$NON-NLS-1$
            }
            tip.append(bin);
        }
        return tip.append(' ').append(mProvider.getUnits()).toString();
    }

    /**
     * Orders rows by their total count; rows without a histogram come first.
     */
    @Override
    public int compare(EnumColumn<T> _column, Row<EnumColumn<T>> _one, Row<EnumColumn<T>> _two)
    {
        long[] one = binsOf(_one, 0);
        long[] two = binsOf(_two, 0);
        return Long.compare(one == null ? -1 : total(one), two == null ? -1 : total(two));
    }
}
