package com.belbelio.streamline.model.process;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The map values of one row over a range of bins: activity percentage (or a negative
 * state code), core and cluster.
 */
public final class MapData
{
    private final int @NonNull [] m_processData;
    private final int @NonNull [] m_cpuData;
    private final int @NonNull [] m_clusterData;

    /**
     * _size bins all holding _value.
     */
    public MapData(final int _value, final int _size)
    {
        m_processData = new int[_size];
        m_cpuData = new int[_size];
        m_clusterData = new int[_size];
        Arrays.fill(m_processData, _value);
        Arrays.fill(m_cpuData, _value);
        Arrays.fill(m_clusterData, _value);
    }

    public MapData(final int @NonNull [] _processData, final int @NonNull [] _cpuData, final int @NonNull [] _clusterData)
    {
        m_processData = _processData;
        m_cpuData = _cpuData;
        m_clusterData = _clusterData;
    }

    public int @NonNull [] getProcessData()
    {
        return m_processData;
    }

    public int @NonNull [] getCpuData()
    {
        return m_cpuData;
    }

    public int @NonNull [] getClusterData()
    {
        return m_clusterData;
    }
}
