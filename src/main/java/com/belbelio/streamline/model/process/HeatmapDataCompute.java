package com.belbelio.streamline.model.process;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Focus;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.IUniqueLifetimes;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Class for computing the data needed to display the process heatmap display
 */
public final class HeatmapDataCompute {
  /**
   * Results for one requested bin range; every array is indexed by insertIndex, from 0 to
   * rangeSize - 1. The process and thread maps only get entries for UIDs that received an item, so
   * get returns null for every other UID.
   */
  public static class HeatmapData {
    /** Empty heatmap data */
    public static final @NonNull HeatmapData EMPTY =
        new HeatmapData( //
            /*rangeSize*/ 0,
            /*numberOfCores*/ 0 //
        );

    private final @NonNull Map<@NonNull IUniqueProcessID, @NonNull PerUIDData> perProcessData;

    private final @NonNull Map<@NonNull IUniqueThreadID, @NonNull PerUIDData> perThreadData;

    /** Array with per-core current best state */
    private final @NonNull PerCoreData @NonNull [] perCoreData;

    /** The maximum number of bins in the range */
    public final int rangeSize;

    /** The number of cores for the data */
    public final int numberOfCores;

    /** create object
     *
     * @param rangeSize maximum number of bins to store
     * @param numberOfCores number of cores to store data for
     */
    public HeatmapData(final int rangeSize, final int numberOfCores) {
      this.perProcessData = new HashMap<>();
      this.perThreadData = new HashMap<>();
      this.rangeSize = Math.max(rangeSize, 0);

      // Clamped to at least 1, so EMPTY still has one zero-length core entry and getCPU(0)
      // succeeds on it.
      this.numberOfCores = Math.max(numberOfCores, 1);
      this.perCoreData = ArrayUtils.createNonNull(num -> new PerCoreData[num], this.numberOfCores,
          core -> new PerCoreData(rangeSize));
    }

    /** retrieve per process data for a particular process
     *
     * @param upid the process to retrieve data for
     * @return the data if any is available, or null if unknown
     */
    public @Nullable PerUIDData get(final @NonNull IUniqueProcessID upid) {
      return this.perProcessData.get(upid);
    }

    /** retrieve per thread data for a particular thread
     *
     * @param utid the thread to retrieve data for
     * @return the data if any is available, or null if unknown
     */
    public @Nullable PerUIDData get(final @NonNull IUniqueThreadID utid) {
      return this.perThreadData.get(utid);
    }

    /** retrieve per cpu data for a particular cpu
     *
     * @param coreNo the cpu to retrieve data for
     * @return the data for the cpu
     * @throws IllegalArgumentException if the core index is out of range
     */
    public @NonNull PerCoreData getCPU(final int coreNo) {
      if (coreNo < 0 || coreNo >= this.numberOfCores)
        throw new IllegalArgumentException(
            "Invalid core index (" + coreNo + "/" + this.numberOfCores + ")");

      return this.perCoreData[coreNo];
    }

    // Set a new per-core data item
    private void setCoreItem(final int coreNo, final int insertIndex,
        final @NonNull IUniqueProcessID process, final @NonNull IUniqueThreadID thread,
        final int percentage) {
      final PerCoreData entry = this.perCoreData[coreNo];
      entry.setItem(insertIndex, process, thread, percentage);
    }

    // set a new per-process data item
    private void setProcessItem(final @NonNull IUniqueProcessID upid, final int insertIndex,
        final int percentageOrCode, final int coreNoOrCode, final int clusterNoOrCode) {
      // Indexes outside the range are dropped silently instead of throwing.
      if (insertIndex < 0 || insertIndex >= this.rangeSize)
        return;

      // The per-UID arrays are allocated only when the first item for that UID arrives.
      final PerUIDData entry =
          this.perProcessData.computeIfAbsent(upid, k -> new PerUIDData(rangeSize));
      entry.setItem(insertIndex, percentageOrCode, coreNoOrCode, clusterNoOrCode);
    }

