package com.belbelio.streamline.model;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * A string with the colour it is drawn in (an annotation's text, an image's name).
 */
public final class RGBString
{
    private final @NonNull String m_string;
    private final @Nullable RGB m_rgb;

    public RGBString(final @NonNull String _string, final @Nullable RGB _rgb)
    {
        m_string = _string;
        m_rgb = _rgb;
    }

    public @NonNull String getString()
    {
        return m_string;
    }

    /**
     * The colour, or null for the default one.
     */
    public @Nullable RGB getRGB()
    {
        return m_rgb;
    }

    @Override
    public String toString()
    {
        return m_string;
    }
}
