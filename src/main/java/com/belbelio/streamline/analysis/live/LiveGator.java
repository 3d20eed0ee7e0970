/*
 * Collects live capture events (activity switches, counter samples, scheduler switches and thread
 * lifecycle) and folds them into fixed 100 ms bins for a bin data provider and a process data
 * provider. The constructor registers one counter source per plain counter, per activity of an
 * activity counter and per derived CPU counter. Most event handlers call commit first. commit
 * flushes one whole bin per pass while the timestamp is at least COMMIT_THRESHOLD past mThreshold,
 * and advances mThreshold by one bin on each pass. setStartTime places the first threshold.
 * Counters added mid-capture are back-filled with the bins already produced.
 */
package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.gator.ILiveAgentCapabilities;
import com.belbelio.streamline.analysis.model.CounterRecordUtils;
import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.model.chart.ColorPalette;
import com.belbelio.streamline.model.live.ILiveAllBinDataProvider;
import com.belbelio.streamline.model.live.ILiveProcessDataProvider;
import com.belbelio.streamline.model.live.LiveBinDataProvider;
import com.belbelio.streamline.model.session.ICaptureInputSettings;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IUniqueThreadTracker;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.utility.RGBUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

public class LiveGator implements ILiveGator
{
    /**
     * One live bin is 100,000,000 ns, which is 100 ms, matching LIVE_RATE_IN_MS and ten bins per
     * second.
     */
    public static final int LIVE_RATE_IN_NS = 100000000;
    /**
     * A bin is flushed only once an event arrives 300 ms, or three bins, past its end, so events
     * up to that late still land in the bin being built.
     */
    public static final int COMMIT_THRESHOLD = 300000000;
    public static final int LIVE_RATE_IN_MS = 100;
    public static final int LIVE_BINS_PER_S = 10;

    /**
     * Negative keys for the combined per-core user and system CPU activity charts, used for any
     * core that no per-cluster derived counter claims.
     */
    private static final int CPU_ACTIVITY_USER_KEY = -1;
    private static final int CPU_ACTIVITY_SYSTEM_KEY = -2;

    /**
     * Busy time in ns is stored as value * 10000 / LIVE_RATE_IN_NS, and the 1/10000 multiplier set
     * on the counter turns it back into a fraction; for example 25 ms busy gives 25,000,000 *
     * 10000 / 100,000,000 = 2500, shown as 0.25.
     */
    public static final int ACTIVITY_SCALE = 10000;
    public static final double ACTIVITY_MULTIPLIER = 1.0 / ACTIVITY_SCALE;

    /**
     * Activity bin keys are ACTIVITY_KEY_BASE + index * ACTIVITY_KEY_OFFSET + order with order
     * from 1, so the second activity counter's third activity gets 0x30000000 + 100 + 3; each
     * counter index owns a block of 100 keys.
     */
    public static final int ACTIVITY_KEY_BASE = 0x30000000;
    private static final int ACTIVITY_KEY_OFFSET = 100;

    public static final int DYNAMIC_KEY_BASE = 0x40000000;

    /**
     * System-wide device types all map to core 0 and other elements use their device number; the
     * assert states that only host elements, with vmUID 0, are expected.
     */
    private static int mapProcessingElementReference(@NonNull ProcessingElementReference processingElementReference) {
        if (processingElementReference.deviceType.isSystemWide()) {
            return 0;
        } else {
            assert processingElementReference.vmUID == 0L;
            return processingElementReference.deviceNumber;
        }
    }

    private LiveActivity mActivity = new LiveActivity();
    /**
     * mActivityCores, mActivityKeys and mNumActivities are parallel lists: entry i holds the
     * source key, core count and activity count of the i-th activity counter, and i is the index
     * baked into that counter's bin keys.
     */
    private TIntArrayList mActivityCores = new TIntArrayList();
    private TIntArrayList mActivityKeys = new TIntArrayList();
    private ILiveAllBinDataProvider mAllBinDataProvider;
    private ICaptureInputSettings mCaptureSettings;
    private final @NonNull IClustersInfo mClustersInfo;
    private ColorPalette mColorPalette = new ColorPalette();
    /**
     * Per core, the key under which commit writes that core's system activity; the user map beside
     * it does the same for user activity, and both start on the negative fallback keys.
     */
    private TIntIntHashMap mCoreToSystemKeyMap = new TIntIntHashMap();
    private TIntIntHashMap mCoreToUserKeyMap = new TIntIntHashMap();
    /**
     * Set once any plain counter bin has been flushed; after that setStartTime leaves the
     * thresholds alone.
     */
    private boolean mCounterCommitOccurred = false;
    private LiveCounter mCounters;
    private LiveCPUActivity mCPUActivity;
    private LiveCPUWaitCounters mDerived;
    private DeviceTypeCalculator mDTCalc;
    private LiveHeatMap mHeatMap;