    // set a new per-thread data item
    private void setThreadItem(final @NonNull IUniqueThreadID utid, final int insertIndex,
        final int percentageOrCode, final int coreNoOrCode, final int clusterNoOrCode) {
      if (insertIndex < 0 || insertIndex >= this.rangeSize)
        return;

      final PerUIDData entry =
          this.perThreadData.computeIfAbsent(utid, k -> new PerUIDData(rangeSize));
      entry.setItem(insertIndex, percentageOrCode, coreNoOrCode, clusterNoOrCode);
    }
  }

  /** per-core state within a time frame */
  public static final class PerCoreData {
    /** best user process on the core */
    public final @Nullable IUniqueProcessID @NonNull [] bestUPID;

    /** best user thread on the core */
    public final @Nullable IUniqueThreadID @NonNull [] bestUTID;

    /** percentage time the core was used by the best process */
    public final int @NonNull [] percentage;

    /** default constructor */
    public PerCoreData(final int rangeSize) {
      this.bestUPID = new IUniqueProcessID[rangeSize];
      this.bestUTID = new IUniqueThreadID[rangeSize];
      this.percentage = new int[rangeSize];
    }

    // set a new data item
    private void setItem(final int insertIndex, final @NonNull IUniqueProcessID process,
        final @NonNull IUniqueThreadID thread, final int percentage) {
      if (insertIndex < 0 || insertIndex >= this.bestUPID.length)
        return;

      // Each slot is written at most once per core per bin; a second write trips these assertions.
      assert this.bestUPID[insertIndex] == null;
      assert this.bestUTID[insertIndex] == null;
      assert this.percentage[insertIndex] == 0;

      this.bestUPID[insertIndex] = process;
      this.bestUTID[insertIndex] = thread;
      this.percentage[insertIndex] = percentage;
    }
  }

  /** per-process state within a time frame */
  public static final class PerUIDData {
    /** per process percentage; or constants */
    public final int @NonNull [] percentageOrCode;

    /** per process core-number user; or constants */
    public final int @NonNull [] coreNoOrCode;

    /** per process cluster-number user; or constants */
    public final int @NonNull [] clusterNoOrCode;

    /** default constructor */
    public PerUIDData(final int rangeSize) {
      this.percentageOrCode = new int[rangeSize];
      this.coreNoOrCode = new int[rangeSize];
      this.clusterNoOrCode = new int[rangeSize];

      // -1 means no data for the bin. The codes -2 to -7 come from REASON_MAP. Non-negative values
      // are percentages, core numbers and cluster numbers.
      Arrays.fill(percentageOrCode, -1);
      Arrays.fill(coreNoOrCode, -1);
      Arrays.fill(clusterNoOrCode, -1);
    }

    // set a new data item
    private void setItem(final int insertIndex, final int percentageOrCode, final int coreNoOrCode,
        final int clusterNoOrCode) {
      // Each slot is written at most once; it must still hold the -1 fill value.
      assert this.percentageOrCode[insertIndex] == -1;
      assert this.coreNoOrCode[insertIndex] == -1;
      assert this.clusterNoOrCode[insertIndex] == -1;

      this.percentageOrCode[insertIndex] = percentageOrCode;
      this.coreNoOrCode[insertIndex] = coreNoOrCode;
      this.clusterNoOrCode[insertIndex] = clusterNoOrCode;
    }
  }

  /** Data to track per-process as we accumulate a bin's worth of data */
  private static final class ProcessIntermediateState {
    /** the per core sum percentages */
    public final int @NonNull [] perCoreSumPercent;

    /** keeps track of the "worst" reason code processed for the process
     *
     * @see REASON_MAP
     */
    public int bestReason;

    /** default constructor
     *
     * @param numberOfCores the number of cores in the trace
     */
    public ProcessIntermediateState(final int numberOfCores) {
      this.perCoreSumPercent = new int[numberOfCores];
      // Starts at 0 and is only lowered with Math.min, so it ends as the most negative code
      // returned by any thread of the process. Positive percentages never change it.
      this.bestReason = 0;
    }
  }

