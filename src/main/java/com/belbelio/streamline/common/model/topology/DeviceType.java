package com.belbelio.streamline.common.model.topology;

/**
 * The kind of device a processing element is: a CPU, the system as a whole, or another named
 * device (such as a GPU).
 */
public final class DeviceType
{
    /** The CPUs of the target. */
    public static final DeviceType CPU = new DeviceType("CPU", true, false); //$NON-NLS-1$
    /** The target as a whole, for counters that belong to no device. */
    public static final DeviceType SYSTEM_WIDE = new DeviceType("", false, true); //$NON-NLS-1$

    private final String m_name;
    private final boolean m_cpu;
    private final boolean m_systemWide;

    /** Another device, called _name. */
    public DeviceType(String _name)
    {
        this(_name, false, false);
    }

    private DeviceType(String _name, boolean _cpu, boolean _systemWide)
    {
        m_name = _name;
        m_cpu = _cpu;
        m_systemWide = _systemWide;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isCPU()
    {
        return m_cpu;
    }

    public boolean isSystemWide()
    {
        return m_systemWide;
    }

    @Override
    public boolean equals(Object _other)
    {
        if (!(_other instanceof DeviceType))
        {
            return false;
        }
        final DeviceType other = (DeviceType) _other;
        return m_cpu == other.m_cpu && m_systemWide == other.m_systemWide && m_name.equals(other.m_name);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode() * 31 + (m_cpu ? 1 : 0) + (m_systemWide ? 2 : 0);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