    /**
     * Keys of plain counters held in mCounters, so setStartTime can reset each core's threshold
     * for each of them.
     */
    private TIntArrayList mKeys = new TIntArrayList();
    private TIntArrayList mNumActivities = new TIntArrayList();
    private int mNumCores;
    /**
     * Last thread that supplied a sample for each counter key, so threadExit can post a final zero
     * sample for it.
     */
    private final TIntObjectMap<IUniqueThread> mProcCounterKeyToUniqueThreadMap = new TIntObjectHashMap<>();
    private ILiveProcessDataProvider mProcessDataProvider;
    /**
     * End timestamp of the bin being built; it holds Long.MAX_VALUE until setStartTime sets it to
     * the start plus one bin.
     */
    private long mThreshold;
    /**
     * Updated only while locked, so the missing-chart warning is logged once per key.
     */
    private final @NonNull TIntSet warnedMissingchartKeys;

    public LiveGator(@NonNull ILiveAllBinDataProvider allBinDataProvider,
            @NonNull ILiveProcessDataProvider processDataProvider, @NonNull List<@NonNull CounterRecord> counters,
            @NonNull ICaptureDetails captureDetails, ICaptureInputSettings captureSettings,
            @NonNull ILiveAgentCapabilities agentCapabilities, @NonNull IClustersInfo clustersInfo,
            @NonNull TIntSet warnedMissingchartKeys) {
        mAllBinDataProvider = allBinDataProvider;
        mProcessDataProvider = processDataProvider;
        mCaptureSettings = captureSettings;
        mClustersInfo = clustersInfo;
        mNumCores = captureDetails.getNumberOfCores();
        mThreshold = Long.MAX_VALUE;
        this.warnedMissingchartKeys = warnedMissingchartKeys;
        IUniqueThread idleSchedulable = mProcessDataProvider.getIdleThread();
        mCPUActivity = new LiveCPUActivity(mNumCores);
        mHeatMap = new LiveHeatMap(mNumCores, idleSchedulable);
        mDerived = new LiveCPUWaitCounters(mNumCores, idleSchedulable);

        // Set up activity counters
        if (!agentCapabilities.supportsSelectableCPUActivity()) {
            // Without selectable CPU activity, two synthetic charts under the negative keys give
            // per-core user and system activity somewhere to go.
            RGB userRGB = RGBUtils.create(0x803ADF43);
            RGB systemRGB = RGBUtils.create(0x80DF4742);
            CounterRecord user = CounterRecordUtils.createCPUActivityCounterRecord("User", "User activity", mNumCores,
                    userRGB, CPU_ACTIVITY_USER_KEY);
            CounterRecord system = CounterRecordUtils.createCPUActivityCounterRecord("System", "System activity",
                    mNumCores, systemRGB, CPU_ACTIVITY_SYSTEM_KEY);
            allBinDataProvider.addCounterSource(user);
            allBinDataProvider.addCounterSource(system);
        }

        // Set default computed activity counters
        for (int i = 0; i < mNumCores; i++) {
            // Every core starts on the fallback keys; derived per-cluster counters below may
            // redirect some cores.
            mCoreToUserKeyMap.put(i, CPU_ACTIVITY_USER_KEY);
            mCoreToSystemKeyMap.put(i, CPU_ACTIVITY_SYSTEM_KEY);
        }

        // Sorting fixes registration order, which decides each activity counter's index and
        // therefore its bin keys.
        Collections.sort(counters);

        mDTCalc = captureDetails.createDeviceTypeCalculator();

        // Set up normal counters
        mCounters = new LiveCounter(mNumCores);
        for (CounterRecord record : counters) {
            int key = record.getKey();

            @Nullable
            Integer gpuCoreCount = captureDetails.getGpuCoresCount();
            @NonNull
            DeviceType deviceType = mDTCalc.calcDeviceType(record, mNumCores, gpuCoreCount);

            // A process-scoped memory-used counter tells the process provider that per-process
            // memory values will arrive.
            if (record.isMemoryUsed() && record.isProc() == Ternary.TRUE) {
                processDataProvider.setProcessMemoryDataAvailable();
            }

            @Nullable
            CounterRecord metaData = captureDetails.getCounter(key);
            // Every listed key is expected to have metadata in the capture details.
            assert metaData != null;

            // Metrics get no counter source at all in live mode.
            if (metaData.isMetric()) {
                // Metrics are skipped in live mode
            } else if (metaData.isDerived()) {
                int activityKey;
                // Build map of counter to derived counter for core activity
                if (record.isCPUActivityUser()) {
                    activityKey = CPU_ACTIVITY_USER_KEY;
                    // With per-cluster support, each core of this counter's cluster (or every core
                    // when it has no cluster) writes user activity under this counter's key; if
                    // getCores yields no core, the chart stays on the fallback key.
                    if (agentCapabilities.supportsSelectableCPUActivityPerCluster()) {
                        for (int core : getCores(record)) {
                            mCoreToUserKeyMap.put(core, key);
                            activityKey = key;
                        }
                    }
                } else if (record.isCPUActivitySystem()) {
                    activityKey = CPU_ACTIVITY_SYSTEM_KEY;
                    if (agentCapabilities.supportsSelectableCPUActivityPerCluster()) {
                        for (int core : getCores(record)) {
                            mCoreToSystemKeyMap.put(core, key);
                            activityKey = key;
                        }
                    }
                } else {
                    // Other derived counters are computed by mDerived from scheduler switches and
                    // reported under their own key.
                    activityKey = key;
                    mDerived.initialize(record.getCounter(), activityKey);
                }

                CounterRecord derivedCounter = new CounterRecord(record);
                // A per-CPU derived counter gets a slot for every core, not only for the record's
                // own core count.
                derivedCounter.setCores(record.isPerCPU() ? mNumCores : 1);
                derivedCounter.setKey(activityKey);
                allBinDataProvider.addCounterSource(derivedCounter);
            } else {
                if (metaData.getCounterClass().isActivity()) { // Activity counters are different in that they will record multiple counters.
                    int order = 1;
                    // Create counter for each activity (each activity will have its own data provider)
                    List<String> activities = metaData.getActivity();
                    for (String activity : activities) {
                        CounterRecord activityCounter = new CounterRecord(record);
                        TIntArrayList activityColoursFromCounter = metaData.getActivityColor();
                        RGB activityColor = CounterRecordUtils.getColorRGB(record);
                        // Colors are taken by position from the metadata's activity color list;
                        // activities past its end keep the record's own color.
                        if (order - 1 < activityColoursFromCounter.size()) {
                            activityColor = RGBUtils.create(activityColoursFromCounter.get(order - 1));
                        }
                        CounterRecordUtils.setColor(activityCounter, activityColor);
                        activityCounter.setName(activity);
                        activityCounter.setMultiplier(LiveGator.ACTIVITY_MULTIPLIER);
                        activityCounter.setDeviceType(deviceType);
                        activityCounter.setOrder(order);
                        // Because mActivityKeys grows only after this loop, its size is this
                        // counter's index for every activity; the first activity counter's first
                        // activity gets 0x30000001.
                        int activityKey = ACTIVITY_KEY_BASE + mActivityKeys.size() * ACTIVITY_KEY_OFFSET + order;
                        activityCounter.setKey(activityKey);
                        activityCounter.setCores(record.isPerCPU() ? record.getCores() : 1);
                        allBinDataProvider.addCounterSource(activityCounter);
                        order++;
                    }
                    mActivityKeys.add(key);
                    // Non-per-CPU activity counters are tracked as a single core, matching the
                    // cores set on their sources.
                    mActivityCores.add(record.isPerCPU() ? record.getCores() : 1);
                    mNumActivities.add(activities.size());
                } else {
                    CounterRecord counterCopy = new CounterRecord(record);
                    counterCopy.setCores(record.isPerCPU() ? record.getCores() : 1);
                    // Explicitly override the device type to the device type calculated
                    counterCopy.setDeviceType(deviceType);
                    allBinDataProvider.addCounterSource(counterCopy);
                    // Each plain counter gets per-core state starting at the current mThreshold,
                    // which setStartTime later resets through mKeys.
                    for (int i = 0; i < mNumCores; i++) {
                        // Only add non-activity counters to these per-core structures
                        mCounters.initialize(i, key, mThreshold, metaData.getCounterClass(), metaData.isPerCPU());
                    }
                    mKeys.add(key);
                }
            }
        }

        // Initialise activity collector once finished gathering counters
        for (int i = 0; i < mActivityKeys.size(); i++) {
            // The activity collector is set up only after every counter is seen, using the same
            // indexes as the bin keys.
            mActivity.initialize(mActivityCores.get(i), mActivityKeys.get(i));
        }
    }

