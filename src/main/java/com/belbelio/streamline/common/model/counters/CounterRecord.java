/*
 * Holds one counter's description, filled from one of three sources: a counter element read
 * through XMLParser, a stock counter from events.xml (alone or merged with a logged record that
 * supplies identifier, key, event properties and class), or a copy of another record. Reading
 * applies defaults and derives the alias, class and display when attributes leave them out. write
 * puts the fields back as attributes, leaving out values equal to the defaults the reader assumes.
 * Setters change title, name, key, multiplier, cores, order, cluster and device type after
 * construction, and records sort by key.
 */
package com.belbelio.streamline.common.model.counters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.common.xml.counters.BadXmlException;
import com.belbelio.streamline.counters.model.StockCounter;

import gnu.trove.list.array.TIntArrayList;

/**
 * One counter of a capture, as the &lt;counter&gt; element of captured.xml describes it: what the
 * target counted, how its values are shown, and where the analysis keeps them.
 */
public class CounterRecord implements Comparable<CounterRecord>
{
    /**
     * Attribute names of the counter element, as the reading constructor and write spell them.
     */
    private static final String ATTR_ACTIVITY = "activity"; //$NON-NLS-1$
    private static final String ATTR_ACTIVITY_COLOR = "activity_color"; //$NON-NLS-1$
    private static final String ATTR_ALIAS = "alias"; //$NON-NLS-1$
    private static final String ATTR_AVAILABLE_LIVE = "available_live"; //$NON-NLS-1$
    private static final String ATTR_AVERAGE_CORES = "average_cores"; //$NON-NLS-1$
    private static final String ATTR_AVERAGE_SELECTION = "average_selection"; //$NON-NLS-1$
    private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
    private static final String ATTR_COUNT = "count"; //$NON-NLS-1$
    private static final String ATTR_CORES = "cores"; //$NON-NLS-1$
    private static final String ATTR_COUNTER = "counter"; //$NON-NLS-1$
    private static final String ATTR_DERIVED = "derived"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String ATTR_DISPLAY = "display"; //$NON-NLS-1$
    private static final String ATTR_EVENT = "event"; //$NON-NLS-1$
    private static final String ATTR_EXPRESSION = "expression"; //$NON-NLS-1$
    private static final String ATTR_HIDE_BY_DEFAULT = "hide_by_default"; //$NON-NLS-1$
    private static final String ATTR_KEY = "key"; //$NON-NLS-1$
    private static final String ATTR_METRIC = "metric"; //$NON-NLS-1$
    private static final String ATTR_MULTIPLIER = "multiplier"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_PER_CPU = "per_cpu"; //$NON-NLS-1$
    private static final String ATTR_PERCENTAGE = "percentage"; //$NON-NLS-1$
    private static final String ATTR_PROC = "proc"; //$NON-NLS-1$
    private static final String ATTR_RENDERING_TYPE = "rendering_type"; //$NON-NLS-1$
    private static final String ATTR_SERIES_COMPOSITION = "series_composition"; //$NON-NLS-1$
    private static final String ATTR_SOURCE_FILTERABLE = "source_filterable"; //$NON-NLS-1$
    private static final String ATTR_TITLE = "title"; //$NON-NLS-1$
    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
    private static final String ATTR_UNITS = "units"; //$NON-NLS-1$
    /**
     * Separates the entries of the activity and activity_color lists, both when splitting and when
     * joining.
     */
    private static final String LIST_SEPARATOR = ";"; //$NON-NLS-1$

    /**
     * Whole identifiers matched exactly by isCPUActivityUser and isCPUActivitySystem.
     */
    private static final String CPU_ACTIVITY_USER = "Linux_Activity_User"; //$NON-NLS-1$
    private static final String CPU_ACTIVITY_SYSTEM = "Linux_Activity_System"; //$NON-NLS-1$
    /**
     * Identifier prefixes tested by isMemoryUsed and isFromFtrace; startsWith is case-sensitive,
     * so only this spelling matches.
     */
    private static final String MEMINFO_PREFIX = "Linux_meminfo"; //$NON-NLS-1$
    private static final String FTRACE_PREFIX = "ftrace_"; //$NON-NLS-1$

