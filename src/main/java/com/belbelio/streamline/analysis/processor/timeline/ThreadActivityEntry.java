/*
 * Turns a stream of per-channel thread switches and elapsed time into periodic per-thread usage
 * records. threadSwitch, threadStop and threadFree track which thread owns each channel. addTime
 * charges elapsed time to the owner's current activity row, and process counts ticks to mark the
 * end of a period. normalize rescales each row in place to shares out of 10000, and output writes
 * whatever the rows then hold and zeroes them, so normalize must run first for the written values
 * to be shares. Thread state lives in threadStateByUtid, plus one shared state for channels with
 * no thread.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.streamline.analysis.fileio.IndexDataFile;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TLongSet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents the CPU or task runtime information.
 */
public class ThreadActivityEntry implements Closeable {
    /**
     * Holds one counter file per activity for a single cluster, indexed by the same activity
     * number that selects a ThreadState row.
     */
    private final static class ChartClusterState implements Closeable {
        public final @NonNull ChartActivityState @NonNull [] activities;

        /**
         * One ChartActivityState is built per data file, so the file count fixes this cluster's
         * activity count, which the outer constructor checks for agreement across clusters.
         */
        public ChartClusterState(final @NonNull File @NonNull [] dataFiles) throws IOException {
            activities = ArrayUtils.create(ChartActivityState[]::new, dataFiles.length,
                    i -> new ChartActivityState(dataFiles[i]));
        }

        @Override
        public void close() throws IOException {
            Throwing.closeAll(activities);
        }
    }

    /**
     * Counter output for one cluster and activity, plus the extremes written so far: the value
     * fields hold the largest and smallest positive share, and the index fields hold the output
     * period (indexCounter) in which each occurred.
     */
    private final static class ChartActivityState implements Closeable {
        public final @NonNull IndexDataFile counterDataFile;
        public int limitMaxIndex;
        public int limitMaxValue;
        /**
         * A limitMinValue of 0 means no value has been recorded yet, since outputFor only writes
         * positive values and treats 0 as unset.
         */
        public int limitMinIndex;
        public int limitMinValue;

        public ChartActivityState(final @NonNull File dataFile) throws IOException {
            counterDataFile = new IndexDataFile(dataFile.getPath());
        }

        @Override
        public void close() throws IOException {
            counterDataFile.close();
        }
    }

    /**
     * Per-thread accumulator with one row per activity and one column per channel; rows hold raw
     * time from addTime, then shares out of 10000 after normalize, and outputFor resets them to
     * zero as it writes.
     */
    private static final class ThreadState {
        /**
         * Row that addTime charges; because it is kept per thread, every channel the thread runs
         * on is charged to the same activity.
         */
        public int currentActivity = 0;
        /**
         * Last switch reason seen in each activity; outputFor writes it to the heatmap when that
         * activity had no time in the period.
         */
        public int @NonNull [] lastSwitchReasonByActivity;
        public final long @NonNull[] @NonNull[] percentageInfoByActivityByChannel;
        /**
         * Null for the shared state of channels without a thread, and for the -1 state when the
         * lookup finds no thread.
         */
        public final @Nullable UniqueThread thread;

        public ThreadState(final @Nullable UniqueThread mThread, final int activityCount, final int channelCount) {
            thread = mThread;
            lastSwitchReasonByActivity = new int[activityCount];
            percentageInfoByActivityByChannel = new long[activityCount][channelCount];
        }
    }

    /**
     * Adds every activity row into channelTotals, so once all states are passed each entry is the
     * total time on that channel across all threads and the shared state.
     */
    private static void accumulateTotalTimeForChannel(long @NonNull [] channelTotals, final @NonNull ThreadState threadState) {
        for (long[] activity: threadState.percentageInfoByActivityByChannel) {
            for (int channelNumber = 0; channelNumber < activity.length; ++channelNumber) {
                channelTotals[channelNumber] += activity[channelNumber];
            }
        }
    }

