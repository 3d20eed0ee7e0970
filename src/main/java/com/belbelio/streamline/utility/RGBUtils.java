package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

/**
 * Colour arithmetic on SWT RGB values. Percentages run from 0 to 100.
 */
public final class RGBUtils
{
    public static final @NonNull RGB BLACK = new RGB(0, 0, 0);

    /** Perceived brightness (0 to 255) below which a colour counts as dark. */
    private static final int DARK_THRESHOLD = 128;

    private RGBUtils()
    {
    }

    /**
     * @return the colour of a 0xRRGGBB value; higher bits are ignored
     */
    public static @NonNull RGB create(int _rgb)
    {
        return new RGB((_rgb >> 16) & 0xff, (_rgb >> 8) & 0xff, _rgb & 0xff);
    }

    public static int toInt(int _red, int _green, int _blue)
    {
        return ((_red & 0xff) << 16) | ((_green & 0xff) << 8) | (_blue & 0xff);
    }

    public static int toInt(@NonNull RGB _rgb)
    {
        return toInt(_rgb.red, _rgb.green, _rgb.blue);
    }

    private static int clamp(double _value)
    {
        return (int) Math.max(0, Math.min(255, Math.round(_value)));
    }

    /**
     * @return the brightness as the eye sees it, 0 to 255
     */
    public static int perceivedBrightness(@NonNull RGB _rgb)
    {
        return clamp(Math.sqrt(0.299 * _rgb.red * _rgb.red + 0.587 * _rgb.green * _rgb.green + 0.114 * _rgb.blue * _rgb.blue));
    }

    public static boolean isDark(@NonNull RGB _rgb)
    {
        return perceivedBrightness(_rgb) < DARK_THRESHOLD;
    }

    public static boolean isLight(@NonNull RGB _rgb)
    {
        return !isDark(_rgb);
    }

    /**
     * @return the mix of the two colours holding _percentage percent of the second
     */
    public static @NonNull RGB blend(@NonNull RGB _first, @NonNull RGB _second, int _percentage)
    {
        final double p = Math.max(0, Math.min(100, _percentage)) / 100.0;
        return new RGB(clamp(_first.red + (_second.red - _first.red) * p), clamp(_first.green + (_second.green - _first.green) * p),
                clamp(_first.blue + (_second.blue - _first.blue) * p));
    }

    /**
     * @return the colour moved _percentage percent of the way to black
     */
    public static @NonNull RGB darken(@NonNull RGB _rgb, int _percentage)
    {
        return blend(_rgb, BLACK, _percentage);
    }

    /**
     * @return the colour moved _percentage percent of the way to white
     */
    public static @NonNull RGB lighten(@NonNull RGB _rgb, int _percentage)
    {
        return blend(_rgb, new RGB(255, 255, 255), _percentage);
    }

    /**
     * @return the grey of the same perceived brightness
     */
    public static @NonNull RGB grayscale(@NonNull RGB _rgb)
    {
        final int level = perceivedBrightness(_rgb);
        return new RGB(level, level, level);
    }

    /**
     * Shifts the hue by _hue degrees and scales saturation and brightness by (1 + adjustment), the
     * results kept in range.
     */
    public static @NonNull RGB adjust(@NonNull RGB _rgb, float _hue, float _saturation, float _brightness)
    {
        final float[] hsb = _rgb.getHSB();
        float hue = (hsb[0] + _hue) % 360f;
        if (hue < 0)
        {
            hue += 360f;
        }
        final float saturation = Math.max(0f, Math.min(1f, hsb[1] * (1f + _saturation)));
        final float brightness = Math.max(0f, Math.min(1f, hsb[2] * (1f + _brightness)));
        return new RGB(hue, saturation, brightness);
    }

    /**
     * @return the colour of a heat scale at the fraction 0 (cold: blue) to 1 (hot: red), through cyan,
     *         green and yellow
     */
    public static @NonNull RGB heat(double _fraction)
    {
        final double f = Double.isNaN(_fraction) ? 0 : Math.max(0, Math.min(1, _fraction));
        // hue 240 (blue) down to 0 (red)
        return new RGB((float) (240.0 * (1.0 - f)), 1f, 1f);
    }
}
