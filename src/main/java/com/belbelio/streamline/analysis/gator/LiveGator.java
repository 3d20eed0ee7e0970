/*
 * Live-mode front end that receives counter samples and scheduler switches, bins them into 100 ms
 * intervals and publishes each finished bin to PreLiveData. The constructor registers two activity
 * sources and one counter source per captured counter. Derived counters go to LiveCPUWaitCounters,
 * and all others go to LiveCounter on every core. mThreshold1 is the end of the current bin:
 * setStartTime places it, schedSwitch commits once events move far enough ahead, and setEndTime
 * flushes what remains. Each commit step publishes the LiveCounter values, user and system
 * activity and the derived values, then advances the threshold.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.live.PreLiveData;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntLongHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

public class LiveGator implements LiveGatorInterface {

    private PreLiveData mPreLiveData;
    private int mNumCores;
    /**
     * Long.MAX_VALUE until setStartTime; while it is, schedSwitch drops every event and setEndTime
     * does nothing.
     */
    private long mThreshold1;
    /**
     * One bin is 100 ms, given here in ns and in ms.
     */
    public static final long LIVE_RATE_IN_NS = 100000000L;
    public static final long LIVE_RATE_IN_MS = 100L;
    public static final long KEEP_FILE_DURATION = 60;
    private TIntArrayList mKeys;
    private LiveActivity mActivity;
    private LiveCounter mCounters;
    private LiveCPUWaitCounters mDerived;
    private boolean mCounterCommitOccurred;
    /**
     * Negative keys used for the two activity sources registered in the constructor.
     */
    static final int USER_KEY = -1;
    static final int SYSTEM_KEY = -2;
    // Activity values are scaled from a fraction of the bin to this range
    private static final int ACTIVITY_SCALE = 10000;
    
    private static final String ARM_CORTEX = "ARM_Cortex-";
    
    public LiveGator(PreLiveData preLiveData, GatorCapturedXML capturedXML) {
        mKeys=new TIntArrayList();
        mCounterCommitOccurred = false;
        mPreLiveData = preLiveData;
        mNumCores = capturedXML.getCoreCount();
        mThreshold1 = Long.MAX_VALUE;
        
        mActivity=new LiveActivity(mNumCores);
        mDerived = new LiveCPUWaitCounters(mNumCores);
        RGB user = new RGB(0x00, 0xff, 0x00);
        RGB system = new RGB(0xff, 0x00, 0x00);
        preLiveData.addActivitySource("CPU Activity","User","Linux User activity",user,USER_KEY,ACTIVITY_SCALE);
        preLiveData.addActivitySource("CPU Activity","System","Linux System activity",system,SYSTEM_KEY,ACTIVITY_SCALE);
        List<CounterRecord> list=capturedXML.getCounterList();
        // Sorted before calcIsBL and registration, so sources are added in CounterRecord order.
        Collections.sort(list);
        boolean isBL = calcIsBL(list);
        mCounters = new LiveCounter(mNumCores);
        for(CounterRecord record:list) {
            RGB rgb = null;
            int color = record.getColor();
            int key = record.getKey();
            // 0 and 0xFFFFFFFF leave rgb null; otherwise the low 24 bits split into bytes, e.g.
            // 0x00FF8000 gives (255, 128, 0).
            if (color != 0 && color != 0xFFFFFFFF) {
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                rgb = new RGB(r, g, b);
            }
            preLiveData.addCounterSource(record.getTitle(),
                    expandName(record, isBL),
                    record.getDescription(),
                    record.getUnits(), rgb,
                    key,
                    record.getModifier(),
                    record.getPerCPU(),
                    record.getPercentage(),
                    record.hasAverageCores(),
                    record.getSeriesComposition(),
                    record.getRenderingType());
            if (capturedXML.getCounter(key).isDerived()) {
            	mDerived.initialize(record.getCounter(), key);
            } else {      
            	for(int i=0;i<mNumCores;i++) {
            		// mThreshold1 is still Long.MAX_VALUE here; setStartTime later replaces it for
            		// every key in mKeys.
            		mCounters.initialize(i, key, mThreshold1, capturedXML.getCounter(key).getDisplay(),
            				capturedXML.getCounter(key).getPerCPU());
            	}
            	// Only non-derived keys go into mKeys, which setStartTime and commit iterate.
            	mKeys.add(key);
            }
        }
    }
    
    /**
     * Expects a name starting with the prefix; returns the text up to the next underscore or to
     * the end, e.g. "ARM_Cortex-A15_x" gives "A15".
     */
    private String getArchName(String counter) {
        int pos = counter.indexOf('_', ARM_CORTEX.length());
        if (pos == -1) {
            pos = counter.length();
        }
        return counter.substring(ARM_CORTEX.length(), pos);
    }
    
    /**
     * True as soon as two prefixed counters give different arch names.
     */
    private boolean calcIsBL(List<CounterRecord> list) {
        String firstCluster = null;
        for(CounterRecord record:list) {
            if ((record.getCounter() != null) && 
                    (record.getCounter().startsWith(ARM_CORTEX))) {
                if (firstCluster == null) {
                    firstCluster = getArchName(record.getCounter());
                } else if (!firstCluster.equals(getArchName(record.getCounter()))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The arch name is appended in parentheses only when isBL holds and the counter has the
     * prefix.
     */
    private String expandName(CounterRecord record, boolean isBL) {
        if (isBL) {
            if ((record.getCounter() != null) && (record.getCounter().startsWith(ARM_CORTEX))) {
                return record.getName() + " (" + getArchName(record.getCounter()) + ")";
            }
        }
        return record.getName();
    }

    @Override
    public void addCounter(long time, int core, int key, long value) {
        // Keys unknown to LiveCounter, derived ones included, are dropped.
        if (!mCounters.exists(key)) {
            return;
        }
        // Folded to core 0 to match where LiveCounter keeps system-wide data.
        if (mCounters.isSystemWideCounter(key)) {
            core = 0;
        }
        long carryOver = mCounters.addCounter(core, key, time, value);
        // Each nonnegative return means the sample lies past the bin, so the bin is committed and
        // the carried value re-added; the loop crosses several empty bins if needed and marks that
        // start times may no longer move.
        while (carryOver >= 0) {
            long commitValue = mCounters.commit(core, key);
            mPreLiveData.addData(core, key, commitValue);
            carryOver = mCounters.addCounter(core, key, time, carryOver);
            mCounterCommitOccurred = true;
        }
    }

    @Override
    public void schedSwitch(int core, long time, int cookie, int pid, int tid, int state) {
        // The open bin covers times after startOfBin up to mThreshold1.
        long startOfBin = mThreshold1 - LIVE_RATE_IN_NS;
        if (time < startOfBin) {
            // This call is in the past, ignore it
            return;
        }
        // commit(time) advances until time is less than one bin past the threshold, so the event
        // lands in the current or next bin and is replayed by a later activity commit.
        if (time >= mThreshold1 + LIVE_RATE_IN_NS) {
            commit(time);
        }
        // The call should be in this bin
        mActivity.add(core, time, cookie, pid);
        mDerived.add(core, time, pid, tid, state);
    }
    
    @Override
    public void setStartTime(long time) {
        // Once addCounter has committed any bin, a later start time would misalign thresholds, so
        // it is ignored.
        if (!mCounterCommitOccurred) {        
            mThreshold1 = time + LIVE_RATE_IN_NS;
            for(int core=0;core<mNumCores;core++) {
                for(int key:mKeys.toNativeArray()) {
                    mCounters.setThreshold(core, key, mThreshold1);
                }
            }
        }
    }

    @Override
    public void setEndTime(long time) {
    	// Receipt of end time indicates that all data has arrived,
    	// so commit any data remaining in the bins
        if (mThreshold1 != Long.MAX_VALUE) {
            // Adding two bins makes the loop run until the threshold passes time plus one bin,
            // flushing the bin that holds time.
            commit(time + 2*LIVE_RATE_IN_NS);
        }
    }
    
    private void commit(long time) {
        while (time >= mThreshold1 + LIVE_RATE_IN_NS) {
            for(int core=0;core<mNumCores;core++) {
                for(int key:mKeys.toNativeArray()) {
                    // Counters already advanced by carry-over in addCounter have a later threshold
                    // and are skipped.
                    if (mCounters.getThreshold(core, key) == mThreshold1) {
                        long commitValue = mCounters.commit(core, key);
                        mPreLiveData.addData(core, key, commitValue);
                    }
                }
            }
            ArrayList<LiveActivity.UserAndSystem> states = mActivity.commit(mThreshold1);
            for(int core=0;core<mNumCores;core++) {
                mPreLiveData.addData(core, USER_KEY,
                		states.get(core).user * ACTIVITY_SCALE / 100000000);
                mPreLiveData.addData(core, SYSTEM_KEY, 
                		states.get(core).system * ACTIVITY_SCALE / 100000000);
            }
            TIntLongHashMap values = mDerived.commit(mThreshold1);
            for (int key:values.keys()) {
            	// Derived values are published per key, without a core.
            	mPreLiveData.addData(key, values.get(key) * ACTIVITY_SCALE / 100000000);
            }
            mThreshold1 += LIVE_RATE_IN_NS;
        }
    }
}
