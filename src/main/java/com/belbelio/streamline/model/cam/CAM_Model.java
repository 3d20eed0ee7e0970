/*
 * Loads a CAM report from three decompressed binary files in a report directory (cookies, tracks
 * and jobs) into in-memory maps, then derives the extra data that queries read. The constructor
 * does all the work in a fixed order: it reads cookies and tracks, then jobs, then builds
 * dependent sets from dependency pairs, links primary-dependent chains and computes the maximum
 * chain duration. After that it applies colours, builds the track hierarchy and groups jobs per
 * track in time order. getJobsFor filters one track's sorted jobs into a nanosecond window and
 * caches the last window per track. Static helpers build cam/<vmUID>/<viewName> directory paths
 * under a root directory.
 */
package com.belbelio.streamline.model.cam;

import com.belbelio.streamline.analysis.model.cam.ICAMDataProvider;
import com.belbelio.streamline.analysis.model.cam.ICAMTrack;
import com.belbelio.streamline.analysis.model.cam.ICAMTrackBase;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.StreamUtils;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.utility.RGBUtils;
import com.belbelio.utils.TimeRangeFilter;
import com.belbelio.utils.collections.Pair;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * CAM Data Model
 */
public class CAM_Model implements ICAMDataProvider {
    /**
     * Passing this null id to getAllTrackJobsAsList makes it return the jobs of every track rather
     * than of one track.
     */
    private final static Integer GET_ALL_TRACKS = null; /// track id to list all tracks

    /**
     * Ends with the path separator; getCamPath resolves it under the root directory.
     */
    public static final String CAM_BASE_DIR = "cam" + FilePath.PATH_SEPARATOR;
    public static final String CAM_COOKIES_FILE = "cookies.txt";
    public static final String CAM_JOBS_FILE = "jobs.bin";
    public static final String CAM_TRACKS_FILE = "tracks.bin";

    /**
     * Tries cam/<vmUID>/<viewName> first; only when that is not a directory and vmUID is 0 does it
     * fall back to cam/<viewName>, and only if that one is a directory. Otherwise it returns the
     * first path even if it does not exist, e.g. vmUID 0 and view "X" tries cam/0/X, then cam/X.
     */
    public static @NonNull
    File findViewPath(@NonNull File rootDirectory, long vmUID, @NonNull String viewName) {
        File result = getViewPath(rootDirectory, vmUID, viewName);
        if (!result.isDirectory() && vmUID == 0L) {
            // Search for the actual name on disk, which should be a title name
            File camBaseDir = getCamPath(rootDirectory);
            File viewDir = new File(camBaseDir, viewName);
            if (viewDir.isDirectory()) {
                result = viewDir;
            }
        }
        return result;
    }

    public static @NonNull
    File getCamPath(@NonNull File rootDirectory) {
        return new File(rootDirectory, CAM_BASE_DIR);
    }

    /**
     * No wrapping is applied, so the caller must keep index within the palette length.
     */
    public static int getCyclicColor(final int index) {
        return AnnotationColour.DARK_COLOR_PALETTE[index];
    }

    public static @NonNull
    File getViewPath(@NonNull File rootDirectory, long vmUID, @NonNull String viewName) {
        File vmBaseDir = getVmPath(rootDirectory, vmUID);
        File viewDir = new File(vmBaseDir, viewName);
        return viewDir;
    }

    public static @NonNull
    File getVmPath(@NonNull File rootDirectory, long vmUID) {
        File camBaseDir = getCamPath(rootDirectory);
        return new File(camBaseDir, Long.toString(vmUID));
    }

