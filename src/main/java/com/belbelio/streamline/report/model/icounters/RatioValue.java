package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One part of a ratio cell: its name, value and colour.
 */
public final class RatioValue
{
    public final @NonNull String name;
    public final long value;
    public final int colour;

    public RatioValue(@NonNull String _name, long _value, int _colour)
    {
        name = _name;
        value = _value;
        colour = _colour;
    }
}
