/*
 * Builds the plain-text reports for the detail panel. One report covers a chosen time region: its
 * start and duration, then a frame-rate line from frames wholly inside it, then per-title
 * utilization, then statistics for the jobs lying fully inside it. The other covers the current
 * job selection. The leaf tracks are flattened from the provider's track tree, and the region's
 * jobs are read from them. Job statistics use a detailed single-job report for one job and an
 * aggregated report for two or more. The aggregated report ranks timeline workloads by their total
 * time across streams. Timestamps are nanoseconds and are converted to seconds or milliseconds
 * only for display.
 */
package com.belbelio.streamline.model.cam;

import com.belbelio.streamline.analysis.model.cam.ICAMDetailPanelInfo;
import com.belbelio.streamline.analysis.model.cam.ICAMJobSelection;
import com.belbelio.streamline.editortabs.timeline.common.cam.DebugLabelFormatter;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;
import com.belbelio.streamline.jni.apcdbgen.proto.IGPUWorkloadJob;
import com.belbelio.streamline.jni.apcdbgen.proto.StageType;
import com.belbelio.streamline.jni.apcdbgen.proto.TimelineWorkload;
import com.belbelio.utils.NullChecking;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Provides Mali information for the detail panel
 */
public class CAMMaliTimeLineInfoModel implements ICAMDetailPanelInfo {

    /**
     * Upper bound on how many workloads the multi-job report ranks.
     */
    private static final int MAX_WORK_LOADS = 5;
    /**
     * Divisors that turn nanosecond timestamps into seconds and milliseconds for display; for
     * example, 2,500,000,000 / NANO_TIME prints as 2.50 s.
     */
    private static final double NANO_TIME = 1e9;
    private static final double MILLI_TIME = 1e6;

    private final @NonNull String ACTIVE_REGION = "Active region:"; //$NON-NLS-1$
    private final @NonNull String START = "Start"; //$NON-NLS-1$
    private final @NonNull String DURATION = "Duration"; //$NON-NLS-1$
    private final @NonNull String NEW_LINE = "\n"; //$NON-NLS-1$

    private final @NonNull String UTILIZATION = "Utilization"; //$NON-NLS-1$

    private final @NonNull String FRAMES = "Frames"; //$NON-NLS-1$
    private final @NonNull String PERFORMANCE = "Performance"; //$NON-NLS-1$

    private final @NonNull String NAME = "Name"; //$NON-NLS-1$
    private final @NonNull String STREAM = "Stream"; //$NON-NLS-1$
    private final @NonNull String STAGE = "Stage"; //$NON-NLS-1$

    private final @NonNull String ACTIVE_WORKLOAD_RUNTIME = "Active workload runtime:"; //$NON-NLS-1$
    private final @NonNull String WORKLOAD_RUNTIME = "Workload runtime:"; //$NON-NLS-1$
    private final @NonNull String WORKLOAD_PROPERTIES = "Workload properties:"; //$NON-NLS-1$

    /**
     * The %s receives the number of ranked workloads, which is at least 2 when this header is
     * used.
     */
    private final @NonNull String TOP_WORKLOAD_RUNTIME = "Top %s workload runtimes:"; //$NON-NLS-1$

    private final @NonNull String FPS = " FPS";
    private final @NonNull String API_WORKLOADS = "API workloads"; //$NON-NLS-1$
    private final @NonNull String HW_WORKLOADS = "Hardware workloads"; //$NON-NLS-1$

    private final @NonNull ICAMDataProvider provider;
    private final @NonNull ICAMJobSelection camJobSelectionModel;
    private final @NonNull DebugLabelFormatter debugLabelFormatter;

    public CAMMaliTimeLineInfoModel(@NonNull ICAMDataProvider provider, @NonNull ICAMJobSelection selectionModel,
            @NonNull DebugLabelFormatter debugLabelFormatter) {
        this.provider = provider;
        camJobSelectionModel = selectionModel;
        this.debugLabelFormatter = debugLabelFormatter;
    }

