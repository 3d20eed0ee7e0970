package com.belbelio.streamline.dwt;

import java.util.TreeSet;

/**
 * Facts about the Data Watchpoint and Trace unit of M-profile cores.
 */
public final class DWTUtils
{
    /**
     * The PC sampling intervals, in cycles, the DWT can be set to, in ascending order. A sample is
     * taken each time the POSTCNT counter, reloaded from POSTPRESET (0 to 15), runs out; it counts
     * down once every 64 cycles or, with CYCTAP set, once every 1024 cycles. The interval is so
     * (POSTPRESET + 1) * 64 or (POSTPRESET + 1) * 1024.
     */
    public static final int[] VALID_PC_SAMPLING_INTERVALS = validIntervals();

    private DWTUtils()
    {
    }

    private static int[] validIntervals()
    {
        TreeSet<Integer> intervals = new TreeSet<>();
        for (int preset = 0; preset < 16; preset++)
        {
            intervals.add(Integer.valueOf((preset + 1) * 64));
            intervals.add(Integer.valueOf((preset + 1) * 1024));
        }
        return intervals.stream().mapToInt(Integer::intValue).toArray();
    }
}
