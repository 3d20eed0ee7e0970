package com.belbelio.streamline.common.model.icounters;

/**
 * What an instruction counter source is: its kind, which orders sources, and its title.
 */
public final class InstructionCounterSourceMetadata
{
    /** The kinds of source, listed in the order their sources are shown. */
    public enum Type
    {
        /** Periodic samples of the program counter. */
        SAMPLES,
        /** Statistical profiling extension records. */
        SPE,
        /** Counter values sampled with the program counter. */
        METRICS,
        /** Switches of the running thread. */
        CONTEXT_SWITCH;

        /** Sources of a lower value are shown first. */
        public int sortOrder()
        {
            return ordinal();
        }
    }

    public final Type type;
    public final String title;

    public InstructionCounterSourceMetadata(Type _type, String _title)
    {
        type = _type;
        title = _title;
    }
}