  /** map from the indexes used in the save-tracks events to the constants used in the display */
  private static final int[] REASON_MAP =
      new int[] {-2, -3, -4, -5, -6, -7};

  /** empty events list */
  private static final @NonNull TLongList EMPTY_EVENTS = new TLongArrayList(0);

  /** accumulate the data for an individual bin
   *
   * @param currentBinTime the timestamp for the beginning of the bin
   * @param uniqueIds map from uid to process/thread
   * @param uniqueLifetimes the uid to lifetimes mapping
   * @param idleThreads all the idl threads
   * @param fes the focused event source
   * @param data the bin entry
   * @param insertIndex the index to push the data, control the range of the display
   * @param result the data structure to update
   */
  private static void accumulateBinData(final long currentBinTime,
      final @NonNull IUniqueIds uniqueIds, final @NonNull IUniqueLifetimes uniqueLifetimes,
      final @NonNull Set<@NonNull UniqueThread> idleThreads,
      final ICaptureDataProvider.@NonNull IFocusedEventSource fes, final @NonNull Map<@NonNull IUniqueID, @NonNull TLongList> data,
      final int insertIndex, final @NonNull HeatmapData result) {
    final HashMap<@NonNull UniqueProcess, @NonNull ProcessIntermediateState> perProcessState =
        new HashMap<>();
    final @Nullable ObjIntPair<@NonNull UniqueThread> @NonNull [] perCoreState =
        new @Nullable ObjIntPair[result.numberOfCores];
    // Holds every UID present in the bin, idle ones included, so the pass over all threads below
    // can find the threads with no events. -1 is the set's no-entry value.
    final TIntHashSet distinctThreadUIDs = new TIntHashSet(10, 0.5F, -1);
    // Uses the unit of the idle computation below, where 10000 is one fully busy core.
    long totalPercent = 0;

    // accumulate the data for all reported threads
    for (final Map.Entry<@NonNull IUniqueID, @NonNull TLongList> entry : data.entrySet()) {
      final IUniqueID uid = entry.getKey();
      final TLongList events = entry.getValue();
      final UniqueThread thread = mapToUniqueThread(uniqueIds, uid);
      distinctThreadUIDs.add(thread.uid);
      if (thread.isIdle()) {
        continue; // skip idle threads here (their data will be gathered during idle processing)
      }

      final UniqueProcess process = thread.process;
      final ProcessIntermediateState processIntermediateState =
          perProcessState.computeIfAbsent(process,
              k -> new ProcessIntermediateState(result.numberOfCores));

      // Returns either the thread's positive summed percentage or a negative code, never 0.
      final int threadPercentOrReason = accumulateBinData(currentBinTime, uniqueLifetimes, fes,
          insertIndex, result, perCoreState, thread, events, processIntermediateState.perCoreSumPercent);

      if (threadPercentOrReason > 0) {
        totalPercent += threadPercentOrReason;
      }
      processIntermediateState.bestReason =
          Math.min(processIntermediateState.bestReason, threadPercentOrReason);
    }

    // Threads absent from this bin still get a thread entry (a reason code or -1), and that code
    // also feeds their process's bestReason.
    uniqueIds.getThreads().forEach(thread -> {
      // if we didn't have data then queue up some empty events
      if (!distinctThreadUIDs.contains(thread.uid) && !thread.isIdle()) {
        final UniqueProcess process = thread.process;
        final ProcessIntermediateState processState =
            perProcessState.computeIfAbsent(process,
                k -> new ProcessIntermediateState(result.numberOfCores));

        final int threadPercentOrReason = accumulateBinData(currentBinTime, uniqueLifetimes, fes,
            insertIndex, result, perCoreState, thread, EMPTY_EVENTS, processState.perCoreSumPercent);

        // it must have been a reason if there was no data...
        assert threadPercentOrReason <= 0;

        processState.bestReason =
            Math.min(processState.bestReason, threadPercentOrReason);
      }
    });

    // now that we've processed all the threads we need to do a final accumulation for each process
    for (final Map.Entry<@NonNull UniqueProcess, @NonNull ProcessIntermediateState> entry : perProcessState
        .entrySet()) {
      final UniqueProcess upid = entry.getKey();
      final ProcessIntermediateState state = entry.getValue();

      int sumPercent = 0;
      // Starting at -1 makes core 0 the choice when every sum is zero. A strict comparison keeps
      // the lower core on ties.
      int maxPercent = -1;
      int maxPercentCore = 0;
      for (int coreNo = 0; coreNo < state.perCoreSumPercent.length; coreNo++) {
        final int percent = state.perCoreSumPercent[coreNo];
        sumPercent += percent;
        if (percent > maxPercent) {
          maxPercent = percent;
          maxPercentCore = coreNo;
        }
      }

      // Each thread returned either a positive sum or a negative code, so when the process has no
      // positive sum, bestReason is already below 0.
      if (sumPercent > 0) {
        result.setProcessItem(upid, insertIndex, sumPercent, maxPercentCore,
            fes.getClusterID(maxPercentCore));
      } else {
        assert state.bestReason < 0;
        result.setProcessItem(upid, insertIndex, state.bestReason, state.bestReason,
            state.bestReason);
      }
    }

    // Example: with 4 cores the total is 40000; if non-idle threads used 31000, the idle time is
    // 9000, and with 2 idle threads each gets 4500. Integer division drops the remainder, so 10000
    // over 3 threads gives 3333 each.
    final long idleTime = //
    // N cores * 100% busy each
        (result.numberOfCores * 10000) - totalPercent;
    if (!idleThreads.isEmpty() && idleTime > 0) {
      // we just divide the remaining time over all the idle threads
      final int percent = (int) (idleTime / idleThreads.size());
      for (final UniqueThread idle : idleThreads) {
        final UniqueProcess process = idle.process;
        // Idle entries have no core or cluster, so -1 is stored for both.
        result.setThreadItem(idle, insertIndex, percent, -1, -1);
        result.setProcessItem(process, insertIndex, percent, -1, -1);
      }
    }

    // update the per-core records
    for (int coreNo = 0; coreNo < perCoreState.length; coreNo++) {
      // Only cores that ran a non-idle thread get an entry. The others keep null and 0 for this
      // bin.
      final ObjIntPair<UniqueThread> bestThread = perCoreState[coreNo];
      if (bestThread != null) {
        final UniqueProcess process = bestThread.first.process;
        result.setCoreItem(coreNo, insertIndex, process, bestThread.first, bestThread.second);
      }
    }
  }