    /**
     * Returns the maximum time from the start of a job's event chain to the job's stop time.
     *
     * @param jobs The current job list.
     * @return Maximum duration.
     */
    private static long calculateMaxDuration(@NonNull TIntObjectMap<CAMJob> jobs) {
        // For each job, subtracts the start of the head of its primary chain from the job's stop
        // time. Example: job 5 stops at 900 and its primary dependency 3 starts at 200 with no
        // dependency of its own, giving 700. An empty map gives 0.
        long maxDuration = 0;
        TIntObjectIterator<CAMJob> itr = jobs.iterator();
        while (itr.hasNext()) {
            itr.advance();
            final CAMJob eventItem = itr.value();
            maxDuration = Math.max(maxDuration,
                    eventItem.getStopTime() - initiatedTimeForEventChain(jobs, eventItem.getId()));
        }
        return maxDuration;
    }

    private static @NonNull
    TIntObjectMap<List<@NonNull CAMJob>> createSortedJobList(@NonNull TIntObjectMap<CAMJob> mJobs) {
        // Groups every job under its track id; the map's third constructor argument is its
        // no-entry key.
        final TIntObjectMap<List<CAMJob>> jobsByTrack = new TIntObjectHashMap<>(10, 0.5F, -1);
        mJobs.forEachEntry(new TIntObjectProcedure<>() {
            @Override
            public boolean execute(int k, CAMJob j) {
                // mJobs is keyed by job id, so each key must equal its job's id.
                assert j.getId() == k;
                List<CAMJob> t = jobsByTrack.get(j.getTrackID());
                if (t == null) {
                    t = new ArrayList<>();
                    jobsByTrack.put(j.getTrackID(), t);
                }
                t.add(j);
                return true;
            }
        });

        // sort
        jobsByTrack.forEachValue(list -> {
            // Orders by start time, then stop time, then id, so ties always resolve the same way;
            // getJobsFor filters these lists.
            list.sort((a, b) -> {
                int result = Long.compare(a.getStartTime(), b.getStartTime());
                if (result != 0) {
                    return result;
                }
                result = Long.compare(a.getStopTime(), b.getStopTime());
                if (result != 0) {
                    return result;
                }
                return Integer.compare(a.getId(), b.getId());
            });
            return true;
        });
        return jobsByTrack;
    }

    private static @NonNull
    Pair<@NonNull List<@NonNull CAMTrack>, @NonNull List<@NonNull CAMTrack>> generateTrackHierarchy(@NonNull TIntObjectMap<CAMTrack> tracksMap) {
        final ArrayList<CAMTrack> rootTracks = new ArrayList<>();
        final ArrayList<CAMTrack> allTracks = new ArrayList<>();
        // A parent id of -1 marks a root track; any other track is attached to its parent's
        // children. A track whose parent id is not in the map goes into neither list, and the
        // assert fires only when assertions are enabled. Both lists are sorted afterwards because
        // map iteration order is arbitrary.
        tracksMap.forEachEntry((k, v) -> {
            if (v.getParentId() == -1) {
                rootTracks.add(v);
                allTracks.add(v);
            } else {
                CAMTrack parent = tracksMap.get(v.getParentId());
                if (parent != null) {
                    parent.addChildTrack(v);
                    allTracks.add(v);
                } else {
                    assert false;
                }
            }
            return true;
        });
        sortTracksRecursive(rootTracks);
        sortTracks(allTracks);
        return new Pair<>(rootTracks, allTracks);
    }

    private static @NonNull
    File getCookiesFile(@NonNull final File reportDir) {
        return CommonFileUtils.getFile(new File(reportDir, CAM_COOKIES_FILE));
    }

    private static @NonNull
    File getItemsFile(@NonNull final File reportDir) {
        return CommonFileUtils.getFile(new File(reportDir, CAM_JOBS_FILE));
    }

    private static @NonNull
    File getTracksFile(@NonNull final File reportDir) {
        return CommonFileUtils.getFile(new File(reportDir, CAM_TRACKS_FILE));
    }