    /**
     * Replaces each raw time in place with its share of the channel total in units of 1/10000,
     * e.g. time 1 of total 3 gives 3333.33, truncated to 3333. A positive share that truncates to
     * 0 is raised to 1 so any time above zero is later written, and a channel with total 0 yields
     * 0. Each share is added to percentageTotals.
     */
    private static void calculatePercentageFor(final long @NonNull [] channelTotals,
                                               final int @NonNull [] percentageTotals,
                                               final long @NonNull [] @NonNull [] max,
                                               final @NonNull ThreadState threadState) {
        for (long[] activity: threadState.percentageInfoByActivityByChannel) {
            for (int channelNumber = 0; channelNumber < activity.length; ++channelNumber) {
                float time = 0;
                if (channelTotals[channelNumber] > 0) {
                    time = activity[channelNumber];
                    time = 10000.0f * time / ((channelTotals[channelNumber]));
                }
                int calc = (int) (time);
                if (time > 0 && calc == 0) {
                    calc = 1;
                } else if (time < 0) {
                    calc = 0;
                }
                activity[channelNumber] = calc;
                percentageTotals[channelNumber] += calc;
                // max[channel] starts as a fresh zero row, so the first positive share replaces it
                // and later rows win only with a strictly greater share. The row is stored by
                // reference, so normalize writing max[ch][ch] changes that thread's own share.
                if (activity[channelNumber] > max[channelNumber][channelNumber]) {
                    max[channelNumber] = activity;
                }
            }
        }
    }

    /**
     * Zeroes every row, dropping time that is not written: the shared state on each writing
     * output, and all states when nothing changed.
     */
    private static void clearPercentageInfo(final @NonNull ThreadState threadState) {
        for (long[] activity: threadState.percentageInfoByActivityByChannel) {
            Arrays.fill(activity, 0L);
        }
    }

    /**
     * Packs a 12-byte heatmap record as three little-endian 32-bit ints: thread id, core (channel)
     * and value. -1 marks an absent field; a record naming a core must carry a positive share,
     * while one with core -1 carries a switch reason or -1.
     */
    private static byte @NonNull [] makeHeatmapBytes(final int uid, final int coreNo, final int stateIndexOrPercent) {
        assert uid >= -1;
        assert coreNo >= -1;
        assert stateIndexOrPercent >= -1;
        assert coreNo < 0 || stateIndexOrPercent > 0;
        return new byte[] {
                (byte) (uid), (byte) (uid >>> 8), (byte) (uid >>> 16), (byte) (uid >>> 24),
                (byte) (coreNo), (byte) (coreNo >>> 8), (byte) (coreNo >>> 16), (byte) (coreNo >>> 24),
                (byte) (stateIndexOrPercent), (byte) (stateIndexOrPercent >>> 8), (byte) (stateIndexOrPercent >>> 16), (byte) (stateIndexOrPercent >>> 24)
        };
    }

    private final boolean cpuActivity;
    private final boolean supportsMultipleClusters;
    private final boolean procCounter;
    private final boolean generateHeatMapData;
    /**
     * Number of process calls per period; process counts tickCounter down from it.
     */
    private final int tickLimit;

    private final @NonNull IUniqueIds uniqueIds;
    private final @NonNull ChartClusterState @NonNull [] counterStateByCluster;
    /**
     * Maps a channel to its cluster index; used only when supportsMultipleClusters, otherwise
     * every channel goes to cluster 0.
     */
    private final @NonNull IntUnaryOperator channelToClusterMapper;
    /**
     * Thread states keyed by utid; in non-proc mode the only key used is -1, which gathers all
     * threads into one state.
     */
    private final @NonNull TIntObjectMap<ThreadState> threadStateByUtid = new TIntObjectHashMap<>(10, 0.5f, -1);
    /**
     * State for channels with no owning thread (null utid); its time counts toward channel totals
     * in normalize, but output discards it without writing.
     */
    private final @NonNull ThreadState threadStateForSystemWide;
    private final int activityCount;
    /**
     * Id written in heatmap records in non-proc mode in place of the -1 key.
     */
    private final int nonProcHeatmapUtid;
    /**
     * One heatmap file per activity, or a single file when cpuActivity; empty when heatmaps are
     * off.
     */
    private final @NonNull IndexDataFile @NonNull [] heatmapIndexDataFileByActivity;
    /**
     * Threads freed during the period; they leave threadStateByUtid only after output has written
     * their last period.
     */
    private final @NonNull Set<@NonNull UniqueThread> threadsToRemove = new HashSet<>();

