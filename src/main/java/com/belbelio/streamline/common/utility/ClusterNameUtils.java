package com.belbelio.streamline.common.utility;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads processor architecture names out of counter and cluster names.
 */
public final class ClusterNameUtils
{
    /** A PMU counter name: the counter set, then "_cnt" or "_ccnt" and an optional index. */
    private static final Pattern PMU_COUNTER = Pattern.compile("^(.+?)_c?cnt\\d*$"); //$NON-NLS-1$

    private ClusterNameUtils()
    {
    }

    /**
     * The architecture (counter set) a name refers to: the counter set of a PMU counter name such
     * as "ARMv8_Cortex_A53_cnt0", or a plain cluster name such as "Cortex-A53" as it is. Other
     * counter names give null.
     */
    public static String getArchName(String _name)
    {
        if (_name == null || _name.isEmpty())
        {
            return null;
        }
        final Matcher matcher = PMU_COUNTER.matcher(_name);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        return _name.indexOf('_') < 0 ? _name : null;
    }

    /** Whether a PMU id names an Arm Cortex or Neoverse processor. */
    public static boolean isArmCortexOrNeoverse(String _pmuId)
    {
        final String id = _pmuId.toLowerCase(Locale.ROOT);
        return id.contains("cortex") || id.contains("neoverse"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The name of a device that is not a CPU, as shown to the user: underscores become spaces. */
    public static String getPrettyNameForNonCpu(String _name)
    {
        return _name == null ? "" : _name.replace('_', ' ').trim(); //$NON-NLS-1$
    }
}
