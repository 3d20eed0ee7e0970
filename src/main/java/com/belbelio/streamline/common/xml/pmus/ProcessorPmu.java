package com.belbelio.streamline.common.xml.pmus;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The performance monitoring unit of one processor type: which CPU ids it matches and which
 * events it counts. PMUs are equal when their ids are; they sort by core name.
 */
public final class ProcessorPmu implements Comparable<ProcessorPmu>
{
    /** The Arm architecture profile of the processor. */
    public enum ArchitectureProfile
    {
        /** Application processors. */
        A,
        /** Real-time processors. */
        R,
        /** Microcontrollers. */
        M,
        /** Microcontrollers of the Armv7-M class. */
        M7_CLASS,
        /** Microcontrollers of the Armv8-M class. */
        M8_CLASS;

        public boolean isMProfile()
        {
            return this == M || this == M7_CLASS || this == M8_CLASS;
        }

        /** The profile named _name (ignoring case), or A when _name names none. */
        public static ArchitectureProfile get(String _name)
        {
            for (ArchitectureProfile profile : values())
            {
                if (profile.name().equalsIgnoreCase(_name))
                {
                    return profile;
                }
            }
            return A;
        }
    }

    private final String m_id;
    private final String m_coreName;
    private final String m_counterSet;
    private final int[] m_cpuids;
    private final String m_implementor;
    private final ArchitectureProfile m_profile;
    private final Map<Integer, ProcessorPmuEventDescription> m_events;

    public ProcessorPmu(String _id, String _coreName, String _counterSet, int[] _cpuids, String _implementor,
            ArchitectureProfile _profile, Map<Integer, ProcessorPmuEventDescription> _events)
    {
        m_id = _id;
        m_coreName = _coreName;
        m_counterSet = _counterSet;
        m_cpuids = _cpuids.clone();
        m_implementor = _implementor;
        m_profile = _profile;
        m_events = Collections.unmodifiableMap(_events);
    }

    public String getId()
    {
        return m_id;
    }

    public String getCoreName()
    {
        return m_coreName;
    }

    /** The name of the counter set of the PMU's counters in events.xml. */
    public String getCounterSet()
    {
        return m_counterSet;
    }

    public int[] getCpuids()
    {
        return m_cpuids.clone();
    }

    public String getImplementor()
    {
        return m_implementor;
    }

    public ArchitectureProfile getProfile()
    {
        return m_profile;
    }

    /** The events by event number, the cycle counter under {@link ProcessorPmuEventDescription#CYCLE_COUNTER_KEY}. */
    public Map<Integer, ProcessorPmuEventDescription> getEvents()
    {
        return m_events;
    }

    @Override
    public int compareTo(ProcessorPmu _other)
    {
        final int result = m_coreName.compareToIgnoreCase(_other.m_coreName);
        return result != 0 ? result : m_id.compareTo(_other.m_id);
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof ProcessorPmu && ((ProcessorPmu) _other).m_id.equals(m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    @Override
    public String toString()
    {
        return m_coreName + " " + Arrays.toString(m_cpuids); //$NON-NLS-1$
    }
}
