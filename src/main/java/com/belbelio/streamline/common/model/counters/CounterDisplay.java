package com.belbelio.streamline.common.model.counters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How the samples of a counter that fall in one bin are combined for display.
 */
public enum CounterDisplay
{
    /** The mean of the values. */
    AVERAGE(ModelMessages.CounterDisplay_AVERAGE),
    /** The sum of the values. */
    ACCUMULATE(ModelMessages.CounterDisplay_ACCUMULATE),
    /** The sum of the values per second. */
    HERTZ(ModelMessages.CounterDisplay_HERTZ),
    /** The largest value. */
    MAXIMUM(ModelMessages.CounterDisplay_MAXIMUM),
    /** The smallest value. */
    MINIMUM(ModelMessages.CounterDisplay_MINIMUM);

    private static final List<CounterDisplay> ANALYSIS_DISPLAY_OPTIONS = Collections
            .unmodifiableList(java.util.Arrays.asList(values()));

    private final String m_presentationName;

    private CounterDisplay(String _presentationName)
    {
        m_presentationName = _presentationName;
    }

    public String getPresentationName()
    {
        return m_presentationName;
    }

    public boolean isAverage()
    {
        return this == AVERAGE;
    }

    public boolean isAccumulate()
    {
        return this == ACCUMULATE;
    }

    public boolean isHertz()
    {
        return this == HERTZ;
    }

    public boolean isMaximum()
    {
        return this == MAXIMUM;
    }

    public boolean isMinimum()
    {
        return this == MINIMUM;
    }

    /**
     * Whether values of _counterClass may be shown this way. Summing only makes sense for counts
     * of what happened since the previous value; readings and activities are averaged or take
     * their extremes.
     */
    public boolean isCompatibleWith(CounterClass _counterClass)
    {
        switch (_counterClass)
        {
            case DELTA:
            case INCIDENT:
                return true;
            case ABSOLUTE:
            case ACTIVITY:
                return this == AVERAGE || this == MAXIMUM || this == MINIMUM;
            case CONSTANT:
                return this == MAXIMUM;
            default:
                return false;
        }
    }

    /** Every display _counterClass may be shown with, in declaration order. */
    public static List<CounterDisplay> allCompatibleWith(CounterClass _counterClass)
    {
        final List<CounterDisplay> result = new ArrayList<>();
        for (CounterDisplay display : values())
        {
            if (display.isCompatibleWith(_counterClass))
            {
                result.add(display);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The displays the analysis keeps bin data for. */
    public static List<CounterDisplay> analysisDisplayOptions()
    {
        return ANALYSIS_DISPLAY_OPTIONS;
    }

    /**
     * The display named _name (ignoring case). With no such name, the default for _counterClass:
     * the first compatible display, summing for counts.
     */
    public static CounterDisplay getDisplay(String _name, CounterClass _counterClass)
    {
        if (_name != null)
        {
            for (CounterDisplay display : values())
            {
                if (display.name().equalsIgnoreCase(_name))
                {
                    return display;
                }
            }
        }
        if (_counterClass == CounterClass.DELTA || _counterClass == CounterClass.INCIDENT)
        {
            return ACCUMULATE;
        }
        return allCompatibleWith(_counterClass).get(0);
    }

    /** The value of the display attribute in XML. */
    public String xmlValue()
    {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
