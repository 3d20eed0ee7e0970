package com.belbelio.streamline.model.session;

import org.eclipse.jdt.annotation.Nullable;

/**
 * How much the target buffers before sending, or whether it streams.
 */
public enum BufferMode
{
    NORMAL,
    SMALL,
    LARGE,
    STREAMING;

    public static final BufferMode DEFAULT = NORMAL;

    /**
     * The mode named _name (any case), or DEFAULT.
     */
    public static BufferMode get(final @Nullable String _name)
    {
        for (final BufferMode mode : values())
        {
            if (mode.name().equalsIgnoreCase(_name))
            {
                return mode;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString()
    {
        return BufferMode_LS.toString(this);
    }
}
