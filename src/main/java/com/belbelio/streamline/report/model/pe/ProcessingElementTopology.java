package com.belbelio.streamline.report.model.pe;

/**
 * Where a core sits in the target's topology, as the target reported it.
 */
public class ProcessingElementTopology
{
    /**
     * The number the operating system gives the core.
     */
    public final int osID;

    public ProcessingElementTopology(int _osID)
    {
        osID = _osID;
    }

    @Override
    public String toString()
    {
        return Integer.toString(osID);
    }
}