    private String m_counter;
    private String m_title;
    private String m_name;
    private String m_description;
    private String m_alias;
    private String m_units;
    private String m_expression;
    /**
     * -1 stands for no key: the reader stores it when the attribute is absent, and write leaves
     * out any key below 0.
     */
    private int m_key = -1;
    /**
     * Null when the element has no event attribute; write then leaves event out.
     */
    private Long m_event;
    private long m_eventCount;
    private CounterClass m_counterClass = CounterClass.DELTA;
    private CounterDisplay m_display = CounterDisplay.ACCUMULATE;
    private GraphRenderingType m_renderingType = GraphRenderingType.DEFAULT;
    private SeriesComposition m_seriesComposition = SeriesComposition.DEFAULT;
    private boolean m_perCPU;
    private boolean m_averageCores;
    private boolean m_averageSelection;
    private boolean m_percentage;
    private boolean m_derived;
    private boolean m_metric;
    /**
     * Starts true, the default the reader passes for available_live and the value write leaves
     * out; the stock constructor keeps it.
     */
    private boolean m_availableLive = true;
    private boolean m_sourceFilterable;
    private boolean m_hideByDefault;
    /**
     * MAYBE means the element had no proc attribute; only TRUE and FALSE are written back.
     */
    private Ternary m_proc = Ternary.MAYBE;
    private double m_multiplier = 1.0;
    private int m_cores = 1;
    private int m_order;
    private Integer m_cluster;
    private DeviceType m_deviceType;
    /**
     * Starts as the shared immutable empty list, which splitList also returns for an absent
     * attribute, so adding to it throws UnsupportedOperationException unless the record is a copy,
     * which holds an ArrayList.
     */
    private List<String> m_activity = Collections.emptyList();
    /**
     * Filled from activity_color independently of the activity list, so its length need not match
     * m_activity.
     */
    private TIntArrayList m_activityColor = new TIntArrayList();

    /** A copy of _other, to be changed without changing it. */
    public CounterRecord(CounterRecord _other)
    {
        m_counter = _other.m_counter;
        m_title = _other.m_title;
        m_name = _other.m_name;
        m_description = _other.m_description;
        m_alias = _other.m_alias;
        m_units = _other.m_units;
        m_expression = _other.m_expression;
        m_key = _other.m_key;
        m_event = _other.m_event;
        m_eventCount = _other.m_eventCount;
        m_counterClass = _other.m_counterClass;
        m_display = _other.m_display;
        m_renderingType = _other.m_renderingType;
        m_seriesComposition = _other.m_seriesComposition;
        m_perCPU = _other.m_perCPU;
        m_averageCores = _other.m_averageCores;
        m_averageSelection = _other.m_averageSelection;
        m_percentage = _other.m_percentage;
        m_derived = _other.m_derived;
        m_metric = _other.m_metric;
        m_availableLive = _other.m_availableLive;
        m_sourceFilterable = _other.m_sourceFilterable;
        m_hideByDefault = _other.m_hideByDefault;
        m_proc = _other.m_proc;
        m_multiplier = _other.m_multiplier;
        m_cores = _other.m_cores;
        m_order = _other.m_order;
        m_cluster = _other.m_cluster;
        m_deviceType = _other.m_deviceType;
        // The two lists are rebuilt so the copy can be edited without touching those of _other;
        // the Long and Integer fields are immutable boxes and can be shared.
        m_activity = new ArrayList<>(_other.m_activity);
        m_activityColor = new TIntArrayList(_other.m_activityColor);
    }