    @Override
    public void activitySwitch(@NonNull ProcessingElementReference processingElementReference, long timestamp, int key,
            int activity) {
        // Discard data older than the current live bin
        long lastCommitTimestamp = mThreshold - LIVE_RATE_IN_NS;
        if (timestamp < lastCommitTimestamp) {
            return;
        }
        // commit is called only when a flush is due, though commit repeats the same test itself.
        if (timestamp >= mThreshold + COMMIT_THRESHOLD) {
            commit(timestamp);
        }
        if (mActivity != null) {
            mActivity.add(mapProcessingElementReference(processingElementReference), timestamp, key, activity);
        }
    }

    public void addCoreName(@NonNull ProcessingElementReference processingElementReference, String name) {
        // The core name is stored under the same core index that samples for this element use.
        mAllBinDataProvider.addCoreName(mapProcessingElementReference(processingElementReference), name);
    }

    @Override
    public void addCounterDuringCapture(CounterRecord record) {
        // Activity counters become one chart per activity; everything else becomes a single plain
        // chart.
        if (record.getCounterClass().isActivity()) {
            dynamicActivityCounter(record);
        } else {
            dynamicCounter(record);
        }
    }

    /**
     * Per key, the latest (timestamp, value) not yet forwarded. A value is held back until a
     * sample with a different timestamp arrives for that key, so the last value seen for a
     * timestamp wins.
     */
    private @NonNull Map<@NonNull Integer, @NonNull Pair<@NonNull Long, @NonNull Long>> recordBuffer = new HashMap<>();