    /**
     * Key of the state owning each channel, or null when the channel has no thread or its thread
     * was freed.
     */
    private final @Nullable Integer @NonNull[] currentlyActiveUtidByChannel;

    private int tickCounter;
    private int channelCount;
    /**
     * Number of output calls so far, stored into the limit index fields.
     */
    private int indexCounter;
    /**
     * Set by every state change. output shifts writeFlag1 into writeFlag2 and clears writeFlag1,
     * so after the last change one more period is written, holding only switch reasons and
     * placeholders, before normalize and output fall back to clearing.
     */
    private boolean writeFlag1, writeFlag2;

    public ThreadActivityEntry(final boolean cpuActivity,
                               final boolean supportsMultipleClusters,
                               final boolean procCounter, final @NonNull IUniqueIds uniqueIds, final int channelNumbers,
                               final @NonNull File @NonNull [] heatmapPathByActivity, final int tickLimit,
                               final @NonNull File @NonNull [] @NonNull [] counterPathByClusterByActivity,
                               final @NonNull IntUnaryOperator channelToClusterMapper,
                               final boolean mGenerateHeatMaps) throws IOException {
        this.cpuActivity = cpuActivity;
        this.supportsMultipleClusters = supportsMultipleClusters;
        this.procCounter = procCounter;
        generateHeatMapData = mGenerateHeatMaps;
        this.uniqueIds = uniqueIds;
        channelCount = channelNumbers;
        this.tickLimit = tickLimit;
        // Starting the countdown at tickLimit makes the first period as long as the others.
        tickCounter = tickLimit;
        nonProcHeatmapUtid = uniqueIds.getAnyThreadUtid();
        this.channelToClusterMapper = channelToClusterMapper;
        counterStateByCluster = ArrayUtils.createNonNull(ChartClusterState[]::new, counterPathByClusterByActivity.length, i -> new ChartClusterState(counterPathByClusterByActivity[i]));
        // At least one cluster is required, and more than one only when supportsMultipleClusters.
        if ((counterStateByCluster.length > 1 && !supportsMultipleClusters) || counterStateByCluster.length == 0) {
            throw new IllegalArgumentException("Invalid cluster list");
        }
        // Every cluster must have the same activity count, because a thread's row index is used
        // directly into each cluster's activities array.
        int activityCount = -1;
        for (final ChartClusterState c: counterStateByCluster) {
            if (activityCount < 0) {
                activityCount = c.activities.length;
            } else if (activityCount != c.activities.length) {
                throw new IllegalArgumentException("Invalid activity map");
            }
        }
        this.activityCount = activityCount;
        // In cpuActivity mode mapActivity returns only 0 for a non-kernel thread or 1 for a kernel
        // or missing thread, so exactly two activities are required.
        if (activityCount == 0 || (cpuActivity && activityCount != 2)) {
            throw new IllegalArgumentException("Invalid activity map for scheduler");
        }
        threadStateForSystemWide = new ThreadState(null, activityCount, channelCount);
        currentlyActiveUtidByChannel = new Integer[channelNumbers];

        // Heatmap paths are checked only when heatmaps are generated: one file for cpuActivity,
        // otherwise one per activity.
        if (mGenerateHeatMaps && (cpuActivity ? heatmapPathByActivity.length != 1 : heatmapPathByActivity.length != activityCount)) {
            throw new IllegalArgumentException("Invalid index paths list");
        }
        if (mGenerateHeatMaps) {
            heatmapIndexDataFileByActivity = ArrayUtils.createNonNull(IndexDataFile[]::new, heatmapPathByActivity.length, i -> new IndexDataFile(heatmapPathByActivity[i].getPath()));
        } else {
            heatmapIndexDataFileByActivity = new IndexDataFile[0];
        }
    }

    /**
     * Adds the period indices of the smallest and largest value written for one cluster and
     * activity; both stay 0 until a value is written.
     */
    public void addLimitIndices(final @NonNull TLongSet set, final int clusterIndex, final int activity) {
        final ChartActivityState state = counterStateByCluster[clusterIndex].activities[activity];
        set.add(state.limitMinIndex);
        set.add(state.limitMaxIndex);
    }

