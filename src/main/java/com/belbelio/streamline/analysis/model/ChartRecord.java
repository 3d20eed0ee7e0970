/*
 * Gathers the counters shown in one chart as parallel lists, with one slot per CounterRecord
 * passed to add. add appends the counter's name, description, counter id, event and color at the
 * same index. ChartEntry objects read a single index across those lists. Two chart-wide flags are
 * derived from the counters: per-CPU holds only while every added counter is per-CPU, and
 * high-resolution holds when any counter id starts with "Linux_Activity_".
 */
package com.belbelio.streamline.analysis.model;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;

public class ChartRecord {
        /**
         * The five lists are parallel: the same index in each refers to one counter. Only add
         * grows them, and it grows all five together, so their sizes stay equal.
         */
        protected ArrayList<String> mCounter;
        protected TIntArrayList mColors;
        private boolean mPerCPU;
        protected ArrayList<String> mDescriptions;
        protected TIntArrayList mEvents;
        
        protected ArrayList<String> mNames;
        private String mTitle;
                
        public ChartRecord(String title) {
                mTitle = title;
                mNames = new ArrayList<String>();
                mDescriptions = new ArrayList<String>();
                mCounter = new ArrayList<String>();
                mEvents = new TIntArrayList();
                mColors = new TIntArrayList();
                // Starting true makes an empty chart count as per-CPU. The AND in add clears it
                // for good once any counter is not per-CPU.
                mPerCPU = true;
        }
        
        public void add(CounterRecord counter) {
                mNames.add(counter.getName());
                mDescriptions.add(counter.getDescription());
                mCounter.add(counter.getCounter());
                mEvents.add(counter.getEvent());
                mColors.add(counter.getColor());
                
                // With counters per-CPU true, false, true, this goes true, false, false.
                mPerCPU = mPerCPU && counter.getPerCPU();
        }
        
        /**
         * Reading the size from mNames is valid only because add grows every list in step.
         */
        public int size() {
                return mNames.size();
        }
        
        public String getTitle() {
                return mTitle;
        }
        
        public String[] getNames() {
                // Returns a new array each call, so changing it does not alter the record.
                return mNames.toArray(new String[0]);
        }
        
        public String[] getDescriptions() {
                return mDescriptions.toArray(new String[0]);
        }
        
        public String[] getCounters() {
                return mCounter.toArray(new String[0]);
        }
        
        public int[] getEvents() {
                // toNativeArray gives a plain int array of the collected values in insertion
                // order.
                return mEvents.toNativeArray();
        }
        
        public int[] getColors() {
                return mColors.toNativeArray();
        }
        
        /**
         * Scans in insertion order and stops at the first id with the prefix. It returns false for
         * an empty chart.
         */
        public boolean isHighRes() {
                for (String counter : mCounter)
                        if (counter.startsWith("Linux_Activity_"))
                                return true;
                return false;
        }
        
        public boolean isAddedFill() {
                // Constant false; this class never reports an added fill.
                return false;
        }
        
        public boolean isPerCPU() {
                return mPerCPU;
        }
        
        public boolean performProgress() {
                // Runs the same prefix test as isHighRes, but over the array copy from
                // getCounters.
                for (String counter: getCounters()) {
                           if (counter.startsWith("Linux_Activity_"))
                                   return true;
                   }
                return false;
        }
        
        /**
         * Builds one entry per index from 0 to size-1. The entries hold only an index and read the
         * lists live whenever their getters are called.
         */
        public ChartEntry[] getEntries() {
                   ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();
                   for (int index = 0; index < mNames.size(); ++index)
                           entries.add(new ChartEntry(index));
                   return entries.toArray(new ChartEntry[0]);
        }
        
        /**
         * A non-static inner class, so each entry reads the lists of the ChartRecord that created
         * it.
         */
        public class ChartEntry {
                private int mIndex;
                
                public ChartEntry(int index) {
                        mIndex = index;
                }
                
                public String getName() {
                                return mNames.get(mIndex);
                }
                
                public String getDescription() {
                        return mDescriptions.get(mIndex);
                }
                
                public String getCounter() {
                        return mCounter.get(mIndex);
                }
                
                public int getEvent() {
                        return mEvents.get(mIndex);
                }
                
                public int getColor() {
                        return mColors.get(mIndex);
                }
        }
}
