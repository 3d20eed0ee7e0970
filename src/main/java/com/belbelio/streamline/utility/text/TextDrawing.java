package com.belbelio.streamline.utility.text;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.FontInfo;

/**
 * Drawing text with alignment, fitting and ellipses. Single-line methods (drawString) draw the text as
 * it is; multi-line methods (drawText) honour line breaks and tabs. Horizontal alignment is SWT.LEFT,
 * SWT.CENTER or SWT.RIGHT; vertical alignment SWT.TOP, SWT.CENTER or SWT.BOTTOM. Text is drawn with a
 * transparent background unless asked otherwise.
 */
public final class TextDrawing
{
    private static final String ELLIPSIS = "\u2026"; //$NON-NLS-1$
    private static final int TEXT_FLAGS = SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT;

    private TextDrawing()
    {
    }

    private static int alignX(int _x, int _width, int _textWidth, int _align)
    {
        if ((_align & SWT.CENTER) != 0)
        {
            return _x + (_width - _textWidth) / 2;
        }
        if ((_align & SWT.RIGHT) != 0)
        {
            return _x + _width - _textWidth;
        }
        return _x;
    }

    private static int alignY(int _y, int _height, int _textHeight, int _align)
    {
        if ((_align & SWT.CENTER) != 0)
        {
            return _y + (_height - _textHeight) / 2;
        }
        if ((_align & SWT.BOTTOM) != 0)
        {
            return _y + _height - _textHeight;
        }
        return _y;
    }