    /**
     * Calculates the time an event chain was initiated, following primary dependencies back to the first event.
     *
     * @return The initiated time.
     */
    private static long initiatedTimeForEventChain(@NonNull TIntObjectMap<CAMJob> jobs, int eventId) {
        // seenIds stops the walk on a cycle. Example: 1→2→1 starting at 1 adds 2, moves to 2, adds
        // 1, moves to 1, then finds 2 already seen and returns job 1's start. If a link names a
        // missing job, job becomes null and -1 is returned.
        final TIntHashSet seenIds = new TIntHashSet();
        CAMJob job = jobs.get(eventId);
        for (; job != null; job = jobs.get(job.getPrimaryDependencyID())) {
            if ((job.getPrimaryDependencyID() == -1) || !seenIds.add(job.getPrimaryDependencyID())) {
                break;
            }
        }
        return (job != null) ? job.getStartTime() : -1;
    }

    /**
     * Sorts by id ascending; Collections.sort is stable.
     */
    private static <@NonNull T extends ICAMTrack> void sortTracks(@NonNull List<T> tracks) {
        Collections.sort(tracks, java.util.Comparator.comparing(ICAMTrackBase::getId));
    }

    /**
     * Sorts the given tracks and the direct children of each one, which covers two levels.
     */
    private static void sortTracksRecursive(@NonNull List<@NonNull CAMTrack> tracks) {
        sortTracks(tracks);
        for (CAMTrack track : tracks) {
            sortTracks(track.getChildren());
        }
    }

    private final @NonNull
    Analysis mAnalysis;
    private final @NonNull
    CAMViewConfig mCAMViewConfig;
    /**
     * The same table that getCyclicColor reads.
     */
    private final int @NonNull []
            mColorPalette = AnnotationColour.DARK_COLOR_PALETTE;
    private final @NonNull
    TIntObjectMap<String> mCookies = new TIntObjectHashMap<>();
    /**
     * Ids of jobs classified ROTATE while loading; applyCyclicColors colours them once all jobs
     * are present.
     */
    private final @NonNull
    TIntSet mCyclicEvents = new TIntHashSet();
    private final @NonNull
    TIntObjectMap<CAMJob> mJobs = new TIntObjectHashMap<>();
    private final @NonNull TIntObjectMap<CAMTrack> mTrackById;
    /**
     * Per-track job lists in start, stop, id order, built last in the constructor.
     */
    private final @NonNull TIntObjectMap<List<@NonNull CAMJob>> mSortedJobByTrack;
    private final @NonNull
    List<@NonNull CAMTrack> mLoadedTracks;
    /**
     * Largest stop time seen, taken before stop times are clipped to the capture length.
     */
    private final long mLastTime;
    /**
     * Counted in decoded characters, not in bytes.
     */
    private final int mMaxCommandStringLength;
    private final int mMaxDependencies;
    private final int mMaxEventId;
    private final long mMaxDuration;
    /**
     * Maps a primary dependency id to a job naming it; when several jobs share one, the last job
     * read replaces the earlier ones.
     */
    private final @NonNull
    TIntIntMap mPrimaryDependencies = new TIntIntHashMap();
    private final @NonNull List<@NonNull CAMTrack> mTracks;
    /**
     * Holds only the most recent window for each track.
     */
    private final @NonNull TIntObjectMap<JobCacheState> jobCache = new TIntObjectHashMap<>(10, 0.5F, -1);