  /** process the data for a particular thread
   *
   * @param currentBinTime the timestamp for the beginning of this bin
   * @param uniqueLifetimes the uid to lifetime map
   * @param fes the focused event source
   * @param insertIndex the index to push the data, control the range of the display
   * @param result the display data model structure to update
   * @param bestThreadPerCore the per-core data structure being accumulated for the full bin
   * @param utid the thread whose data we're processing
   * @param events the events for this thread (already sorted out of the total event list)
   * @param processPerCoreSumPercent cumulative per-core percentage data for this process (updated with additional per-core data)
   * @return the total percentage time spent on this thread within the bin, or a negative reason code if there was none
   */
  private static int accumulateBinData(final long currentBinTime,
      final @NonNull IUniqueLifetimes uniqueLifetimes, final ICaptureDataProvider.@NonNull IFocusedEventSource fes,
      final int insertIndex, final @NonNull HeatmapData result,
      final @Nullable ObjIntPair<@NonNull UniqueThread> @NonNull [] bestThreadPerCore, final @NonNull UniqueThread utid,
      final @NonNull TLongList events, final int @NonNull [] processPerCoreSumPercent) {
    // for each thread we also accumulate the percentage per core/process
    final int[] perCoreSumPercent = new int[result.numberOfCores];

    int sumPercent = 0;
    int maxPercent = 0;
    int maxStateIndex = 0;
    int maxPercentCore = 0;

    for (final TLongIterator it = events.iterator(); it.hasNext();) {
      final long event = it.next();
      // Each event packs the core number in the upper 32 bits and a percentage or state index in
      // the lower 32 bits. A negative core number (top bit set) marks a reason record.
      final int coreNo = (int) (event >>> 32);
      final int stateIndexOrPercent = (int) (event);

      if (coreNo < 0) {
        // this record is a reason code
        maxStateIndex =
            stateIndexOrPercent > maxStateIndex && stateIndexOrPercent < REASON_MAP.length
                ? stateIndexOrPercent
                : maxStateIndex;
      } else {
        assert stateIndexOrPercent > 0;
        sumPercent += stateIndexOrPercent;
        // The process's per-core sums are updated in place, so the caller needs no second pass.
        processPerCoreSumPercent[coreNo] += stateIndexOrPercent;
        perCoreSumPercent[coreNo] += stateIndexOrPercent;
        if (stateIndexOrPercent > maxPercent) {
          maxPercent = stateIndexOrPercent;
          maxPercentCore = coreNo;
        }
      }
    }

    // we don't update core usage for idle
    if (!utid.isIdle()) {
      // we update the per-core data ready for the last step of the process computation
      for (int coreNo = 0; coreNo < perCoreSumPercent.length; coreNo++) {
        final int percent = perCoreSumPercent[coreNo];
        final ObjIntPair<UniqueThread> currentBest = bestThreadPerCore[coreNo];
        // Strictly greater, so on a tie the thread seen first keeps the core.
        if (percent > 0 && (currentBest == null || percent > currentBest.second))
          bestThreadPerCore[coreNo] = new ObjIntPair<>(utid, percent);
      }
    }

    if (sumPercent > 0) {
      // this thread has actual data
      result.setThreadItem(utid, insertIndex, sumPercent, maxPercentCore,
          fes.getClusterID(maxPercentCore));
      return sumPercent;
    }
    // no actual data for this thread in this bin

    final boolean running =
        uniqueLifetimes.getStartTime(utid.getUID()).orElse(Long.MAX_VALUE) < currentBinTime
            && uniqueLifetimes.getEndTime(utid.getUID()).orElse(Long.MIN_VALUE) > currentBinTime;
    if (running) {
      // we have some kind of reason code
      final int reason = REASON_MAP[maxStateIndex];
      result.setThreadItem(utid, insertIndex, reason, reason, reason);
      return reason;
    }

    // we get here only when the thread was neither running nor some kind of reason code
    // i.e. no useful data for that time
    result.setThreadItem(utid, insertIndex, -1, -1, -1);
    return -1;
  }