    @Override
    public void addCounterSample(long timestamp, int key, long value, @Nullable IUniqueThread process) {
        if (timestamp < 0) {
            return;
        }
        // The first sample of a key only seeds the buffer; its timestamp then equals the buffered
        // one, so nothing is forwarded yet.
        if (!recordBuffer.containsKey(key)) {
            recordBuffer.put(key, new Pair<>(timestamp, value));
        }
        @NonNull Pair<@NonNull Long, @NonNull Long> record = NullChecking.neverNull(recordBuffer.get(key));
        LiveBinDataProvider bdp = mAllBinDataProvider.getProvider(key);
        if (bdp != null) {
            if (timestamp != record.first) {
                // Bins are flushed up to the buffered sample's time before that sample is
                // forwarded.
                commit(record.first);

                // Set up our map for late addition of process to counter data
                if (process != null) {
                    mProcCounterKeyToUniqueThreadMap.put(key, process);
                }

                boolean isMemoryUsed = bdp.getCounterRecord().isMemoryUsed();
                // Memory-used samples tied to a process go to the process provider as that
                // process's value instead of to a chart.
                if (isMemoryUsed && process != null) {
                    mProcessDataProvider.setMemoryUsedValue(process, record.second);
                } else {
                    // Forwarded with no processing element, so the sample lands on core 0.
                    addCounterSample(record.first, null, key, record.second);
                }
            }
            // Replaced both after forwarding and when the timestamp repeats, in which case the
            // older value is overwritten unsent.
            recordBuffer.replace(key, new Pair<>(timestamp, value));
        } else {
            // Keys with no chart provider are dropped with one warning per key.
            synchronized (warnedMissingchartKeys) {
                if (warnedMissingchartKeys.add(key)) {
                    StdLog.warning(StreamlinePlugin.getInstance(), "Missing chart for key " + key, null);
                }
            }
        }
    }

