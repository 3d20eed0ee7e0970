package com.belbelio.streamline.report.model;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The samples of one function, by the call paths it was sampled in.
 */
public class SamplesData implements Comparable<SamplesData>
{
    private final @NonNull String m_name;
    private final @NonNull TObjectLongMap<ICallPath> m_data = new TObjectLongHashMap<>();
    private long m_total;

    /**
     * The name is that of the first call path's function; later call paths are of the same one.
     */
    public SamplesData(@NonNull ICallPath _callPath, long _samples)
    {
        final IFunction function = _callPath.getFunction();
        m_name = function != null ? function.getName() : _callPath.getName();
        add(_callPath, _samples);
    }

    /**
     * A function's samples from a model whose call paths are no ICallPath (the native report's
     * rows): they count in the total only.
     */
    public SamplesData(@NonNull String _name, long _samples)
    {
        m_name = _name;
        m_total = _samples;
    }

    public void add(@NonNull ICallPath _callPath, long _samples)
    {
        m_data.put(_callPath, _samples);
        m_total += _samples;
    }

    public @NonNull String getName()
    {
        return m_name;
    }

    public @NonNull TObjectLongMap<ICallPath> getData()
    {
        return m_data;
    }

    public long getTotalSamples()
    {
        return m_total;
    }

    /**
     * Larger totals first, then by name.
     */
    @Override
    public int compareTo(SamplesData _other)
    {
        if (m_total != _other.m_total)
        {
            return m_total > _other.m_total ? -1 : 1;
        }
        return m_name.compareTo(_other.m_name);
    }
}
