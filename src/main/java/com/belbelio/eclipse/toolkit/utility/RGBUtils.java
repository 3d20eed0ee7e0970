package com.belbelio.eclipse.toolkit.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

/**
 * Colours as text: a name such as "white", or a number in 0xRRGGBB or #RRGGBB form.
 */
public final class RGBUtils
{
    private static final Map<String, Integer> NAMES = new HashMap<>();

    static
    {
        NAMES.put("black", Integer.valueOf(0x000000)); //$NON-NLS-1$
        NAMES.put("white", Integer.valueOf(0xffffff)); //$NON-NLS-1$
        NAMES.put("red", Integer.valueOf(0xff0000)); //$NON-NLS-1$
        NAMES.put("green", Integer.valueOf(0x00ff00)); //$NON-NLS-1$
        NAMES.put("blue", Integer.valueOf(0x0000ff)); //$NON-NLS-1$
        NAMES.put("yellow", Integer.valueOf(0xffff00)); //$NON-NLS-1$
        NAMES.put("cyan", Integer.valueOf(0x00ffff)); //$NON-NLS-1$
        NAMES.put("magenta", Integer.valueOf(0xff00ff)); //$NON-NLS-1$
        NAMES.put("gray", Integer.valueOf(0x808080)); //$NON-NLS-1$
        NAMES.put("grey", Integer.valueOf(0x808080)); //$NON-NLS-1$
        NAMES.put("orange", Integer.valueOf(0xffa500)); //$NON-NLS-1$
        NAMES.put("purple", Integer.valueOf(0x800080)); //$NON-NLS-1$
    }

    private RGBUtils()
    {
    }

    /**
     * @return the colour the text names, black if it names none
     */
    public static RGB decode(String text)
    {
        final RGB rgb = new RGB(0, 0, 0);
        decode(text, rgb);
        return rgb;
    }

    /**
     * Sets the colour the text names into the RGB; leaves it unchanged if the text names none.
     *
     * @return true if the text named a colour
     */
    public static boolean decode(String text, RGB rgb)
    {
        if (text == null)
        {
            return false;
        }
        final String trimmed = text.trim().toLowerCase(Locale.ROOT);
        Integer value = NAMES.get(trimmed);
        if (value == null)
        {
            try
            {
                if (trimmed.startsWith("#")) //$NON-NLS-1$
                {
                    value = Integer.valueOf(Integer.parseInt(trimmed.substring(1), 16));
                }
                else
                {
                    value = Integer.valueOf((int) Long.decode(trimmed).longValue());
                }
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        final int v = value.intValue();
        rgb.red = (v >> 16) & 0xff;
        rgb.green = (v >> 8) & 0xff;
        rgb.blue = v & 0xff;
        return true;
    }

    /**
     * @return the colour as 0xrrggbb
     */
    public static String encode(RGB rgb)
    {
        return String.format("0x%06x", Integer.valueOf((rgb.red << 16) | (rgb.green << 8) | rgb.blue)); //$NON-NLS-1$
    }
}
