package com.belbelio.eclipse.toolkit.utility.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * Fitting text into a width.
 */
public final class TextDrawing
{
    private static final String ELLIPSIS = "\u2026"; //$NON-NLS-1$

    private TextDrawing()
    {
    }

    /**
     * Shortens the text with an ellipsis so that it fits within the width in the font.
     *
     * @param style where the text is cut: SWT.LEFT puts the ellipsis at the start, SWT.CENTER in the
     *            middle, anything else (SWT.RIGHT) at the end
     */
    public static String truncateString(Font font, String text, int width, int style)
    {
        if (text == null || text.isEmpty() || TextMeasurer.getExtent(font, text).x <= width)
        {
            return text;
        }
        if (TextMeasurer.getExtent(font, ELLIPSIS).x > width)
        {
            return ""; //$NON-NLS-1$
        }
        // binary search for the most characters that fit
        int low = 0;
        int high = text.length();
        while (low < high)
        {
            final int mid = (low + high + 1) / 2;
            if (TextMeasurer.getExtent(font, shorten(text, mid, style)).x <= width)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        return shorten(text, low, style);
    }

    private static String shorten(String text, int keep, int style)
    {
        if ((style & SWT.LEFT) != 0)
        {
            return ELLIPSIS + text.substring(text.length() - keep);
        }
        if ((style & SWT.CENTER) != 0)
        {
            final int head = (keep + 1) / 2;
            return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (keep - head));
        }
        return text.substring(0, keep) + ELLIPSIS;
    }
}
