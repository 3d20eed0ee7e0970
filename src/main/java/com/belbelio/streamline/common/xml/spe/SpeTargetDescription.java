package com.belbelio.streamline.common.xml.spe;

/**
 * An SPE (statistical profiling extension) source the target offers, as events.xml lists it.
 */
public final class SpeTargetDescription implements com.belbelio.streamline.common.xml.counters.IAvailableEvent
{
    private final String m_id;
    private final String m_name;

    public SpeTargetDescription(String _id, String _name)
    {
        m_id = _id;
        m_name = _name;
    }

    /** The id that names the source in configuration and capture files. */
    public String getId()
    {
        return m_id;
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof SpeTargetDescription && ((SpeTargetDescription) _other).m_id.equals(m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name != null && !m_name.isEmpty() ? m_name : m_id;
    }
}