  // gets the UniqueThread for a UID which might be a thread UID, in which case it is already the thread, or a mapped UID
  private static @NonNull UniqueThread mapToUniqueThread(
      final @NonNull IUniqueIds uniqueIds, final @NonNull IUniqueID uid) {
    // A UID that is already a UniqueThread is returned as is; any other UID must resolve through
    // uniqueIds. An unresolved UID throws AssertionError, even when assertions are disabled.
    if (uid instanceof UniqueThread)
      return (UniqueThread) uid;

    final UniqueThread threadFromIds =
        uniqueIds.findThread(uid.getUID()).orElse(null);
    if (threadFromIds == null)
      throw new AssertionError("missing thread for uid " + uid);

    return threadFromIds;
  }

  /** model this computation is for */
  private final @NonNull Analysis analysis;

  /** last start bin */
  private int cachedStartBin = -1;

  /** last end bin */
  private int cachedEndBin = -1;

  /** cached heatmap data */
  private @Nullable HeatmapData cachedHeatmapData = null;

  /** most recent zoom level calculation was for */
  private @Nullable ZoomLevel cachedZoomLevel = null;

  /** most recent source for which the calculation was done */
  private @Nullable String cachedSource = null;

  /** create default object
   *
   * @param analysis the object performing the data reads
   */
  public HeatmapDataCompute(final @NonNull Analysis analysis) {
    this.analysis = analysis;
  }

