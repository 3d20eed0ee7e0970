package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.jni.apcdbgen.proto.HistogramDataPoint;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Preferred widths, in pixels, of the instruction counter columns of the report tables, measured
 * on the widest text each kind of cell shows.
 */
public final class Utilities
{
    /** Cell margins on both sides. */
    private static final int MARGINS = 2 * 3;
    /** The share bar drawn before percentages, and the gap after it. */
    private static final int BAR = 50 + 4;
    /** Pixels per bin of a histogram cell. */
    private static final int HISTOGRAM_BIN_WIDTH = 4;
    /** Pixels per part of a ratio cell. */
    private static final int RATIO_ITEM_WIDTH = 30;

    private Utilities()
    {
    }

    private static int width(final String _text)
    {
        return FontInfo.get(Fonts.getNormal()).getWidth(_text);
    }

    public static int getPercentPreferredWidth()
    {
        return width(NumberUtils.formatPercentage(1.0, false)) + BAR + MARGINS;
    }

    public static int getValuePreferredWidth(final long _maxValue)
    {
        return width(NumberUtils.format(_maxValue)) + MARGINS;
    }

    /** For values with decimals. */
    public static int getValuePreferredWidth(final double _maxValue)
    {
        return width(NumberUtils.format(_maxValue, 2, true)) + MARGINS;
    }

    public static int getValueAndPercentagePreferredWidth(final long _maxValue)
    {
        return width(NumberUtils.format(_maxValue) + "  " + NumberUtils.formatPercentage(1.0, false)) + BAR + MARGINS; //$NON-NLS-1$
    }

    public static int getHistogramPreferredWidth(final @NonNull HistogramDataPoint @NonNull [] _dataPoints)
    {
        return (_dataPoints.length * HISTOGRAM_BIN_WIDTH) + MARGINS;
    }

    public static int getRatioPreferredWidth(final int _itemCount)
    {
        return (_itemCount * RATIO_ITEM_WIDTH) + MARGINS;
    }
}
