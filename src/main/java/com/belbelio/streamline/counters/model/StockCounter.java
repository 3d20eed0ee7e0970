package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;
import com.belbelio.utils.collections.ObjIntPair;

/**
 * A generic counter type, as described in the events XML.
 */
public class StockCounter extends TargetCounter implements Comparable<StockCounter>, IAvailableEvent {

    /**
     * One way of capturing a stock counter: with one of its options (or none) on one of its
     * category's counter sets (or none, for counters that are no PMU event).
     */
    public static final class Combination {
        public final StockCounter stockCounter;
        public final Option option;
        public final Collection<String> counterSet;

        public Combination(StockCounter stockCounter, Option option, Collection<String> counterSet) {
            this.stockCounter = stockCounter;
            this.option = option;
            this.counterSet = counterSet;
        }

        /**
         * The name the captured source is known by: the qualified name of the counter with its
         * option and counter set.
         */
        public String getUniqueSourceName() {
            return stockCounter.getQualifiedName(option, counterSet);
        }

        /**
         * The name the captured source is known by, leaving out the counter set (the cluster).
         */
        public String getUniqueSourceNameIgnoringCluster() {
            return stockCounter.getQualifiedName(option, null);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Combination)) {
                return false;
            }
            Combination that = (Combination) other;
            // Counter sets are compared by identity, as the category holds each set once.
            return stockCounter == that.stockCounter && Objects.equals(option, that.option) && counterSet == that.counterSet;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(stockCounter) * 31 + Objects.hashCode(option) * 7
                    + System.identityHashCode(counterSet);
        }

        @Override
        public String toString() {
            return getUniqueSourceName();
        }
    }

    /**
     * What a metric needs of the PMU it is computed on: its counter set, whether it uses the cycle
     * counter, and how many event counters it uses.
     */
    public record MetricProperties(CounterSet counterSet, boolean usesCycles, int numEvents) {
    }

    /**
     * XML scheme definitions for XML loading.
     */
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_PER_CPU = "per_cpu";
    private static final String ATTR_EVENT_BASED_SAMPLING = "event_based_sampling";
    private static final String ATTR_SUPPORTS_EVENT_BASED_SAMPLING = "supports_event_based_sampling";
    private static final String ATTR_DISPLAY = "display";
    private static final String ATTR_UNITS = "units";
    private static final String ATTR_MODIFIER = "modifier";
    private static final String ATTR_SERIES_COMPOSITION = "series_composition";
    private static final String ATTR_RENDERING_TYPE = "rendering_type";
    private static final String ATTR_DERIVED = "derived";
    private static final String ATTR_AVERAGE_SELECTION = "average_selection";
    private static final String ATTR_AVERAGE_CORES = "average_cores";
    private static final String ATTR_PERCENTAGE = "percentage";
    private static final String ATTR_OPTION_SET = "option_set";
    private static final String ATTR_TRACEPOINT = "tracepoint";

    /**
     * The counter's description, displayed in tooltips
     */
    private String mDescription = "";

    /**
     * The counter's title.
     */
    protected String mTitle = "";

    /**
     * The counter's name.
     */
    protected String mName = "";

    /**
     * The counter's display value.
     */
    private String mDisplay;

    /**
     * The counter's units.
     */
    private String mUnits;

    /**
     * The counter's modifier. Defaults to 1.
     */
    private int mModifier = 1;

    /**
     * Whether the counter is per CPU.
     */
    private boolean mPerCPU;

    /**
     * Whether or not this counter supports event based sampling.
     */
    private boolean mSupportsEventBasedSampling;

    /**
     * XML serialization value for the series composition.
     */
    private String mSeriesComposition;

    /**
     * XML serialization value for the rendering type.
     */
    private String mRenderingType;

    /**
     * Whether values should be averaged across the selection.
     */
    private boolean mAverageSelection;

    /**
     * Whether the counter is derived.
     */
    private boolean mDerived;

    /**
     * Whether the counter is averaged across cores.
     */
    private boolean mAverageCores;

    /**
     * Whether the counter is some kind of percentage or not.
     */
    private boolean mPercentage;

    /**
     * Whether this counter uses the full event based sampling text or not.
     */
    private boolean mFullEBSText;

    /**
     * The hosting category
     */
    private Category mCategory;

    /**
     * The option set which the counter is using, if any.
     */
    private OptionSet mOptionSet;

    /**
     * The target counters of this counter. Special counters have one, normal counters have one per counter set
     * entry and option.
     */
    private ArrayList<TargetCounter> mTargetCounters = new ArrayList<TargetCounter>();
    private MetricProperties mMetricProperties;
    private String mTracepoint;
    private boolean mDynamic;

    public StockCounter(XMLParser in, Category category) throws IOException {
        // The base reads counter, operation, count and event from this same element. All attribute
        // reads must happen before in.skip() below, because skipping moves the parser past the
        // element.
        super(in, true);
        mCategory = category;

        // Read the attributes.
        mOptionSet = mCategory.getOptionSet(in.getAttribute(ATTR_OPTION_SET));
        mDescription = in.getAttribute(ATTR_DESCRIPTION, "");
        mTitle = in.getAttribute(ATTR_TITLE, "");
        mName = in.getAttribute(ATTR_NAME, "");
        mDisplay = in.getAttribute(ATTR_DISPLAY, "");
        mUnits = in.getAttribute(ATTR_UNITS, "");
        // Defaults to 1, and is only written back when it differs from 1.
        mModifier = in.getIntegerAttribute(ATTR_MODIFIER, 1);
        // Falls back to the category's per CPU setting when the attribute is absent.
        mPerCPU = in.isAttributeSet(ATTR_PER_CPU, category.isPerCPU());
        mSeriesComposition = in.getAttribute(ATTR_SERIES_COMPOSITION, "");
        mRenderingType = in.getAttribute(ATTR_RENDERING_TYPE, "");
        mDerived = in.isAttributeSet(ATTR_DERIVED, false);
        mAverageSelection = in.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
        mAverageCores = in.isAttributeSet(ATTR_AVERAGE_CORES, false);
        mPercentage = in.isAttributeSet(ATTR_PERCENTAGE, false);
        mTracepoint = in.getAttribute(ATTR_TRACEPOINT);
        // Either spelling enables sampling. mFullEBSText records which spelling was read so that
        // saving writes the same one; if both are present, the full spelling wins.
        if (in.hasAttribute(ATTR_EVENT_BASED_SAMPLING) || in.hasAttribute(ATTR_SUPPORTS_EVENT_BASED_SAMPLING)) {
            mSupportsEventBasedSampling = in.isAttributeSet(ATTR_EVENT_BASED_SAMPLING, false) ||
                    in.isAttributeSet(ATTR_SUPPORTS_EVENT_BASED_SAMPLING, false);
            mFullEBSText = in.hasAttribute(ATTR_SUPPORTS_EVENT_BASED_SAMPLING);
        } else {
            mSupportsEventBasedSampling = category.supportsEventBasedSampling(); // fallback
            mFullEBSText = category.usesFullEBSText();
        }

        // Consume to the end of the element.
        in.skip();

        // Make as many target counters as we have counter sets and options.
        if (isNormal()) {
            // For all counter sets.
            for (CounterSet set : mCategory.getCounterSets()) {
                // And each of the counters in the sets.
                for (String one : set) {
                    // If we have options, add them to the target counters here.
                    // That way we can add different events.
                    OptionSet optionSet = getOptionSet();
                    // One target counter per option and set entry, with the event offset by the
                    // option's delta. For example, event 0x10, deltas 0 and 1, and a set of 2
                    // counters give 4 target counters with events 0x10, 0x11, 0x10 and 0x11. An
                    // empty option list adds none for that entry.
                    if (optionSet != null) {
                        for (Option option : optionSet.getOptions()) {
                            TargetCounter tc = new TargetCounter(this, one);
                            tc.mEvent += option.getEventDelta();
                            mTargetCounters.add(tc);
                        }
                    } else {
                        mTargetCounters.add(new TargetCounter(this, one));
                    }
                }
            }
        } else {
            // A special counter has exactly one target counter, named by its own counter
            // attribute.
            mTargetCounters.add(new TargetCounter(this, getCounterName()));
        }
    }

    /**
     * A stock counter made in code rather than read from events XML: counter counterName of
     * category, with no event number. clazz is the counter class ("delta", "incident",
     * "absolute"...), which decides how values are shown; composition is the series composition.
     */
    public StockCounter(Category category, String counterName, String title, String name, boolean perCPU,
            String description, String clazz, String units, String composition, boolean averageCores) {
        super(counterName, -1);
        mCategory = category;
        mTitle = title != null ? title : "";
        mName = name != null ? name : "";
        mDescription = description != null ? description : "";
        mPerCPU = perCPU;
        mDisplay = clazz == null || clazz.equalsIgnoreCase("delta") || clazz.equalsIgnoreCase("incident")
                ? "accumulate" : "average";
        mUnits = units != null ? units : "";
        mSeriesComposition = composition != null ? composition : "";
        mRenderingType = "";
        mAverageCores = averageCores;
        mSupportsEventBasedSampling = category != null && category.supportsEventBasedSampling();
        mFullEBSText = category != null && category.usesFullEBSText();
        mDynamic = true;
        mTargetCounters.add(new TargetCounter(this, getCounterName()));
    }

    /**
     * The tracepoint ("subsystem/event") the counter counts, or null.
     */
    public String getTracepoint() {
        return mTracepoint;
    }

    /**
     * True for a counter made at run time rather than read from events XML.
     */
    public boolean isDynamic() {
        return mDynamic;
    }

    public boolean isPerCPU() {
        return mPerCPU;
    }

    @Override
    public boolean supportsEventBasedSampling() {
        return mSupportsEventBasedSampling;
    }

    public String getSeriesComposition() {
        return mSeriesComposition;
    }

    public String getRenderingType() {
        return mRenderingType;
    }

    public boolean isDerived() {
        return mDerived;
    }

    public boolean isAverageSelection() {
        return mAverageSelection;
    }

    public boolean isAverageCores() {
        return mAverageCores;
    }

    public boolean isPercentage() {
        return mPercentage;
    }

    public boolean usesFullEBSText() {
        return mFullEBSText;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public String getDisplay() {
        return mDisplay;
    }

    public String getUnits() {
        return mUnits;
    }

    public int getModifier() {
        return mModifier;
    }

    /**
     * Appends the attributes of this counter to a target configuration.
     *
     * @param xml the xml object which is being appended to
     */
    public void addAdditionalAttributes(XMLGenerator xml) throws IOException {
        // The name is written as the qualified name, not the raw name.
        xml.addAttribute(ATTR_TITLE, mTitle);
        xml.addAttribute(ATTR_NAME, getQualifiedName());

        // Whether the counter supports event based sampling
        if (mSupportsEventBasedSampling) {
            // Write the same form of the attribute that was read.
            if (mFullEBSText) {
                // Nothing is written when sampling is unsupported, so false is never emitted.
                xml.addAttribute(ATTR_SUPPORTS_EVENT_BASED_SAMPLING, mSupportsEventBasedSampling);
            } else {
                xml.addAttribute(ATTR_EVENT_BASED_SAMPLING, mSupportsEventBasedSampling);
            }
        }
    }

    @Override
    public void saveAsTargetConfiguration(XMLGenerator xml) throws IOException {
        // make the configuration tag and add the counter name and event.
        super.saveAsTargetConfiguration(xml);

        // Add the additional details.
        addAdditionalAttributes(xml);

        // per_cpu, display, units and average_selection are always written. derived, average_cores
        // and percentage are only written when true. Series composition and rendering type are
        // only written when non-empty. modifier is only written when it is not 1.
        xml.addAttribute(ATTR_PER_CPU, mPerCPU);
        xml.addAttribute(ATTR_DISPLAY, mDisplay);
        xml.addAttribute(ATTR_UNITS, mUnits);
        if (mModifier != 1)
            xml.addAttribute(ATTR_MODIFIER, mModifier);
        xml.addAttributeNotEmpty(ATTR_SERIES_COMPOSITION, mSeriesComposition);
        xml.addAttributeNotEmpty(ATTR_RENDERING_TYPE, mRenderingType);
        xml.addAttributeNot(ATTR_DERIVED, mDerived, false);
        xml.addAttribute(ATTR_AVERAGE_SELECTION, mAverageSelection);
        xml.addAttributeNot(ATTR_AVERAGE_CORES, mAverageCores, false);
        xml.addAttributeNot(ATTR_PERCENTAGE, mPercentage, false);

        xml.addAttribute(ATTR_DESCRIPTION, mDescription);
    }

    public ArrayList<TargetCounter> getTargetCounters() {
        return mTargetCounters;
    }

    /**
     * For normal counters, setInUse(false) also clears the siblings that share the same event and
     * counter set.
     */
    public void setAllTargetCountersNotInUse() {
        for (TargetCounter one : mTargetCounters) {
            one.setInUse(false);
        }
    }

    /**
     * Replaces the existing target counter with the same key by the given one.
     *
     * @param counter the new counter that we are adding
     */
    public void replace(TargetCounter counter) {
        // Remove the existing.
        String key = counter.getKey();
        // Only the first match is removed. The break is required because removing inside a
        // for-each and then continuing would throw ConcurrentModificationException. If nothing
        // matches, the counter is simply appended.
        for (TargetCounter one : mTargetCounters) {
            if (one.getKey().equals(key)) {
                mTargetCounters.remove(one);
                break;
            }
        }

        // Add the new one.
        mTargetCounters.add(counter);

        // Assign the hosting stock counter.
        counter.setDerivedFrom(this);
    }

    public OptionSet getOptionSet() {
        return mOptionSet;
    }

    /**
     * Returns whether this counter can be enabled or not. Let's be clear,
     * this method only checks to see if enabling makes sense, not if the counter is selected or not.
     *
     * @return true if this sort of counter can be enabled and there are available counters
     */
    public final boolean isEnabled() {
        // Needs a free target counter. For normal counters with counter sets, at least one set
        // must also have fewer used counters than its size.
        if (isSelfEnabled()) {
            ArrayList<CounterSet> sets = mCategory.getCounterSets();
            if (!sets.isEmpty() && !isSpecial()) {
                // We have to loop through all the sets
                for (CounterSet set : sets) {
                    if (mCategory.getUsedCount(set) < set.size()) {
                        // We found one which says yes.
                        return true;
                    }
                }
            } else {
                // If we don't have a counter set. Then its only me that matters.
                return true;
            }
        }

        return false;
    }

    /**
     * Gets whether this counter is enabled or not. A counter cannot be both used and enabled. This method has a special
     * meaning when it comes to options. It returns true if any of the options is not used.
     *
     * @return true if this sort of counter is not currently in use so it can be selected
     */
    public final boolean isSelfEnabled() {
        // Returns false when there are no target counters at all.
        for (TargetCounter one : mTargetCounters) {
            if (!one.isInUse())
                return true;
        }
        return false;
    }

    /**
     * Returns the first not in use target counter from the list of target counters.
     *
     * @param namesInUse the names of the counters in actual use
     * @return the first available counter from the targets.
     */
    public final TargetCounter getNextAvailableTargetCounter(HashSet<String> namesInUse) {
        // Returns the first free counter in list order. Normal counters also need room in their
        // counter set and a counter name not already in namesInUse. Returns null when nothing
        // qualifies.
        for (TargetCounter one : mTargetCounters) {
            if (!one.isInUse()) {
                if (isSpecial()) {
                    // Special counters just can be added independently.
                    return one;
                } else {
                    // We can find if the count set has free counters or not.
                    CounterSet set = mCategory.getCounterSet(one.getKey());
                    String name = one.getCounterName();
                    if (mCategory.getUsedCount(set) < set.size() && !namesInUse.contains(name)) {
                        return one;
                    }
                }
            }
        }

        return null;
    }

    public String getDisplayTitle() {
        // For example, title "Cache" and name "Misses" give "Cache: Misses".
        return String.format("%s: %s", getTitle(), getName());
    }

    @Override
    public boolean isValid(List<String> counterNames) {
        // A normal counter is valid if any counter of any set in its category exists on the
        // target, not only its own counter. Special counters check only their own counter name.
        if (isNormal()) {
            for (CounterSet set : mCategory.getCounterSets()) {
                for (String one : set) {
                    if (counterNames.contains(one)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return super.isValid(counterNames);
        }
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public int compareTo(StockCounter other) {
        // Orders by title, then by name when titles are equal, ignoring case.
        int result = NumericStringComparator.caselessCompareStrings(getTitle(), other.getTitle());
        if (result == 0) {
            result = NumericStringComparator.caselessCompareStrings(getName(), other.getName());
        }
        return result;
    }

    @Override
    public String getQualifiedName() {
        // The base builds the qualified name from mDerivedFrom and returns "" when that is null.
        // In that case the plain name is used.
        String qualifiedName = super.getQualifiedName();
        if (qualifiedName != null && qualifiedName.length() != 0) {
            return qualifiedName;
        }

        return mName;
    }


    /**
     * The qualified name of the counter taken with option on counterSet: the name, then the
     * option, then the counter set title when the category has several sets. Null option or set
     * leave that part out.
     */
    public String getQualifiedName(Option option, Collection<String> counterSet) {
        StringBuilder buffer = new StringBuilder(mName);
        if (option != null) {
            buffer.append(" (").append(option.getName()).append(")");
        }
        if (counterSet instanceof CounterSet && mCategory != null && mCategory.getCounterSets().size() > 1) {
            buffer.append(" (").append(((CounterSet) counterSet).getTitle()).append(")");
        }
        return buffer.toString();
    }

    /**
     * Every combination of option and counter set the counter can be captured with.
     */
    public Stream<Combination> getAllCombinations() {
        List<Option> options = new ArrayList<>();
        OptionSet optionSet = getOptionSet();
        if (optionSet != null) {
            options.addAll(optionSet.getOptions());
        } else {
            options.add(null);
        }
        List<Collection<String>> sets = new ArrayList<>();
        if (isNormal() && mCategory != null && !mCategory.getCounterSets().isEmpty()) {
            sets.addAll(mCategory.getCounterSets());
        } else {
            sets.add(null);
        }
        List<Combination> result = new ArrayList<>();
        for (Collection<String> set : sets) {
            for (Option option : options) {
                result.add(new Combination(this, option, set));
            }
        }
        return result.stream();
    }

    /**
     * The names of the target counters the counter can be captured on within counterSet, or all
     * of them when counterSet is null.
     */
    public Stream<String> getCounterNames(Collection<String> counterSet) {
        if (!isNormal()) {
            return Stream.of(getCounterName());
        }
        if (counterSet != null) {
            return counterSet.stream();
        }
        return mCategory.getCounterSets().stream().flatMap(ArrayList::stream);
    }

    /**
     * For the cycle counter of a PMU, the counter set of that PMU's event counters; null for
     * other counters.
     */
    public CounterSet getCyclesCounterSet() {
        if (!getCounterName().endsWith("_ccnt") || mCategory == null) {
            return null;
        }
        String prefix = getCounterName().substring(0, getCounterName().length() - "_ccnt".length());
        for (CounterSet set : mCategory.getCounterSets()) {
            if (set.getName().startsWith(prefix)) {
                return set;
            }
        }
        return mCategory.getCounterSets().isEmpty() ? null : mCategory.getCounterSets().get(0);
    }

    /**
     * The cluster the counter is tied to, by name and id. Events read without cluster
     * information tie no counter to a cluster, so this is null.
     */
    public ObjIntPair<String> getClusterProperties(boolean ignored) {
        return null;
    }

    /**
     * What the counter needs of its PMU when it is a metric; null for other counters.
     */
    public MetricProperties getMetricProperties() {
        return mMetricProperties;
    }
}