    /**
     * The start and duration lines are always written. Every other section needs a positive
     * duration, and the frame and utilization sections also need at least one leaf track. The
     * sections run in this order: frames, utilization, then the same single or multi job stats as
     * a selection, applied to jobs lying wholly inside the region.
     */
    @Override
    public @NonNull String getActiveRegionStats(long startTime, long endTime) {
        StringBuilder stats = new StringBuilder();

        long duration = endTime - startTime;

        stats.append(ACTIVE_REGION).append(NEW_LINE);
        stats.append(String.format(" %s: %.2f s", START, startTime / NANO_TIME)).append(NEW_LINE); //$NON-NLS-1$
        stats.append(String.format(" %s: %.2f ms", DURATION, duration / MILLI_TIME)).append(NEW_LINE); //$NON-NLS-1$

        if (duration > 0) {
            List<ICAMTrack> allLeafTracks = getAllLeafTracks(provider.getTracks());
            // Keyed by leaf track. Later steps clamp jobs to the region bounds (utilization) or
            // filter them against those bounds (job stats) rather than trusting what getJobs
            // returns.
            Map<ICAMTrack, List<ICAMJob>> trackToJobsMap = allLeafTracks.stream().collect(
                    Collectors.toMap(track -> track, track -> track.getJobs(startTime, endTime)));

            if (!trackToJobsMap.isEmpty()) {
                computeFrameRateReport(stats, startTime, duration, trackToJobsMap);
                stats.append(NEW_LINE);

                computeUtilizationReport(stats, startTime, duration, trackToJobsMap);
                stats.append(NEW_LINE);
            }

            @NonNull Set<@NonNull ICAMJob> jobsInRange = getActiveJobsInTimeRange(allLeafTracks, startTime, endTime);
            stats.append(getActiveEventStatsForJobs(jobsInRange));
        }

        return stats.toString();
    }

    private static @NonNull Set<@NonNull ICAMJob> getActiveJobsInTimeRange(@NonNull List<@NonNull ICAMTrack> tracks,
            long startTime, long endTime) {
        // Keeps only jobs with start >= startTime and stop <= endTime, with both ends inclusive.
        // Collecting into a set drops a job that comes back more than once.
        return tracks.stream().flatMap(track -> track.getJobs(startTime, endTime).stream())
                .filter(job -> job.getStartTime() >= startTime && job.getStopTime() <= endTime)
                .collect(Collectors.toSet());
    }

    private static @NonNull List<@NonNull ICAMTrack> getAllLeafTracks(@NonNull List<@NonNull ICAMTrack> list) {
        // Flattens the whole tree and keeps the nodes with no children, so jobs are read only from
        // leaf tracks.
        return list.stream().flatMap(CAMMaliTimeLineInfoModel::flattenTracks).filter(track -> track.getChildren().isEmpty()).collect(Collectors.toList());
    }

    private static @NonNull Stream<@NonNull ICAMTrack> flattenTracks(@NonNull ICAMTrack track) {
        // Pre-order depth-first walk: the track itself first, then each child's subtree
        // recursively.
        return Stream.concat(Stream.of(track), track.getChildren().stream().flatMap(CAMMaliTimeLineInfoModel::flattenTracks));
    }

    @Override
    public @NonNull String getActiveEventStats() {
        return getActiveEventStatsForJobs(camJobSelectionModel.getSelectedJobs());
    }

    /**
     * Chooses the report by set size. One job gives the detailed single report, two or more give
     * the aggregated report, and an empty set yields an empty string.
     */
    public @NonNull String getActiveEventStatsForJobs(@NonNull Set<@NonNull ICAMJob> jobs) {
        StringBuilder stats = new StringBuilder();

        Set<ICAMJob> selectedJobs = jobs;

        if (selectedJobs.size() == 1) { // single job selection
            computeActiveEventStatsSingle(stats, selectedJobs.iterator().next());
        } else if (selectedJobs.size() > 1) { // multi job selection
            computeActiveEventStatsMulti(stats, selectedJobs);
        }

        return stats.toString();
    }

