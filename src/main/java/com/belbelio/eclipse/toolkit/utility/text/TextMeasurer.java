package com.belbelio.eclipse.toolkit.utility.text;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Measures text in a font without a widget to draw on. Call on the UI thread.
 */
public final class TextMeasurer
{
    private static Image sImage;
    private static GC sGC;
    private static final Map<Font, Integer> MAX_CHARACTER_WIDTHS = new HashMap<>();

    private TextMeasurer()
    {
    }

    private static GC getGC(Font font)
    {
        if (sGC == null || sGC.isDisposed())
        {
            final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
            sImage = new Image(display, 1, 1);
            sGC = new GC(sImage);
            display.disposeExec(() ->
            {
                sGC.dispose();
                sImage.dispose();
                sGC = null;
                sImage = null;
            });
        }
        sGC.setFont(font);
        return sGC;
    }

    /**
     * @return the size of the text in the font, taking line breaks and tabs into account
     */
    public static Point getExtent(Font font, String text)
    {
        return getGC(font).textExtent(text != null ? text : ""); //$NON-NLS-1$
    }

    /**
     * @return the height of a line in the font
     */
    public static int getHeight(Font font)
    {
        final FontMetrics metrics = getGC(font).getFontMetrics();
        return metrics.getHeight();
    }

    /**
     * @return the width of the widest letter or digit in the font
     */
    public static int getMaxCharacterWidth(Font font)
    {
        Integer width = MAX_CHARACTER_WIDTHS.get(font);
        if (width == null)
        {
            final GC gc = getGC(font);
            int max = 1;
            for (char c = ' '; c < 0x7f; c++)
            {
                max = Math.max(max, gc.getAdvanceWidth(c));
            }
            width = Integer.valueOf(max);
            MAX_CHARACTER_WIDTHS.put(font, width);
        }
        return width.intValue();
    }
}
