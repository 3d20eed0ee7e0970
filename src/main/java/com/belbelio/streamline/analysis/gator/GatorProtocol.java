/*
 * Turns decoded gator events into calls on GatorbasePass1 and tracks the earliest and latest
 * timestamps it sees. Events earlier than the crop start read from crop.xml are dropped. Thread
 * renames, labels, summaries and counters are always stored. The constructor registers the fixed
 * cookie labels and sets the start to Long.MAX_VALUE and the stop to 0, so the first timestamp
 * replaces both. close() finishes pass 1 with the crop start, or the earliest time if there is no
 * crop start, then closes the pass-2 database taken from it.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.Debug;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.gator.database.GatorbasePass1;
import com.belbelio.streamline.analysis.gator.database.GatorbasePass2;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * GatorProtocol receives the decoded gator events and sends the commands to
 * build the database
 */
public class GatorProtocol implements GatorProtocolInterface {

	/**
	 * Cookie used for kernel activity; scheduler switches that carry it are discarded.
	 */
	public static final int INVALID_COOKIE = -1;
	/**
	 * Scheduler source id. It is also passed as cookie 0 to label the idle cookie.
	 */
	private static final int EVENT_SOURCE_SCHED = 0;
	/**
	 * Lower bound of the inclusive GPU source range 1 to 3 accepted by gpuStart and gpuStop.
	 */
	private static final int EVENT_SOURCE_GPU_VERTEX = 1;
	private static final int EVENT_SOURCE_GPU_COMPUTE = 3;
	protected static final int UNRESOLVED_COOKIE = -2;

	private GatorbasePass1 mDatabasePass1;
	private SessionProcessor mSessionProcessor;

	private GatorAnnotate mAnnotation;
	private long mStartTime;
	private long mStopTime;
	/**
	 * Stays 0 when crop.xml is missing or unreadable, so any non-negative timestamp passes the
	 * crop checks.
	 */
	private long mCropStart;