  /** the function that actually performs the calculation
   *
   * @param requestedStartBin the first bin to include in the calculation
   * @param requestedEndBin the last bin (inclusive) to include in the calculation
   * @return the resultant heatmap view object
   */
  public @NonNull HeatmapData computeHeatmapData(final int requestedStartBin,
      final int requestedEndBin) {
    // The size comes from the requested bounds, not the clamped ones, so slots for bins that do
    // not exist stay at their defaults.
    final int size = (requestedEndBin - requestedStartBin + 1);
    if (size <= 0) {
      // range is empty
      return HeatmapData.EMPTY;
    }

    final ZoomLevel zoomLevel = analysis.getScales().getZoomLevel();
    final Focus focus = analysis.getFocusObject();
    final ICaptureDataProvider.IFocusedEventSource fes = analysis.getFocusedEventSource();
    final int numberOfCores = fes.getCoreCount();

    // check if we can use a cached result
    final HeatmapData cachedHeatmapData = this.cachedHeatmapData;
    // The cache key is the bin range, zoom level and focus source. A hit returns the same object,
    // so callers share it.
    if (cachedHeatmapData != null && requestedStartBin == cachedStartBin
        && requestedEndBin == cachedEndBin
        && NullChecking.equalsNullable(cachedZoomLevel, zoomLevel)
        && NullChecking.equalsNullable(focus.getFocusSource(), cachedSource)) {
      return cachedHeatmapData;
    }

    // need to compute the data. make sure the range of bins is valid
    final int numberOfBins = analysis.getBinCount();
    final int actualStartBin = Math.max(0, requestedStartBin);
    // Example: a request for -2..5 with 4 bins gives size 8, actualStartBin 0 and actualBinCount
    // 4. A start at or beyond numberOfBins gives 0 bins.
    final int actualBinCount =
        Math.max(actualStartBin, Math.min((requestedEndBin + 1), numberOfBins)) - actualStartBin;

    final HeatmapData result = new HeatmapData( //
        size, //
        numberOfCores //
    );

    // these are constant
    final IUniqueIds uniqueIds = analysis.getUniqueIdMap();
    final IUniqueLifetimes uniqueLifetimes = analysis.getUniqueLifetimes();
    final Set<@NonNull UniqueThread> idleThreads =
        uniqueIds.getIdleThreads().collect(Collectors.toSet());

    // keep the file open across multiple queries
    focus.setAutoCloseFiles(false);

    try {
      for (int binCounter = 0; binCounter < actualBinCount; binCounter++) {
        final int binIndex = binCounter + actualStartBin;
        // The index is relative to the requested start; in the example above, bins 0..3 land in
        // slots 2..5.
        final int insertIndex = binIndex - requestedStartBin;
        final long currentBinTime = zoomLevel.convertBinToNanoseconds(binIndex);

        final Map<@NonNull IUniqueID, @NonNull TLongList> data = focus.getData(binIndex);
        // A bin with no data is skipped, and its slots keep their defaults.
        if (data != null) {
          accumulateBinData(currentBinTime, uniqueIds, uniqueLifetimes, idleThreads, fes, data,
              insertIndex, result);
        }
      }
    } finally {
      // clean up any left over state
      focus.cleanup();
      focus.setAutoCloseFiles(true);
    }

    // update the cache
    this.cachedStartBin = requestedStartBin;
    this.cachedEndBin = requestedEndBin;
    this.cachedSource = focus.getFocusSource();
    this.cachedZoomLevel = zoomLevel;
    this.cachedHeatmapData = result;
    return result;
  }
}
