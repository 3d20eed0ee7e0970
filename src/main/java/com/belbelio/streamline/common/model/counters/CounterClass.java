package com.belbelio.streamline.common.model.counters;

/**
 * What the values of a counter mean, and so how they may be combined.
 */
public enum CounterClass
{
    /** Each value is the change since the previous one. */
    DELTA(ModelMessages.CounterClass_DELTA),
    /** Each value counts events since the previous one. */
    INCIDENT(ModelMessages.CounterClass_INCIDENT),
    /** Each value is a reading at that moment. */
    ABSOLUTE(ModelMessages.CounterClass_ABSOLUTE),
    /** The values tell which activity ran. */
    ACTIVITY(ModelMessages.CounterClass_ACTIVITY),
    /** A single value for the whole capture. */
    CONSTANT(ModelMessages.CounterClass_CONSTANT);

    private final String m_presentationName;

    private CounterClass(String _presentationName)
    {
        m_presentationName = _presentationName;
    }

    public String getPresentationName()
    {
        return m_presentationName;
    }

    public boolean isActivity()
    {
        return this == ACTIVITY;
    }

    public boolean isConstant()
    {
        return this == CONSTANT;
    }

    /** The value of the class attribute in XML. */
    public String xmlValue()
    {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The class named _name (ignoring case), or _default when there is none. */
    public static CounterClass get(String _name, CounterClass _default)
    {
        if (_name != null)
        {
            for (CounterClass value : values())
            {
                if (value.name().equalsIgnoreCase(_name))
                {
                    return value;
                }
            }
        }
        return _default;
    }
}