	public GatorProtocol(GatorCapturedXML frozen, SessionProcessor sessionProcessor, Gatekeeper gatekeeper) throws IOException {
		try {
			mSessionProcessor = sessionProcessor;
			mDatabasePass1 = new GatorbasePass1(frozen.getPath(), frozen.getName(), frozen.getEBSCounter(),
					frozen.getCoreCount(), frozen.getCounterList(), sessionProcessor, gatekeeper);
			mAnnotation = new GatorAnnotate(frozen.getFileProtocol(), mDatabasePass1);

			// setup labels and builds table for constants
			cookieLabel(GatorProtocol.EVENT_SOURCE_SCHED, "idle"); //$NON-NLS-1$
			cookieLabel(GatorProtocol.INVALID_COOKIE, "kernel"); //$NON-NLS-1$
			cookieLabel(GatorProtocol.UNRESOLVED_COOKIE, "unresolved"); //$NON-NLS-1$
			// invert times so we can find the times now
			mStartTime = Long.MAX_VALUE;
			mStopTime = 0;
			// An IOException while reading crop.xml is ignored, which leaves the capture
			// uncropped.
			try {
				String path = frozen.getPath();
				File f = new File(path, "crop.xml"); //$NON-NLS-1$
				CropXML cropXML = new CropXML(XMLParser.create(f));
				mCropStart = cropXML.getCropStartTime();
			} catch (IOException e) {
			}
		} catch (IOException e) {
			// Releases whatever was built before the failure, then rethrows to the caller.
			close();
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		final Debug timing = new Debug();
		if (mAnnotation != null) {
			mAnnotation.addAnalytics();
			mAnnotation = null;
		}
		// Kept in a local before the field is cleared so that pass 2 can still be fetched after
		// pass 1 closes.
		GatorbasePass1 db1 = mDatabasePass1;
		if (mDatabasePass1 != null) {
			// If crop.xml supplied a positive start, that start wins. With no events and no crop,
			// this passes Long.MAX_VALUE as the start and 0 as the stop.
			long start = mCropStart > 0 ? mCropStart : mStartTime;
			mDatabasePass1.close(start, mStopTime);
			mDatabasePass1 = null;
		}
		GatorbasePass2 db2 = null;
		try {
			// The finally block closes pass 2 even if the guarded code throws after the database
			// was obtained.
			db2 = db1 != null ? db1.getGatorbasePass2() : null;
		} finally {
			if (db2 != null) {
				db2.close();
			}
		}

		// finished successful
		if (StreamlinePlugin.ANALYSIS_TIMING_ENABLED) {
			StreamlinePlugin.info(timing + " seconds to create the .apc database"); //$NON-NLS-1$
		}
	}

	@Override
	public void warning(WarningItem warning) {
		mSessionProcessor.warning(warning);
	}

	/**
	 * Widens the observed time range. For timestamps 500, 300 and 800: the start goes 500 then 300
	 * and the live view is told each time, while the stop goes 500 then 800.
	 */
	private void findStartStopTime(long timestamp) {
		if (timestamp < mStartTime) {
			mSessionProcessor.getLive().setStartTime(timestamp);
			mStartTime = timestamp;
		}
		if (timestamp > mStopTime) {
			mStopTime = timestamp;
		}
	}

	@Override
	public void annotatePacket(ByteStreamer ar) throws IOException {
		mAnnotation.process(ar);
	}

	@Override
	public void cookieLabel(int cookie, String label) {
		mDatabasePass1.addCookie(cookie, label);
	}

	@Override
	public void coreLabel(int core, int cpuid, String label) {
		mDatabasePass1.addCore(core, cpuid, label);
	}

	@Override
	public void counter(int core, int cpuSwap, long timestamp, int key, long value) throws IOException {
		// Only counters at or after the crop start widen the time range, but every counter is
		// stored whatever its timestamp.
		if (timestamp >= mCropStart) {
			findStartStopTime(timestamp);
		}
		mDatabasePass1.addCounter(core, cpuSwap, timestamp, key, value);
	}

	private void eventStart(int source, int core, int cpuSwap, long timestamp, int cookie, int pid, int tid, int next)
			throws IOException {
		// Every caller already checks the crop start, so in practice only kept events widen the
		// range.
		findStartStopTime(timestamp);
		if (timestamp >= mCropStart) {
			mDatabasePass1.addEventStart(source, core, cpuSwap, timestamp, cookie, pid, tid, next);
		}
	}

	private void eventStop(int source, int core, int cpuSwap, long timestamp, int next) throws IOException {
		findStartStopTime(timestamp);
		if (timestamp >= mCropStart) {
			mDatabasePass1.addEventStop(source, core, cpuSwap, timestamp, next);
		}
	}

	private void eventFree(int source, int core, int cpuSwap, long timestamp, int tid) throws IOException {
		findStartStopTime(timestamp);
		if (timestamp >= mCropStart) {
			mDatabasePass1.addEventFree(source, core, cpuSwap, timestamp, tid);
		}
	}

	private void eventOverrun(int source, int core, int cpuSwap, long timestamp) throws IOException {
		findStartStopTime(timestamp);
		if (timestamp >= mCropStart) {
			mDatabasePass1.addEventOverrun(source, core, cpuSwap, timestamp);
		}
	}

	/**
	 * Renames do not affect the time range and are stored before any crop check. An earlier rename
	 * still names threads that appear later.
	 */
	private void eventRename(int source, int core, long timestamp, int tid, String rename) throws IOException {
		// rename threads always need to be processed even if from the earlier
		// time
		mDatabasePass1.addRename(source, core, timestamp, tid, rename);
	}

	@Override
	public void closeSample(String[] sources, int core, long timestamp, int app_cookie, boolean inKernel, int pid,
			int tid, TIntArrayList cookies, TLongArrayList sampleAddress) throws IOException {
		// data comes one at a time, this doesn't happen
		if (cookies.size() <= 0) {
			return;
		}

		// support old drivers, defaulting to single source
		if ((sources == null) || (sources.length <= 0)) {
			// When no sources are given, the sample is treated as coming from the single
			// Linux_HRTimer source.
			sources = new String[1];
			sources[0] = "Linux_HRTimer";
		}

		findStartStopTime(timestamp);
		if (timestamp >= mCropStart) {
			mDatabasePass1.addSample(sources, timestamp, core, pid, tid, app_cookie, inKernel, cookies, sampleAddress);
		}
	}

	@Override
	public void schedSwitch(int core, long timestamp, int cookie, int pid, int tid, int next) throws IOException {
		// Scheduler events use the core itself as the swap value.
		int cpuSwap = core;
		if (cookie == GatorProtocol.INVALID_COOKIE) {
			return;
		}

		if (timestamp >= mCropStart) {
			eventStart(GatorProtocol.EVENT_SOURCE_SCHED, core, cpuSwap, timestamp, cookie, pid, tid, next);
		}
	}

	@Override
	public void schedProcessFree(int core, long timestamp, int tid) throws IOException {
		if (timestamp >= mCropStart) {
			int cpuSwap = core;
			eventFree(GatorProtocol.EVENT_SOURCE_SCHED, core, cpuSwap, timestamp, tid);
		}
	}

	@Override
	public void schedOverrun(int core, long timestamp) throws IOException {
		if (timestamp >= mCropStart) {
			int cpuSwap = core;
			eventOverrun(GatorProtocol.EVENT_SOURCE_SCHED, core, cpuSwap, timestamp);
		}
	}

	@Override
	public void threadRename(int core, long timestamp, int tid, String rename) throws IOException {
		eventRename(GatorProtocol.EVENT_SOURCE_SCHED, core, timestamp, tid, rename);
	}

	@Override
	public void gpuStart(int eventSource, int core, int gpuCore, long timestamp, int pid, int tid)
			throws IOException {
		if (timestamp >= mCropStart) {
			// Sources outside 1 to 3 are dropped silently. Starts carry UNRESOLVED_COOKIE and a
			// next value of 0.
			if ((eventSource >= GatorProtocol.EVENT_SOURCE_GPU_VERTEX)
					&& (eventSource <= GatorProtocol.EVENT_SOURCE_GPU_COMPUTE)) {
				eventStart(eventSource, core, gpuCore, timestamp, GatorProtocol.UNRESOLVED_COOKIE, pid, tid, 0);
			}
		}
	}

	@Override
	public void gpuStop(int eventSource, int core, int gpuCore, long timestamp) throws IOException {
		if (timestamp >= mCropStart) {
			if ((eventSource >= GatorProtocol.EVENT_SOURCE_GPU_VERTEX)
					&& (eventSource <= GatorProtocol.EVENT_SOURCE_GPU_COMPUTE)) {
				eventStop(eventSource, core, gpuCore, timestamp, 0);
			}
		}
	}

	@Override
	public void wfiLeave(int core, int cpuSwap, long timestamp) throws IOException {
		if (timestamp >= mCropStart) {
			// WFI transitions go straight to pass 1 and do not widen the time range.
			mDatabasePass1.wfiLeave(core, cpuSwap, timestamp);
		}
	}

	@Override
	public void wfiEnter(int core, int cpuSwap, long timestamp) throws IOException {
		if (timestamp >= mCropStart) {
			mDatabasePass1.wfiEnter(core, cpuSwap, timestamp);
		}
	}
	
	@Override
	public void summary(long timestamp, long uptime, Map<String,String> summary) {
		// Summaries are stored unconditionally, with no crop check.
		mDatabasePass1.summary(timestamp, uptime, summary);
	}
}
