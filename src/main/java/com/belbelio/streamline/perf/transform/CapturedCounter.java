/*
 * Turns one perf event attribute into a counter description taken from the events XML, and writes
 * that counter into the captured and counters XML output. The static create switches on the event
 * type. Types 0 and 1 are looked up in a category named for that type. Type 2 goes to a table of
 * per-cluster tracepoints or else to the ftrace category. Types 3 to 5 yield null, and any other
 * type uses the caller's PMU mapping when one is given. If a category is found but no stock
 * counter matches, a custom counter is built instead. Each instance fixes its counter handle at
 * construction, and the write methods emit that handle.
 */
package com.belbelio.streamline.perf.transform;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.CounterSet;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.apc.EventsXml;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for every captured counter; all of its state is final and set once by the constructor.
 * Subclasses decide equality, hashing, text form and whether the counter is custom, which controls
 * output in writeCountersXml.
 */
public abstract class CapturedCounter {
    /**
     * Handles hardware (type 0) and software (type 1) events, whose category is found by a fixed
     * name for the perf type.
     */
    public static final class BuiltinCapturedCounter extends CapturedCounter {
        /**
         * Maps perf type to the PMU name used to find the category; any type without an entry
         * makes create return null.
         */
        private static final @NonNull Map<Integer, String> PERF_CATEGORY_NAMES = new HashMap<Integer, String>() {
            {
                put(1, "perf_software");
                put(0, "perf_hardware");
            }
        };

        /**
         * Returns null when the type has no name or the events XML has no category for it. When
         * the category exists but no counter matches the event's config, it returns a custom
         * counter instead. For example, type 1 looks up the category named "perf_software", then
         * the counter for the config value.
         */
        public static @Nullable CapturedCounter create(@NonNull CapturedCounters parent,
                                                       @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName,
                                                       @NonNull EventsXml eventsXml) throws InvalidPerfDataException {
            String categoryName = PERF_CATEGORY_NAMES.get(eventAttribute.getType());
            if (categoryName == null) {
                return null;
            }

            Category category = eventsXml.findCategoryForPmu(categoryName);
            if (category == null) {
                return null;
            }

            StockCounter counter = category.findCounterByEvent(eventAttribute.getConfig());
            if (counter == null) {
                // The custom fallback keeps the category found here, so the synthesized counter is
                // grouped under the same category rather than one made by the parent.
                return CustomCapturedCounter.create(parent, category, eventAttribute, key, eventName);
            }
            return new BuiltinCapturedCounter(parent, eventAttribute, key, category, counter);
        }

        public BuiltinCapturedCounter(@NonNull CapturedCounters parent, @NonNull EventAttribute eventAttribute, int key,
                                      @NonNull Category category, @NonNull StockCounter counter) {
            // The handle must be computed before the super call completes, so it comes from the
            // static helper, which may allocate a handle from the parent.
            super(category, counter, eventAttribute, key, makeCounterHandle(parent, category, counter));
        }