    /**
     * Draws the text with its top left corner at x, y.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y)
    {
        drawString(_gc, _text, _x, _y, SWT.LEFT, true);
    }

    /**
     * Draws the text at y, with x as its left edge, centre or right edge according to the alignment.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _align)
    {
        drawString(_gc, _text, _x, _y, _align, true);
    }

    /**
     * Draws the text at y, with x as its left edge, centre or right edge according to the alignment,
     * with or without filling its background.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _align, boolean _transparent)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        final int width = _gc.stringExtent(_text).x;
        _gc.drawString(_text, alignX(_x, 0, width, _align), _y, _transparent);
    }

    /**
     * Draws the text aligned within the width from x, cut with an ellipsis at the end if it is wider.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _width, int _align)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        final String text = truncateString(_gc, _text, _width, SWT.RIGHT);
        _gc.drawString(text, alignX(_x, _width, _gc.stringExtent(text).x, _align), _y, true);
    }

    /**
     * Draws the text aligned within the rectangle, cut with an ellipsis at the end if it is wider.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _width, int _height,
            int _hAlign, int _vAlign)
    {
        drawString(_gc, _text, _x, _y, _width, _height, _hAlign, _vAlign, SWT.RIGHT);
    }

    /**
     * Draws the text aligned within the rectangle, cut with an ellipsis placed as the truncation style
     * says (see truncateString) if it is wider.
     */
    public static void drawString(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _width, int _height,
            int _hAlign, int _vAlign, int _truncateStyle)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        final String text = truncateString(_gc, _text, _width, _truncateStyle);
        final Point extent = _gc.stringExtent(text);
        _gc.drawString(text, alignX(_x, _width, extent.x, _hAlign), alignY(_y, _height, extent.y, _vAlign), true);
    }

    /**
     * Draws text that may hold line breaks and tabs, each line aligned on x (left edge, centre or
     * right edge).
     */
    public static void drawText(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _align)
    {
        drawText(_gc, _text, _x, _y, _align, true);
    }

    /**
     * As {@link #drawText(GC, String, int, int, int)}; with _transparent false each line's
     * background is filled with the GC's background colour.
     */
    public static void drawText(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _align, boolean _transparent)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        final int flags = _transparent ? TEXT_FLAGS : TEXT_FLAGS & ~SWT.DRAW_TRANSPARENT;
        final int lineHeight = _gc.getFontMetrics().getHeight();
        int y = _y;
        for (String line : _text.split("\r?\n", -1)) //$NON-NLS-1$
        {
            final String expanded = expandTabs(line, 0, 8);
            _gc.drawText(expanded, alignX(_x, 0, _gc.textExtent(expanded, flags).x, _align), y, flags);
            y += lineHeight;
        }
    }

    /**
     * Draws text that may hold line breaks and tabs, aligned as a block within the rectangle, each line
     * aligned horizontally.
     */
    public static void drawText(@NonNull GC _gc, @Nullable String _text, int _x, int _y, int _width, int _height,
            int _hAlign, int _vAlign)
    {
        if (_text == null || _text.isEmpty())
        {
            return;
        }
        final Point extent = _gc.textExtent(_text, TEXT_FLAGS);
        final int top = alignY(_y, _height, extent.y, _vAlign);
        final int lineHeight = _gc.getFontMetrics().getHeight();
        int y = top;
        for (String line : _text.split("\r?\n", -1)) //$NON-NLS-1$
        {
            final String expanded = expandTabs(line, 0, 8);
            _gc.drawText(expanded, alignX(_x, _width, _gc.textExtent(expanded, TEXT_FLAGS).x, _hAlign), y, TEXT_FLAGS);
            y += lineHeight;
        }
    }

    /**
     * Shortens the text with an ellipsis so that it fits within the width in the GC's font.
     *
     * @param _style where the text is cut: SWT.LEFT puts the ellipsis at the start, SWT.CENTER in the
     *            middle, anything else (SWT.RIGHT) at the end
     */
    public static @NonNull String truncateString(@NonNull GC _gc, @Nullable String _text, int _width, int _style)
    {
        return truncateString(_gc.getFont(), _text, _width, _style);
    }

    /**
     * Shortens the text with an ellipsis so that it fits within the width in the font.
     *
     * @param _style where the text is cut: SWT.LEFT puts the ellipsis at the start, SWT.CENTER in the
     *            middle, anything else (SWT.RIGHT) at the end
     */
    public static @NonNull String truncateString(@NonNull Font _font, @Nullable String _text, int _width, int _style)
    {
        if (_text == null || _text.isEmpty())
        {
            return ""; //$NON-NLS-1$
        }
        final FontInfo info = FontInfo.get(_font);
        if (info.getWidth(_text) <= _width)
        {
            return _text;
        }
        if (info.getWidth(ELLIPSIS) > _width)
        {
            return ""; //$NON-NLS-1$
        }
        int low = 0;
        int high = _text.length();
        while (low < high)
        {
            final int mid = (low + high + 1) / 2;
            if (info.getWidth(shorten(_text, mid, _style)) <= _width)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        return shorten(_text, low, _style);
    }

    private static @NonNull String shorten(@NonNull String _text, int _keep, int _style)
    {
        if ((_style & SWT.LEFT) != 0)
        {
            return ELLIPSIS + _text.substring(_text.length() - _keep);
        }
        if ((_style & SWT.CENTER) != 0)
        {
            final int head = (_keep + 1) / 2;
            return _text.substring(0, head) + ELLIPSIS + _text.substring(_text.length() - (_keep - head));
        }
        return _text.substring(0, _keep) + ELLIPSIS;
    }

    /**
     * @return an image of the text in the system font, black on a transparent background; the caller
     *         disposes it
     */
    public static @NonNull Image createTextImage(@NonNull String _text, @NonNull Display _display)
    {
        final Font font = _display.getSystemFont();
        final Point extent = FontInfo.get(font).getExtent(_text);
        final int width = Math.max(1, extent.x);
        final int height = Math.max(1, extent.y);
        final Image mask = new Image(_display, width, height);
        final org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(mask);
        gc.setFont(font);
        gc.setBackground(_display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, width, height);
        gc.setForeground(_display.getSystemColor(SWT.COLOR_BLACK));
        gc.drawString(_text, 0, 0, true);
        gc.dispose();
        // Use the drawn grey levels as alpha over black.
        final ImageData drawn = mask.getImageData();
        mask.dispose();
        final ImageData data = new ImageData(width, height, 24, new PaletteData(0xff0000, 0xff00, 0xff));
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                final RGB rgb = drawn.palette.getRGB(drawn.getPixel(x, y));
                data.setAlpha(x, y, 255 - (rgb.red + rgb.green + rgb.blue) / 3);
            }
        }
        return new Image(_display, data);
    }

    /**
     * Replaces each tab with spaces up to the next tab stop.
     *
     * @param _startColumn the column the text starts at
     * @param _tabWidth the distance between tab stops
     */
    public static @NonNull String expandTabs(@NonNull String _text, int _startColumn, int _tabWidth)
    {
        if (_text.indexOf('\t') < 0 || _tabWidth <= 0)
        {
            return _text;
        }
        final StringBuilder result = new StringBuilder(_text.length() + 16);
        int column = _startColumn;
        for (int i = 0; i < _text.length(); i++)
        {
            final char c = _text.charAt(i);
            if (c == '\t')
            {
                final int spaces = _tabWidth - (column % _tabWidth);
                for (int s = 0; s < spaces; s++)
                {
                    result.append(' ');
                }
                column += spaces;
            }
            else
            {
                result.append(c);
                column = c == '\n' ? 0 : column + 1;
            }
        }
        return result.toString();
    }
}
