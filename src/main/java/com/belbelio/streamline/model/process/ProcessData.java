/*
 * ProcessData turns the root call chains of an analysis into timeline rows and computes
 * per-segment activity for each row. It sorts the roots with its own compare method and builds two
 * parallel lists from them. One list is Process rows carrying annotated child rows; the other is
 * ThreadHierarchy trees whose annotation and group nodes get fresh IDs. It keeps the Threads for
 * the current selection and the annotations at the current zoom scale; updateScale and setSource
 * reload these and push the core count to the scene. setRange fixes a clamped segment window, and
 * getThreadData decodes packed per-segment values inside that window into the arrays of a
 * ThreadData.
 */
package com.belbelio.streamline.model.process;

import com.belbelio.utils.text.NumericStringComparator;
import com.belbelio.streamline.editortabs.timeline.AnnotatedCallPath;
import com.belbelio.streamline.editortabs.timeline.Process;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.processes.ThreadData;
import com.belbelio.streamline.editortabs.timeline.tabmain.TimelineTab;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Threads;
import com.belbelio.streamline.model.annotation.Annotations;
import com.belbelio.streamline.vision.ViCanvas;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the comparator for its own sorting of root and child call paths.
 */
public class ProcessData implements Comparator<CallPath>
{
	private Analysis mAnalysis;
	private int mCores;
	private int mScale;
	/**
	 * Threads are cached by selection name, but every read goes through mSelected, so only the
	 * current selection's entry is used.
	 */
	private HashMap<String, Threads> mThreads = new HashMap<String, Threads> ();
	private String mSelected;
	private Annotations mAnnotations;
	/**
	 * Per-root rows read by index in getAnnotatedCallPath, getThreadId, numberOfChildren and
	 * getThreadData.
	 */
	private ArrayList<Process> mProcesses = new ArrayList<Process>();
	/**
	 * Built from the same sorted root list as mProcesses, so an index points to the same root in
	 * both lists.
	 */
	private ArrayList<ThreadHierarchy> mWCProcesses = new ArrayList<ThreadHierarchy>();
	/**
	 * Inclusive segment window set by setRange; until it is called both bounds are 0, so
	 * getThreadData covers segment 0 alone.
	 */
	private int mStart;
	private int mStop;
	private ViCanvas mCanvas;
	private TimelineScene mScene;

	private static final String IDLE = "[idle]";
	private static final String KERNEL = "[kernel]";

	public ProcessData(int scale, Analysis analysis, TimelineScene scene)
	{
		mScale = scale;
		mScene = scene;
		mCanvas = mScene.getCanvas();
		mAnalysis = analysis;

		mSelected = analysis.getCharts().getLoadedSelection();
		mThreads.put(mSelected, analysis.getThreads(mSelected, mScale));
		mAnnotations = analysis.getAnnotations(mScale);
		
		// Clamped to at least 1 because getThreadData divides summed activity by the core count.
		mCores = Math.max(mThreads.get(mSelected).getCoreCount(), 1);
		// Both list builders read mCanvas's owner, so the canvas must be fetched first; the cast
		// fails unless that owner is a TimelineTab.
		adjustCallPathList ();
		WCadjustCallPathList();
	}

	/**
	 * Updates the current zoom scale to the target scale. This will reload the
	 * threads and annotations and update the core count.
	 *
	 * @param analysis The analysis whose threads and annotations we should get.
	 * @param zoomScale The new zoom level we are scaling to.
	 */
	public void updateScale(Analysis analysis, int zoomScale) {
		mScale = zoomScale;
		Threads threads = analysis.getThreads(mSelected, mScale);
		mThreads.put(mSelected, threads);
		mCores = Math.max(threads.getCoreCount(), 1);
		// The row lists are not rebuilt here; only the threads, the scene's core count and the
		// annotations follow the new scale.
		mScene.updateCoreCount(mCores);
		mAnnotations = analysis.getAnnotations(mScale);
	}

	public void setSource(Analysis analysis, String newSelection)
	{
		// Annotations stay the ones loaded for mScale; only the threads and core count switch to
		// the new selection.
		mSelected = newSelection;
		Threads threads = analysis.getThreads(mSelected, mScale);
		mThreads.put(mSelected, threads);
		mCores = Math.max(threads.getCoreCount(), 1);
		mScene.updateCoreCount(mCores);
	}

