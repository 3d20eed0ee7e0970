package com.belbelio.streamline.common.xml.spe;

/**
 * An SPE source chosen for capture. Configurations are equal when they name the same source.
 */
public final class SpeFilterConfiguration
{
    private final SpeTargetDescription m_target;

    public SpeFilterConfiguration(SpeTargetDescription _target)
    {
        m_target = _target;
    }

    public String getId()
    {
        return m_target.getId();
    }

    public SpeTargetDescription getTargetDescription()
    {
        return m_target;
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof SpeFilterConfiguration && ((SpeFilterConfiguration) _other).getId().equals(getId());
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }
}
