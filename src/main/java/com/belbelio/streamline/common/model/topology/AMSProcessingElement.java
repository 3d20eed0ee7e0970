package com.belbelio.streamline.common.model.topology;

import java.util.List;

/**
 * A processing element of an accelerator device, with the counters it can report offline. It is
 * valid when its warnings do not stop its data from being used.
 */
public final class AMSProcessingElement
{
    /**
     * A counter the element can report offline; overview names it among the focus sources.
     */
    public static final class OfflineCounter
    {
        public final String overview;

        public OfflineCounter(String _overview)
        {
            overview = _overview;
        }
    }

    private final boolean m_valid;
    private final List<OfflineCounter> m_supportedOfflineCounters;

    public AMSProcessingElement(boolean _valid, List<OfflineCounter> _supportedOfflineCounters)
    {
        m_valid = _valid;
        m_supportedOfflineCounters = _supportedOfflineCounters;
    }

    public boolean isValid()
    {
        return m_valid;
    }

    public List<OfflineCounter> getSupportedOfflineCounters()
    {
        return m_supportedOfflineCounters;
    }
}