    /**
     * Fields are assigned after the try so the final fields are set even when reading fails. On
     * IOException the track map is cleared, but cookies and jobs already read stay, and the
     * statistics keep whatever values they reached; maxDuration stays 0 if the failure comes
     * before it is computed.
     */
    public CAM_Model(@NonNull final Analysis analysis, @NonNull final File reportDir,
                     @NonNull CAMViewConfig config) {
        mAnalysis = analysis;
        mCAMViewConfig = config;
        mTrackById = new TIntObjectHashMap<>(10, 0.5F, -1);

        int maxCommandStringLength = 0;
        int maxDependencies = 0;
        int maxEventId = 0;
        long maxDuration = 0;
        long lastTime = 0;

        // load cookies
        try {
            try (DataInputStream in = new DataInputStream(
                    StreamUtils.createBufferedAndDecompressedInput(getCookiesFile(reportDir)))) {
                // Each record is an int id, an int byte length and that many UTF-8 bytes. An
                // EOFException ends a truncated file quietly and keeps the records read so far.
                while (in.available() > 0) {
                    final int cookieId = in.readInt();

                    final int length = in.readInt();
                    final byte[] values = new byte[length];
                    in.readFully(values);
                    final String cookie = new String(values, StandardCharsets.UTF_8);

                    mCookies.put(cookieId, cookie);
                    maxCommandStringLength = Math.max(maxCommandStringLength, cookie.length());
                }
            } catch (final EOFException ignored) {
            }

            // add tracks
            try (DataInputStream in = new DataInputStream(
                    StreamUtils.createBufferedAndDecompressedInput(getTracksFile(reportDir)))) {
                while (in.available() > 0) {
                    // Each track record is an int id, an int byte length, a UTF-8 title and an int
                    // parent id.
                    final int trackID = in.readInt();

                    final int length = in.readInt();
                    final byte[] values = new byte[length];
                    in.readFully(values);
                    final String title = new String(values, StandardCharsets.UTF_8);

                    final int parentTrackId = in.readInt();
                    CAMTrack track = new CAMTrack(this, trackID, parentTrackId, title);
                    CAMTrack prev = mTrackById.put(trackID, track);
                    // A duplicate id replaces the earlier track; the assert catches this only when
                    // assertions are enabled.
                    assert prev == null;
                }
            } catch (final EOFException ignored) {
            }


            // Collects (dependency id, dependent job id) pairs, from which dependent sets are
            // built after all jobs are read.
            final List<ArrayList<Integer>> children = new ArrayList<>();

            // convert us to ns
            long captureDuration = Scales.mapDensestBinIndexToMicroseconds(
                    mAnalysis.getLastBin(Scales.DENSEST_POSSIBLE_ZOOM_LEVEL)) * 1000;

            try (DataInputStream in = new DataInputStream(
                    StreamUtils.createBufferedAndDecompressedInput(getItemsFile(reportDir)))) {
                // Each job record is, in this order: id, track, cookie id, start, duration,
                // primary dependency, a dependency count with that many ids, a colour int, an
                // unused int and a modified-UTF-8 detail string.
                while (in.available() > 0) {
                    final int uid = in.readInt();
                    final int track = in.readInt();
                    final int cookies = in.readInt();
                    long startTime = in.readLong();
                    long duration = in.readLong();
                    final int primaryDependency = in.readInt();
                    final int dependencyCount = in.readInt();

                    final TIntArrayList dependencies = new TIntArrayList();
                    for (int i = 0; i < dependencyCount; i++) {
                        final int id = in.readInt();
                        dependencies.add(id);
                        // Each listed dependency yields one pair, so that the dependency later
                        // learns this job as a dependent.
                        children.add(new ArrayList<>(Arrays.asList(id, uid)));
                    }

                    long stopTime = startTime + duration;

                    maxDependencies = Math.max(maxDependencies, dependencyCount);
                    lastTime = Math.max(lastTime, stopTime);
                    maxEventId = Math.max(maxEventId, uid);

                    final int colorValue = in.readInt();
                    // The top byte of the colour value is the template number, e.g. 0x02 in the
                    // top byte gives template 2 and palette entry 1.
                    final int colorTemplate = (colorValue >> 24) & 0xFF;
                    final AnnotationColour annotationColour = new AnnotationColour(colorValue);

                    final int color;
                    switch (annotationColour.getClassification()) {
                        case ROTATE:
                            // calculated later
                            mCyclicEvents.add(uid);
                            color = RGBUtils.toInt(RGBUtils.BLACK);
                            break;
                        case TEMPLATE_0:
                        case TEMPLATE_1:
                        case TEMPLATE_2:
                        case TEMPLATE_3:
                            // Template N uses palette index N-1, so the top byte must be at least
                            // 1 in these cases.
                            color = mColorPalette[colorTemplate - 1];
                            break;
                        default:
                            @Nullable
                            Integer decodedColor = annotationColour.mapCounterColour();
                            // When the counter colour cannot be decoded, a fixed fallback colour
                            // is used.
                            color = (decodedColor != null) ? decodedColor : -3092272;
                            break;
                    }

                    // This int is read only to keep the stream aligned with the record layout.
                    in.readInt(); // ignored
                    final String detailText = in.readUTF();

                    // clip
                    startTime = Math.max(startTime, 0);
                    stopTime = Math.min(stopTime, captureDuration);

                    final CAMJob job = new CAMJob(this, uid, track, cookies, startTime, stopTime,
                            primaryDependency, dependencies.toArray(), color, colorTemplate, detailText);
                    mJobs.put(uid, job);

                    if (primaryDependency != -1) {
                        mPrimaryDependencies.put(primaryDependency, uid);
                    }
                }
            } catch (final EOFException ignored) {
            }

            // Sorting by dependency id makes the pairs for one parent contiguous, so the loop can
            // flush a parent's set whenever the id changes. Example: (3,7), (3,9), (5,8) gives job
            // 3 the set {7,9} and job 5 the set {8}. The set drops duplicate children, and parents
            // missing from mJobs are skipped. The first flush check starts with parentId -1 and an
            // empty set, so nothing is flushed.
            Collections.sort(children, new Comparator<ArrayList<Integer>>() {
                @Override
                public int compare(final ArrayList<Integer> t1, final ArrayList<Integer> t2) {
                    return t1.get(0).compareTo(t2.get(0));
                }
            });
            int parentId = -1;
            final TIntHashSet childEvents = new TIntHashSet();
            for (final ArrayList<Integer> values : children) {
                final int parent = values.get(0);
                final int child = values.get(1);

                if (parent != parentId) {
                    if (childEvents.size() > 0 && mJobs.containsKey(parentId)) {
                        mJobs.get(parentId).setDependents(childEvents.toArray());
                    }
                    parentId = parent;
                    childEvents.clear();
                }

                childEvents.add(child);
            }
            // add the last dependents
            if (childEvents.size() > 0 && mJobs.containsKey(parentId)) {
                mJobs.get(parentId).setDependents(childEvents.toArray());
            }

            // Create graph edges for primary dependencies
            final TIntObjectIterator<CAMJob> itr = mJobs.iterator();
            while (itr.hasNext()) {
                itr.advance();
                addPrimaryDependents(mJobs.get(itr.key()));
            }

            // Calculate summary statistics
            maxDuration = calculateMaxDuration(mJobs);
        } catch (IOException ignore) {
            // no cam data
            mTrackById.clear();
        }

        mMaxCommandStringLength = maxCommandStringLength;
        mMaxDependencies = maxDependencies;
        mMaxEventId = maxEventId;
        mLastTime = lastTime;
        mMaxDuration = maxDuration;

        // calculate colors
        applyCyclicColors();
        applyPalettedColors();

        // generate tracks
        Pair<List<CAMTrack>, List<CAMTrack>> rootAndAll = generateTrackHierarchy(mTrackById);
        mTracks = rootAndAll.first;
        mLoadedTracks = rootAndAll.second;

        mSortedJobByTrack = createSortedJobList(mJobs);
    }