    /**
     * Reads the counter element the parser is on.
     *
     * @throws BadXmlException when the element names no counter or has a key that is not a number
     */
    public CounterRecord(XMLParser _in) throws IOException
    {
        m_counter = _in.getAttribute(ATTR_COUNTER);
        // An absent or empty counter attribute falls back to type; if both are missing or empty
        // the element is rejected.
        if (m_counter == null || m_counter.isEmpty())
        {
            m_counter = _in.getAttribute(ATTR_TYPE);
        }
        if (m_counter == null || m_counter.isEmpty())
        {
            throw new BadXmlException(CountersMessages.MISSING_COUNTER);
        }
        try
        {
            // Integer.decode and Long.decode accept decimal, 0x or # hex and leading-0 octal, so
            // key="0x10" and key="020" both give 16. Absent event and count give null and 0, which
            // write leaves out.
            m_key = _in.hasAttribute(ATTR_KEY) ? Integer.decode(_in.getAttribute(ATTR_KEY)) : -1;
            m_event = _in.hasAttribute(ATTR_EVENT) ? Long.decode(_in.getAttribute(ATTR_EVENT)) : null;
            m_eventCount = _in.hasAttribute(ATTR_COUNT) ? Long.decode(_in.getAttribute(ATTR_COUNT)) : 0;
        }
        catch (NumberFormatException exception)
        {
            // The message names the counter rather than the bad text; any bad key, event or count
            // ends here as BadXmlException.
            throw new BadXmlException(String.format(CountersMessages.INVALID_NUMBER, m_counter));
        }
        m_title = _in.getAttribute(ATTR_TITLE);
        m_name = _in.getAttribute(ATTR_NAME);
        m_description = _in.getAttribute(ATTR_DESCRIPTION);
        m_units = _in.getAttribute(ATTR_UNITS);
        m_expression = _in.getAttribute(ATTR_EXPRESSION);
        m_alias = _in.getAttribute(ATTR_ALIAS);
        // A non-empty alias attribute is kept; otherwise one is derived from title and name. With
        // neither, the alias stays as read, null or empty.
        if ((m_alias == null || m_alias.isEmpty()) && (m_title != null || m_name != null))
        {
            m_alias = createAlias(m_title, m_name);
        }
        // The defaults passed here are the values write leaves out: true for available_live, false
        // for the other flags.
        m_perCPU = _in.isAttributeSet(ATTR_PER_CPU, false);
        m_averageCores = _in.isAttributeSet(ATTR_AVERAGE_CORES, false);
        m_averageSelection = _in.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
        m_percentage = _in.isAttributeSet(ATTR_PERCENTAGE, false);
        m_derived = _in.isAttributeSet(ATTR_DERIVED, false);
        m_metric = _in.isAttributeSet(ATTR_METRIC, false);
        m_availableLive = _in.isAttributeSet(ATTR_AVAILABLE_LIVE, true);
        m_sourceFilterable = _in.isAttributeSet(ATTR_SOURCE_FILTERABLE, false);
        m_hideByDefault = _in.isAttributeSet(ATTR_HIDE_BY_DEFAULT, false);
        m_cores = _in.getIntegerAttribute(ATTR_CORES, 1);
        // Three states: no proc attribute gives MAYBE; a present one gives TRUE when set and FALSE
        // otherwise.
        m_proc = _in.hasAttribute(ATTR_PROC) ? (_in.isAttributeSet(ATTR_PROC, false) ? Ternary.TRUE : Ternary.FALSE)
                : Ternary.MAYBE;
        // An absent multiplier is 1.0, which write leaves out; text that is no number raises
        // BadXmlException from parseDouble.
        m_multiplier = _in.hasAttribute(ATTR_MULTIPLIER) ? parseDouble(_in.getAttribute(ATTR_MULTIPLIER)) : 1.0;
        // Names match in any case, so the lower-case text write produces reads back; unknown or
        // absent text gives DEFAULT.
        m_renderingType = enumValue(GraphRenderingType.values(), _in.getAttribute(ATTR_RENDERING_TYPE), GraphRenderingType.DEFAULT);
        m_seriesComposition = enumValue(SeriesComposition.values(), _in.getAttribute(ATTR_SERIES_COMPOSITION),
                SeriesComposition.DEFAULT);
        final String display = _in.getAttribute(ATTR_DISPLAY);
        // The class default follows the display: none, accumulate or hertz (any case) imply DELTA,
        // anything else ABSOLUTE. An explicit class attribute then wins.
        final CounterClass defaultClass = display == null || display.equalsIgnoreCase(CounterDisplay.ACCUMULATE.name())
                || display.equalsIgnoreCase(CounterDisplay.HERTZ.name()) ? CounterClass.DELTA : CounterClass.ABSOLUTE;
        m_counterClass = CounterClass.get(_in.getAttribute(ATTR_CLASS), defaultClass);
        // Worked cases: display="maximum" with no class gives ABSOLUTE and MAXIMUM; no display and
        // no class gives DELTA and ACCUMULATE; class="absolute" with no display gives AVERAGE, the
        // first compatible display; display="" is not accumulate, so gives ABSOLUTE and, matching
        // no name, AVERAGE.
        m_display = CounterDisplay.getDisplay(display, m_counterClass);
        // Runs after units and display are read, so for any identifier ending in _ccnt it
        // overrides them; the counter class stays as read.
        if (m_counter.endsWith("_ccnt")) //$NON-NLS-1$
        {
            // The cycle counter is shown as a frequency.
            m_units = "Hz"; //$NON-NLS-1$
            m_averageSelection = true;
            m_display = CounterDisplay.HERTZ;
        }
        // Entries are split on ';' and trimmed, e.g. "Idle; Busy" gives [Idle, Busy].
        m_activity = splitList(_in.getAttribute(ATTR_ACTIVITY));
        for (String colour : splitList(_in.getAttribute(ATTR_ACTIVITY_COLOR)))
        {
            // Each colour is decoded as a long and narrowed to int, so 0xRRGGBB text keeps its
            // value; a colour that is no number is thrown as NumberFormatException rather than
            // BadXmlException.
            m_activityColor.add((int) Long.decode(colour).longValue());
        }
        _in.skip();
    }

