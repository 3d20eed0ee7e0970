package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.databrowser.GatorTarget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;

import com.belbelio.streamline.counterconfig.model.CounterNames;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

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
    private static final String TAG_SPE = "spe";
    private static final String ATTR_ID = "id";
    private static final String ATTR_NAME = "name";

    /**
     * Stands for the counter names of a target that has every counter, so that nothing is left out.
     */
    private static final List<String> ALL_COUNTER_NAMES = new AbstractList<String>() {
        @Override
        public String get(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean contains(Object o) {
            return true;
        }
    };

    /**
     * All the supported categories. Categories are aggregates sets of counters.
     */
    private ArrayList<Category> mCategories = new ArrayList<>();

    /**
     * A collection of Counters organised by name.
     */
    private HashMap<String, StockCounter> mStockCounterMap = new HashMap<>();

    /**
     * The SPE sources listed, and the counter names of the target they were loaded for.
     */
    private ArrayList<SpeTargetDescription> mSpeTargets = new ArrayList<>();
    private List<String> mCounterNames = ALL_COUNTER_NAMES;

    /**
     * Loads every event of an events XML file, whatever counters the target has. Cluster
     * information is not read. With skipSpe, SPE sources are left out.
     */
    public static Events createWithAllEventsWithoutClusterInfo(InputStream ins, boolean skipSpe) throws IOException {
        Events events = new Events();
        events.load(ins, ALL_COUNTER_NAMES);
        if (skipSpe) {
            events.mSpeTargets.clear();
        }
        return events;
    }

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
        mSpeTargets.clear();
        mCounterNames = counterNames;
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
                            if (!category.isEmpty() || counterNames == ALL_COUNTER_NAMES) {
                                mCategories.add(category);
                            }
                        } else if (TAG_SPE.equals(tag)) {
                            String id = in.getAttribute(ATTR_ID, "");
                            if (!id.isEmpty()) {
                                mSpeTargets.add(new SpeTargetDescription(id, in.getAttribute(ATTR_NAME, "")));
                            }
                            in.skip();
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

    /**
     * Every SPE source the events file lists.
     */
    public List<SpeTargetDescription> getAllSpeTargetDescriptions() {
        return new ArrayList<>(mSpeTargets);
    }

    /**
     * The SPE sources the target has: those whose id is among its counter names.
     */
    public List<SpeTargetDescription> getAvailableSpeTargetDescriptions() {
        List<SpeTargetDescription> result = new ArrayList<>();
        for (SpeTargetDescription spe : mSpeTargets) {
            if (mCounterNames.contains(spe.getId())) {
                result.add(spe);
            }
        }
        return result;
    }

    /**
     * Every way of capturing each stock counter, by the source name it is captured as.
     */
    public Map<String, StockCounter.Combination> getSourceToComboMap() {
        Map<String, StockCounter.Combination> result = new LinkedHashMap<>();
        for (Category category : mCategories) {
            for (StockCounter counter : category) {
                counter.getAllCombinations().forEach(combo -> result.putIfAbsent(combo.getUniqueSourceName(), combo));
            }
        }
        return result;
    }

    /**
     * The clusters each source belongs to. The events file holds no cluster information, so no
     * source is tied to a cluster.
     */
    public Map<String, TIntSet> getSourceToClusterIdMap() {
        return new HashMap<>();
    }

    /**
     * The clusters of the target that have cpus, by id; empty when the events were loaded without
     * the target's counters.xml or it gives no clusters.
     */
    public TIntObjectMap<String> getUsedClusters() {
        TIntObjectMap<String> result = new TIntObjectHashMap<>();
        if (mCounterNames instanceof CounterNames) {
            CounterNames names = (CounterNames) mCounterNames;
            for (int cluster : names.getCpuClusterIds().values()) {
                String name = names.getClusterNames().get(cluster);
                if (name != null) {
                    result.put(cluster, name);
                }
            }
        }
        return result;
    }
}
