package com.belbelio.streamline.cmdline;

/**
 * How timeline values are reported: one column per series, or one per core of a per-core series.
 */
public enum ValueReporting
{
    AGGREGATE,
    PER_CORE;

    /**
     * The display text; use name() for the constant's identifier.
     */
    @Override
    public String toString()
    {
        switch (this)
        {
        case PER_CORE:
            return CmdLineMessages.ValueReporting_PER_CORE;
        case AGGREGATE:
        default:
            return CmdLineMessages.ValueReporting_AGGREGATE;
        }
    }
}