    /**
     * The counter _logged of a capture, described by the stock counter _stock of events.xml and
     * named _counter.
     */
    public CounterRecord(CounterRecord _logged, StockCounter _stock, String _counter)
    {
        // Keeps the logged record's identifier and key, takes _counter as the name and the rest
        // from _stock, then replaces event, count and class with the logged ones. The display
        // stays the one chosen from the stock class.
        this(_stock, _logged.getCounter(), _counter, _logged.getKey());
        m_event = _logged.m_event;
        m_eventCount = _logged.m_eventCount;
        m_counterClass = _logged.m_counterClass;
    }

    /** Counter _counter described by the stock counter _stock, named _name, stored under _key. */
    public CounterRecord(StockCounter _stock, String _counter, String _name, int _key)
    {
        m_counter = _counter;
        m_title = _stock.getTitle();
        m_name = _name;
        m_description = _stock.getDescription();
        m_key = _key;
        // Empty stock units become null, the same as units absent from XML.
        m_units = _stock.getUnits() == null || _stock.getUnits().isEmpty() ? null : _stock.getUnits();
        m_perCPU = _stock.isPerCPU();
        m_averageCores = _stock.isAverageCores();
        m_averageSelection = _stock.isAverageSelection();
        m_percentage = _stock.isPercentage();
        m_derived = _stock.isDerived();
        // The stock modifier becomes the multiplier.
        m_multiplier = _stock.getModifier();
        final String display = _stock.getDisplay();
        // Same class rule as the reader, but here an empty display counts as absent: "" gives
        // DELTA and ACCUMULATE, where the reader gives ABSOLUTE and AVERAGE.
        m_counterClass = display == null || display.isEmpty() || display.equalsIgnoreCase(CounterDisplay.ACCUMULATE.name())
                || display.equalsIgnoreCase(CounterDisplay.HERTZ.name()) ? CounterClass.DELTA : CounterClass.ABSOLUTE;
        m_display = CounterDisplay.getDisplay(display, m_counterClass);
        m_renderingType = enumValue(GraphRenderingType.values(), _stock.getRenderingType(), GraphRenderingType.DEFAULT);
        m_seriesComposition = enumValue(SeriesComposition.values(), _stock.getSeriesComposition(), SeriesComposition.DEFAULT);
        // The alias is always derived from title and name here.
        m_alias = createAlias(m_title, m_name);
    }

