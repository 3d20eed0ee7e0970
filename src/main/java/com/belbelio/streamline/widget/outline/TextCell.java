package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a row's text for the column on one line, aligned left, centred or right.
 *
 * @param <C> the column type
 */
public class TextCell<C extends Column<C>> implements ICell<C>
{
    protected static final int H_MARGIN = 3;
    protected static final int V_MARGIN = 1;
    private static final String ELLIPSIS = "\u2026"; //$NON-NLS-1$

    private final int mHAlignment;
    private final IColumnCompareType<C> mCompareType;

    /**
     * @param _hAlignment SWT.LEFT, SWT.CENTER or SWT.RIGHT
     * @param _compareType how rows are compared when the column sorts
     */
    public TextCell(int _hAlignment, IColumnCompareType<C> _compareType)
    {
        mHAlignment = _hAlignment;
        mCompareType = _compareType;
    }

    public int getHAlignment()
    {
        return mHAlignment;
    }

    protected Font getFont(Row<C> _row, C _column)
    {
        return Fonts.getNormal();
    }

    /**
     * @return the text colour: the selection text colour on a focused selected row, else the list
     *         foreground
     */
    public Color getForegroundColor(Device _device, boolean _selected, boolean _active, Row<C> _row, C _column)
    {
        return Colors.getText(_selected && _active);
    }

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, Row<C> _row, C _column, boolean _selected, boolean _active)
    {
        _gc.setForeground(getForegroundColor(_gc.getDevice(), _selected, _active, _row, _column));
        drawText(_gc, getFont(_row, _column), _bounds, _row.getDataAsText(_column), mHAlignment);
    }

    /**
     * Draws one line of text vertically centred in _bounds, shortened with an ellipsis when it
     * does not fit, in the GC's foreground colour.
     */
    protected static void drawText(GC _gc, Font _font, Rectangle _bounds, String _text, int _hAlignment)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        FontInfo info = FontInfo.get(_font);
        int available = _bounds.width - 2 * H_MARGIN;
        String text = fit(info, _text, available);
        int width = info.getWidth(text);
        int x;
        switch (_hAlignment)
        {
            case SWT.RIGHT:
                x = _bounds.x + _bounds.width - H_MARGIN - width;
                break;
            case SWT.CENTER:
                x = _bounds.x + (_bounds.width - width) / 2;
                break;
            default:
                x = _bounds.x + H_MARGIN;
                break;
        }
        int y = _bounds.y + (_bounds.height - info.getHeight()) / 2;
        Rectangle clipping = _gc.getClipping();
        _gc.setClipping(clipping.intersection(_bounds));
        _gc.setFont(_font);
        _gc.drawText(text, x, y, SWT.DRAW_TRANSPARENT);
        _gc.setClipping(clipping);
    }

    private static String fit(FontInfo _info, String _text, int _width)
    {
        if (_info.getWidth(_text) <= _width)
        {
            return _text;
        }
        int length = _text.length();
        while (length > 0 && _info.getWidth(_text.substring(0, length) + ELLIPSIS) > _width)
        {
            length--;
        }
        return _text.substring(0, length) + ELLIPSIS;
    }

    /**
     * Draws a right-aligned value as a cell outside an outline would: in the selection text
     * colour on a selected row with focus, else the list foreground.
     */
    public static void drawTextCellSimple(GC _gc, Font _font, Rectangle _bounds, String _text, boolean _selected,
            boolean _active)
    {
        _gc.setForeground(Colors.getText(_selected && _active));
        drawText(_gc, _font, _bounds, _text, SWT.RIGHT);
    }

    @Override
    public Point getPreferredSize(Row<C> _row, C _column)
    {
        FontInfo info = FontInfo.get(getFont(_row, _column));
        String text = _row.getDataAsText(_column);
        return new Point(info.getWidth(text == null ? "" : text) + 2 * H_MARGIN, info.getHeight() + 2 * V_MARGIN); //$NON-NLS-1$
    }

    @Override
    public String getToolTipText(Outline<C> _outline, Point _where, Row<C> _row, C _column)
    {
        // Text that does not fit is offered in full.
        String text = _row.getDataAsText(_column);
        if (text == null || _outline == null)
        {
            return null;
        }
        int width = _outline.getAdjustedCellBounds(_row, _column).width - 2 * H_MARGIN;
        return FontInfo.get(getFont(_row, _column)).getWidth(text) > width ? text : null;
    }

    @Override
    public int compare(C _column, Row<C> _one, Row<C> _two)
    {
        return mCompareType.compare(_column, _one, _two);
    }
}