    /*
     * Single Job
     */
    private void computeActiveEventStatsSingle(@NonNull StringBuilder stats, @NonNull ICAMJob camJob) {
        // Only GPU workload jobs count as API workloads and carry workload properties. Any other
        // job reports 0 API workloads, 1 hardware workload and a properties line of "-".
        boolean isWorkLoadType = camJob instanceof IGPUWorkloadJob;

        stats.append(ACTIVE_WORKLOAD_RUNTIME).append(NEW_LINE);
        stats.append(String.format(" %s: %s", API_WORKLOADS, isWorkLoadType ? "1" : "0")).append(NEW_LINE);
        stats.append(String.format(" %s: %s", HW_WORKLOADS, "1")).append(NEW_LINE);
        stats.append(String.format(" %s: %.2f ms", camJob.getTrack().getTitle(), (camJob.getStopTime() - camJob.getStartTime()) / MILLI_TIME)).append(NEW_LINE);
        stats.append(NEW_LINE);

        if (isWorkLoadType) {
            stats.append(WORKLOAD_PROPERTIES).append(NEW_LINE);
            IGPUWorkloadJob gpuJob = (IGPUWorkloadJob) camJob;

            // When debug labels are present, the formatter builds the name from them; otherwise
            // the name falls back to "<name #id>" from the timeline workload.
            List<String> debugLabels = gpuJob.getTimelineWorkload().getDebugLabels();
            if (!debugLabels.isEmpty()) {
                stats.append(String.format(" %s: %s", NAME, debugLabelFormatter.formatLabels(debugLabels))).append(NEW_LINE);
            } else {
                stats.append(String.format(" %s: <%s #%d>", NAME, gpuJob.getTimelineWorkload().getName(), gpuJob.getTimelineWorkload().getId())).append(NEW_LINE);
            }

            stats.append(String.format(" %s: %s", STREAM, camJob.getTrack().getTitle())).append(NEW_LINE);
            StageType stageType = gpuJob.getPerfettoWorkload().getStageTypeAsEnum();
            // The stage line appears only when getStageTypeAsEnum returns a non-null value.
            if (stageType != null) {
                stats.append(String.format(" %s: %s", STAGE, stageType.stageName())).append(NEW_LINE);
            }
            stats.append(String.format(" %s: %.2f ms", DURATION, (camJob.getStopTime() - camJob.getStartTime()) / MILLI_TIME)).append(NEW_LINE);

            Map<String, String> properties = gpuJob.getTimelineWorkload().getProperties();
            // Each timeline workload property follows as a "key: value" line, in the map's own
            // iteration order.
            properties.entrySet().stream().forEach(entry -> stats.append(String.format(" %s: %s", entry.getKey(), entry.getValue())).append(NEW_LINE));
        } else {
            stats.append(WORKLOAD_PROPERTIES).append("-").append(NEW_LINE);
        }
    }

    /*
     * Multiple Jobs
     */
    private void computeActiveEventStatsMulti(@NonNull StringBuilder stats, @NonNull Set<@NonNull ICAMJob> selectedJobs) {
        stats.append(ACTIVE_WORKLOAD_RUNTIME).append(NEW_LINE);

        // Maps each workload to its stream titles and their summed nanoseconds. The map's size
        // counts distinct API workloads, while the hardware count covers every selected job,
        // whether GPU or not.
        Map<TimelineWorkload, Map<String, Double>> tagStreamTimeMap = getAllTagStreamTimeMap(selectedJobs);

        stats.append(String.format(" %s: %s", API_WORKLOADS, Integer.toString(tagStreamTimeMap.size()))).append(NEW_LINE);
        stats.append(String.format(" %s: %s", HW_WORKLOADS, Integer.toString(selectedJobs.size()))).append(NEW_LINE);

        // These per-stream totals are already in milliseconds, so they are printed without further
        // division.
        TObjectDoubleIterator<String> activeStreamsIterator = getActiveStreamTimeMap(selectedJobs).iterator();
        while (activeStreamsIterator.hasNext()) {
            activeStreamsIterator.advance();
            stats.append(String.format(" %s: %.2f ms", activeStreamsIterator.key(), activeStreamsIterator.value())).append(NEW_LINE);
        }
        stats.append(NEW_LINE);

        // 5 == number of Top
        int limit = Math.min(tagStreamTimeMap.size(), MAX_WORK_LOADS);
        // The header depends on how many workloads are ranked: "Workload runtime:" for one, "Top N
        // workload runtimes:" for two or more, and "-" when no GPU workload job was selected.
        Map<TimelineWorkload, Map<String, Double>> activeTopTags = getTopTagTimeMap(tagStreamTimeMap, limit);

        if (activeTopTags.size() == 0) {
            stats.append(WORKLOAD_RUNTIME).append("-").append(NEW_LINE);
        } else if (activeTopTags.size() > 1) {
            stats.append(String.format(TOP_WORKLOAD_RUNTIME, String.valueOf(activeTopTags.size()))).append(NEW_LINE);
            appendWorkloads(stats, activeTopTags);
        } else {
            stats.append(WORKLOAD_RUNTIME).append(NEW_LINE);
            appendWorkloads(stats, activeTopTags);
        }
    }

