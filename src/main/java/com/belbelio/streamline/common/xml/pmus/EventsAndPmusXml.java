package com.belbelio.streamline.common.xml.pmus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLParser;

/**
 * Reads processor PMUs from a pmus.xml file and their events from an events.xml file.
 * <p>
 * pmus.xml holds &lt;pmu id core_name counter_set cpuid implementor profile/&gt; elements, cpuid
 * being one or more numbers (decimal or 0x hex) separated by commas. events.xml holds
 * &lt;category counter_set&gt; elements whose &lt;event&gt; children have an event number and
 * title, name and description texts; an event with a counter attribute ending in "_ccnt" and no
 * event number is the cycle counter.
 */
public final class EventsAndPmusXml
{
    private static final String TAG_PMU = "pmu"; //$NON-NLS-1$
    private static final String TAG_CATEGORY = "category"; //$NON-NLS-1$
    private static final String TAG_EVENT = "event"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_CORE_NAME = "core_name"; //$NON-NLS-1$
    private static final String ATTR_COUNTER_SET = "counter_set"; //$NON-NLS-1$
    private static final String ATTR_CPUID = "cpuid"; //$NON-NLS-1$
    private static final String ATTR_IMPLEMENTOR = "implementor"; //$NON-NLS-1$
    private static final String ATTR_PROFILE = "profile"; //$NON-NLS-1$
    private static final String ATTR_EVENT = "event"; //$NON-NLS-1$
    private static final String ATTR_COUNTER = "counter"; //$NON-NLS-1$
    private static final String ATTR_TITLE = "title"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$

    /** The PMUs described by the pmus.xml and events.xml files shipped beside this class. */
    public static final List<ProcessorPmu> BUILT_PMU = loadBuiltIn();

    private EventsAndPmusXml()
    {
    }

    /**
     * The PMUs of _pmusXml with their events from _eventsXml, by CPU id (a PMU with several CPU
     * ids appears under each).
     */
    public static Map<Integer, ProcessorPmu> load(InputStream _pmusXml, InputStream _eventsXml) throws IOException
    {
        final Map<String, Map<Integer, ProcessorPmuEventDescription>> eventsByCounterSet = readEvents(_eventsXml);
        final Map<Integer, ProcessorPmu> result = new TreeMap<>();
        try (XMLParser in = new XMLParser(_pmusXml))
        {
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                if (!TAG_PMU.equals(tag))
                {
                    continue;
                }
                final String id = in.getAttribute(ATTR_ID, ""); //$NON-NLS-1$
                final String counterSet = in.getAttribute(ATTR_COUNTER_SET, id);
                final int[] cpuids = parseCpuids(in.getAttribute(ATTR_CPUID, "")); //$NON-NLS-1$
                final Map<Integer, ProcessorPmuEventDescription> events = eventsByCounterSet.getOrDefault(counterSet,
                        Collections.emptyMap());
                final ProcessorPmu pmu = new ProcessorPmu(id, in.getAttribute(ATTR_CORE_NAME, id), counterSet, cpuids,
                        in.getAttribute(ATTR_IMPLEMENTOR, ""), //$NON-NLS-1$
                        ProcessorPmu.ArchitectureProfile.get(in.getAttribute(ATTR_PROFILE, "A")), events); //$NON-NLS-1$
                for (int cpuid : cpuids)
                {
                    result.put(cpuid, pmu);
                }
                in.skip();
            }
        }
        return result;
    }

    private static Map<String, Map<Integer, ProcessorPmuEventDescription>> readEvents(InputStream _eventsXml)
            throws IOException
    {
        final Map<String, Map<Integer, ProcessorPmuEventDescription>> result = new HashMap<>();
        try (XMLParser in = new XMLParser(_eventsXml))
        {
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                if (!TAG_CATEGORY.equals(tag) || !in.hasAttribute(ATTR_COUNTER_SET))
                {
                    continue;
                }
                final String counterSet = in.getAttribute(ATTR_COUNTER_SET);
                final Map<Integer, ProcessorPmuEventDescription> events = result.computeIfAbsent(counterSet,
                        k -> new LinkedHashMap<>());
                final String marker = in.getMarker();
                while ((tag = in.nextTag(marker)) != null)
                {
                    if (TAG_EVENT.equals(tag))
                    {
                        final String title = in.getAttribute(ATTR_TITLE, ""); //$NON-NLS-1$
                        final String name = in.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
                        final String description = in.getAttribute(ATTR_DESCRIPTION, ""); //$NON-NLS-1$
                        final String comment = description.isEmpty() ? (title + ": " + name) : description; //$NON-NLS-1$
                        if (in.hasAttribute(ATTR_EVENT))
                        {
                            final int event = Integer.decode(in.getAttribute(ATTR_EVENT));
                            events.put(event, new ProcessorPmuEventDescription(event, constantName(counterSet, name), comment));
                        }
                        else if (in.getAttribute(ATTR_COUNTER, "").endsWith("_ccnt")) //$NON-NLS-1$ //$NON-NLS-2$
                        {
                            events.put(ProcessorPmuEventDescription.CYCLE_COUNTER_KEY, new ProcessorPmuEventDescription(
                                    -1, constantName(counterSet, "CYCLES"), comment)); //$NON-NLS-1$
                        }
                    }
                    in.skip();
                }
            }
        }
        return result;
    }

    /** "BM_PMU_" and the counter set and event name in capitals, other characters as '_'. */
    private static String constantName(String _counterSet, String _name)
    {
        final String text = ("BM_PMU_" + _counterSet + '_' + _name).toUpperCase(Locale.ROOT); //$NON-NLS-1$
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            result.append((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ? c : '_');
        }
        return result.toString();
    }

    private static int[] parseCpuids(String _text)
    {
        final List<Integer> cpuids = new ArrayList<>();
        for (String part : _text.split(",")) //$NON-NLS-1$
        {
            if (!part.trim().isEmpty())
            {
                cpuids.add(Integer.decode(part.trim()));
            }
        }
        return cpuids.stream().mapToInt(Integer::intValue).toArray();
    }

    private static List<ProcessorPmu> loadBuiltIn()
    {
        try (InputStream pmus = EventsAndPmusXml.class.getResourceAsStream("pmus.xml"); //$NON-NLS-1$
                InputStream events = EventsAndPmusXml.class.getResourceAsStream("events.xml")) //$NON-NLS-1$
        {
            if (pmus == null || events == null)
            {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(new ArrayList<>(new java.util.LinkedHashSet<>(load(pmus, events).values())));
        }
        catch (IOException | RuntimeException exception)
        {
            CommonPlugin.error("Unable to read the built-in PMU descriptions", exception); //$NON-NLS-1$
            return Collections.emptyList();
        }
    }
}
