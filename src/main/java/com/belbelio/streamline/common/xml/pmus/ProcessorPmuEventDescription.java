package com.belbelio.streamline.common.xml.pmus;

/**
 * One event a processor's PMU can count, as the generated agent sources name it.
 */
public final class ProcessorPmuEventDescription
{
    /** The key of the cycle counter in {@link ProcessorPmu#getEvents()}; no event has this number. */
    public static final Integer CYCLE_COUNTER_KEY = Integer.valueOf(-1);

    private final int m_eventID;
    private final String m_constantName;
    private final String m_comment;

    public ProcessorPmuEventDescription(int _eventID, String _constantName, String _comment)
    {
        m_eventID = _eventID;
        m_constantName = _constantName;
        m_comment = _comment;
    }

    /** The event number the PMU is programmed with, or -1 for the cycle counter. */
    public int getEventID()
    {
        return m_eventID;
    }

    /** The name of the C constant for the event. */
    public String getConstantName()
    {
        return m_constantName;
    }

    /** What the event counts, for the comment beside its constant. */
    public String getComment()
    {
        return m_comment;
    }

    @Override
    public String toString()
    {
        return m_comment;
    }
}
