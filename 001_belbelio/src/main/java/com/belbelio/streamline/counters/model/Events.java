package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.views.documents.GatorTarget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The counter management. This is an aggregation of counter categories loaded from the events XML.
 *
 */
public class Events {
    /**
     * XML scheme definitions for loading the events XML file.
     */
    private static final String TAG_EVENTS = "events";
    private static final String TAG_COUNTER_SET = "counter_set";
    private static final String TAG_CATEGORY = "category";

    /**
     * All the supported categories. Categories are aggregates sets of counters.
     */
    private ArrayList<Category> mCategories = new ArrayList<>();

    /**
     * A collection of Counters organised by name.
     */
    private HashMap<String, StockCounter> mStockCounterMap = new HashMap<>();

    /**
     * Loads the counters from the target pointed to by the gator Target.
     *
     * @param target        the GatorTarget we are loading the counters config of
     * @throws IOException on any error of interacting with the target
     */
    public void load(GatorTarget target, List<String> counterNames) throws IOException {
        load(new ByteArrayInputStream(target.requestXML(TAG_EVENTS)), counterNames);
    }

    /**
     * Replaces all previously loaded data. Counter sets are registered in document order and
     * handed to each Category when it is built. A category therefore only sees counter sets that
     * appear before it inside the events element.
     */
    public void load(InputStream ins, List<String> counterNames) throws IOException {
        // Collect the global counter set definitions.
        HashMap<String, CounterSet> counterSets = new HashMap<>();

        // Clear the map/list from any previously loaded data.
        mStockCounterMap.clear();
        mCategories.clear();
        XMLParser in = null;
        try {
            in = new XMLParser(ins);

            String tag;
            while ((tag = in.nextTag()) != null) {
                if (TAG_EVENTS.equals(tag)) {
                    String marker = in.getMarker();
                    while ((tag = in.nextTag(marker)) != null) {
                        if (TAG_COUNTER_SET.equals(tag)) {
                            CounterSet set = new CounterSet(in, counterNames);
                            // Sets with no counter present on the target are never registered.
                            if (!set.isEmpty()) {
                                counterSets.put(set.getName(), set);
                            }
                        } else if (TAG_CATEGORY.equals(tag)) {
                            // The shared stock counter map is passed in; it was cleared above.
                            Category category = new Category(in, counterNames, mStockCounterMap, counterSets);
                            // Categories left empty are dropped.
                            if (!category.isEmpty()) {
                                mCategories.add(category);
                            }
                        } else {
                            // Skip unknown elements.
                            in.skip();
                        }
                    }
                } else {
                    in.skip();
                }
            }
        } finally {
            // If parsing throws, the sort below is skipped, and the map and list keep whatever was
            // loaded before the failure.
            FileUtils.ignoredClose(in);
        }

        // Sort the categories.
        Collections.sort(mCategories);
    }

    public ArrayList<Category> getCategories() {
        // Returns the live list, not a copy.
        return mCategories;
    }

    public HashMap<String, StockCounter> getStockCounterMap() {
        // Returns the live map, not a copy.
        return mStockCounterMap;
    }
}
