package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Parsing of numbers written without locale formatting (as in files and on the command line).
 */
public final class BasicNumberUtils
{
    private BasicNumberUtils()
    {
    }

    /**
     * @return the integer the text holds (decimal, or hexadecimal after 0x), or the fallback
     */
    public static int getNonLocalizedInteger(@Nullable String _text, int _fallback)
    {
        if (_text != null)
        {
            try
            {
                return Integer.decode(_text.trim()).intValue();
            }
            catch (NumberFormatException e)
            {
                // fall through
            }
        }
        return _fallback;
    }

    /**
     * @return the long the text holds (decimal, or hexadecimal after 0x), or the fallback
     */
    public static long getNonLocalizedLong(@Nullable String _text, long _fallback)
    {
        if (_text != null)
        {
            try
            {
                return Long.decode(_text.trim()).longValue();
            }
            catch (NumberFormatException e)
            {
                // fall through
            }
        }
        return _fallback;
    }

    /**
     * @return the double the text holds, or the fallback
     */
    public static double getNonLocalizedDouble(@Nullable String _text, double _fallback)
    {
        if (_text != null)
        {
            try
            {
                return Double.parseDouble(_text.trim());
            }
            catch (NumberFormatException e)
            {
                // fall through
            }
        }
        return _fallback;
    }

    /**
     * @return true for "true", "yes" or "1" (any case), else false
     */
    public static boolean getBoolean(@Nullable String _text)
    {
        if (_text == null)
        {
            return false;
        }
        final String text = _text.trim();
        return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Parses an unsigned 32-bit value, decimal or hexadecimal after 0x, into the bits of an int.
     *
     * @throws NumberFormatException if the text holds no such value
     */
    public static int decodeUnsignedInt(String _text)
    {
        final String text = _text.trim();
        if (text.startsWith("0x") || text.startsWith("0X")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return Integer.parseUnsignedInt(text.substring(2), 16);
        }
        return Integer.parseUnsignedInt(text);
    }
}
