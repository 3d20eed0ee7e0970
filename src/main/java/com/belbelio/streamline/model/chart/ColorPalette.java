package com.belbelio.streamline.model.chart;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours for chart series. Each palette is a run of shades of one hue; a chart's series
 * take consecutive shades of one palette (spread over the palette by the series count),
 * and the next chart moves on to the next palette.
 */
public class ColorPalette
{
    private static final float[] HUES = { 210f, 30f, 120f, 0f, 270f, 180f, 60f, 330f };
    private static final int SHADES = 6;

    private int m_palette;
    private int m_index;
    private int m_seriesCount = 1;

    /**
     * The number of series the next colours are for, so they spread over the palette.
     */
    public void setSeriesCount(final int _count)
    {
        m_seriesCount = Math.max(1, _count);
        m_index = 0;
    }

    public @NonNull RGB nextColor()
    {
        final int step = Math.max(1, SHADES / m_seriesCount);
        final RGB result = shade(m_palette, (m_index * step) % SHADES);
        m_index++;
        return result;
    }

    public void nextPalette()
    {
        m_palette = (m_palette + 1) % HUES.length;
        m_index = 0;
    }

    private static @NonNull RGB shade(final int _palette, final int _shade)
    {
        final float brightness = 0.95f - 0.1f * _shade;
        return new RGB(HUES[_palette % HUES.length], 0.75f, brightness);
    }

    /**
     * The first colour of all palettes that is not in _existing (the first one when all
     * are taken).
     */
    public static @NonNull RGB getNextColor(final @NonNull Set<@NonNull RGB> _existing)
    {
        for (int shade = 0; shade < SHADES; shade++)
        {
            for (int palette = 0; palette < HUES.length; palette++)
            {
                final RGB color = shade(palette, shade);
                if (!_existing.contains(color))
                {
                    return color;
                }
            }
        }
        return shade(0, 0);
    }
}