    public @NonNull TIntObjectMap<CAMJob> getAllJobsAsHashMap() {
        return mJobs;
    }

    public @NonNull List<@NonNull CAMJob> getAllJobsAsList() {
        return getAllTrackJobsAsList(GET_ALL_TRACKS);
    }

    /**
     * Returns a new list the caller may change, except for a missing track, which gets the shared
     * immutable empty list. The sort is by start time only and is stable, so per-track lists keep
     * their stop and id tie order, while ties in the all-jobs list follow hash-map iteration
     * order.
     */
    public @NonNull List<@NonNull CAMJob> getAllTrackJobsAsList(@Nullable Integer trackID) {
        final @NonNull List<@NonNull CAMJob> list;
        if (trackID != null) {
            List<CAMJob> trackJobs = mSortedJobByTrack.get(trackID);
            if (trackJobs != null) {
                list = new ArrayList<>(trackJobs);
            } else {
                list = Collections.emptyList();
            }
        } else {
            final Collection<@NonNull CAMJob> jobsCollection = mJobs.valueCollection();
            list = new ArrayList<>(jobsCollection);
        }
        Collections.sort(list, java.util.Comparator.comparing(CAMJob::getStartTime));
        return list;
    }

    public @Nullable String getCookie(int cookieId) {
        return mCookies.get(cookieId);
    }

