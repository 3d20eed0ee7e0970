package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CounterSet extends ArrayList<String> implements Comparable<CounterSet> {
    /**
     * XML scheme definitions for XML loading.
     */
    private static final String TAG_COUNTER = "counter";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_COUNT = "count";

    /**
     * The name and title of the counter set.
     */
    private String mName;
    private String mTitle;

    public CounterSet(String name, String title) {
        mName = name;
        mTitle = title;
    }

    /**
     * Consumes the counter set in the XML content.
     *
     * @param in the XML content
     */
    public CounterSet(XMLParser in, List<String> counterNames) throws IOException {
        // Name and title become empty strings when the attributes are absent.
        this(in.getAttribute(ATTR_NAME, ""), in.getAttribute(ATTR_TITLE, ""));
        // -1 means there is no count attribute. This decides which of the two ways of listing
        // members below applies.
        int count = in.getIntegerAttribute(ATTR_COUNT, -1);
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                // Members are generated as name plus index. For example, name "cnt" with count 3
                // gives "cnt0", "cnt1" and "cnt2", and only those the target reports are kept.
                String counterName = in.getAttribute(ATTR_NAME) + index;
                if (counterNames.contains(counterName)) {
                    add(counterName);
                }
            }
        }
        String marker = in.getMarker();
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_COUNTER.equals(tag)) {
                String counterName = in.getAttribute(ATTR_NAME);
                // Explicit counter children only count when there is no count attribute. A count
                // of 0 therefore yields an empty set. The children are still consumed either way.
                if (counterName != null && !counterName.isEmpty() && counterNames.contains(counterName) &&
                        count == -1) {
                    add(counterName);
                }
            }
            in.skip();
        }
    }

    /**
     * Gets the name of the counter set.
     *
     * @return the name of the counter set
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the title of the counter set.
     *
     * @return the title of the counter set
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int compareTo(CounterSet other) {
        // Sets are ordered by name through NumericStringComparator, ignoring case.
        return NumericStringComparator.caselessCompareStrings(mName, other.mName);
    }

    /**
     * The PMU the set's counters belong to: the set name without its "_cnt" ending, or null for
     * sets that are no PMU's.
     */
    public String getPmuId() {
        return mName != null && mName.endsWith("_cnt") ? mName.substring(0, mName.length() - "_cnt".length()) : null;
    }
}
