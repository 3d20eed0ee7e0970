package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Prepares text for SWT widgets that treat '&' as a mnemonic marker.
 */
public final class SWTLabelFilter
{
    private SWTLabelFilter()
    {
    }

    /**
     * Doubles each '&' so that SWT shows it in a tool tip. Null gives null.
     */
    public static @Nullable String filterForToolTip(@Nullable String _text)
    {
        return escapeAmpersands(_text);
    }

    /**
     * Doubles each '&' so that SWT shows it in a menu item or label rather than taking it as a
     * mnemonic. Null gives null.
     */
    public static @Nullable String filterForMenuOrLabel(@Nullable String _text)
    {
        return escapeAmpersands(_text);
    }

    private static @Nullable String escapeAmpersands(@Nullable String _text)
    {
        if (_text == null || _text.indexOf('&') < 0)
        {
            return _text;
        }
        return _text.replace("&", "&&"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
