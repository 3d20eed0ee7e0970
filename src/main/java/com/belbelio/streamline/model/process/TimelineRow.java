/*
 * Models one row of a profiling timeline tree: a process, a thread, an annotation group, an
 * annotation channel or a CPU core. Constructors build the subtree at once: process rows add
 * thread rows, or, with a single thread, that thread's annotation rows. Thread rows add group
 * rows, or channel rows when there is just one group, and group rows add their channel rows. Only
 * a row without a parent holds the TimelineMap; every descendant reaches it, and through it the
 * Analysis, by walking up parents. Annotation data is cached per row by range and zoom level, and
 * heat map arrays come from HeatmapDataCompute reshaped into MapData.
 */
package com.belbelio.streamline.model.process;

import static com.belbelio.utils.NullChecking.neverNull;
import static com.belbelio.utils.NullChecking.neverNullOr;
import static java.lang.Math.max;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.RGBString;
import com.belbelio.streamline.model.annotation.AnnotationTimesliceData;
import com.belbelio.streamline.model.process.HeatmapDataCompute.HeatmapData;
import com.belbelio.streamline.model.process.HeatmapDataCompute.PerCoreData;
import com.belbelio.streamline.model.process.HeatmapDataCompute.PerUIDData;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId.PerVmNonUniquePidOrTid;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.Messages;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TimelineRow implements ITimelineRowProvider {
  /**
   * Set only for rows without a parent; child rows leave it null and must go through
   * getTimelineMap.
   */
  private final @Nullable TimelineMap mTimelineMap;
  private final @NonNull TimelineRowType mRowType;
  private final @Nullable TimelineRow mParent;

  private final @NonNull List<@NonNull ITimelineRowProvider> mChildren = new ArrayList<>();

  /**
   * Filter pattern last applied to the children, compared by reference so children are re-filtered
   * only when the map hands out a different Pattern object.
   */
  private @Nullable Pattern mPattern;
  /**
   * Null only for CPU rows, which is why getThreadLike falls back to mThreadHierarchyUID.
   */
  private final @Nullable IUniqueID mThreadLike;
  private final @NonNull String mName;
  private final int mGroup;
  private final int mChannel;
  /**
   * Returned by getUID for group, annotation and CPU rows; it stays 0 unless the CPU constructor
   * or setThreadHierarchyUniqueID sets it.
   */
  private int mThreadHierarchyUID;
  /**
   * Cached result of getAnnotationData, valid only for the start, stop and zoom level stored
   * beside it.
   */
  private @Nullable List<ThreadAnnotation> mAnnotations;
  private int mAnnotatePrevStart, mAnnotatePrevStop;
  private @Nullable ZoomLevel mAnnotatePrevZoomLevel;
  private boolean mPassesFilter = true;
  private boolean mOpen = true;
  private final boolean mIsIdle;
  private final boolean mIsKernel;
  private final @NonNull IUniqueIds mThreadProcInfo;
  private final int mCoreNo;
  private final long vmUID;
  /**
   * True only for a process row that created thread child rows, i.e. one with two or more threads.
   */
  private final boolean hasThreadChildren;

  /**
   * Builds the label shown for a thread or process, e.g. name "bash" with per-VM id 1234 becomes
   * "bash #1234". The id is printed unsigned, so a negative int shows as a large positive number.
   */
  private static @NonNull String deriveDisplayName(@NonNull IUniqueID threadLike, @NonNull IUniqueIds threadInfo, boolean isProcess) {
    @NonNull String rawName = neverNullOr(threadLike.getName(), Messages.NonUniqueId_UNRESOLVED);

    if (threadInfo.isIdleUID(threadLike.getUID())) {
      return rawName;
    }

    // The kernel exemption applies only to process rows; kernel threads still get the id suffix.
    if (isProcess && threadInfo.isKernelUID(threadLike.getUID())) {
      return rawName;
    }

    final Optional<PerVmNonUniquePidOrTid> optVmNonUniquePidOrTid = threadInfo.getId(threadLike.getUID());
    if (optVmNonUniquePidOrTid.isPresent()) {
      final PerVmNonUniquePidOrTid pidOrTid = optVmNonUniquePidOrTid.get();
      return String.format("%s #%s", rawName, Integer.toUnsignedString(pidOrTid.id));
    }
    return rawName;
  }

  public TimelineRow(@NonNull TimelineMap pd, final @NonNull Comparator<IUniqueID> comparator,
                     @NonNull IUniqueID threadLike, final @NonNull TimelineRowType type, final @NonNull IUniqueIds uniqueIdMap) {
    this(pd, comparator, threadLike, type, null, uniqueIdMap);
  }

  /**
   * mParent and mTimelineMap are assigned before addGroups runs, because addGroups and the child
   * constructors reach the Analysis through getTimelineMap on this partly built row.
   */
  private TimelineRow(@NonNull TimelineMap pd, final @NonNull Comparator<IUniqueID> comparator,
                      @NonNull IUniqueID threadLike, final @NonNull TimelineRowType type, final @Nullable TimelineRow parent, @NonNull IUniqueIds uniqueIdMap) {
    mThreadProcInfo = uniqueIdMap;
    mRowType = type;
    mParent = parent;
    mTimelineMap = parent == null ? pd : null;

    mThreadLike = threadLike;
    mGroup = 0;
    mChannel = 0;
    mCoreNo = 0;
    vmUID = threadLike.getVmUID();
    boolean hasThreadChildren = false;

    switch (type) {
      case THREAD:
        mName = deriveDisplayName(threadLike, uniqueIdMap, false);
        mIsIdle = mThreadProcInfo.isIdleUID(threadLike.getUID());
        mIsKernel = mThreadProcInfo.isKernelUID(threadLike.getUID());

        addGroups(threadLike);
        break;

      case PROCESS:
        mName = deriveDisplayName(threadLike, uniqueIdMap, true);
        // The process must be known to uniqueIdMap; Optional.get throws NoSuchElementException
        // otherwise.
        Optional<UniqueProcess> optProcess = mThreadProcInfo.findProcess(threadLike.getUID());
        UniqueProcess process = optProcess.get();

        mIsIdle = mThreadProcInfo.isIdleUID(threadLike.getUID());
        mIsKernel = mThreadProcInfo.isKernelUID(threadLike.getUID());

        List<@NonNull UniqueThread> threads = mThreadProcInfo.getThreadsOf(process).collect(Collectors.toList());
        // The comparator fixes the order of the thread child rows.
        Collections.sort(threads, comparator);

        // With one thread no thread row is made, and its annotation groups or channels attach
        // directly to the process row.
        boolean skipThreadsRow = threads.size() < 2;
        if (skipThreadsRow) {
          addGroups(threads.get(0));
        } else {
          for (UniqueThread thread : threads) {
            // Child thread rows get this row as parent, so their own mTimelineMap is null.
            TimelineRow t = new TimelineRow(pd, comparator, thread, TimelineRowType.THREAD, this, mThreadProcInfo);
            mChildren.add(t);
          }
          hasThreadChildren = true;
        }
        break;

      // CPU rows are built only by the public core constructor; VM rows by none of these.
      case CPU:
      case VMUID:
        throw new IllegalArgumentException("VM unsupported");

      default:
        throw new AssertionError(type);
    }
    this.hasThreadChildren = hasThreadChildren;
  }

  /**
   * Builds an annotation channel row, a leaf named after the channel of this thread-like.
   */
  private TimelineRow(@NonNull TimelineRow parent, @NonNull IUniqueID threadLike, int group, int channel, @NonNull IUniqueIds uniqueIdMap) {
    mThreadProcInfo = uniqueIdMap;
    mRowType = TimelineRowType.ANNOTATION;
    mParent = parent;

    mThreadLike = threadLike;
    mGroup = group;
    mChannel = channel;
    mTimelineMap = null;
    mName = parent.getAnalysis().getAnnotationDataStructure().getChannelName(threadLike.getUID(), mChannel);
    mIsIdle = false;
    mIsKernel = false;
    mCoreNo = 0;
    vmUID = threadLike.getVmUID();
    hasThreadChildren = false;
  }

  /**
   * Builds an annotation group row; its children are the channel rows that belong to this group.
   */
  private TimelineRow(@NonNull TimelineRow parent, @NonNull IUniqueID threadLike, int group, @NonNull IUniqueIds uniqueIdMap) {
    mThreadProcInfo = uniqueIdMap;
    mRowType = TimelineRowType.GROUP;
    mParent = parent;

    mThreadLike = threadLike;
    mGroup = group;
    mName = parent.getAnalysis().getAnnotationDataStructure().getGroupName(threadLike.getUID(), mGroup);
    mChannel = 0;
    mTimelineMap = null;
    mIsIdle = false;
    mIsKernel = false;
    mCoreNo = 0;
    this.vmUID = threadLike.getVmUID();
    hasThreadChildren = false;

    addChannels(threadLike, group);
  }

  /**
   * Builds a root row for one CPU core: it has no thread-like and no children, and its uid and
   * label come from the caller.
   */
  public TimelineRow(@NonNull TimelineMap parent, @NonNull IUniqueIds uniqueIdMap, long vmUID, int coreNo, @NonNull String coreLabel, int uid) {
    mThreadProcInfo = uniqueIdMap;
    mRowType = TimelineRowType.CPU;
    mParent = null;

    mThreadLike = null;
    mGroup = 0;
    mChannel = 0;
    mTimelineMap = parent;
    mName = coreLabel;
    mIsIdle = false;
    mIsKernel = false;
    mCoreNo = coreNo;
    mThreadHierarchyUID = uid;

    this.vmUID = vmUID;
    hasThreadChildren = false;
  }

  @Override
  public @NonNull List<ThreadAnnotation> getAnnotationData(int start, int stop) {
    // A zoom change invalidates the cache even for the same bin range.
    @NonNull ZoomLevel zoomLevel = getAnalysis().getScales().getZoomLevel();
    @Nullable List<ThreadAnnotation> prevAnnotations = mAnnotations;
    // On the first call mAnnotations is null and the stored zoom is null, so the cache is never
    // hit before a computation.
    if (prevAnnotations != null &&
            start == mAnnotatePrevStart && stop == mAnnotatePrevStop && zoomLevel.equals(mAnnotatePrevZoomLevel)) {
      // The cached list object itself is returned, so every caller shares one instance.
      return prevAnnotations;
    }
    List<ThreadAnnotation> list;
    switch (getRowType()) {
      case THREAD:
      case PROCESS:
      case CPU:
      case VMUID:
        // Process, thread and CPU rows carry no annotation bars and get an empty list.
        list = new ArrayList<>();
        break;
      case GROUP:
        list = getGroupData(start, stop);
        break;
      case ANNOTATION:
        list = getAnnotatedData(start, stop);
        break;
      default:
        throw new AssertionError(getRowType());
    }
    mAnnotations = list;
    mAnnotatePrevZoomLevel = zoomLevel;
    mAnnotatePrevStart = start;
    mAnnotatePrevStop = stop;
    return list;
  }

  @Override
  public @Nullable List<String> getAnnotationList(int slot) {
    switch (mRowType) {
      case THREAD:
      case PROCESS:
      case CPU:
      case VMUID:
        return new ArrayList<>();
      case GROUP:
        return getGroupSummary(slot);
      case ANNOTATION:
        return getAnnotationSummary(slot);
      default:
        throw new AssertionError(mRowType);
    }
  }

  /**
   * Strips a trailing " #<id>" from the thread-like's raw name, e.g. "worker #12" gives "worker";
   * only the last " #" is cut. CPU rows have no thread-like to read.
   */
  public @NonNull String getBaseName() {
    IUniqueID mThreadLike = neverNull(this.mThreadLike);
    @Nullable String name = mThreadLike.getName();
    if (name == null) {
      return "";
    }
    int index = name.lastIndexOf(" #");
    if (index == -1) {
      return name;
    }
    return name.substring(0, index);
  }

  @Override
  public @NonNull List<@NonNull ITimelineRowProvider> getChildren() {
    // Filtering is applied lazily here rather than when the pattern is set.
    Pattern pattern = getTimelineMap().getFilterPattern();
    if (mPattern == pattern) {
      return mChildren;
    }
    for (ITimelineRowProvider row : mChildren) {
      // A child passes if this row passes, if there is no pattern, or if the pattern is found
      // anywhere in its name, e.g. "work" matches "worker #3". A passing parent therefore lets
      // every child pass.
      row.setPassesFilter(mPassesFilter || pattern == null || pattern.matcher(row.getName()).find());
    }
    mPattern = pattern;
    return mChildren;
  }

  @Override
  public @NonNull PerCoreData getCpuMapData(int first, int last) {
    assert getRowType() == TimelineRowType.CPU;
    assert getTimelineMap().getMode() == TimelineMapMode.HEAT_MAP;

    TimelineMap tlm = getTimelineMap();
    HeatmapDataCompute hdc = tlm.getHeatmapDataCompute();
    HeatmapData data = hdc.computeHeatmapData(first, last);
    return data.getCPU(mCoreNo);
  }

  @Override
  public int[] getMapData(int start, int stop, boolean averagePerCore) {
    // Only process and thread rows produce a MapData; all others fall through to the empty array.
    final MapData mapObject = getMapObject(start, stop, averagePerCore);
    if (mapObject != null) {
      if (getTimelineMap().getMode() == TimelineMapMode.HEAT_MAP) {
        return mapObject.getProcessData();
      } else if (getTimelineMap().getMode() == TimelineMapMode.CORE_MAP) {
        return mapObject.getCpuData();
      } else if (getTimelineMap().getMode() == TimelineMapMode.CLUSTER_MAP) {
        return mapObject.getClusterData();
      } else {
        // An unknown mode is logged and the empty array is returned.
        CommonPlugin.error("Invalid TimelineMapMode", new Throwable());
      }
    }
    return new int[0];
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public TimelineRow getParent() {
    return mParent;
  }

  @Override
  public TimelineRowType getRowType() {
    return mRowType;
  }

  public @NonNull TimelineMap getTimelineMap() {
    final @Nullable TimelineRow parent = this.mParent;
    // Recurses up to the root row, which always holds the map.
    return (parent == null) ? neverNull(this.mTimelineMap) : parent.getTimelineMap();
  }

  @Override
  public int getUID() {
    switch (mRowType) {
      case PROCESS:
      case THREAD:
      case VMUID: {
        IUniqueID mThreadLike = neverNull(this.mThreadLike);
        return mThreadLike.getUID();
      }
      case GROUP:
      case ANNOTATION:
      case CPU:
        return mThreadHierarchyUID;

      default:
        throw new AssertionError(mRowType);
    }
  }

  @Override
  public int getThreadLike() {
    if (mThreadLike != null) {
      return mThreadLike.getUID();
    }
    return mThreadHierarchyUID;
  }

  @Override
  public long getVmEndTimeNs() {
    // vmUID comes from the thread-like, or from the constructor argument for CPU rows.
    return getAnalysis().getVmEndTimeNs(vmUID);
  }

  @Override
  public long getVmStartTimeNs() {
    return getAnalysis().getVmStartTimeNs(vmUID);
  }

  @Override
  public boolean isIdle() {
    return mIsIdle;
  }

  @Override
  public boolean isKernel() {
    return mIsKernel;
  }

  @Override
  public boolean isOpen() {
    return mOpen;
  }

  @Override
  public boolean passesFilter() {
    return mPassesFilter;
  }

  @Override
  public void setOpenness(boolean open) {
    mOpen = open;
  }

  @Override
  public void setPassesFilter(boolean passes) {
    mPassesFilter = passes;
  }

  public void setThreadHierarchyUniqueID(int id) {
    mThreadHierarchyUID = id;
  }

  /*
   * addChannels is used within the constructor.
   */
  private void addChannels(@NonNull IUniqueID thread, int group) {
    // Only channels that the annotation data places in this group get a row.
    int threadUid = thread.getUID();
    int[] channels = getAnalysis().getAnnotationDataStructure().getChannels(threadUid);

    for (int channel : channels) {
      if (!getAnalysis().getAnnotationDataStructure().containsChannel(threadUid, channel, group)) {
        continue;
      }
      TimelineRow t = new TimelineRow(this, thread, group, channel, mThreadProcInfo);
      mChildren.add(t);
    }
  }

  /*
   * addGroups is used within the constructor.
   */
  private void addGroups(@NonNull IUniqueID thread) {
    // With exactly one group no group row is made and its channels attach directly; with no groups
    // nothing is added.
    int[] groups = getAnalysis().getAnnotationDataStructure().getGroups(thread.getUID());

    if (groups.length == 1) {
      addChannels(thread, groups[0]);
    } else {
      for (int group : groups) {
        TimelineRow t = new TimelineRow(this, thread, group, mThreadProcInfo);
        mChildren.add(t);
      }
    }
  }

  private Analysis getAnalysis() {
    return getTimelineMap().getAnalysis();
  }

  private @NonNull List<ThreadAnnotation> getAnnotatedData(int start, int stop) {
    // Index of the last bin that holds data; bins past it are padded.
    int dataEndIndex = getTimelineMap().getAnalysis().getBinCount() - 1;
    List<ThreadAnnotation> data = new ArrayList<>();
    int i = 1;
    if (stop < start) {
      return data;
    }
    // Bins requested beyond the data end, e.g. 100 bins, start 95, stop 104 gives remainder 5,
    // fetch bins 95 to 99, then five nulls. A negative remainder adds nothing.
    int remainder = stop - dataEndIndex;

    stop = Math.min(stop, dataEndIndex);

    ArrayList<HashMap<IUniqueID, AnnotationTimesliceData>> dataBlocks;
    dataBlocks = getTimelineMap().getAnnotations().getDataBlocks(start, stop - start + 1);

    // Each bin gives one entry, null where this thread-like has no data on this channel, so list
    // indexes line up with bins from start.
    for (Map<IUniqueID, AnnotationTimesliceData> one : dataBlocks) {
      AnnotationTimesliceData current;
      if (one != null && ((current = one.get(mThreadLike)) != null
              && current.hasChannel(mChannel))) {
        // The frame counter starts at 1 and rises before a start frame is stored, so the first
        // started frame gets id 2 and bins before any start frame carry 1.
        if (current.isStartFrame(mChannel)) {
          i++;
        }
        ThreadAnnotation ta = new ThreadAnnotation(current.getRGB(mChannel),
                current.toString(mChannel, ", "), i,
                current.isStartFrame(mChannel), current.isEndFrame(mChannel));
        data.add(ta);
      } else {
        data.add(null);
      }
    }

    while (remainder-- > 0) {
      data.add(null);
    }
    return data;
  }

  /**
   * Returns null for other row types; for a channel row it gives the label strings at one bin, or
   * an empty list when the slot is out of range or the channel has no data there.
   */
  private List<String> getAnnotationSummary(int slot) {
    if (mRowType != TimelineRowType.ANNOTATION) {
      return null;
    }
    List<String> summaries = new ArrayList<>();

    int dataEndIndex = getTimelineMap().getAnalysis().getBinCount() - 1;
    if ((slot <= dataEndIndex) && (slot >= 0)) {
      final Map<IUniqueID, AnnotationTimesliceData> hashData;
      hashData = getTimelineMap().getAnnotations().getData(slot);
      if (hashData != null) {
        AnnotationTimesliceData data = hashData.get(mThreadLike);
        if (data == null || !data.hasChannel(mChannel)) {
          return summaries;
        }

        List<RGBString> labels = data.getLabels(mChannel);
        for (RGBString label : labels) {
          summaries.add(label.getString());
        }
      }
    }
    return summaries;
  }

  /**
   * Merges all channel children bin by bin: the first non-null child entry is copied with the
   * current frame id and later ones are folded in with update. Each child call hits the child's
   * cache after the first, since start and stop stay the same.
   */
  private @NonNull List<ThreadAnnotation> getGroupData(int start, int stop) {
    int dataEndIndex = getTimelineMap().getAnalysis().getBinCount() - 1;
    int end = stop - start;
    int id = 1;
    List<ThreadAnnotation> groupData = new ArrayList<>();

    for (int index = 0; index <= end; index++) {
      if ((start + index) <= dataEndIndex) {
        for (ITimelineRowProvider row : getChildren()) {
          ThreadAnnotation threadAnnotation = row.getAnnotationData(start, stop).get(index);

          if (threadAnnotation != null) {
            // The list size equals the index while this bin is still unfilled, so this tells the
            // first contributing child from later ones.
            if (groupData.size() == index) {
              groupData.add(threadAnnotation.duplicate(id));
            } else {
              groupData.get(index).update(threadAnnotation);
            }
          }
        }

        // No child had data in this bin, so a null keeps the list aligned with bin indexes.
        if (groupData.size() == index) {
          groupData.add(null);
        }

        if (groupData.get(index) != null && groupData.get(index).isStartFrame()) {
          // Same numbering as getAnnotatedData: the first merged start frame gets id 2.
          groupData.get(index).setId(++id);
        }
      } else {
        groupData.add(null);
      }
    }
    return groupData;
  }

  private @Nullable List<String> getGroupSummary(int slot) {
    if (mRowType != TimelineRowType.GROUP) {
      return null;
    }
    List<String> summaries = new ArrayList<>();

    int dataEndIndex = getTimelineMap().getAnalysis().getBinCount() - 1;
    if ((slot <= dataEndIndex) && (slot >= 0)) {
      @NonNull List<@NonNull ITimelineRowProvider> children = getChildren();
      for (ITimelineRowProvider child : children) {
        // The cast holds because group children are always channel rows made by addChannels.
        summaries.addAll(((TimelineRow) child).getAnnotationSummary(slot));
      }
    }
    return summaries;
  }

  private MapData getMapObject(int start, int stop, boolean averagePerCore) {
    switch (mRowType) {
      case PROCESS: {
        IUniqueID mThreadLike = neverNull(this.mThreadLike);
        TimelineMap tlm = getTimelineMap();
        HeatmapDataCompute hdc = tlm.getHeatmapDataCompute();
        // A process row whose id is no longer known to uniqueIdMap is treated as an invariant
        // break.
        UniqueProcess process = mThreadProcInfo.findProcess(mThreadLike.getUID()).orElse(null);
        if (process == null) {
          throw new AssertionError("missing process for thread");
        }
        HeatmapData data = hdc.computeHeatmapData(start, stop);
        return convertMapData(data, process, averagePerCore);
      }
      case THREAD: {
        IUniqueID mThreadLike = neverNull(this.mThreadLike);
        TimelineMap tlm = getTimelineMap();
        HeatmapDataCompute hdc = tlm.getHeatmapDataCompute();
        HeatmapData data = hdc.computeHeatmapData(start, stop);
        return convertMapData(data, (IUniqueThreadID) mThreadLike, averagePerCore);
      }
      case ANNOTATION:
      case CPU:
      case GROUP:
      case VMUID:
        return null;
      default:
        throw new AssertionError(mRowType);
    }
  }

  private static MapData convertMapData(@NonNull HeatmapData data, @NonNull IUniqueProcessID upid, boolean averagePerCore) {
    final PerUIDData entry = data.get(upid);
    // When averaging, values are divided by the core count; otherwise the divisor 1 leaves them as
    // is.
    return convertMapData(entry, data.rangeSize, averagePerCore ? data.numberOfCores : 1);
  }

  private static MapData convertMapData(@Nullable PerUIDData data, int rangeSize, int coreDivisor) {
    assert coreDivisor >= 1;
    final MapData result;
    if (data == null) {
      // No entry for the id in this range yields a MapData built from -1 and the range size.
      result = new MapData(-1, rangeSize);
    } else {
      result = new MapData(new int[rangeSize], new int[rangeSize], new int[rangeSize]);
      System.arraycopy(data.coreNoOrCode, 0, result.getCpuData(), 0, rangeSize);
      System.arraycopy(data.clusterNoOrCode, 0, result.getClusterData(), 0, rangeSize);
      // Average process activity across cores, rounding and keeping any activity at least 1.
      if (coreDivisor > 1) {
        final int[] pd = result.getProcessData();
        for (int i = 0; i < rangeSize; i++) {
          final int percentage = data.percentageOrCode[i];
          pd[i] = percentage > 0 ?
              max(1, (percentage + coreDivisor / 2) / coreDivisor) : percentage;
        }
      } else {
        System.arraycopy(data.percentageOrCode, 0, result.getProcessData(), 0, rangeSize);
      }
    }
    return result;
  }

  /**
   * Thread counterpart of the process overload, with the same averaging rule.
   */
  private static MapData convertMapData(@NonNull HeatmapData data, @NonNull IUniqueThreadID utid, boolean averagePerCore) {
    final PerUIDData entry = data.get(utid);
    return convertMapData(entry, data.rangeSize, averagePerCore ? data.numberOfCores : 1);
  }

  @Override
  public boolean isAlwaysDrawBarsAsAverageColour() {
    switch (mRowType) {
      case PROCESS:
        // A process row with thread children always draws average colour; otherwise, like a thread
        // row, only when it is idle.
        return hasThreadChildren ? true : isIdle();
      case THREAD:
        return isIdle();
      case VMUID:
      case CPU:
      case GROUP:
      case ANNOTATION:
        return false;
      default:
        throw new AssertionError(mRowType);
    }
  }
}