    @Override
    public void addCounterSample(long timestamp, @Nullable ProcessingElementReference processingElementReference,
            int key, long value) {
        // Keys not registered in mCounters, such as activity and derived keys, are ignored here.
        if (!mCounters.exists(key)) {
            return;
        }
        if (timestamp < 0) {
            return;
        }
        commit(timestamp);

        // System-wide counters and samples without a processing element go to core 0.
        int core = !mCounters.isSystemWideCounter(key) && processingElementReference != null
                ? mapProcessingElementReference(processingElementReference) : 0;
        // While addCounter returns a non-negative remainder, the counter's pending values for each
        // display are sent to the bin provider and the remainder is fed back in; any such flush
        // marks that a counter commit occurred.
        long remaining = mCounters.addCounter(core, key, timestamp, value);
        while (remaining >= 0) {
            mCounters.commit(core, key).forEach((display, datum) -> mAllBinDataProvider.addData(display, core, key,
                    datum));
            remaining = mCounters.addCounter(core, key, timestamp, remaining);
            mCounterCommitOccurred = true;
        }
    }

    @Override
    public void addVisualChart(@NonNull IUniqueThread uniqueThread) {
        mAllBinDataProvider.addVisualChart(uniqueThread);
    }

    @Override
    public void schedSwitch(@NonNull ProcessingElementReference processingElementReference, long timestamp,
            @NonNull IUniqueThread uniqueThread, int state) {
        // Discard data older than the current live bin
        long lastCommitTimestamp = mThreshold - LIVE_RATE_IN_NS;
        // Same rule as activitySwitch: events before the current bin are discarded.
        if (timestamp < lastCommitTimestamp) {
            return;
        }
        // Flushing first makes sure the switch is counted in the bin that contains its timestamp.
        commit(timestamp);

        int core = mapProcessingElementReference(processingElementReference);
        mProcessDataProvider.schedSwitch(timestamp, uniqueThread);
        mCPUActivity.add(core, timestamp, uniqueThread);
        mHeatMap.add(core, timestamp, uniqueThread);
        mDerived.add(core, timestamp, uniqueThread, state);
    }

    public void setEndTime(long timestamp) {
        // Only runs once a start time was set. Passing timestamp + COMMIT_THRESHOLD makes the loop
        // in commit run while timestamp >= mThreshold, flushing every bin that ends at or before
        // the end time.
        if (mThreshold != Long.MAX_VALUE) {
            commit(timestamp + COMMIT_THRESHOLD);
        }
        if (!mCaptureSettings.isEfficientFtraceEnabled()) {
            // Integer percent of dropped values, guarded against zero totals; 40 dropped of 4000
            // gives 4000 / 4000 = 1 and reports an error, while 39 gives 0.
            if (mCounters.getTotalValues() > 0L && mCounters.getDroppedValues() * 100L / mCounters.getTotalValues() >= 1L) {
                CommonPlugin.error("More than 1% of the Live data was dropped", new Throwable());
            }
        }
    }

    @Override
    public void setStartTime(long timestamp) {
        // Only set the start time if no counter commit has occurred yet
        if (!mCounterCommitOccurred) {
            // The first bin ends one bin after the start time.
            mThreshold = timestamp + LIVE_RATE_IN_NS;
            for (int i = 0; i < mNumCores; i++) {
                for (int key : mKeys.toArray()) {
                    mCounters.setThreshold(i, key, mThreshold);
                }
            }
            mHeatMap.setStartTime(timestamp);
            mCPUActivity.setStartTime(timestamp);
            if (mActivity != null) {
                mActivity.setStartTime(timestamp);
            }
        }
        // The provider is told data arrived on every call, even when the thresholds stay put.
        mAllBinDataProvider.gatorDataReceived();
    }

    @Override
    public void threadExit(long timestamp, @NonNull IUniqueThread uniqueThread) {
        mProcessDataProvider.threadExit(uniqueThread);
        // Derived wait counters release the exiting thread at its exit time.
        mDerived.free(timestamp, uniqueThread);
        TIntObjectIterator<IUniqueThread> itr = mProcCounterKeyToUniqueThreadMap.iterator();
        while (itr.hasNext()) {
            itr.advance();
            // Each counter key last fed by this thread gets a zero sample at the exit time through
            // the buffering path, and its entry is removed.
            if (uniqueThread.equals(itr.value())) {
                addCounterSample(timestamp, itr.key(), 0, uniqueThread);
                itr.remove();
            }
        }
        // Negative timestamps still get the cleanup above but trigger no flush.
        if (timestamp < 0) {
            return;
        }
        commit(timestamp);
    }

