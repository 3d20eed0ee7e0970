package com.belbelio.streamline.report.shared;

/**
 * The smallest and largest value of a series and the bins where they first occur, so that a
 * reduced view of the series can keep those bins.
 */
public class Limits
{
    private long m_min = Long.MAX_VALUE;
    private long m_max = Long.MIN_VALUE;
    private long m_minIndex = -1;
    private long m_maxIndex = -1;

    public void updateLimits(long _value, long _binIndex)
    {
        if (_value < m_min)
        {
            m_min = _value;
            m_minIndex = _binIndex;
        }
        if (_value > m_max)
        {
            m_max = _value;
            m_maxIndex = _binIndex;
        }
    }

    /**
     * @return the bins of the smallest and the largest value; empty before any value
     */
    public long[] getIndices()
    {
        if (m_minIndex < 0)
        {
            return new long[0];
        }
        if (m_minIndex == m_maxIndex)
        {
            return new long[] { m_minIndex };
        }
        return new long[] { m_minIndex, m_maxIndex };
    }
}
