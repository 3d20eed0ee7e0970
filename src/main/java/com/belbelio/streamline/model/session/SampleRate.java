package com.belbelio.streamline.model.session;

import org.eclipse.jdt.annotation.Nullable;

/**
 * How often the target samples call stacks.
 */
public enum SampleRate
{
    HIGH,
    NORMAL,
    LOW,
    NONE;

    public static final SampleRate DEFAULT = NORMAL;

    /**
     * The rate named _name (any case), or DEFAULT.
     */
    public static SampleRate get(final @Nullable String _name)
    {
        for (final SampleRate rate : values())
        {
            if (rate.name().equalsIgnoreCase(_name))
            {
                return rate;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString()
    {
        return SampleRate_LS.toString(this);
    }
}