        @Override
        public boolean equals(Object obj) {
            // Event attribute and key are ignored, so two events that resolve to the same category
            // and counter compare equal.
            if (obj instanceof BuiltinCapturedCounter) {
                BuiltinCapturedCounter that = (BuiltinCapturedCounter) obj;
                if (this.category.equals(that.category)) {
                    if (this.counter.equals(that.counter)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same two fields that equals compares, so equal instances hash alike.
            result = prime * result + this.category.hashCode();
            result = prime * result + this.counter.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("BuiltinCapturedCounter [category=%s, counter=%s]", this.category.getName(), //$NON-NLS-1$
                    this.counter);
        }

        @Override
        protected boolean isCustom() {
            return false;
        }

    }

    /**
     * Stands for an event with no stock counter. Its StockCounter is generated from the event
     * name, and its handle is that generated name rather than one allocated from the parent.
     */
    public static final class CustomCapturedCounter extends CapturedCounter {
        /**
         * Overload that uses a category the caller already found, as the builtin and PMU fallbacks
         * do.
         */
        protected static @Nullable CustomCapturedCounter create(@NonNull CapturedCounters parent,
                                                               @NonNull Category category, @NonNull EventAttribute eventAttribute, int key,
                                                               @NonNull String eventName) {
            StockCounter counter = makeCounter(category, eventAttribute, eventName);
            return new CustomCapturedCounter(category, counter, eventAttribute, key);
        }

        /**
         * Overload that asks the parent to make a category from the event attribute and name; any
         * InvalidPerfDataException from that call propagates.
         */
        protected static @NonNull CustomCapturedCounter create(@NonNull CapturedCounters parent,
                                                               @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName) throws InvalidPerfDataException {
            Category category = parent.makeCategory(eventAttribute, eventName);

            StockCounter counter = makeCounter(category, eventAttribute, eventName);
            return new CustomCapturedCounter(category, counter, eventAttribute, key);
        }

        /**
         * Builds the counter from two names. The display name drops a tracepoint's "subsystem:"
         * prefix. The counter name keeps the full event name, with each character outside
         * [0-9A-Za-z_] changed to an underscore. For example, type 2 "sched:sched_wakeup" with
         * config 31 gives display "sched_wakeup", name "perf_event_sched_sched_wakeup" and
         * description "Unknown perf event: 0x2/0x1f".
         */
        private static @NonNull StockCounter makeCounter(@NonNull Category category,
                                                         @NonNull EventAttribute eventAttribute, @NonNull String eventName) {
            @NonNull
            String name;
            if (eventAttribute.getType() == 2) {
                // For tracepoints, drop the "subsystem:" prefix when present
                @NonNull
                String[] nameParts = eventName.split(":", 2); //$NON-NLS-1$
                // A limit of 2 keeps later colons in the second part, so "a:b:c" gives "b:c". A
                // name with no colon splits to one part and is kept whole.
                if (nameParts.length == 2) {
                    name = nameParts[1];
                } else {
                    name = eventName;
                }
            } else {
                name = eventName;
            }

            // Replace non alphanumeric chars
            StockCounter counter = new StockCounter(
                    category,
                    "perf_event_" + eventName.replaceAll("[^0-9A-Za-z_]", "_"),
                    category.getName(), name, true,
                    String.format("Unknown perf event: 0x%s/0x%s", //$NON-NLS-1$
                            Integer.toHexString(eventAttribute.getType()),
                            Long.toHexString(eventAttribute.getConfig()))
                    , null, null, null, false);
            // A new StockCounter is built on every call and nothing caches it here.
            return counter;
        }

        private CustomCapturedCounter(@NonNull Category category, @NonNull StockCounter counter,
                                      @NonNull EventAttribute eventAttribute, int key) {
            // The handle is the generated counter name, so makeCounterHandle and parent handle
            // allocation are not used for custom counters.
            super(category, counter, eventAttribute, key, NullChecking.neverNull(counter.getCounterName()));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CustomCapturedCounter) {
                CustomCapturedCounter that = (CustomCapturedCounter) obj;
                // Custom counters compare by event attribute alone, relying on
                // EventAttribute.equals; hashCode below uses the same field to stay consistent.
                return this.eventAttribute.equals(that.eventAttribute);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.eventAttribute.hashCode();
        }

        @Override
        public String toString() {
            return this.eventAttribute.toString();
        }

        @Override
        protected boolean isCustom() {
            // Marked custom, so writeCountersXml writes nothing for this counter.
            return true;
        }

    }

    /**
     * Handles event types outside 0 to 5, whose category name comes from a caller-supplied mapping
     * of type to PMU name.
     */
    public static final class PMUCapturedCounter extends CapturedCounter {

        /**
         * Maps the event type to a PMU name and looks up its category, returning null if there is
         * none. If the event's config matches no counter, it returns a custom counter in that
         * category.
         */
        public static @Nullable CapturedCounter create(@NonNull CapturedCounters parent,
                                                      @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName,
                                                      @NonNull IntFunction<@NonNull String> pmuMappings, @NonNull EventsXml eventsXml)
                throws InvalidPerfDataException {
            String pmu = pmuMappings.apply(eventAttribute.getType());
            Category category = eventsXml.findCategoryForPmu(pmu);
            if (category == null) {
                return null;
            }

            StockCounter counter = category.findCounterByEvent(eventAttribute.getConfig());
            if (counter == null) {
                return CustomCapturedCounter.create(parent, category, eventAttribute, key, eventName);
            }
            return new PMUCapturedCounter(parent, eventAttribute, key, pmu, category, counter);
        }

        /**
         * Part of equality and hashing, so the same category and counter reached under two PMU
         * names give unequal instances.
         */
        private final @NonNull String pmuMapping;

        public PMUCapturedCounter(@NonNull CapturedCounters parent, @NonNull EventAttribute eventAttribute, int key,
                                  @NonNull String pmuMapping, @NonNull Category category, @NonNull StockCounter counter) {
            super(category, counter, eventAttribute, key, makeCounterHandle(parent, category, counter));
            this.pmuMapping = pmuMapping;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PMUCapturedCounter) {
                PMUCapturedCounter that = (PMUCapturedCounter) obj;
                if (this.pmuMapping.equals(that.pmuMapping)) {
                    if (this.category.equals(that.category)) {
                        if (this.counter.equals(that.counter)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        }

        public @NonNull String getPmuMapping() {
            return pmuMapping;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.category.hashCode();
            result = prime * result + this.pmuMapping.hashCode();
            result = prime * result + this.counter.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("PMUCapturedCounter [pmuMapping=%s, category=%s, counter=%s]", //$NON-NLS-1$
                    this.pmuMapping, this.category.getName(), this.counter);
        }

        @Override
        protected boolean isCustom() {
            return false;
        }

    }

    /**
     * Handles tracepoint events (type 2). A few named tracepoints get per-cluster counters in the
     * "linux" category, and the rest are looked up in the "ftrace" category.
     */
    public static final class TracepointCapturedCounter extends CapturedCounter {

        /**
         * Describes a counter for a tracepoint that is reported per cluster. The counters map
         * starts empty and is filled per counter name on first use.
         */
        private static final class PerPmuRecord {
            public final boolean averageCores;
            public final @Nullable String clazz;
            public final @Nullable String composition;
            public final @NonNull Map<String, StockCounter> counters = new HashMap<String, StockCounter>();
            /**
             * Only field that changes. It records which category the cached counters were built
             * for, and is read and written only while holding the record's lock in create.
             */
            public @Nullable Category category;
            public final @NonNull String description;
            public final @NonNull String name;
            public final @NonNull String nameNoCluster;
            public final @NonNull String suffix;
            public final @NonNull String title;
            public final @Nullable String units;

            public PerPmuRecord(@NonNull String name, @NonNull String title, @NonNull String description,
                                @NonNull String suffix, @NonNull String nameNoCluster, @Nullable String clazz,
                                @Nullable String units, @Nullable String composition, boolean averageCores) {
                this.name = name;
                this.title = title;
                this.description = description;
                this.suffix = suffix;
                this.nameNoCluster = nameNoCluster;
                this.clazz = clazz;
                this.units = units;
                this.composition = composition;
                this.averageCores = averageCores;
            }
        }

        /**
         * Keyed by the full "subsystem:event" tracepoint name. The map is static, so its records
         * and their cached counters are shared by every parent and thread, which is why create
         * locks each record.
         */
        private static final @NonNull Map<String, PerPmuRecord> PER_PMU_COUNTERS = new HashMap<String, PerPmuRecord>() {
            {
                put("sched:sched_switch", new PerPmuRecord("Switch", //$NON-NLS-1$
                        "Scheduler", //$NON-NLS-1$
                        "Context switch events", //$NON-NLS-1$
                        "switch", //$NON-NLS-1$
                        "Linux_sched_sched_switch", //$NON-NLS-1$
                        null, null, null, false));
                put("power:cpu_frequency", new PerPmuRecord("Frequency", //$NON-NLS-1$
                        "Clock", //$NON-NLS-1$
                        "Frequency setting of the CPU", //$NON-NLS-1$
                        "freq", //$NON-NLS-1$
                        "Linux_power_cpu_freq", //$NON-NLS-1$
                        "absolute", //$NON-NLS-1$
                        "Hz", "overlay", true)); //$NON-NLS-1$ //$NON-NLS-2$
                put("irq:irq_handler_exit", new PerPmuRecord("IRQ", //$NON-NLS-1$
                        "Interrupts", //$NON-NLS-1$
                        "Linux IRQ taken", //$NON-NLS-1$
                        "irq", //$NON-NLS-1$
                        "Linux_irq", //$NON-NLS-1$
                        null, null, null, false));
                put("irq:softirq_exit", new PerPmuRecord("SoftIRQ", //$NON-NLS-1$
                        "Interrupts", //$NON-NLS-1$
                        "Linux SoftIRQ taken", //$NON-NLS-1$
                        "softirq", //$NON-NLS-1$
                        "Linux_softirq", //$NON-NLS-1$
                        null, null, null, false));
            }
        };

        public static @Nullable CapturedCounter create(@NonNull CapturedCounters parent,
                                                       @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName,
                                                       @NonNull EventsXml eventsXml, @NonNull ClusterCoreMapping clusterCoreMap)
                throws InvalidPerfDataException {
            // Needs an exact name match; any other tracepoint takes the ftrace path below.
            PerPmuRecord perPmuRecord = PER_PMU_COUNTERS.get(eventName);
            if (perPmuRecord != null) {
                Category category = eventsXml.findCategoryByName("linux"); //$NON-NLS-1$
                if (category == null) {
                    // A per-cluster tracepoint with no "linux" category throws AssertionError,
                    // while the ftrace path returns null when its category is missing.
                    throw new AssertionError("Missing linux category");
                }
                // The counter is cached on the shared static record per counter name and per
                // category, so events mapping to the same cluster reuse it.
                // With a known cluster the name is "<cluster>_<suffix>", e.g. cluster C0 and
                // suffix "freq" give "C0_freq"; with none it falls back to nameNoCluster, e.g.
                // "Linux_power_cpu_freq".
                String name = makePerPmuCounterName(eventsXml, clusterCoreMap, eventAttribute, perPmuRecord);
                String counterName = name != null ? name : perPmuRecord.nameNoCluster;
                StockCounter counter;
                // Locks the shared record so the category check, the cache lookup and the
                // insertion happen as one step across threads.
                synchronized (perPmuRecord) {
                    // Compares by reference: any different Category instance clears the cache, so
                    // cached counters always belong to the category now in use.
                    if (perPmuRecord.category != category) {
                        perPmuRecord.counters.clear();
                        perPmuRecord.category = category;
                    }
                    counter = perPmuRecord.counters.get(counterName);
                    if (counter == null) {
                        // The record supplies title, display name, description, class, units,
                        // composition and core averaging; only the counter name varies by cluster.
                        counter = new StockCounter(category, counterName,
                                perPmuRecord.title, perPmuRecord.name, true, perPmuRecord.description, perPmuRecord.clazz,
                                perPmuRecord.units, perPmuRecord.composition, perPmuRecord.averageCores);
                        perPmuRecord.counters.put(counterName, counter);
                    }
                }
                return new TracepointCapturedCounter(parent, eventAttribute, key, category, counter);
            }

            // Tracepoints outside the table need an "ftrace" category; without one the event
            // yields null.
            Category category = eventsXml.findCategoryByName("ftrace"); //$NON-NLS-1$
            if (category == null) {
                return null;
            }
            // The stock tracepoint is looked up with the colon replaced by a slash, so
            // "sched:sched_wakeup" is looked up as "sched/sched_wakeup".
            StockCounter counter = category.findCounterByTracepoint(NullChecking.neverNull(eventName.replace(':', '/')));
            if (counter == null) {
                // Unlike the builtin and PMU fallbacks, this uses the overload that has the parent
                // make a category, not the ftrace category.
                return CustomCapturedCounter.create(parent, eventAttribute, key, eventName);
            }
            return new TracepointCapturedCounter(parent, eventAttribute, key, category, counter);
        }

        /**
         * Returns null when the cluster mapping gives no cluster for this event, which makes the
         * caller fall back to nameNoCluster.
         */
        private static @Nullable String makePerPmuCounterName(@NonNull EventsXml eventsXml,
                                                              @NonNull ClusterCoreMapping clusterCoreMap, @NonNull EventAttribute eventAttribute,
                                                              @NonNull PerPmuRecord perPmuRecord) {
            String clusterName = clusterCoreMap.getClusterName(eventsXml, eventAttribute);
            if (clusterName != null) {
                return NullChecking
                        .neverNull(String.format("%s_%s", clusterName, perPmuRecord.suffix)); //$NON-NLS-1$
            }
            return null;
        }

        public TracepointCapturedCounter(@NonNull CapturedCounters parent, @NonNull EventAttribute eventAttribute,
                                         int key, @NonNull Category category, @NonNull StockCounter counter) {
            // Per-cluster counters always get a non-empty name, so makeCounterHandle returns that
            // name, e.g. "C0_freq", without allocating.
            super(category, counter, eventAttribute, key, makeCounterHandle(parent, category, counter));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TracepointCapturedCounter) {
                TracepointCapturedCounter that = (TracepointCapturedCounter) obj;
                // Events on the same cluster share one cached StockCounter, so their instances
                // compare equal even when their attributes differ.
                if (this.category.equals(that.category)) {
                    if (this.counter.equals(that.counter)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.category.hashCode();
            result = prime * result + this.counter.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("TracepointCapturedCounter [category=%s, counter=%s]", this.category.getName(), //$NON-NLS-1$
                    this.counter);
        }

        @Override
        protected boolean isCustom() {
            return false;
        }
    }

    /**
     * Picks the subclass by perf type. For example, type 3 returns null at once, and type 7 goes
     * to the PMU path only when pmuMappings is non-null. A null result means the event gets no
     * captured counter.
     */
    public static @Nullable CapturedCounter create(@NonNull CapturedCounters parent,
                                                  @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName,
                                                  @Nullable IntFunction<@NonNull String> pmuMappings, @NonNull EventsXml eventsXml,
                                                  @NonNull ClusterCoreMapping clusterCoreMap) throws InvalidPerfDataException {
        // Event types: 0 hardware, 1 software, 2 tracepoint, 3 hw cache, 4 raw, 5 breakpoint
        switch (eventAttribute.getType()) {
            case 1:
            case 0:
                return BuiltinCapturedCounter.create(parent, eventAttribute, key, eventName, eventsXml);
            case 2:
                return TracepointCapturedCounter.create(parent, eventAttribute, key, eventName, eventsXml,
                        clusterCoreMap);
            case 3:
            case 4:
            case 5:
                return null;
            default:
                if (pmuMappings != null) {
                    return PMUCapturedCounter.create(parent, eventAttribute, key, eventName, pmuMappings, eventsXml);
                }
                return null;
        }
    }

    /**
     * Public way to build a custom counter whose category is made by the parent, bypassing the
     * type switch.
     */
    public static CapturedCounter.@NonNull CustomCapturedCounter customCounter(@NonNull CapturedCounters parent,
                                                                               @NonNull EventAttribute eventAttribute, int key, @NonNull String eventName)
            throws InvalidPerfDataException {
        return CustomCapturedCounter.create(parent, eventAttribute, key, eventName);
    }

    /**
     * Uses the counter's own name when it is non-empty. Otherwise the category must name a counter
     * set, and the handle is allocated from the parent under that set's name. If neither holds,
     * the counter has no usable handle and an AssertionError is thrown.
     */
    protected static @NonNull String makeCounterHandle(@NonNull CapturedCounters parent, @NonNull Category category,
                                                      @NonNull StockCounter counter) {
        String counterName = counter.getCounterName();
        if (counterName != null && !counterName.isEmpty()) {
            return counterName;
        }

        String counterSetName = category.getCounterSetAttribute();
        // Only the first counter set is used; the assert below checks, when assertions are
        // enabled, that its name matches the category's attribute.
        CounterSet counterSet = (counterSetName != null) ? category.getCounterSets().get(0) : null;
        if (counterSet == null) {
            throw new AssertionError("Cannot determine counter handle: " + counter);
        }

        assert counterSet.getName().equals(counterSetName);
        return parent.allocateCounterHandle(NullChecking.neverNull(counterSet.getName()), counter);
    }

    protected final @NonNull Category category;
    protected final @NonNull StockCounter counter;
    protected final @NonNull EventAttribute eventAttribute;
    protected final int key;
    /**
     * Private and fixed at construction; subclasses and the write methods read it through
     * getCounterHandle.
     */
    private final @NonNull String counterHandle;

    protected CapturedCounter(@NonNull Category category, @NonNull StockCounter counter,
                              @NonNull EventAttribute eventAttribute, int key, @NonNull String counterHandle) {
        this.eventAttribute = eventAttribute;
        this.category = category;
        this.counter = counter;
        this.counterHandle = counterHandle;
        this.key = key;
    }

    @Override
    public abstract boolean equals(Object obj);

    public @NonNull Category getCategory() {
        return this.category;
    }

    public @NonNull StockCounter getCounter() {
        return this.counter;
    }

    public String getDisplayTitle() {
        return this.counter.getDisplayTitle();
    }

    /**
     * With the FREQ flag set, the field holds a sampling frequency rather than a period, so null
     * is returned. For example, period 10000 without FREQ gives 10000, the same value with FREQ
     * gives null, and period 0 gives null.
     */
    public @Nullable Long getEventBasedThreshold() {
        // Only a fixed, non-zero sample period counts as an EBS threshold
        EventAttribute attr = this.eventAttribute;
        if (!attr.isFlagSet(EventAttribute.Flags.FREQ) && attr.getSampleFreqOrPeriod() != 0) {
            return attr.getSampleFreqOrPeriod();
        }
        return null;
    }

    public @NonNull EventAttribute getEventAttribute() {
        return this.eventAttribute;
    }

    public int getKey() {
        return this.key;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * Writes a counter element holding the counter record, with its handle and key, and an
     * optional count attribute. The attribute is added before endTag so it lands on this element.
     */
    public void writeCapturedXml(@NonNull XMLGenerator generator) throws IOException {
        CounterRecord record = new CounterRecord(this.counter, this.getCounterHandle(),
                this.counter.getName(), this.key);
        generator.startTag("counter"); //$NON-NLS-1$
        record.write(generator);
        addEbsAttribute(generator);
        generator.endTag();
    }

    /**
     * Writes a name-only counter entry for non-custom counters and writes nothing for custom ones.
     */
    public void writeCountersXml(XMLGenerator generator) throws IOException {
        if (!isCustom()) {
            generator.startEmptyTag("counter"); //$NON-NLS-1$
            generator.addAttribute("name", this.getCounterHandle()); //$NON-NLS-1$
        }
    }

    /**
     * The count attribute appears only for a fixed, non-zero period that isIgnoredEbsThreshold
     * does not filter out.
     */
    protected void addEbsAttribute(@NonNull XMLGenerator generator) throws IOException {
        Long eventBasedThreshold = this.getEventBasedThreshold();
        if (eventBasedThreshold != null && !isIgnoredEbsThreshold(eventBasedThreshold)) {
            generator.addAttribute("count", eventBasedThreshold.longValue()); //$NON-NLS-1$
        }
    }

    protected @NonNull String getCounterHandle() {
        return this.counterHandle;
    }

    protected abstract boolean isCustom();

    /**
     * Filters out a period of 1 on tracepoints and software events, and any period on a software
     * event with config 0. For example, software config 0 with period 1000 is ignored, while
     * software config 3 with period 1000 is written.
     */
    private boolean isIgnoredEbsThreshold(long period) {
        if ((period == 1) && (eventAttribute.getType() == 2)) {
            // Tracepoint with a period of 1
            return true;
        } else if ((period == 1) && (eventAttribute.getType() == 1)) {
            // Software event with a period of 1
            return true;
        } else if ((eventAttribute.getType() == 1)
                && (eventAttribute.getConfig() == 0)) {
            return true;
        }
        return false;
    }
}