    /**
     * For each ranked workload, writes a name line (debug labels or "<name #id>") and then one
     * indented line per stream with its summed nanoseconds shown in ms. The map's insertion order
     * supplies the ranking.
     */
    private void appendWorkloads(@NonNull StringBuilder stats, @NonNull Map<@NonNull TimelineWorkload, @NonNull Map<@NonNull String, @NonNull Double>> activeTopTags) {
        for (Map.Entry<TimelineWorkload, Map<String, Double>> tags : activeTopTags.entrySet()) {
            TimelineWorkload properties = tags.getKey();

            if (!properties.getDebugLabels().isEmpty()) {
                stats.append(String.format(" %s: %s", NAME, debugLabelFormatter.formatLabels(properties.getDebugLabels()))).append(NEW_LINE);
            } else {
                stats.append(String.format(" %s: <%s #%d>", NAME, properties.getName(), properties.getId())).append(NEW_LINE);
            }

            for (Map.Entry<String, Double> streamTime : tags.getValue().entrySet()) {
                stats.append(String.format("    %s: %.2f ms", streamTime.getKey(), streamTime.getValue() / MILLI_TIME)).append(NEW_LINE);
            }
        }
    }

    /**
     * Keeps the limit workloads with the largest totals using a bounded min-heap: each entry is
     * offered, and once the heap exceeds limit the smallest sum is evicted, with the lowest id
     * going first on ties. Example with sums 9, 3, 7, 1, 5, 8 and limit 5: the sixth offer evicts
     * 1, leaving 9, 8, 7, 5, 3. The survivors are then sorted by descending sum (ties by ascending
     * id) into a LinkedHashMap so that iteration keeps this order.
     */
    private static @NonNull Map<@NonNull TimelineWorkload, @NonNull Map<@NonNull String, @NonNull Double>> getTopTagTimeMap(
            final @NonNull Map<@NonNull TimelineWorkload, @NonNull Map<@NonNull String, @NonNull Double>> tagTimeMap,
            int limit) {
        // Min-heap based on 'sum', then 'workload.id()'
        PriorityQueue<TimelineWorkloadItem> topQueue = new PriorityQueue<>(
                Comparator.comparingDouble((TimelineWorkloadItem a) -> a.sum).thenComparingLong(a -> a.workload().getId())
        );

        for (Map.Entry<TimelineWorkload, Map<String, Double>> entry : tagTimeMap.entrySet()) {
            TimelineWorkload workload = entry.getKey();
            Map<String, Double> tagMap = entry.getValue();
            // Total nanoseconds of one workload across all its streams, stored in the item so that
            // the comparators never re-sum it.
            double sum = tagMap.values().stream().mapToDouble(Double::doubleValue).sum();

            topQueue.offer(new TimelineWorkloadItem(workload, tagMap, sum));
            if (topQueue.size() > limit) {
                topQueue.poll(); // removes smallest
            }
        }

        // Sort descending by 'sum'
        return topQueue.stream()
                .sorted(Comparator.comparingDouble((TimelineWorkloadItem item) -> item.sum).reversed()
                        .thenComparingLong(item -> item.workload().getId()))
                .collect(Collectors.toMap(TimelineWorkloadItem::workload, TimelineWorkloadItem::tagMap, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Only GPU workload jobs contribute, and other jobs are skipped. TimelineWorkload is the map
     * key, so jobs group together when their workloads are equal under equals and hashCode.
     * Example: two jobs of one workload on stream A lasting 2 ms and 3 ms give {workload: {A:
     * 5,000,000}}.
     */
    private static @NonNull Map<@NonNull TimelineWorkload, @NonNull Map<@NonNull String, @NonNull Double>> getAllTagStreamTimeMap(Set<@NonNull ICAMJob> selectedJobs) {
        @NonNull
        Map<@NonNull TimelineWorkload, @NonNull Map<@NonNull String, @NonNull Double>> tagTimeMap = new HashMap<>();

        for (ICAMJob job : selectedJobs) {
            if (job instanceof IGPUWorkloadJob) {
                TimelineWorkload properties = ((IGPUWorkloadJob) job).getTimelineWorkload();
                String stream = job.getTrack().getTitle();
                long duration = job.getStopTime() - job.getStartTime();

                // add Tag-Stream-Time
                if (tagTimeMap.containsKey(properties)) {
                    Map<String, Double> streamTimeMap = tagTimeMap.get(properties);
                    if (streamTimeMap != null) {
                        if (streamTimeMap.containsKey(stream)) {
                            Double durationAlready = streamTimeMap.get(stream);
                            // Adds this job's duration to the stream's running total for the
                            // workload.
                            streamTimeMap.put(stream, durationAlready != null ? NullChecking.neverNull(durationAlready) + duration : duration);
                        } else {
                            streamTimeMap.put(stream, (double) duration);
                            tagTimeMap.put(properties, streamTimeMap);
                        }
                    }
                } else {
                    // create
                    @NonNull Map<@NonNull String, @NonNull Double> streamTimeMap = new HashMap<>();
                    streamTimeMap.put(stream, (double) duration);

                    tagTimeMap.put(properties, streamTimeMap);
                }
            }
        }

        return tagTimeMap;
    }

    /**
     * Sums each selected job's duration in ms per track title, counting jobs of every type. A
     * title that is not yet present reads as Trove's no-entry value, 0 by default, so the first
     * job starts the total.
     */
    private static @NonNull TObjectDoubleHashMap<@NonNull String> getActiveStreamTimeMap(@NonNull Set<@NonNull ICAMJob> selectedJobs) {
        @NonNull TObjectDoubleHashMap<@NonNull String> streamTimeMap = new TObjectDoubleHashMap<>();

        for (ICAMJob job : selectedJobs) {
            String stream = job.getTrack().getTitle();
            double duration = (job.getStopTime() - job.getStartTime()) / MILLI_TIME; // in ms

            streamTimeMap.put(stream, streamTimeMap.get(stream) + duration);
        }

        return streamTimeMap;
    }

    /**
     * Groups the region's GPU workload jobs by frame number and keeps a frame only when the region
     * holds as many of its jobs as the provider lists for that frame, so frames cut by the region
     * edges are left out. The span from the earliest start to the latest stop among the kept jobs
     * gives the rate.
     */
    private void computeFrameRateReport(@NonNull StringBuilder stats, long startTime, long duration, Map<@NonNull ICAMTrack, ? extends List<? extends @NonNull ICAMJob>> jobsInRange) {
        @NonNull
        Map<@NonNull Long, @NonNull List<@NonNull IGPUWorkloadJob>> workloadsFromJob = jobsInRange.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(IGPUWorkloadJob.class::isInstance) // Filter only IGPUWorkloadJob instances
                .map(IGPUWorkloadJob.class::cast)
                .collect(Collectors.groupingBy(job -> job.getTimelineWorkload().getFrame(), Collectors.toList()));

        Map<Long, List<IGPUWorkloadJob>> completeFrames = workloadsFromJob.entrySet()
                .stream()
                .filter(entry -> {
                    // Filter out incomplete frames (where the frame has fewer IGPUWorkloadJobs than the expected ones)
                    if (entry.getValue().size() == provider.getGPUWorkloadJobsAsList(entry.getKey()).size()) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        OptionalLong firstStartTime = completeFrames.values()
                .stream()
                .flatMap(Collection::stream)
                .mapToLong(ICAMJob::getStartTime)
                .min();

        OptionalLong lastEndTime = completeFrames.values()
                .stream()
                .flatMap(Collection::stream)
                .mapToLong(ICAMJob::getStopTime)
                .max();

        // Both values are empty only when no frame is complete, and then the frames section is
        // omitted entirely.
        if (firstStartTime.isPresent() && lastEndTime.isPresent()) {

            long minTime = firstStartTime.getAsLong();
            long maxTime = lastEndTime.getAsLong();

            //Rule: Count Frames
            int numberOfWholeFramesInRange = completeFrames.size();

            long frameDuration = maxTime - minTime;
            double frameDurationInSeconds = frameDuration / NANO_TIME;

            stats.append(String.format(" %s: %s", FRAMES, Integer.toString(numberOfWholeFramesInRange))).append(NEW_LINE);
            if (numberOfWholeFramesInRange > 0) {
                // Example: 3 complete frames spanning 50,000,000 ns give 50 ms / 3 = 16.67
                // ms/frame and 3 * 1e9 / 5e7 = 60.00 FPS.
                double msf = (frameDurationInSeconds * 1000.0) / numberOfWholeFramesInRange;
                double fps = (1000000000L * numberOfWholeFramesInRange) / (double) frameDuration;
                stats.append(String.format(" %s: %.2f ms/frame (%.2f %s)", PERFORMANCE, msf, fps, FPS)).append(NEW_LINE);
            }
        }
    }

    /**
     * Tracks that share a title are merged into one list, so the report has one line per distinct
     * title. Each job is clamped to [startTime, endTime] and capped at duration before summing,
     * and the sum over duration gives the percentage. Example: in a region of 0..100 ms, jobs at
     * -20..30 ms and 80..150 ms clamp to 30 ms and 20 ms, giving 50.00 %.
     */
    private void computeUtilizationReport(@NonNull StringBuilder stats, long startTime, long duration, Map<@NonNull ICAMTrack, @NonNull List<@NonNull ICAMJob>> trackToJobsMap) {
        stats.append(UTILIZATION).append(NEW_LINE);
        final long endTime = startTime + duration;

        Map<String, List<ICAMJob>> mergedTrackTitleToJobsMap = trackToJobsMap.entrySet().stream().collect(Collectors.toMap(
                entry -> entry.getKey().getTitle(),
                Map.Entry::getValue,
                (list1, list2) -> {
                    @NonNull List<@NonNull ICAMJob> merged = new ArrayList<>(list1);
                    merged.addAll(list2);
                    return merged;
                }
        ));

        for (String title : mergedTrackTitleToJobsMap.keySet()) {
            List<ICAMJob> list = mergedTrackTitleToJobsMap.get(title);

            if (list != null) {
                final long sumOfDurationOfJobs = list.stream()
                        .mapToLong(c -> {
                            long start = startTime; // default to start time

                            if (c.getStartTime() > startTime) {
                                start = c.getStartTime();
                            }

                            long end = endTime; // default to end time
                            if (c.getStopTime() < endTime) {
                                end = c.getStopTime();
                            }

                            // in case the job is bigger than duration
                            final long durForJob = end - start;
                            return durForJob > duration ? duration : durForJob;
                        })
                        .sum();

                final double trackUtilization = sumOfDurationOfJobs * 100L / (double) duration;
                stats.append(String.format(" %s: %.2f %%", title, trackUtilization)).append(NEW_LINE);
            }
        }
    }

    /**
     * Pairs a workload with its per-stream map and its precomputed total, so the heap and the
     * final sort can order items by total without recomputing it.
     */
    private record TimelineWorkloadItem(
            @NonNull TimelineWorkload workload,
            @NonNull Map<@NonNull String, @NonNull Double> tagMap,
            double sum
    ) {}
}