    /** Writes the attributes of the counter element, the event properties too if _writeEventProperties. */
    public void write(XMLGenerator _xml, boolean _writeEventProperties) throws IOException
    {
        // Alias, order, cluster and device type are not written; on reading, the alias is derived
        // again from title and name when title or name is present.
        _xml.addAttributeNotEmpty(ATTR_COUNTER, m_counter);
        // Keys below 0 mean no key and are left out, matching the reader's -1 default.
        if (m_key >= 0)
        {
            _xml.addAttribute(ATTR_KEY, m_key);
        }
        // With _writeEventProperties false, event and count are left out, so reading that output
        // gives no event and count 0.
        if (_writeEventProperties)
        {
            if (m_event != null)
            {
                // Written in 0x hex, which Long.decode in the reader accepts; event 17 is written
                // as 0x11.
                _xml.addAttribute(ATTR_EVENT, "0x" + Long.toHexString(m_event.longValue())); //$NON-NLS-1$
            }
            _xml.addAttributeNot(ATTR_COUNT, m_eventCount, 0L);
        }
        _xml.addAttributeNotEmpty(ATTR_TITLE, m_title);
        _xml.addAttributeNotEmpty(ATTR_NAME, m_name);
        _xml.addAttributeNotEmpty(ATTR_DESCRIPTION, m_description);
        // Class and display are written even at their defaults, so reading back does not rely on
        // the display-derived class default.
        _xml.addAttribute(ATTR_CLASS, m_counterClass.xmlValue());
        _xml.addAttribute(ATTR_DISPLAY, m_display.xmlValue());
        _xml.addAttributeNotEmpty(ATTR_UNITS, m_units);
        // Only a multiplier of exactly 1.0 is left out; the reader defaults to 1.0.
        if (m_multiplier != 1.0)
        {
            _xml.addAttribute(ATTR_MULTIPLIER, m_multiplier);
        }
        _xml.addAttributeNotEmpty(ATTR_EXPRESSION, m_expression);
        _xml.addAttributeNot(ATTR_AVERAGE_CORES, m_averageCores, false);
        _xml.addAttributeNot(ATTR_AVERAGE_SELECTION, m_averageSelection, false);
        _xml.addAttributeNot(ATTR_PERCENTAGE, m_percentage, false);
        _xml.addAttributeNot(ATTR_DERIVED, m_derived, false);
        _xml.addAttributeNot(ATTR_METRIC, m_metric, false);
        _xml.addAttributeNot(ATTR_AVAILABLE_LIVE, m_availableLive, true);
        _xml.addAttributeNot(ATTR_SOURCE_FILTERABLE, m_sourceFilterable, false);
        _xml.addAttributeNot(ATTR_HIDE_BY_DEFAULT, m_hideByDefault, false);
        // MAYBE is left out so an absent proc stays absent.
        if (m_proc != Ternary.MAYBE)
        {
            _xml.addAttribute(ATTR_PROC, m_proc == Ternary.TRUE);
        }
        // Lower-case enum names, read back case-insensitively by enumValue.
        _xml.addAttribute(ATTR_RENDERING_TYPE, m_renderingType.name().toLowerCase(Locale.ROOT));
        _xml.addAttribute(ATTR_SERIES_COMPOSITION, m_seriesComposition.name().toLowerCase(Locale.ROOT));
        _xml.addAttributeNot(ATTR_PER_CPU, m_perCPU, false);
        _xml.addAttributeNot(ATTR_CORES, m_cores, 1);
        // Colours are written only with a non-empty activity list.
        if (!m_activity.isEmpty())
        {
            _xml.addAttribute(ATTR_ACTIVITY, String.join(LIST_SEPARATOR, m_activity));
            final List<String> colours = new ArrayList<>();
            for (int i = 0; i < m_activityColor.size(); i++)
            {
                // %06x pads to six hex digits, so 255 becomes 0x0000ff.
                colours.add(String.format("0x%06x", m_activityColor.get(i))); //$NON-NLS-1$
            }
            _xml.addAttributeNotEmpty(ATTR_ACTIVITY_COLOR, String.join(LIST_SEPARATOR, colours));
        }
    }