	/**
	 * The highest ID is taken from roots and their direct children only. Numbering then continues
	 * above it, so if that maximum is 40 and the first tree has a group and an annotation, they
	 * become 41 and 42.
	 */
	private void WCadjustCallPathList()
	{
		TimelineTab canvas = (TimelineTab)mCanvas.getOwner();
		ArrayList<CallPath> callPathData = new ArrayList<CallPath>(canvas.getAnalysis().getCallChainsFile().getRootCallChainLinks());
		// sort it using the compare function in this class
        Collections.sort(callPathData, this);
        // create wrapper for each collection
        for (CallPath data : callPathData)
        {
			ThreadHierarchy thread = new ThreadHierarchy (this, data);
			mWCProcesses.add(thread);
        }

        int id = 0;
        // find the maximum id
        for (ThreadHierarchy thread: mWCProcesses) {
        	if (thread.getID() > id) { id = thread.getID(); }
        	List<ThreadHierarchy> threads = thread.getChildren ();
        	for (ThreadHierarchy inner: threads) {
        		if (inner.getID() > id) { id = inner.getID(); }
        	}
        }

        // adjust the ids into a unique set
        for (ThreadHierarchy thread: mWCProcesses) {
        	id = createUniqueIDs (thread, id);
        }
	}

	// Recursively assign unique IDs to all relevant subtrees,
	// starting with the first argument, following up on its children.
	// Returns the last assigned ID.
	private int createUniqueIDs (final ThreadHierarchy thread, int id) {
		// Only annotation and group nodes are renumbered; other nodes keep their IDs. A node is
		// numbered before its children, so numbering runs in pre-order.
		if (thread.isAnnotation() || thread.isGroup()) {
			++id;
			thread.setID (id);
		}

		for (ThreadHierarchy inner: thread.getChildren()) {
			id = createUniqueIDs (inner, id);
		}
		return id;
	}

	private void adjustCallPathList()
	{
		TimelineTab canvas = (TimelineTab)mCanvas.getOwner();
		ArrayList<CallPath> callPathData = new ArrayList<CallPath>(canvas.getAnalysis().getCallChainsFile().getRootCallChainLinks());

        Collections.sort(callPathData, this);

        mProcesses = new ArrayList<Process>();
		for (CallPath data : callPathData)
        {
			Process process = new Process (new AnnotatedCallPath (data, false));

			ArrayList<CallPath> childData = new ArrayList<CallPath>(data.getChildren());

			Collections.sort(childData, this);

			// Plain child rows appear only when a process has two or more threads, so a
			// single-thread process shows as one row.
			boolean addProcess = childData.size() > 1;

			for (CallPath childCallPath: childData)
			{
				if (addProcess)
				{
					process.addChild(new AnnotatedCallPath(childCallPath, false));
				}

				// Children that have annotation data get an extra annotated row, whether or not
				// the plain row was added, so an annotated child of a multi-thread process appears
				// twice.
				if (mAnalysis.getAnnotationDataStructure().getThread(childCallPath.getID()) != null)
				{
					process.addChild(new AnnotatedCallPath (childCallPath, true));
				}
			}

			mProcesses.add (process);
        }
	}

	/**
	 * Ordering: "[idle]" first, then "[kernel]", then larger total time first (500 before 200).
	 * Equal times fall back to a case-insensitive, number-aware name compare, and then to
	 * CallPath's own ordering.
	 */
	@Override
	public int compare(CallPath o1, CallPath o2)
	{
		String n1 = o1.getName();
		String n2 = o2.getName();

		// Should anything but the ordinary idle thread actually be sorted on top?
		if (IDLE.equals(n1)) { return -1; }
		if (IDLE.equals(n2)) { return 1; }

		// Should anything but the ordinary kernel thread actually be sorted on top?
		if (KERNEL.equals(n1)) { return -1; }
		if (KERNEL.equals(n2)) { return 1; }

		long time1 = o1.getTotalTime();
		long time2 = o2.getTotalTime();
		if (time1 > time2) { return -1; }
		if (time1 < time2) { return 1; }

		int result = NumericStringComparator.caselessCompareStrings(n1, n2);
		if (0 == result)
		{
			return o1.compareTo(o2);
		}
		else
		{
			return result;
		}
	}

	public Analysis getAnalysis()
	{
		return mAnalysis;
	}

	public Threads getThreads()
	{
		// Returns the Threads of the current selection.
		return mThreads.get(mSelected);
	}

	public Annotations getAnnotations()
	{
		return mAnnotations;
	}

