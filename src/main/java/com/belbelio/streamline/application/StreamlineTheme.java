package com.belbelio.streamline.application;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * The chart colour themes. Each theme blends colours towards its own background: desaturated and
 * lowlighted colours recede into it, highlighted ones stand out from it.
 */
public enum StreamlineTheme
{
    DARK(new RGB(38, 38, 38), new RGB[] { new RGB(230, 85, 13), new RGB(49, 130, 189), new RGB(49, 163, 84), new RGB(222, 45, 38),
            new RGB(117, 107, 177), new RGB(253, 174, 107), new RGB(158, 202, 225), new RGB(161, 217, 155) }),
    LIGHT(new RGB(242, 242, 242), new RGB[] { new RGB(166, 54, 3), new RGB(8, 81, 156), new RGB(0, 109, 44), new RGB(165, 15, 21),
            new RGB(84, 39, 143), new RGB(230, 85, 13), new RGB(49, 130, 189), new RGB(49, 163, 84) });

    private final @NonNull RGB m_background;
    private final @NonNull RGB @NonNull [] m_heatMapColors;

    private StreamlineTheme(@NonNull RGB _background, @NonNull RGB @NonNull [] _heatMapColors)
    {
        m_background = _background;
        m_heatMapColors = _heatMapColors;
    }

    /** _amount 0 keeps _from, 1 gives _to. */
    private static @NonNull RGB blend(@NonNull RGB _from, @NonNull RGB _to, double _amount)
    {
        return new RGB((int) Math.round(_from.red + (_to.red - _from.red) * _amount),
                (int) Math.round(_from.green + (_to.green - _from.green) * _amount),
                (int) Math.round(_from.blue + (_to.blue - _from.blue) * _amount));
    }

    private static @NonNull RGB gray(@NonNull RGB _rgb)
    {
        int level = (int) Math.round(_rgb.red * 0.3 + _rgb.green * 0.59 + _rgb.blue * 0.11);
        return new RGB(level, level, level);
    }

    /** Mostly grey, and pulled towards the background. */
    public @NonNull RGB desaturate(@NonNull RGB _rgb)
    {
        return blend(blend(_rgb, gray(_rgb), 0.7), m_background, 0.4);
    }

    public @NonNull Color desaturate(@NonNull Color _color)
    {
        return new Color(desaturate(_color.getRGB()));
    }

    /** Away from the background: lighter on the dark theme, darker on the light one. */
    public @NonNull RGB highlight(@NonNull RGB _rgb)
    {
        return this == DARK ? blend(_rgb, new RGB(255, 255, 255), 0.35) : blend(_rgb, new RGB(0, 0, 0), 0.25);
    }

    public @NonNull Color highlight(@NonNull Color _color)
    {
        return new Color(highlight(_color.getRGB()));
    }

    /** Well into the background. */
    public @NonNull RGB lowlight(@NonNull RGB _rgb)
    {
        return blend(_rgb, m_background, 0.6);
    }

    public @NonNull Color lowlight(@NonNull Color _color)
    {
        return new Color(lowlight(_color.getRGB()));
    }

    /** Into the background, less than lowlight, so activity map jobs stay readable. */
    public @NonNull Color lowlightCAM(@NonNull Color _color)
    {
        return new Color(blend(_color.getRGB(), m_background, 0.4));
    }

    /** The heat map colour of a series; the palette repeats after its last colour. */
    public @NonNull RGB getHeatMapColor(int _index)
    {
        return m_heatMapColors[Math.floorMod(_index, m_heatMapColors.length)];
    }
}