    /** Writes the attributes of the counter element with its event properties. */
    public void write(XMLGenerator _xml) throws IOException
    {
        write(_xml, true);
    }

    public String getCounter()
    {
        return m_counter;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String _title)
    {
        m_title = _title;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String _name)
    {
        m_name = _name;
    }

    public String getDescription()
    {
        return m_description;
    }

    /** The name expressions use for the counter, e.g. "CPUActivityUser". */
    public String getAlias()
    {
        return m_alias;
    }

    public String getUnits()
    {
        return m_units;
    }

    public String getExpression()
    {
        return m_expression;
    }

    public int getKey()
    {
        return m_key;
    }

    public void setKey(int _key)
    {
        m_key = _key;
    }

    /** The PMU event number, or null for counters that are no PMU event. */
    public Long getEvent()
    {
        return m_event;
    }

    /** The event-based sampling period; 0 when the counter is not sampled on its events. */
    public long getEventCount()
    {
        return m_eventCount;
    }

    public CounterClass getCounterClass()
    {
        return m_counterClass;
    }

    public CounterDisplay getDisplay()
    {
        return m_display;
    }

    public GraphRenderingType getRenderingType()
    {
        return m_renderingType;
    }

    public SeriesComposition getSeriesComposition()
    {
        return m_seriesComposition;
    }

    public boolean isPerCPU()
    {
        return m_perCPU;
    }

    public boolean isAverageCores()
    {
        return m_averageCores;
    }

    public boolean isAverageSelection()
    {
        return m_averageSelection;
    }

    public boolean isPercentage()
    {
        return m_percentage;
    }

    public boolean isDerived()
    {
        return m_derived;
    }

    /** Whether the counter is a metric computed from other counters. */
    public boolean isMetric()
    {
        return m_metric;
    }

    public boolean isAvailableLive()
    {
        return m_availableLive;
    }

    /** Whether the counter's values can be filtered by process and thread. */
    public boolean isSourceFilterable()
    {
        return m_sourceFilterable;
    }

    /** Whether the counter is left out of the charts a timeline starts with. */
    public boolean hideByDefault()
    {
        return m_hideByDefault;
    }

    /** Whether the counter's values come from kernel trace events. */
    public boolean isFromFtrace()
    {
        return m_counter.startsWith(FTRACE_PREFIX);
    }

    /** Whether the counter measures a process rather than the system; MAYBE when not stated. */
    public Ternary isProc()
    {
        return m_proc;
    }

    /** Whether the counter is the memory in use, from the kernel's memory information. */
    public boolean isMemoryUsed()
    {
        // True for a meminfo counter whose name contains "used" in any case, e.g. name "Memory
        // Used".
        return m_counter.startsWith(MEMINFO_PREFIX) && m_name != null
                && m_name.toLowerCase(Locale.ROOT).contains("used"); //$NON-NLS-1$
    }

    public boolean isCPUActivityUser()
    {
        // Matches the whole identifier, case-sensitive.
        return CPU_ACTIVITY_USER.equals(m_counter);
    }

    public boolean isCPUActivitySystem()
    {
        return CPU_ACTIVITY_SYSTEM.equals(m_counter);
    }

