/*
 * Text cell that draws the column's icon beside the name when the row is a ReportRow and the
 * column enum supplies an image; otherwise the superclass draws plain text. With left alignment,
 * the icon sits at the cell's left margin and the text is shifted past it. With right alignment,
 * the icon follows the text's preferred width, clamped so that it stays inside the cell.
 * getPreferredSize widens and, if needed, heightens the text size to make room for the icon.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The name cell of the function, call path and stack tables: the row's icon (function, process or
 * thread, as the column gives it) and then its name.
 */
public class FunctionNameCell<T> extends TextCell<EnumColumn<T>>
{
    /**
     * Pixels between the icon and the text.
     */
    private static final int ICON_GAP = 3;

    /**
     * Only SWT.RIGHT is checked in drawCell, so any other value draws the icon on the left.
     */
    private int mIconHAlignment = SWT.LEFT;

    public FunctionNameCell()
    {
        super(SWT.LEFT, IColumnCompareType.TEXT());
    }

    /**
     * SWT.LEFT draws the icon at the left of the cell; SWT.RIGHT right after the name.
     */
    public void setIconHAlignment(final int _alignment)
    {
        mIconHAlignment = _alignment;
    }

    @SuppressWarnings("unchecked")
    private static <T> Image imageOf(final Row<EnumColumn<T>> _row, final EnumColumn<T> _column)
    {
        // Rows that are not ReportRows cannot be passed to the column enum, so they get no icon.
        return (_row instanceof ReportRow) ? _column.getColumnEnum().getImage((ReportRow<T>) _row) : null;
    }

    @Override
    public void drawCell(final GC _gc, final Rectangle _bounds, final Row<EnumColumn<T>> _row, final EnumColumn<T> _column, final boolean _selected,
            final boolean _active)
    {
        final Image image = imageOf(_row, _column);
        if (image == null)
        {
            super.drawCell(_gc, _bounds, _row, _column, _selected, _active);
            return;
        }
        final Rectangle imageBounds = image.getBounds();
        // Centres the icon vertically: a 16-pixel icon in a 20-pixel-high cell is drawn 2 pixels
        // below the top.
        final int y = _bounds.y + (_bounds.height - imageBounds.height) / 2;
        final Rectangle textBounds;
        if (mIconHAlignment == SWT.RIGHT)
        {
            final int textWidth = super.getPreferredSize(_row, _column).x;
            // Places the icon after the text but no further right than the cell's right edge minus
            // the icon width and H_MARGIN. With x 0, width 100, text 120 and icon 16, it lands at
            // 84 - H_MARGIN.
            final int x = Math.min(_bounds.x + textWidth, _bounds.x + _bounds.width - imageBounds.width - H_MARGIN);
            _gc.drawImage(image, x, y);
            // The text is clipped to end where the icon starts; Math.max keeps the width from
            // going negative.
            textBounds = new Rectangle(_bounds.x, _bounds.y, Math.max(0, x - _bounds.x), _bounds.height);
        }
        else
        {
            _gc.drawImage(image, _bounds.x + H_MARGIN, y);
            // The text starts after the margin, the icon and the gap; a cell narrower than that
            // gets a zero-width text area.
            final int used = H_MARGIN + imageBounds.width + ICON_GAP;
            textBounds = new Rectangle(_bounds.x + used, _bounds.y, Math.max(0, _bounds.width - used), _bounds.height);
        }
        super.drawCell(_gc, textBounds, _row, _column, _selected, _active);
    }

    @Override
    public Point getPreferredSize(final Row<EnumColumn<T>> _row, final EnumColumn<T> _column)
    {
        final Point size = super.getPreferredSize(_row, _column);
        final Image image = imageOf(_row, _column);
        if (image != null)
        {
            // Room for the icon and the gap is added to the width; the height grows only if the
            // icon plus V_MARGIN above and below is taller than the text.
            size.x += image.getBounds().width + ICON_GAP;
            size.y = Math.max(size.y, image.getBounds().height + 2 * V_MARGIN);
        }
        return size;
    }
}