	public void setRange(int start, int stop)
	{
		// mStart is clamped to 0 through dataLength/scaleFactor, using integer division. For
		// example, a length of 1000 with a factor of 3 caps it at 333.
		mStart = Math.min(Math.max (0, start), mScene.getTimelineModelController().getDataLength() / mScene.getZoomController().getScaleFactor());
		// A stop below the start collapses the window to the single segment mStart.
		if (stop >= mStart)
		{
			// The upper bound rounds up, so with 1000 and 3 mStop is capped at 334.
			mStop = Math.min(stop, (int)Math.ceil((float)mScene.getTimelineModelController().getDataLength() / (float)mScene.getZoomController().getScaleFactor ()));
		}
		else
		{
			mStop = mStart;
		}
	}

	public int getStart()
	{
		return mStart;
	}

	public int getStop()
	{
		return mStop;
	}
	/**
	 * Counts hierarchy roots, which equals the number of Process rows.
	 */
	public int processCount()
	{
		return mWCProcesses.size();
	}

	/**
	 * Returns the live list, so callers' changes affect this object.
	 */
	public ArrayList<ThreadHierarchy> getThreadHierarchy() {
		return mWCProcesses;
	}

	/**
	 * Searches roots only, not children, and returns the first match, or null when none matches.
	 */
	public ThreadHierarchy getThreadHierarchy(int threadID)
	{
		for (ThreadHierarchy thread: mWCProcesses) {
			if (thread.getID() == threadID) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * A negative children argument returns the root itself. Otherwise it returns the root's
	 * zero-based child at that position, or null if there are fewer children.
	 */
	public ThreadHierarchy getThreadHierarchy(int index, int children)
	{
		if (children<0)
		{
			return mWCProcesses.get(index);
		}

		if (mWCProcesses.get(index) == null)
		{
			return null;
		}
		for (ThreadHierarchy thread : mWCProcesses.get(index).getChildren())
		{
			// The counter is compared before it is decremented, so a value of 0 matches the first
			// child.
			if (children --== 0) {return thread;}
		}
		return null;
	}

	public int numberOfChildren(int index)
	{
		return mProcesses.get(index).children().size();
	}

	public int getCores()
	{
		return mCores;
	}

	public AnnotatedCallPath getAnnotatedCallPath (int process)
    {
		return mProcesses.get(process).annoatedCallPath();
    }

	/**
	 * A negative child selects the process row itself rather than one of its children.
	 */
	public int getThreadId(int process, int child)
	{
		AnnotatedCallPath acp;

		if (child >= 0)
		{
			List< AnnotatedCallPath > children = mProcesses.get(process).children();

			acp = children.get(child);
		}
		else
		{
			acp = mProcesses.get(process).annoatedCallPath();
		}

		CallPath callPath = acp.getCallPath();

		return callPath.getID();
	}

	public ThreadData getThreadData(int process, int child)
	{
		boolean active = false;
		Threads threads = mThreads.get(mSelected);

		int start = Math.max(0, mStart);
		// The upper bound is also limited by how many segments the threads hold.
		int stop = Math.min(threads.getSize(), mStop);

		// After setRange, mStart is never negative, so it equals start here.
		int size = (stop - mStart) + 1;

		if (size > 0)
		{
			int mLength = size;
			int[] threadValues = new int[mLength];
			int[] waitingReasons = new int[mLength];
			int[] cores = new int[mLength];
			int[] clusterIDs = new int[mLength];
			int[] clusterBasedCoreIDs = new int[mLength];
			AnnotatedCallPath acp;
			if (child >= 0)
			{
				List<AnnotatedCallPath> children = mProcesses.get(process).children();

				acp = children.get(child);
			}
			else
			{
				acp = mProcesses.get(process).annoatedCallPath();
			}

			CallPath callPath = acp.getCallPath ();

			for (int timelineSegment = start; timelineSegment <= stop; ++timelineSegment) {
				int timeValue = 0;
				int coreValue = 0;

				int waitingReason = 0;

				// Maps each call path to its packed values for this segment, or null when the
				// segment has no data.
				HashMap< CallPath, TIntArrayList > threadSegment = threads.getData (timelineSegment, false);

				if (threadSegment != null) {
					// A process row aggregates all of its child threads, summing activity per core
					// in a map.
					if (acp.isProcess ()) {
						/*
						 * If h-line is part of Process, calculate the percentage
						of total time, for all threads of this Process. In addition,
						find most active core and set it as that thread's core value.
						 */
						List< CallPath > children = callPath.getChildren();

						TIntIntHashMap activity = new TIntIntHashMap();

						for (CallPath child_thread : children) {
							TIntArrayList segmentIndex = threadSegment.get(child_thread);

							if (segmentIndex != null) {
								// bits 31-24: core ID, bits 23-16: wait reason, bits 15-0: percentage
								for (int currentCoreID : segmentIndex
										.toNativeArray()) {
									// For example, 0x03021388 decodes as core 3, wait reason 2 and
									// value 5000.
									int currentCoreValue = currentCoreID & 0xFFFF;
									int coreID = (currentCoreID >>> 24) & 0xFF;

									// Any entry with activity resets the wait reason to 0.
									// Otherwise it keeps the largest reason code seen so far.
									if (currentCoreValue > 0) {
										waitingReason = 0;
									} else {
										int countsOfWaitingReasons = ((currentCoreID >> 16) & 0xFF);

										if (countsOfWaitingReasons > waitingReason) {
											waitingReason = countsOfWaitingReasons; // re-initialise waiting reason.
										}
									}

									// Adds the value to the core's running total, or inserts the
									// core with that value.
									activity.adjustOrPutValue(coreID, currentCoreValue, currentCoreValue);

									// The entry list is non-null here, so this marks the row as
									// present in the segment.
									if (!active)
										active = threadSegment.containsKey(child_thread);
								}
							}

						}

						int[] keys = activity.keys();

						int maxActivity = 0;

						// Keys are sorted and the comparison is strict, so ties for the busiest
						// core go to the lowest core ID.
						Arrays.sort(keys);

						for (int currentKey : keys) {
							int count = activity.get(currentKey);

							timeValue += count;

							if (count > maxActivity) {
								maxActivity = count;

								coreValue = currentKey;
							}
						}
					} else {
						/*
						 * Else, its a simple Thread. Calculate the percentage of total time and find
						 * most active core and set it as that thread's core value.
						 */
						TIntArrayList activity = threadSegment.get(callPath);

						int maxActivity = 0;

						if (activity != null) {
							for (int currentCoreID : activity
									.toNativeArray()) {
								int currentCoreValue = currentCoreID & 0xFFFF;
								int coreID = (currentCoreID >>> 24) & 0xFF;
								int countsOfWaitingReasons = ((currentCoreID >> 16) & 0xFF);
								
								// For a simple thread, the last entry's wait reason is the one
								// kept.
								waitingReason = countsOfWaitingReasons;

								timeValue += currentCoreValue;

								if (currentCoreValue > maxActivity) {
									maxActivity = currentCoreValue;

									coreValue = coreID;
								}

								active = threadSegment.containsKey(
										callPath);
							}
						}
					}
				}

				// If there is activity in this section, otherwise
				// -1 represents no activity.
				if (timeValue > 0) {
					// Get average Percentage
					timeValue = timeValue / mCores;

					// Get percentage value for graph
					timeValue = timeValue / 100;

					// If average value is less then 1 (i.e. 0.9) then set value
					// to 1 so that at the very least a value can be shown on
					// the graph
					if (timeValue == 0)
						timeValue = 1;

					// Example: a sum of 15000 on 4 cores becomes 3750, and 37 is stored. A sum of
					// 50 on 4 cores becomes 12, then 0, and is raised to 1.
					threadValues [timelineSegment - start] = timeValue;
					// Segments with activity carry no wait reason.
					waitingReasons[timelineSegment - start] = 0;
					cores [timelineSegment - start] = coreValue;
					// Cluster fields are derived from the busiest core chosen above.
					clusterIDs [timelineSegment - start] = mAnalysis.getClusterID(coreValue);
					clusterBasedCoreIDs [timelineSegment - start] = mAnalysis.getClusterBaselinedCoreID(coreValue);
					// Reset so presence from this segment does not carry into the next one.
					active = false;
				} else {
					// Entries existed but summed to zero, which gives a flat line that carries the
					// wait reason.
					if (active) {
						threadValues[timelineSegment - start] = 0; // flat line.
						waitingReasons[timelineSegment - start] = waitingReason;
						cores[timelineSegment - start] = -1;
						clusterIDs[timelineSegment - start] = -1;
						clusterBasedCoreIDs[timelineSegment - start] = -1;
						active = false;
					} else {
						// -1 in every array marks a segment with no data for this row.
						threadValues[timelineSegment - start] = -1;
						waitingReasons[timelineSegment - start] = -1;
						cores[timelineSegment - start] = -1;
						clusterIDs[timelineSegment - start] = -1;
						clusterBasedCoreIDs[timelineSegment - start]  = -1;
					}
				}
			}

			// Runs once, after all segments have been read.
			threads.cleanup ();

			return new ThreadData(threadValues, waitingReasons, cores, clusterIDs, clusterBasedCoreIDs);
		}

		// Reached when the threads hold too few segments to reach mStart.
		return new ThreadData();
	}
}
