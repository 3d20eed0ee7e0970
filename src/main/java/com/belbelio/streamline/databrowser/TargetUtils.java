package com.belbelio.streamline.databrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.counterconfig.model.CounterNames;

/**
 * What the counters of a target tell of it.
 */
public final class TargetUtils
{
    /** GPU counters are named ARM_Mali-NAME_counter. */
    private static final @NonNull Pattern GPU_COUNTER = Pattern.compile("^ARM_(Mali-[A-Za-z0-9]+)_"); //$NON-NLS-1$

    private TargetUtils()
    {
    }

    /**
     * @return the GPU's public name when the target gives one, else the GPU named by its counters, or
     *         null when it has none
     */
    public static @Nullable String findSupportedGpuFromCounterNamesAndPublicName(@NonNull CounterNames _counterNames, @Nullable String _publicName)
    {
        if (_publicName != null && !_publicName.isBlank())
        {
            return _publicName;
        }
        for (String counter : _counterNames)
        {
            Matcher matcher = GPU_COUNTER.matcher(counter);
            if (matcher.find())
            {
                return matcher.group(1);
            }
        }
        return null;
    }
}