    public void setMultiplier(double _multiplier)
    {
        m_multiplier = _multiplier;
    }

    /** The factor the counter's values are multiplied by before they are shown. */
    public double getMultiplier()
    {
        return m_multiplier;
    }

    /** The number of cores the counter has values for: 1 unless it counts per CPU. */
    public int getCores()
    {
        return m_cores;
    }

    public void setCores(int _cores)
    {
        m_cores = _cores;
    }

    /** Where the counter is placed among the counters of its chart. */
    public int getOrder()
    {
        return m_order;
    }

    public void setOrder(int _order)
    {
        m_order = _order;
    }

    /** The cluster the counter belongs to, or null when it belongs to no single cluster. */
    public Integer getCluster()
    {
        return m_cluster;
    }

    public void setCluster(Integer _cluster)
    {
        m_cluster = _cluster;
    }

    public DeviceType getDeviceType()
    {
        return m_deviceType;
    }

    public void setDeviceType(DeviceType _deviceType)
    {
        m_deviceType = _deviceType;
    }

    /** The names of the activities an activity counter reports, in value order. */
    public List<String> getActivity()
    {
        // Returns the held list itself, so changes by the caller change the record.
        return m_activity;
    }

    /** The colours (0xRRGGBB) of the activities, in the order of {@link #getActivity()}. */
    public TIntArrayList getActivityColor()
    {
        return m_activityColor;
    }

    /** Counters are ordered by key. */
    @Override
    public int compareTo(CounterRecord _other)
    {
        // Records without a key (-1) sort before all keyed ones; records with equal keys compare
        // as 0.
        return Integer.compare(m_key, _other.m_key);
    }

    /**
     * Joins title and name into one identifier: whitespace and punctuation are dropped and each
     * word starts with a capital, so "CPU Activity" and "user" give "CPUActivityUser".
     */
    private static String createAlias(String _title, String _name)
    {
        // Delimiters are whitespace and the listed punctuation; underscores and other characters
        // stay inside tokens. Only the first character of a token is upper-cased, so title "L2
        // cache" and name "refill rate" give "L2CacheRefillRate", and "mem_used" gives "Mem_used".
        // Null fields are skipped; two nulls give "".
        final StringBuilder alias = new StringBuilder();
        for (String field : new String[] { _title, _name })
        {
            if (field == null)
            {
                continue;
            }
            final StringTokenizer tokenizer = new StringTokenizer(field, " \t\n\r\f!@#$%^&*()-+/:,=<>."); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens())
            {
                final String token = tokenizer.nextToken();
                alias.append(Character.toUpperCase(token.charAt(0))).append(token.substring(1));
            }
        }
        return alias.toString();
    }

    private static <T extends Enum<T>> T enumValue(T[] _values, String _text, T _default)
    {
        // Matching ignores case; null or unmatched text yields _default rather than an exception.
        if (_text != null)
        {
            for (T value : _values)
            {
                if (value.name().equalsIgnoreCase(_text))
                {
                    return value;
                }
            }
        }
        return _default;
    }

    private static List<String> splitList(String _text)
    {
        // Absent or empty text gives the shared immutable empty list.
        if (_text == null || _text.isEmpty())
        {
            return Collections.emptyList();
        }
        final List<String> result = new ArrayList<>();
        // String.split drops trailing empty parts but keeps inner ones: "a;b;" gives [a, b], while
        // "a;;b" gives [a, , b].
        for (String part : _text.split(LIST_SEPARATOR))
        {
            result.add(part.trim());
        }
        return result;
    }

    private static double parseDouble(String _text) throws BadXmlException
    {
        try
        {
            return Double.parseDouble(_text);
        }
        catch (NumberFormatException exception)
        {
            // Unlike key, event and count errors, this message quotes the rejected text rather
            // than the counter name.
            throw new BadXmlException(String.format(CountersMessages.INVALID_NUMBER, _text));
        }
    }
}
