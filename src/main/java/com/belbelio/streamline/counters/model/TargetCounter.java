package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.belbelio.streamline.common.xml.counters.IConfiguredEvent;

/**
 * This is a counter as supported by the gator server.
 * In some cases this maps directly to a UI counter and in some cases it doesn't.
 *
 */
public class TargetCounter implements IConfiguredEvent {
	/**
	 * XML scheme definitions for XML loading.
	 */
	private static final String CCNT_POSTFIX = "_ccnt";
	private static final String ATTR_COUNTER = "counter";
	private static final String ATTR_EVENT = "event";
	private static final String ATTR_EVENT_BASED_SAMPLING_COUNT = "count";
	private static final String ATTR_OPERATION = "operation";

    /**
     * The counter name.
     */
    private String mCounterName = "";

    /**
     * The hardware event for normal counters, -1 for special.
     */
    protected int mEvent;

    /**
     * The event count.
     */
    private int mEventBasedSamplingCount;

    /**
     * Whether this counter is being used or not.
     */
    private boolean mInUse;

    /**
     * The stock counter that contains this counter.
     */
    private StockCounter mDerivedFrom;

    /**
     * XML serialization value for the operation.
     */
    private String mOperation;

    /**
     * Operation and sampling count are copied at construction, so later changes on the stock
     * counter are not reflected here.
     */
    public TargetCounter(StockCounter counter, String counterName, int event) {
        mDerivedFrom = counter;
        mCounterName = counterName;
        mOperation = counter.getOperation();
        mEvent = event;
        mEventBasedSamplingCount = counter.getEventBasedSamplingCount();
    }

    public TargetCounter(StockCounter counter, String counterName) {
        this(counter, counterName, counter.getEvent());
    }

    /**
     * The counter of stock counter counter on target counter counterName, with option (or none).
     */
    public TargetCounter(StockCounter counter, String counterName, Option option) {
        this(counter, counterName, counter.getEvent() + (option != null ? option.getEventDelta() : 0));
    }

    /**
     * A stock counter made in code, not read from XML; mDerivedFrom stays null.
     */
    protected TargetCounter(String counterName, int event) {
        mCounterName = counterName;
        mOperation = "";
        mEvent = event;
    }

    /**
     * The target counter counterName with the given event number (any, when event is null)
     * among the counters of the stock counters in stockCounterMap, or null.
     */
    public static TargetCounter find(Map<String, StockCounter> stockCounterMap, String counterName, Long event) {
        for (StockCounter stockCounter : stockCounterMap.values()) {
            for (TargetCounter counter : stockCounter.getTargetCounters()) {
                if (counter.getCounterName().equals(counterName)
                        && (event == null || !counter.isNormal() || counter.getEvent() == event.longValue())) {
                    return counter;
                }
            }
        }
        return null;
    }

    /**
     * The event-based sampling count of the configuration element the parser is on; 0 when not set.
     */
    public static int loadEbs(XMLParser in) {
        return in.getIntegerAttribute(ATTR_EVENT_BASED_SAMPLING_COUNT, 0);
    }

    /**
     * The counter set of the category that holds this counter, or null for counters in none.
     */
    public CounterSet getCounterSet() {
        if (mDerivedFrom == null || mDerivedFrom.getCategory() == null) {
            return null;
        }
        return mDerivedFrom.getCategory().getCounterSet(getKey());
    }

    /**
     * The option and counter set this counter captures its stock counter with.
     */
    public StockCounter.Combination getCombo() {
        return new StockCounter.Combination(mDerivedFrom, getOption(), getCounterSet());
    }

    /**
     * The name the captured source is known by.
     */
    public String getUniqueSourceName() {
        return getCombo().getUniqueSourceName();
    }

    public TargetCounter(XMLParser in) throws IOException {
        this(in, true);
        // Consumes the rest of the configuration element after its attributes are read.
        in.skip();
    }