    @Override
    public void threadFork(long timestamp, @NonNull IUniqueThread uniqueThread) {
        mProcessDataProvider.threadFork(uniqueThread);
    }

    @Override
    public void threadUpdate(long timestamp, @NonNull IUniqueThread uniqueThread) {
        mProcessDataProvider.threadUpdate(uniqueThread);
    }

    private void commit(long timestamp) {
        boolean committed = false;
        // Each pass flushes the bin ending at mThreshold; a timestamp three bins or more past it
        // can flush several bins in one call.
        while (timestamp >= mThreshold + COMMIT_THRESHOLD) {
            committed = true;

            if (mActivity != null) {
                // Results are looked up by source key, then by core, then by activity order
                // number.
                TIntObjectHashMap<ArrayList<TIntLongHashMap>> activities = mActivity.commit(mThreshold);
                for (int i = 0; i < mActivityKeys.size(); i++) {
                    int key = mActivityKeys.get(i);
                    int cores = mActivityCores.get(i);
                    int n = mNumActivities.get(i);
                    for (int core = 0; core < cores; core++) {
                        // j is incremented in the test, so the body sees 1 to n, the same order
                        // numbers used when the bin keys were made.
                        for (int j = 0; j++ < n;) {
                            int bin_key = ACTIVITY_KEY_BASE + i * ACTIVITY_KEY_OFFSET + j;
                            long value = activities.get(key).get(core).get(j);
                            mAllBinDataProvider.addData(CounterDisplay.AVERAGE, core, bin_key, value * ACTIVITY_SCALE
                                    / LIVE_RATE_IN_NS);
                        }
                    }
                }
            }

            List<LiveCPUActivity.UserAndSystem> activityPerCortex = mCPUActivity.commit(mThreshold);
            for (int core = 0; core < mNumCores; core++) {
                // Each core's user and system busy time goes to whichever key the core maps to,
                // the fallback or its cluster's derived counter.
                mAllBinDataProvider.addData(CounterDisplay.AVERAGE, core, mCoreToUserKeyMap.get(core),
                        activityPerCortex.get(core).user * ACTIVITY_SCALE / LIVE_RATE_IN_NS);
                mAllBinDataProvider.addData(CounterDisplay.AVERAGE, core, mCoreToSystemKeyMap.get(core),
                        activityPerCortex.get(core).system * ACTIVITY_SCALE / LIVE_RATE_IN_NS);
            }

            // Per-process CPU activity is cleared and then refilled from the heat map before the
            // process provider moves to the next bin.
            mProcessDataProvider.clearCPUActivity();
            Map<IUniqueThread, TIntArrayList> heatMaps = mHeatMap.commit(mThreshold);
            for (Map.Entry<IUniqueThread, TIntArrayList> entry : heatMaps.entrySet()) {
                IUniqueThread uniqueThread = entry.getKey();
                TIntArrayList activity = entry.getValue();
                int core_activity = 0;
                for (int core = 0; core < mNumCores; core++) {
                    core_activity += activity.get(core);
                }
                // A thread's value is its summed per-core activity divided by the core count with
                // integer division; 4 cores at 10000, 5000, 0 and 0 give 15000 / 4 = 3750.
                mProcessDataProvider.setCPUActivityValue(uniqueThread, core_activity / mNumCores);
            }
            mProcessDataProvider.nextBin();

            TIntLongHashMap derivedData = mDerived.commit(mThreshold);
            TIntLongIterator itr = derivedData.iterator();
            while (itr.hasNext()) {
                itr.advance();
                int key = itr.key();
                long value = itr.value();
                // Derived values are scaled like activity and added by key alone, with no core
                // argument.
                mAllBinDataProvider.addData(CounterDisplay.AVERAGE, key, value * ACTIVITY_SCALE
                        / LIVE_RATE_IN_NS);
            }

            // Increment bin count for all charts
            mAllBinDataProvider.incrementBin();

            mThreshold += LIVE_RATE_IN_NS;
        }

        if (committed) {
            // The provider is notified once per call, however many bins were flushed.
            mAllBinDataProvider.commitOccurred();
        }
    }

