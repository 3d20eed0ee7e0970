/*
 * Derives two counters, CPU wait contention and I/O wait, as the time within each bin during which
 * at least one thread is waiting. Switch events are buffered by add, and commit sorts and replays
 * those before the threshold. handleActivity marks the thread being switched out as waiting under
 * the key that matches the switch state, records the incoming tid as running on that core and
 * removes it from every wait set. A waiting interval runs from when a set becomes nonempty until
 * it empties. commitActivity closes open intervals at the threshold, caps the total at one bin and
 * resets it.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveCPUWaitCounters {
    
    private class PerCounterData {
        public TIntHashSet mWaiting;        // The threads currently waiting
        public long mTimeWaiting;           // The total time at least one thread is waiting
        public long mLastTime;              // The last point where time was accumulated
        public PerCounterData() {
            mWaiting = new TIntHashSet();
        }
    }
    
    private TIntObjectHashMap<PerCounterData> mCounters;
    private TIntArrayList mRunning;         // Per core the currently running thread
    private List<CPUActivity> mActivity;
    /**
     * A key of 0 means that counter was never initialized; handleActivity and commitActivity skip
     * it.
     */
    private int mIOKey;
    private int mContentionKey;

    private int mNumCores;

    LiveCPUWaitCounters(int numCores) {
        mCounters = new TIntObjectHashMap<PerCounterData>();
        mRunning = new TIntArrayList();
        mActivity=new ArrayList <CPUActivity>();
        mNumCores = numCores;
        // Adds numCores zeros, so every core starts with tid 0, meaning no known running thread.
        mRunning.add(new int[mNumCores]);
    }
    
    /**
     * Only these two counter names are accepted; any other name gets a warning and no data.
     */
    public void initialize(String counter, int key) {
        if ("Linux_cpu_wait_contention".contentEquals(counter)) {
            mContentionKey = key;
        } else if ("Linux_cpu_wait_io".contentEquals(counter)) {
            mIOKey = key;
        } else {
            StreamlinePlugin.warning("Derived counter name mismatch.");
            return;
        }
        PerCounterData counter_data = mCounters.get(key);
        if (counter_data == null) {
            counter_data = new PerCounterData();
            mCounters.put(key, counter_data);
        }
    }
    
    public void add(int core, long time, int pid, int tid, int state) {
        CPUActivity activity = new CPUActivity(core, time, 0, pid, tid, state);
        mActivity.add(activity);
    }
    
    public TIntLongHashMap commit(long threshold) {
        TIntLongHashMap returnValue = new TIntLongHashMap();
        Collections.sort(mActivity);
        while ((mActivity.size() > 0) && (mActivity.get(0).timestamp < threshold)) {
            handleActivity(mActivity.get(0));
            mActivity.remove(0);
        }
        long contention = commitActivity(mContentionKey, threshold);
        long io = commitActivity(mIOKey, threshold);
        // On a fresh map this just puts each value; a key left at 0 adds an entry under key 0 with
        // value 0.
        returnValue.adjustOrPutValue(mContentionKey, 0, contention);
        returnValue.adjustOrPutValue(mIOKey, 0, io);
        return returnValue;
    }

    private void handleActivity(CPUActivity activity) {
        int key = 0;
        // State 1 selects contention and 2 selects I/O; the waiting thread is the one still
        // recorded as running on the core before it is replaced.
        if ((mContentionKey > 0) && (activity.state == 1)) {
            key = mContentionKey;
        } else if ((mIOKey > 0) && (activity.state == 2)) {
            key = mIOKey;
        }
        // A core whose running tid is 0 has no thread to mark as waiting.
        if ((key != 0) && (mRunning.get(activity.core) != 0)) {
            PerCounterData data = mCounters.get(key);
            // The interval starts only when the set goes from empty to nonempty; further waiters
            // do not restart it.
            if (data.mWaiting.size() == 0) {
                data.mLastTime = activity.timestamp;
            }
            data.mWaiting.add(mRunning.get(activity.core));
        }
        // The core is updated before the wait sets are cleared, and the incoming tid stops waiting
        // on every counter.
        mRunning.set(activity.core, activity.tid);
        noLongerWaiting(activity.tid, activity.timestamp);
    }
    
    private void noLongerWaiting(int tid, long time) {
        for(int key:mCounters.keys()) {
            PerCounterData data = mCounters.get(key);
            if (data.mWaiting.contains(tid)) {
                data.mWaiting.remove(tid);
                if (data.mWaiting.size() == 0) {
                    // mLastTime 0 marks that no interval is open.
                    if (data.mLastTime == 0)
                        StreamlinePlugin.warning("Invalid time calculation encountered with derived counters during Live. Some data may be incorrect in the Live view.");
                    data.mTimeWaiting += time - data.mLastTime;
                    data.mLastTime = 0;
                }
            }
        }
    }
    
    private long commitActivity(int key, long threshold) {
        if (key == 0)
            return 0;
        PerCounterData data = mCounters.get(key);
        boolean stillWaiting = data.mWaiting.size() > 0;
        if (stillWaiting) {
            // Example: waiting since 250M with threshold 300M adds 50M and restarts the interval
            // at 300M, so the next bin counts only from its own start.
            data.mTimeWaiting += threshold - data.mLastTime;
            data.mLastTime = threshold;
        }
        // More than one 100000000 ns bin of waiting is impossible, so the value is clamped.
        if (data.mTimeWaiting > 100000000) {
            StreamlinePlugin.warning("Incorrect calculation of CPU wait time.");
            data.mTimeWaiting = 100000000;
        }
        long returnValue = data.mTimeWaiting;
        data.mTimeWaiting = 0;
        return returnValue;
    }
}
