/*
 * Builds one counter category from an element of the events XML, and is itself the list of valid
 * StockCounters in it. The constructor reads the category's attributes, adds a shared counter set
 * named by the counter_set attribute, then reads nested counter sets, option sets and events; each
 * valid event's target counter keys are registered in the caller's stockCounterMap. Both counters
 * and counter sets are sorted once parsing ends. getCounterSet maps a counter key to the set
 * holding it, and getUsedCount uses it to count distinct events in use per set.
 */
package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;
import com.belbelio.streamline.common.CommonPlugin;

import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Category extends ArrayList<StockCounter> implements Comparable<Category> {
	private static final String TAG_EVENT = "event"; //$NON-NLS-1$
	private static final String TAG_COUNTER_SET = "counter_set"; //$NON-NLS-1$
	private static final String TAG_OPTION_SET = "option_set"; //$NON-NLS-1$

	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_COUNTER_SET = "counter_set"; //$NON-NLS-1$
	private static final String ATTR_PER_CPU = "per_cpu"; //$NON-NLS-1$
	private static final String ATTR_EVENT_BASED_SAMPLING = "event_based_sampling"; //$NON-NLS-1$
	private static final String ATTR_SUPPORTS_EVENT_BASED_SAMPLING = "supports_event_based_sampling"; //$NON-NLS-1$

	private String mName;
	private ArrayList<CounterSet> mCounterSets = new ArrayList<CounterSet>();
	private HashMap<String, OptionSet> mOptionSets = new HashMap<String, OptionSet>();
	private boolean mPerCPU;
	private boolean mSupportsEventBasedSampling;
	private boolean mFullEBSText;
	private String mCounterSetAttribute;
	private boolean mDynamic;

	public Category(XMLParser in, List<String> counterNames, Map<String, StockCounter> stockCounterMap,
			Map<String, CounterSet> globalCounterSets) throws IOException {
		mName = in.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
		mCounterSetAttribute = in.getAttribute(ATTR_COUNTER_SET);
		if (in.hasAttribute(ATTR_COUNTER_SET)) {
			// A name that globalCounterSets does not hold adds no set and gives no error.
			CounterSet counterSet = globalCounterSets.get(in.getAttribute(ATTR_COUNTER_SET));
			if (counterSet != null) {
				mCounterSets.add(counterSet);
			}
		}
		mPerCPU = in.isAttributeSet(ATTR_PER_CPU, false);
		// Either attribute set to true enables event-based sampling.
		mSupportsEventBasedSampling = (in.isAttributeSet(ATTR_EVENT_BASED_SAMPLING, false) || //
				in.isAttributeSet(ATTR_SUPPORTS_EVENT_BASED_SAMPLING, false));
		// Records only whether supports_event_based_sampling appears at all, whatever its value.
		mFullEBSText = in.hasAttribute(ATTR_SUPPORTS_EVENT_BASED_SAMPLING);

		String tag;
		final String marker = in.getMarker();
		// Reads only the child elements of this category, bounded by the marker taken before the
		// loop.
		while ((tag = in.nextTag(marker)) != null) {
			if (TAG_COUNTER_SET.equals(tag)) {
				CounterSet cs = new CounterSet(in, counterNames);
				mCounterSets.add(cs);
			} else if (TAG_OPTION_SET.equals(tag)) {
				OptionSet os = new OptionSet(in);
				// Option sets are keyed by name, so a repeated name keeps the last one read.
				mOptionSets.put(os.getName(), os);
			} else if (TAG_EVENT.equals(tag)) {
				StockCounter sc = new StockCounter(in, this);
				// Events that fail isValid against the counter names are dropped entirely and are
				// not put into the map.
				if (sc.isValid(counterNames)) {
					add(sc);

					for (TargetCounter tc : sc.getTargetCounters()) {
						String key = tc.getKey();
						// On a key collision an error is logged and the later counter replaces the
						// earlier one in the map.
						if (stockCounterMap.put(key, sc) != null) {
							CommonPlugin.error(String.format("Key collision for '%s'", key)); //$NON-NLS-1$
						}
					}
				}
			} else {
				in.skip();
			}
		}

		Collections.sort(this);
		Collections.sort(mCounterSets);
		// A category that defines nothing is a place for counters made at run time.
		mDynamic = isEmpty() && mCounterSets.isEmpty();
	}

	/**
	 * The counter_set attribute of the category, or null when it has none.
	 */
	public String getCounterSetAttribute() {
		return mCounterSetAttribute;
	}

	/**
	 * True for a category that events XML defines no counters for, which holds counters made at
	 * run time.
	 */
	public boolean isDynamic() {
		return mDynamic;
	}

	/**
	 * The PMU event counter of the category with event number event, or null.
	 */
	public StockCounter findCounterByEvent(long event) {
		for (StockCounter counter : this) {
			// Only counters for which isNormal is true can match an event number.
			if (counter.isNormal() && counter.getEvent() == event) {
				return counter;
			}
		}
		return null;
	}

	/**
	 * The counter of the category for tracepoint "subsystem/event", or null.
	 */
	public StockCounter findCounterByTracepoint(String tracepoint) {
		for (StockCounter counter : this) {
			// The call is made on the argument, so tracepoint must not be null.
			if (tracepoint.equals(counter.getTracepoint())) {
				return counter;
			}
		}
		return null;
	}

	public ArrayList<CounterSet> getCounterSets() {
		return mCounterSets;
	}

	public CounterSet getCounterSet(String key) {
		// Anything from the first ':' on is dropped, so "ABC:2" is looked up as "ABC"; the first
		// set that lists that name is returned.
		int index = key.indexOf(':');
		if (index != -1) {
			key = key.substring(0, index);
		}

		for (CounterSet cs : mCounterSets) {
			for (String counter : cs) {
				if (counter.equals(key)) {
					return cs;
				}
			}
		}
		return null;
	}

	/**
	 * Counts distinct event numbers among in-use target counters whose set is counterSet, compared
	 * by identity; two in-use counters with the same event in that set count as 1.
	 */
	public int getUsedCount(CounterSet counterSet) {
		TIntHashSet eventsInUse = new TIntHashSet();

		int used = 0;
		for (StockCounter counter : this) {
			for (TargetCounter tc : counter.getTargetCounters()) {
				if (tc.isInUse() && counterSet == getCounterSet(tc.getKey())) {
					// add returns false for an event already counted, so duplicates do not raise
					// the count.
					if (eventsInUse.add(tc.getEvent())) {
						++used;
					}
				}
			}
		}
		return used;
	}

	public OptionSet getOptionSet(String key) {
		return mOptionSets.get(key);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name){
		mName = name;
	}
	
	public boolean isPerCPU() {
		return mPerCPU;
	}

	public boolean supportsEventBasedSampling() {
		return mSupportsEventBasedSampling;
	}

	public boolean usesFullEBSText() {
		return mFullEBSText;
	}

    @Override
    public int compareTo(Category other)
    {
        // Category order is the order NumericStringComparator.caselessCompareStrings gives for the
        // two names.
        return NumericStringComparator.caselessCompareStrings(getName(), other.getName());
    }
}