    private void dynamicActivityCounter(CounterRecord record) {
        RGB activityColor = null;
        int key = record.getKey();
        // The bin count is read before registering so each new chart is back-filled to the current
        // bin.
        int numBins = mAllBinDataProvider.getBinCount();
        int order = 1;
        // Create counter for each activity (each activity will have its own data provider)
        List<String> activities = record.getActivity();
        for (String activity : activities) {
            TIntArrayList activityColours = record.getActivityColor();
            // Activities past the color list take the next palette color and move the palette on.
            if (order - 1 < activityColours.size()) {
                activityColor = RGBUtils.create(activityColours.get(order - 1));
            } else {
                activityColor = mColorPalette.nextColor();
                mColorPalette.nextPalette();
            }
            CounterRecord dynamicActivity = new CounterRecord(record);
            dynamicActivity.setName(activity);
            CounterRecordUtils.setColor(dynamicActivity, activityColor);
            dynamicActivity.setMultiplier(ACTIVITY_MULTIPLIER);
            dynamicActivity.setCores(record.isPerCPU() ? record.getCores() : 1);
            dynamicActivity.setDeviceType(mDTCalc.calcDeviceType(record));
            // Same key scheme as in the constructor, with this counter's index being the current
            // list size.
            int bin_key = ACTIVITY_KEY_BASE + mActivityKeys.size() * ACTIVITY_KEY_OFFSET + order;
            dynamicActivity.setKey(bin_key);
            mAllBinDataProvider.addCounterSource(dynamicActivity);
            mAllBinDataProvider.initializeData(bin_key, numBins);
            order++;
        }
        mActivityKeys.add(key);
        mActivityCores.add(record.isPerCPU() ? record.getCores() : 1);
        mNumActivities.add(activities.size());
        // The collector is set up right away because the constructor's setup loop has already run.
        mActivity.initialize(record.isPerCPU() ? record.getCores() : 1, key);
    }

    private void dynamicCounter(CounterRecord record) {
        RGB color;
        int key = record.getKey();
        // A key that already has a provider is left untouched, so repeated announcements add
        // nothing.
        if (mAllBinDataProvider.getProvider(key) != null) {
            // Counter has already been added
            return;
        }
        color = CounterRecordUtils.getColorRGB(record);
        // A record without its own color takes the next palette color.
        if (color == null) {
            color = mColorPalette.nextColor();
            mColorPalette.nextPalette();
        }

        int numBins = mAllBinDataProvider.getBinCount();
        CounterRecord dynamicRecord = new CounterRecord(record);
        CounterRecordUtils.setColor(dynamicRecord, color);
        dynamicRecord.setCores(record.isPerCPU() ? record.getCores() : 1);
        dynamicRecord.setDeviceType(mDTCalc.calcDeviceType(record));

        mAllBinDataProvider.addCounterSource(dynamicRecord);
        for (int i = 0; i < mNumCores; i++) {
            // Only add non-activity counters to these per-core structures
            mCounters.initialize(i, key, mThreshold, record.getCounterClass(), record.isPerCPU());
        }
        mKeys.add(key);

        // Add the number of bins already processed to this new chart
        mAllBinDataProvider.initializeData(key, numBins);
    }

    private int[] getCores(CounterRecord metaData) {
        // A counter with no cluster applies to every core from 0 to mNumCores - 1; otherwise only
        // the cluster's cores are used.
        Integer cluster = mClustersInfo.getClusterIndex(metaData);
        if (cluster == null) {
            int[] cores = new int[mNumCores];
            for (int i = 0; i < mNumCores; i++) {
                cores[i] = i;
            }
            return cores;
        } else {
            return NullChecking.neverNull(mClustersInfo.getCores(cluster)).toArray();
        }
    }

    @Override
    public @NonNull IUniqueThreadTracker createUniqueThreadTracker(long vmUID, boolean appTracingMode) {
        // Only host threads, with vmUID 0, are expected; every call returns the process provider's
        // single tracker.
        assert vmUID == 0L;
        return mProcessDataProvider.getUniqueThreadTracker();
    }
}