    /**
     * Does not consume the element, so a subclass can read further attributes first. mDerivedFrom
     * stays null. A missing event defaults to -1, which makes the counter special.
     */
    protected TargetCounter(XMLParser in, boolean ignored) {
        mCounterName = in.getAttribute(ATTR_COUNTER, "");
        mOperation = in.getAttribute(ATTR_OPERATION, "");
        mEventBasedSamplingCount = in.getIntegerAttribute(ATTR_EVENT_BASED_SAMPLING_COUNT, 0);
        mEvent = in.getIntegerAttribute(ATTR_EVENT, -1);
    }

    public StockCounter getDerivedFrom() {
        return mDerivedFrom;
    }

    public void setDerivedFrom(StockCounter stockCounter) {
        mDerivedFrom = stockCounter;
    }

    /**
     * Gets the counter's specific option, if any.
     *
     * @return null if there is no option otherwise the option instance
     */
    public Option getOption() {
        if (mDerivedFrom != null) {
            OptionSet options = mDerivedFrom.getOptionSet();
            if (options != null) {
                for (Option option : options.getOptions()) {
                    // The option is found by arithmetic. For example, with stock event 0x10 and
                    // deltas 0 and 2, event 0x12 matches the second option. If two options share a
                    // delta, the first one wins.
                    if (mDerivedFrom.getEvent() + option.getEventDelta() == getEvent()) {
                        return option;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Is this target counter valid? i.e. Is it counter which can actually be captured on the target.
     *
     * @param counterNames all the counter names this target support
     * @return true if the counter can be collected on the target
     */
    public boolean isValid(List<String> counterNames) {
        return counterNames.contains(mCounterName);
    }

    /**
     * Returns whether the counter is a normal counter or not.
     * A normal counter has an event and is not one of the _ccnt counters.
     *
     * @return true if this is a normal counter
     */
    public boolean isNormal() {
        // isSpecial() is the exact negation of this test. Keep the two in step.
        if (mEvent != -1 && !mCounterName.endsWith(CCNT_POSTFIX)) {
            return true;
        }

        return false;
    }

    /**
     * Returns whether the counter is special, i.e. it has an event of -1 or is one of the _ccnt counters.
     *
     * @return returns true if the counter is one of the special counters.
     */
    public boolean isSpecial() {
        if (mEvent != -1 && !mCounterName.endsWith(CCNT_POSTFIX)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the counter's event.
     *
     * @return the counter's event
     */
    public int getEvent() {
        return mEvent;
    }

    /**
     * Returns whether this counts supports event based sampling.
     *
     * @return whether this counts supports event based sampling
     */
    public boolean supportsEventBasedSampling() {
        // Requires mDerivedFrom to be set.
        return mDerivedFrom.supportsEventBasedSampling();
    }

    /**
     * Gets the event count. Used for sampling events.
     *
     * @return the number of events before the counter is sampled
     */
    public int getEventBasedSamplingCount() {
        return mEventBasedSamplingCount;
    }

    /**
     * Sets the event count.
     *
     * @param count the count value
     */
    public void setEventBasedSamplingCount(int count) {
        // Negative counts are clamped to 0, and a count of 0 is not written to the configuration.
        mEventBasedSamplingCount = Math.max(count, 0);
    }

    /**
     * Returns the counter's description.
     *
     * @return the counter's description
     */
    public String getDescription() {
        return mDerivedFrom.getDescription();
    }

    /**
     * The counter title.
     *
     * @return the counter title
     */
    public String getTitle() {
        return mDerivedFrom.getTitle();
    }


    /**
     * The counter name. This gives a different name for options.
     *
     * @return the counter's detailed name
     */
    public String getQualifiedName() {
        // Gives "Name", then " (Option)" if an option matches, then " (Set title)" when the
        // category has more than one set. Returns "" when mDerivedFrom is null.
        StringBuilder buffer = new StringBuilder();
        if (mDerivedFrom != null) {
            buffer.append(mDerivedFrom.getName());
            // Append the option
            Option option = getOption();
            if (option != null) {
                buffer.append(" (");
                buffer.append(option.getName());
                buffer.append(")");
            }
            if (mDerivedFrom.getCategory().getCounterSets().size() > 1) {
                buffer.append(" (");
                buffer.append(mDerivedFrom.getCategory().getCounterSet(getKey()).getTitle());
                buffer.append(")");
            }

        }
        return buffer.toString();
    }

    /**
     * Gets the counter's name.
     *
     * @return the target counter's name
     */
    public String getCounterName() {
        return mCounterName;
    }

    /**
     * Gets the counter's operation.
     *
     * @return the counter's operation string
     */
    public String getOperation() {
        return mOperation;
    }

    /**
     * Gets the counter's key for maps.
     *
     * @return the counter key
     */
    public String getKey() {
        // Normal counters use name plus event in hex, at least two digits: "cnt0" with event 8
        // gives "cnt0:08". The event keeps option variants on the same counter distinct. Special
        // counters use the name alone.
        return isNormal() ? String.format("%s:%02x", mCounterName, mEvent) : mCounterName;
    }

    /**
     * Outputs the counter to a XML stream.
     *
     * @param xml the XML stream
     *
     * @throws java.io.IOException if possible errors occur building the XML stream
     */
    /**
     * Writes the counter as a tag element with ebs as its event-based sampling count.
     */
    public void saveAsTargetConfiguration(XMLGenerator xml, String tag, int ebs) throws IOException {
        xml.startEmptyTag(tag);
        xml.addAttribute(ATTR_COUNTER, mCounterName);
        if (mEvent != -1) {
            xml.addAttribute(ATTR_EVENT, "0x" + Integer.toHexString(mEvent));
        }
        xml.addAttributeNot(ATTR_EVENT_BASED_SAMPLING_COUNT, ebs, 0);
        xml.addAttributeNotEmpty(ATTR_OPERATION, mOperation);
        if (mDerivedFrom != null)
            mDerivedFrom.addAdditionalAttributes(xml);
    }

    public void saveAsTargetConfiguration(XMLGenerator xml) throws IOException {
        // New configuration.
        xml.startEmptyTag("configuration");
        xml.addAttribute(ATTR_COUNTER, mCounterName);
        if (mEvent != -1) {
            // Written as unpadded hex, so 8 becomes "0x8". Omitted for special counters with event
            // -1.
            xml.addAttribute(ATTR_EVENT, "0x" + Integer.toHexString(mEvent));
        }
        xml.addAttributeNot(ATTR_EVENT_BASED_SAMPLING_COUNT, mEventBasedSamplingCount, 0);
        xml.addAttributeNotEmpty(ATTR_OPERATION, mOperation);

        if (mDerivedFrom != null)
            mDerivedFrom.addAdditionalAttributes(xml);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(getTitle());
        if (isNormal()) {
            // For example, "Title (0x08)". Special counters show the title only.
            buffer.append(String.format(" (0x%02x)", getEvent()));
        }

        return buffer.toString();
    }

    public boolean isInUse() {
        return mInUse;
    }

    public void setInUse(boolean inUse) {
        // For normal counters, the in-use state is shared by every target counter of the same
        // stock counter with the same event in the same counter set. The set is compared by
        // identity. Special counters change only themselves.
        if (isNormal()) {
            // Set the state of all the other counters in the same counter set in the same category.
            Category category = mDerivedFrom.getCategory();
            CounterSet cs = category.getCounterSet(getKey());

            for (TargetCounter tc : mDerivedFrom.getTargetCounters()) {
                if (tc.mEvent == mEvent && cs == category.getCounterSet(tc.getKey()))
                    tc.mInUse = inUse;
            }
        } else {
            mInUse = inUse;
        }
    }
}
