package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.eclipse.toolkit.utility.text.NumericStringComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A generic counter type, as described in the events XML.
 */
public class StockCounter extends TargetCounter implements Comparable<StockCounter> {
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

}
