/*
 * Maps every perf event attribute to a CapturedCounter, all in the constructor: attributes are
 * sorted by key, each goes to CapturedCounter.create, and a null result falls back to
 * CapturedCounter.customCounter. Both factories receive this object before construction ends.
 * Field initialisers have already run by then, so the handle and category caches behind
 * allocateCounterHandle and makeCategory already exist, and they keep their state for the whole
 * construction and after it.
 */
package com.belbelio.streamline.perf.transform;

import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.apc.EventsXml;
import com.belbelio.streamline.perf.records.EventAttribute;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counter each perf event attribute becomes, in key order. Events no known counter matches
 * become custom counters in a category of their own subsystem or PMU.
 */
public class CapturedCounters {
    private final @NonNull IntFunction<@NonNull String> pmuNames;
    /**
     * Insertion order is the sorted key order; an attribute met twice keeps its first position but
     * takes the later counter.
     */
    private final @NonNull Map<EventAttribute, CapturedCounter> mappings = new LinkedHashMap<>();
    private final @NonNull Map<String, Category> dynamicCategories = new HashMap<>();
    private final @NonNull Map<StockCounter, String> handles = new HashMap<>();
    private final @NonNull TObjectIntMap<String> nextHandleIndex = new TObjectIntHashMap<>();

    public CapturedCounters(@NonNull IPerfTransformMonitor _monitor, @NonNull IntFunction<@NonNull String> _pmuNames,
            @NonNull Collection<Map.Entry<@NonNull EventAttribute, @NonNull String>> _attributeNames,
            @NonNull ToIntFunction<@NonNull EventAttribute> _keys, @NonNull EventsXml _eventsXml,
            @NonNull ClusterCoreMapping _clusterCoreMap) throws InvalidPerfDataException {
        pmuNames = _pmuNames;
        List<Map.Entry<@NonNull EventAttribute, @NonNull String>> entries = new ArrayList<>(_attributeNames);
        // Integer.compare avoids the overflow a subtraction could give, and List.sort is stable,
        // so equal keys keep the collection's order.
        entries.sort((a, b) -> Integer.compare(_keys.applyAsInt(a.getKey()), _keys.applyAsInt(b.getKey())));
        for (Map.Entry<@NonNull EventAttribute, @NonNull String> entry : entries) {
            EventAttribute attribute = entry.getKey();
            int key = _keys.applyAsInt(attribute);
            CapturedCounter counter = CapturedCounter.create(this, attribute, key, entry.getValue(), _pmuNames,
                    _eventsXml, _clusterCoreMap);
            if (counter == null) {
                counter = CapturedCounter.customCounter(this, attribute, key, entry.getValue());
            }
            mappings.put(attribute, counter);
        }
    }

    /**
     * The handle of a counter that names none: its counter set's name and the next free number,
     * e.g. "ARMv8_PMUv3_cnt0". A counter asked for twice keeps its handle.
     */
    public @NonNull String allocateCounterHandle(@NonNull String _counterSetName, @NonNull StockCounter _counter) {
        String handle = handles.get(_counter);
        if (handle == null) {
            // adjustOrPutValue stores 1 for a new name and returns it, or adds 1 and returns the
            // sum, so a set's handles are numbered 0, 1, 2: "cnt" gives "cnt0" then "cnt1". The
            // cache is keyed by counter alone, so a counter asked for under a second set name
            // keeps its first handle.
            int index = nextHandleIndex.adjustOrPutValue(_counterSetName, 1, 1) - 1;
            handle = _counterSetName + index;
            handles.put(_counter, handle);
        }
        return handle;
    }

    public @NonNull Map<EventAttribute, CapturedCounter> getMappings() {
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * The category for a custom counter: a tracepoint's subsystem, else the event's PMU. Each
     * name gets one category.
     */
    public @NonNull Category makeCategory(@NonNull EventAttribute _eventAttribute, @NonNull String _eventName)
            throws InvalidPerfDataException {
        String name;
        // E.g. type 2 with "sched:sched_switch" gives "sched"; any other event uses the PMU name
        // for its type number.
        if (_eventAttribute.getType() == 2 && _eventName.contains(":")) { //$NON-NLS-1$
            name = _eventName.substring(0, _eventName.indexOf(':'));
        } else {
            name = pmuNames.apply(_eventAttribute.getType());
        }
        Category category = dynamicCategories.get(name);
        if (category == null) {
            // Parsing a one-category events document makes the category the same way Events makes
            // categories from XML; escaping keeps quotes or angle brackets in the name from
            // breaking the attribute.
            String xml = "<events><category name=\"" + escape(name) + "\"/></events>"; //$NON-NLS-1$ //$NON-NLS-2$
            try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
                category = Events.createWithAllEventsWithoutClusterInfo(in, false).getCategories().get(0);
            } catch (IOException e) {
                // Wrapped unchecked so the method declares only InvalidPerfDataException.
                throw new UncheckedIOException(e);
            }
            dynamicCategories.put(name, category);
        }
        return category;
    }

    private static @NonNull String escape(@NonNull String _text) {
        // & goes first so ampersands added by later replacements are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b".
        return _text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }
}
