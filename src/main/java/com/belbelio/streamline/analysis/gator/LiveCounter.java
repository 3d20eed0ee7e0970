/*
 * Bins counter samples per core and key into intervals of LIVE_RATE_IN_NS ending at each entry's
 * mThreshold. addCounter sorts a sample into one of three cases. Samples before the bin only
 * update the last value. Samples after it are returned for the caller to carry into the next bin,
 * with summation types split in proportion to time. Samples inside it are accumulated and also
 * update the count, min and max. commit reduces the bin according to its CounterDisplay type,
 * moves the threshold on by one bin and resets. System-wide counters live under core 0, and the
 * type, carry-over and existence queries all read core 0.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.model.CounterDisplay;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongObjectHashMap;

public class LiveCounter {
    
    private class LiveCounterData {
        long mAcc;
        long mNumBins;
        long mThreshold;
        long mMax;
        long mMin;
        long mLastTime;
        long mLastValue;
        CounterDisplay mType;
        boolean mSystemWide;
    }
    
    /**
     * Outer key is the core index, inner key is the counter key.
     */
    private TIntObjectHashMap<TLongObjectHashMap<LiveCounterData>> mCounters;
    
    LiveCounter(int numCores) {
        mCounters = new TIntObjectHashMap<TLongObjectHashMap<LiveCounterData>>();
        for(int i=0;i<numCores;i++) {
            mCounters.put(i, new TLongObjectHashMap<LiveCounterData>());
        }
    }

    /**
     * Only the first call for a core and key sets the fields; later calls have no effect.
     */
    public void initialize(int core, int key, long threshold, CounterDisplay type, boolean perCPU) {
        TLongObjectHashMap<LiveCounterData> coreSpecificCounter = mCounters.get(core);
        LiveCounterData data;
        data = coreSpecificCounter.get(key);
        if (data == null) {
            data = new LiveCounterData();
            coreSpecificCounter.put(key, data);
            data.mThreshold = threshold;
            data.mType = type;
            data.mSystemWide = !perCPU;
            // Starting at Long.MAX_VALUE lets the first sample become the minimum.
            data.mMin = Long.MAX_VALUE;
        }
    }
    
    public long addCounter(int core, int key, long time, long value) {
        LiveCounterData data = mCounters.get(core).get(key);
        // The open bin covers times after startOfBin up to and including mThreshold.
        long startOfBin = data.mThreshold - LiveGator.LIVE_RATE_IN_NS;
        long totalTime = time - data.mLastTime;
        if (time < startOfBin) {
            // This entry is in the past, ignore it
            if (time > data.mLastTime) {
                data.mLastTime = time;
                data.mLastValue = value;
            }
            // -1 tells the caller nothing carries over into a later bin.
            return -1;
        } else if (time > data.mThreshold) {
            //
            // This entry is in the future, add it to the next time
            // threshold (which is a bin)
            //
            if (usesCarryover(key)) {
                // Example: last sample at 50, threshold 100, time 150, value 100: the recursive
                // call at the threshold (which takes the in-bin branch) adds 50 to this bin, and
                // 50 is returned for the next one.
                long timeProportion = data.mThreshold - data.mLastTime;
                long thisProportion = timeProportion * value / totalTime;
                addCounter(core, key, data.mThreshold, thisProportion);
                long futreTimeProportion = time - data.mThreshold;
                value = futreTimeProportion * value / totalTime;
            }         
            return value;
        } else {
            //
            // This data should be scaled over the last time period.
            // This may include counters in the past, as well as future
            // activity. Add all of this data to the bin.
            //
            if (data.mLastTime < startOfBin) {
                // Example: bin start 100, last sample 80, time 120, value 40 gives 20*40/40 = 20,
                // the share of the value that falls inside the bin.
                long timeProportion = time - startOfBin;
                data.mAcc += (timeProportion * value / totalTime);
            } else {
                data.mAcc += value;
            }
            if (time > data.mLastTime) {
                data.mLastTime = time;
                data.mLastValue = value;
            }
            data.mNumBins++;
            if (value > data.mMax) {
                data.mMax = value;
            }
            if (value < data.mMin) {
                data.mMin = value;
            }
            
            return -1;
        }
    }
    
    public long commit(int core, int key) {
        long value = 0;
        LiveCounterData data = mCounters.get(core).get(key);
        // An empty bin of a non-summation type repeats the last seen value; summation types still
        // go through the switch.
        if ((data.mNumBins == 0) && (!usesCarryover(key))) {
            value = data.mLastValue;
        } else {
            switch(data.mType) {
                case average:
                    value = data.mAcc / data.mNumBins;
                    break;
                case accumulate:
                    value = data.mAcc;
                    break;
                case hertz:
                    // The bin is 100 ms, so multiplying by 1000/100 converts a per-bin count to
                    // per-second, e.g. 25 becomes 250.
                    value = data.mAcc * 1000 / 100;
                    break;
                case maximum:
                    value = data.mMax;
                    break;
                case minimum:
                    value = data.mMin;
                    break;
            }
        }
        data.mThreshold += LiveGator.LIVE_RATE_IN_NS;
        data.mNumBins = 0;
        data.mAcc = 0;
        data.mMax = 0;
        data.mMin = Long.MAX_VALUE;
        return value;
    }
    
    public long getThreshold(int core, int key) {
        return mCounters.get(core).get(key).mThreshold;
    }
    
    public void setThreshold(int core, int key, long threshold) {
        mCounters.get(core).get(key).mThreshold = threshold;
    }
    
    /**
     * Always read from core 0, which every counter exists on.
     */
    public boolean isSystemWideCounter(int key) {
        return mCounters.get(0).get(key).mSystemWide;
    }
    
    public boolean exists(int key) {
        if (mCounters.get(0).get(key) == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Summation types are the ones split across bins by time in addCounter.
     */
    private boolean usesCarryover(int key) {
        return mCounters.get(0).get(key).mType.isTypeSummation();
    }
}
