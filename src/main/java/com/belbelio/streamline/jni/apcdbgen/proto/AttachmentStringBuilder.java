/*
 * Counts attachment kinds in the order each was first appended, then joins them into one
 * comma-separated line.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Sums attachment kinds into one line, in first-seen order, counting repeats: "Color x2, Depth".
 */
final class AttachmentStringBuilder
{
    private final @NonNull Map<@NonNull String, Integer> m_counts = new LinkedHashMap<>();

    public void append(@NonNull String _type)
    {
        // merge stores 1 for a new kind and adds 1 otherwise: appending Color, Depth, Color gives
        // Color=2, Depth=1.
        m_counts.merge(_type, Integer.valueOf(1), Integer::sum);
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        for (Map.Entry<@NonNull String, Integer> entry : m_counts.entrySet())
        {
            if (result.length() > 0)
            {
                result.append(", "); //$NON-NLS-1$
            }
            result.append(entry.getKey());
            // A kind seen once prints without a count; an empty map yields an empty string.
            if (entry.getValue().intValue() > 1)
            {
                result.append(" x").append(entry.getValue()); //$NON-NLS-1$
            }
        }
        return result.toString();
    }
}