    /**
     * Each channel's time goes to its owner's current activity row, or to the shared state when
     * the channel has no owner.
     */
    public void addTime(final long time) {
        for (int i = 0; i < this.channelCount; ++i) {
            final Integer utid = currentlyActiveUtidByChannel[i];
            final ThreadState threadState = getOrCreateThreadState(utid);
            final long[] percentInfo = threadState.percentageInfoByActivityByChannel[threadState.currentActivity];
            writeFlag2 = true;
            writeFlag1 = true;
            percentInfo[i] += time;
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the heatmap files and, through ChartClusterState.close, every counter file.
        Throwing.closeAll(Arrays.asList(heatmapIndexDataFileByActivity), Arrays.asList(counterStateByCluster));
    }

    public void normalize() {
        // writeFlag2 is false only after an output that cleared all rows with no change since, so
        // every row is already zero.
        if (!writeFlag2) {
            return;
        }

        // Totals include the shared state, so shares are out of all time on the channel, including
        // time with no thread.
        final long[] channelTotal = new long[channelCount];
        accumulateTotalTimeForChannel(channelTotal, threadStateForSystemWide);
        for (ThreadState entry: threadStateByUtid.valueCollection()) {
            accumulateTotalTimeForChannel(channelTotal, entry);
        }

        final int[] percentageTotal = new int[channelCount];
        final long[][] max =new long[channelCount][channelCount];

        calculatePercentageFor(channelTotal, percentageTotal, max, threadStateForSystemWide);
        for (ThreadState entry: threadStateByUtid.valueCollection()) {
            calculatePercentageFor(channelTotal, percentageTotal, max, entry);
        }

        // normalize back to 10000 (100%)
        for (int channelNumber = 0; channelNumber < channelCount; ++channelNumber) {
            final int target = 10000;
            final int diff = target - percentageTotal[channelNumber];
            if (diff != 0) {
                max[channelNumber][channelNumber] += diff;
                if (max[channelNumber][channelNumber] < 0) {
                    max[channelNumber][channelNumber] = 0;
                }
            }
        }
    }

    public void output() throws IOException {
        if (writeFlag2) {
            // See writeFlag1 and writeFlag2: this shift allows one trailing written period after
            // the last change.
            writeFlag2 = writeFlag1;
            writeFlag1 = false;

            final boolean[] heatmapModified = new boolean[heatmapIndexDataFileByActivity.length];
            final boolean[][] counterWrittenByClusterByActivity = new boolean[counterStateByCluster.length][activityCount];
            // The shared state's time only served as part of the channel totals and is dropped
            // here.
            clearPercentageInfo(threadStateForSystemWide);
            // In proc mode each thread writes under its own uid, and idle threads write heatmap
            // records but no counter values.
            if (procCounter) {
                for (ThreadState threadState: threadStateByUtid.valueCollection()) {
                    final UniqueThread thread = NullChecking.neverNull(threadState.thread);
                    outputFor(heatmapModified, counterWrittenByClusterByActivity,
                            !thread.isIdle(),
                            threadState, thread.getUid(), thread.getUid());
                }
            } else {
                // In non-proc mode all time is in state -1; counter records use uid -1 and heatmap
                // records use nonProcHeatmapUtid.
                assert threadStateByUtid.size() <= 1;
                final ThreadState threadState = threadStateByUtid.get(-1);
                if (threadState != null) {
                    outputFor(heatmapModified, counterWrittenByClusterByActivity, true, threadState, -1, nonProcHeatmapUtid);
                }
            }

            // Files that got no record this period receive a placeholder, (-1,-1,-1) for heatmaps
            // and (-1,0,0) for counters, so each file gets at least one record before writeIndex.
            for (int i = 0; i < heatmapIndexDataFileByActivity.length; ++i) {
                if (!heatmapModified[i]) {
                    byte[] out = makeHeatmapBytes(-1, -1, -1);
                    heatmapIndexDataFileByActivity[i].write(out);
                }
            }
            for (int clusterIndex = 0; clusterIndex < counterStateByCluster.length; ++clusterIndex) {
                final ChartClusterState clusterData = counterStateByCluster[clusterIndex];
                for (int activityIndex = 0; activityIndex < clusterData.activities.length; ++activityIndex) {
                    if (!counterWrittenByClusterByActivity[clusterIndex][activityIndex]) {
                        final ChartActivityState activityData = clusterData.activities[activityIndex];
                        Compression.packInt((long) (-1), activityData.counterDataFile);
                        Compression.packInt(0, activityData.counterDataFile);
                        Compression.packInt(0, activityData.counterDataFile);
                    }
                }
            }

            // Freed threads are dropped only now, after their final shares were written.
            for (UniqueThread thread: threadsToRemove) {
                threadStateByUtid.remove(thread.getUID());
            }
            threadsToRemove.clear();
        } else {
            // Nothing changed for two outputs, so rows are cleared and no records are written, but
            // index entries below are still added.
            clearPercentageInfo(threadStateForSystemWide);
            for (ThreadState entry: threadStateByUtid.valueCollection()) {
                clearPercentageInfo(entry);
            }
        }

        // writeIndex runs on every file on every call, and indexCounter counts these calls.
        for (IndexDataFile file: heatmapIndexDataFileByActivity) {
            file.writeIndex();
        }

        for (ChartClusterState cluster: counterStateByCluster) {
            for (final ChartActivityState activity: cluster.activities) {
                activity.counterDataFile.writeIndex();
            }
        }

        indexCounter++;
    }

    /**
     * Returns true on every tickLimit-th call and restarts the countdown, e.g. tickLimit 3 gives
     * false, false, true. With tickLimit 1 or less, every call returns true.
     */
    public boolean process() {
        if (--tickCounter <= 0) {
            tickCounter = tickLimit;
            return true;
        } else {
            return false;
        }
    }

    /**
     * In proc mode, frees the thread only when time equals its end time exactly; unknown utids and
     * non-proc mode are ignored.
     */
    public void threadFree(final long time, final int utid) {
        if (procCounter) {
            final @NonNull Optional<UniqueThread> thread = uniqueIds.findThread(utid);
            thread.ifPresent(t -> {
                if (t.getNonUid().getEndTime() == time) {
                    threadFree(t);
                }
            });
        }
    }

    /**
     * Stores the reason on the owner's current activity and leaves the channel ownerless, so later
     * addTime goes to the shared state.
     */
    public void threadStop(final int channelNumber, final int reason) {
        writeFlag2 = true;
        writeFlag1 = true;
        final Integer utid = currentlyActiveUtidByChannel[channelNumber];
        final ThreadState threadState = getOrCreateThreadState(utid);
        threadState.lastSwitchReasonByActivity[threadState.currentActivity] = reason;
        currentlyActiveUtidByChannel[channelNumber] = null;
    }

    public void threadSwitch(final long time, final int channelNumber, final int activity, final int reason,
                             final @NonNull OptionalInt utid) {
        writeFlag2 = true;
        writeFlag1 = true;
        // Non-proc mode maps every thread to key -1; in proc mode an empty utid means no thread
        // and selects the shared state.
        @Nullable Integer newUtid = (!procCounter ? Integer.valueOf(-1) :
                (utid.isEmpty() ? null : utid.getAsInt()));
        assert newUtid == null || newUtid != -1 || !procCounter;
        final ThreadState incomingThreadState = getOrCreateThreadState(newUtid);

        final Integer prevUtid = currentlyActiveUtidByChannel[channelNumber];
        final ThreadState currentThreadState = getOrCreateThreadState(prevUtid);
        final UniqueThread currentThread = currentThreadState.thread;
        // The reason is stored against the activity the outgoing thread was in.
        currentThreadState.lastSwitchReasonByActivity[currentThreadState.currentActivity] = reason;
        // A thread whose end time has passed is freed, which also clears other channels it still
        // owns; this channel is then reassigned below.
        if (currentThread != null && currentThread.getNonUid().getEndTime() <= time) {
            threadFree(currentThread);
        }

        currentlyActiveUtidByChannel[channelNumber] = newUtid;
        // For the shared state the thread is null, so in cpuActivity mode time with no thread is
        // charged to activity 1.
        incomingThreadState.currentActivity = mapActivity(activity, incomingThreadState.thread);
    }

    /**
     * A null utid selects the shared state; otherwise a state is created on first use with the
     * thread from uniqueIds, and only key -1 may lack a thread.
     */
    private @NonNull ThreadState getOrCreateThreadState(final @Nullable Integer utid) {
        if (utid == null) {
            return threadStateForSystemWide;
        }
        ThreadState result = threadStateByUtid.get(utid);
        if (result == null) {
           final UniqueThread thread = uniqueIds.findThread(utid).orElse(null);
           assert thread != null || utid == -1;
           result = new ThreadState(thread, activityCount, channelCount);
           threadStateByUtid.put(utid, result);
        }
        return result;
    }

    /**
     * Outside cpuActivity, clamps into 0..activityCount-1, e.g. 5 with three activities gives 2
     * and -1 gives 0; in cpuActivity mode the argument is ignored.
     */
    private int mapActivity(final int activity, final @Nullable UniqueThread incomingThread) {
        if (!cpuActivity) {
            return Math.max(0, Math.min(activityCount - 1, activity));
        } else {
            return incomingThread == null || incomingThread.isKernel() ? 1 : 0;
        }
    }

    private void outputFor(final boolean @NonNull [] heatmapModified,
                           final boolean @NonNull [] @NonNull [] counterWrittenByClusterByActivity,
                           final boolean writeCounterValue,
                           final @NonNull ThreadState threadState,
                           final int uid, final int uidForHeatmap) throws IOException {
        for (int activityNumber = 0; activityNumber < threadState.percentageInfoByActivityByChannel.length; ++activityNumber) {
            final long[] activity = threadState.percentageInfoByActivityByChannel[activityNumber];
            // In cpuActivity mode every activity writes to the single heatmap file.
            final int heatmapFileIndex = cpuActivity ? 0 : activityNumber;
            boolean active = false;
            for (int channelNumber = 0; channelNumber < activity.length; channelNumber++) {
                // Values are read and reset in one pass, so a second output without new time
                // writes nothing for this state.
                final int value = (int) activity[channelNumber];
                activity[channelNumber] = 0L;
                if (value > 0) {
                    active = true;
                    if (generateHeatMapData) {
                        byte[] out = makeHeatmapBytes(uidForHeatmap, channelNumber, value);
                        heatmapIndexDataFileByActivity[heatmapFileIndex].write(out);
                        heatmapModified[heatmapFileIndex] = true;
                    }

                    if (writeCounterValue) {
                        // Counter records go to the cluster owning the channel, packed as uid,
                        // channel and value.
                        final int clusterIndex = supportsMultipleClusters ? channelToClusterMapper.applyAsInt(channelNumber) : 0;
                        final ChartClusterState clusterState = counterStateByCluster[clusterIndex];
                        final ChartActivityState activityState = clusterState.activities[activityNumber];
                        counterWrittenByClusterByActivity[clusterIndex][activityNumber] = true;
                        Compression.packInt(uid, activityState.counterDataFile);
                        Compression.packInt(channelNumber, activityState.counterDataFile);
                        Compression.packInt(value, activityState.counterDataFile);

                        // The max index moves only on a strictly greater value, so the earliest
                        // period reaching the max is kept; the min check treats 0 as unset.
                        if (value > activityState.limitMaxValue) {
                            activityState.limitMaxValue = value;
                            activityState.limitMaxIndex = indexCounter;
                        }
                        if (activityState.limitMinValue == 0 || value < activityState.limitMinValue) {
                            activityState.limitMinValue = value;
                            activityState.limitMinIndex = indexCounter;
                        }
                    }
                }
            }
            // An activity with no share on any channel still shows its last switch reason as a
            // heatmap record with core -1. Only the low 8 bits of the reason are kept, and a
            // reason of 0 writes nothing.
            if (!active && generateHeatMapData) {
                final byte reason = (byte) threadState.lastSwitchReasonByActivity[activityNumber];
                if (reason != 0) {
                    byte[] out = makeHeatmapBytes(uidForHeatmap, -1, reason);
                    heatmapIndexDataFileByActivity[heatmapFileIndex].write(out);
                    heatmapModified[heatmapFileIndex] = true;
                }
            }
        }
    }

    /**
     * Queues the thread for removal after the next writing output and detaches it from every
     * channel it owns.
     */
    private void threadFree(final @NonNull UniqueThread thread) {
        final Integer utid = thread.getUID();
        writeFlag2 = true;
        writeFlag1 = true;
        threadsToRemove.add(thread);
        for (int i = 0; i < currentlyActiveUtidByChannel.length; ++i) {
            if (NullChecking.equalsNullable(currentlyActiveUtidByChannel[i], utid)) {
                currentlyActiveUtidByChannel[i] = null;
            }
        }
    }
}