    @Override
    public char getHotKey() {
        return mCAMViewConfig.getHotKey();
    }

    public @Nullable CAMJob getJob(int jobID) {
        return mJobs.get(jobID);
    }

    public @NonNull List<@NonNull CAMJob> getJobsFor(final int trackId, final long binStart,
                                                     final long binStop, final @NonNull ZoomLevel zoomLevel) {
        // The bin range is inclusive: bins 10 to 12 cover 3 bins, starting at bin 10.
        final long rangeStartNS = zoomLevel.convertBinToNanoseconds(binStart);
        final long rangeDurationNS = zoomLevel.convertBinToNanoseconds(binStop - binStart + 1);
        final long rangeEndNS = rangeStartNS + rangeDurationNS;
        
        final @Nullable JobCacheState prevCacheState = jobCache.get(trackId);

        // A cache hit needs both window ends to match exactly, and it returns the same list object
        // as the earlier call.
        if (prevCacheState != null && prevCacheState.rangeStartNS == rangeStartNS && prevCacheState.rangeEndNS == rangeEndNS) {
            return prevCacheState.jobsSpan;
        }

        final List<CAMJob> jobsInRange = TimeRangeFilter.filterTimeRangeWindow(rangeStartNS, rangeEndNS,
                mSortedJobByTrack.get(trackId));

        // Replaces this track's previous entry, so alternating between two windows recomputes
        // every time.
        jobCache.put(trackId, new JobCacheState(rangeStartNS, rangeEndNS, jobsInRange));

        return jobsInRange;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public int getMaxCommandStringLength() {
        return mMaxCommandStringLength;
    }

    public int getMaxDependencies() {
        return mMaxDependencies;
    }

    public long getMaxDuration() {
        return mMaxDuration;
    }

    public int getMaxEventId() {
        return mMaxEventId;
    }

    /**
     * True only for an exact name match.
     */
    public boolean isMaliTimeline() {
        final String name = mCAMViewConfig.getName();
        return name.contentEquals("Mali Timeline");
    }

    @Override
    public String getName() {
        return mCAMViewConfig.getName();
    }

    @Nullable
    public Integer getOriginUtid() {
        return mCAMViewConfig.getOriginUtid();
    }

    /**
     * Returns the live map, not a copy.
     */
    public @Nullable TIntIntMap getPrimaryDependencies() {
        return mPrimaryDependencies;
    }

    /**
     * Appends the primary chain nearest first, e.g. item→4→2→-1 adds job 4 and then job 2. It
     * stops at -1, at an id already seen, or at a missing job.
     */
    public void getPrimaryDependencies(@NonNull final CAMJob item,
                                       @NonNull final List<@NonNull CAMJob> dependencies) {
        final TIntHashSet seenIds = new TIntHashSet();
        int dependencyId = item.getPrimaryDependencyID();

        while (dependencyId != -1 && seenIds.add(dependencyId)) {
            final CAMJob dependencyItem = mJobs.get(dependencyId);
            if (dependencyItem != null) {
                dependencies.add(dependencyItem);
                dependencyId = dependencyItem.getPrimaryDependencyID();
            } else {
                assert false;
                break;
            }
        }
    }

    public @Nullable CAMTrack getTrack(int trackId) {
        return mTrackById.get(trackId);
    }

    /**
     * Every loaded track in id order; this is the internal list itself.
     */
    public @NonNull List<@NonNull CAMTrack> getTrackNonhierarchical() {
        return mLoadedTracks;
    }

    /**
     * Copies the root tracks into a new list of the interface type.
     */
    @Override
    public @NonNull List<@NonNull ICAMTrack> getTracks() {
        final @NonNull List<@NonNull ICAMTrack> list = new ArrayList<>();
        for (@NonNull
        CAMTrack track : mTracks) {
            list.add(track);
        }
        return list;
    }

    public boolean isClippedDependencyChain() {
        return mCAMViewConfig.isClipDependencyChain();
    }

    @Override
    public boolean isOpenCL() {
        if (mCAMViewConfig.getIcon() == CAMIcon.OPENCL) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpenGL() {
        return false;
    }

    /**
     * Each walk sets a dependency's primary dependent, so when two jobs share a primary
     * dependency, the one walked later, in mJobs iteration order, replaces the earlier link.
     */
    private void addPrimaryDependents(CAMJob item) {
        // This walks up the primary chain, pointing each dependency at the job below it. It ends
        // at a job with no primary dependency, at a job already walked, or when the check below
        // matches.
        final TIntHashSet seenIds = new TIntHashSet();
        while (item.getPrimaryDependencyID() != -1 && seenIds.add(item.getId())) {
            final CAMJob primaryDependencyItem = mJobs.get(item.getPrimaryDependencyID());
            if (primaryDependencyItem == null || item.getPrimaryDependent() == primaryDependencyItem) {
                break;
            } else {
                primaryDependencyItem.setPrimaryDependent(item.getId());
                item = primaryDependencyItem;
            }
        }
    }

    /**
     * Applies a set of colors from a table to the initial event of each cyclic event chain.
     * This color is also used for all the primary dependencies of that event.
     */
    private void applyCyclicColors() {
        // The mask makes the palette index cycle 0, 1, 2, 3, 0, so only the first four entries are
        // used; for example, a fifth chain reuses entry 0. completed keeps a job already coloured
        // as part of an earlier chain from starting a new chain or taking a new colour.
        int cyclicColor = 0;
        final int cyclicColorMask = 3;

        final TIntSet completed = new TIntHashSet();
        final TIntIterator itr2 = mCyclicEvents.iterator();
        while (itr2.hasNext()) {
            final int eventId = itr2.next();
            final CAMJob item = mJobs.get(eventId);

            if (item != null && completed.add(item.getId())) {
                item.setColor(mColorPalette[cyclicColor]);

                final ArrayList<CAMJob> items = new ArrayList<>();
                getPrimaryDependencies(item, items);

                for (CAMJob dependency : items) {
                    dependency.setColor(mColorPalette[cyclicColor]);
                    completed.add(dependency.getId());
                }
                cyclicColor += 1;
                cyclicColor &= cyclicColorMask;
            }
        }
    }

    /**
     * Applies a set of colors from a table based on the color template of each job.
     */
    private void applyPalettedColors() {
        // Templates 1 to 4 map to palette entries 0 to 3 and overwrite colours set while loading
        // and by applyCyclicColors; other templates keep their colour.
        final TIntObjectIterator<CAMJob> itr = mJobs.iterator();
        while (itr.hasNext()) {
            itr.advance();
            final CAMJob eventItem = itr.value();
            if (eventItem.getColorTemplate() >= 1 && eventItem.getColorTemplate() <= 4) {
                eventItem.setColor(mColorPalette[eventItem.getColorTemplate() - 1]);
            }
        }
    }

    /**
     * The last window requested for one track, with the jobs returned for it.
     */
    private record JobCacheState(long rangeStartNS, long rangeEndNS,
                                 @NonNull List<@NonNull CAMJob> jobsSpan) {
    }
}
