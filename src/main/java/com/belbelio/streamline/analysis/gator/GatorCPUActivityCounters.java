/*
 * Builds CPU activity data for a capture from its Linux_Scheduler events: a chart with a User and
 * a System series, and two per-core counters of the time spent running user or kernel threads.
 * User IDs are all UPIDs from the applications reader, minus the kernel thread IDs and the idle
 * thread ID. Both counters come from the same walk, done by eventsToCounter, which turns scheduler
 * events into per-core time deltas.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.database.ApplicationsReader;
import com.belbelio.streamline.analysis.database.CounterWriter;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.database.EventsChart;
import com.belbelio.streamline.analysis.database.EventsReader;
import com.belbelio.streamline.analysis.database.StateReader;
import com.belbelio.streamline.analysis.gator.database.Gatorbase;
import com.belbelio.streamline.analysis.model.CounterRecord;

import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.util.Arrays;

public class GatorCPUActivityCounters {

	/** CPU activity chart title and series names. */
	public static final String CPU_ACTIVITY_TITLE = "CPU Activity";
	public static final String CPU_ACTIVITY_USER = "User";
	public static final String CPU_ACTIVITY_SYSTEM = "System";
	
	/** Chart series descriptions. */
	public static final String CPU_ACTIVITY_USER_DESCRIPTION = "Linux User activity";
	public static final String CPU_ACTIVITY_SYSTEM_DESCRIPTION = "Linux System activity";
	
	public static final int CPU_ACTIVITY_USER_COLOR = 0x8000FF00;
	public static final int CPU_ACTIVITY_SYSTEM_COLOR = 0x80FF0000;
		
	public GatorCPUActivityCounters(final String input) throws IOException, InterruptedException {
		ApplicationsReader applications = null;
		EventsReader in = null;
		try {
			applications = Database.createApplicationsReader(input);
			in = Database.createEventsReader(input, "Linux_Scheduler");
			final int[] systemIDs = applications.getKernelThreadIDs().toArray();
			final int idleID = applications.getIdleThreadID();
			final TIntHashSet userIDs = new TIntHashSet(applications.getUPIDs());
			userIDs.removeAll(systemIDs);
			userIDs.remove(idleID);
	
			// The kernel IDs with the idle ID added at the end, passed as the ID list for the User
			// series.
			final int[] userExcludeIDs = Arrays.copyOf(systemIDs, systemIDs.length + 1);
			userExcludeIDs[systemIDs.length] = idleID;
			
			final int coreCount = in.getCoreCount();
			final String[] seriesNames = new String[] { CPU_ACTIVITY_USER, CPU_ACTIVITY_SYSTEM };
			final String[] seriesDescriptions = new String[] { CPU_ACTIVITY_USER_DESCRIPTION, CPU_ACTIVITY_SYSTEM_DESCRIPTION };
			final int[] seriesColors = new int[] { CPU_ACTIVITY_USER_COLOR, CPU_ACTIVITY_SYSTEM_COLOR };
			final boolean[] seriesEnabled = new boolean[] { true, false }; // only the user activity is enabled
			// The last argument gives one ID array per series, in the same order as seriesNames.
			final EventsChart chart = Database.createEventsChart(input, "Linux_Scheduler", coreCount, CPU_ACTIVITY_TITLE, seriesNames, seriesDescriptions, seriesColors, seriesEnabled, new int[][] { userExcludeIDs, systemIDs });
			chart.write();
			
			// Runs one full pass over the events for each counter, so the event stream is read
			// twice.
			eventsToCounter(input, "Linux_Scheduler", "Linux_Activity_User", CPU_ACTIVITY_USER, "microseconds", "Linux User time", userIDs.toArray());
			eventsToCounter(input, "Linux_Scheduler", "Linux_Activity_System", CPU_ACTIVITY_SYSTEM, "microseconds", "Linux System time", systemIDs);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Goes through the events and builds a stream of counter values with the
	 * time each core spent running the processes specified by ids.
	 */
	private void eventsToCounter(final String input, final String event, final String counter, final String title, final String name, final String description, final int[] ids) throws IOException, InterruptedException {
		// Readers and writer are opened inside try so that the finally closes whichever of them
		// was opened before a failure.
		EventsReader in = null;
		CounterWriter counterWriter = null;
		StateReader timeReader = null;
		try {
			in = Database.createEventsReader(input, event);
			counterWriter = Database.createCounterWriter(input, in.getCoreCount(), new CounterRecord(counter, title, name, description));
			timeReader = Gatorbase.createTimeReader(input);
			final long startTime = timeReader.getTimestamp(0L);
			final long stopTime = startTime + timeReader.getDuration();
			
			final TIntHashSet activity = new TIntHashSet(ids);
			final int coreCount = in.getCoreCount();
			final boolean[] isActive = new boolean[coreCount];
			final long[] lastTime = new long[coreCount];
			// Every core starts the counter at zero at the capture start, which is also its first
			// reference time.
			for (int i = 0; i < coreCount; i++) {
				counterWriter.write(i, startTime, 0L);
				lastTime[i] = startTime;
			}
			
			while (true) {
				// Checked once per pass so a long conversion can be cancelled. Thread.interrupted
				// also clears the flag before the exception is thrown.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				if (in.isEof()) {
					// Gives each core a last sample at the capture end, holding the time since its
					// last event if it was still running a tracked ID.
					for (int i = 0; i < isActive.length; i++) {
						counterWriter.write(i, stopTime, isActive[i] ? (stopTime - lastTime[i]) : 0L);
					}
					return;
				}
				
				final long timestamp = in.getTimestamp();
				final int core = in.getCore();
				final int id = in.getProcessID();
				// A core's time counts only while it runs a tracked ID. For example, if a tracked
				// ID starts on core 0 at 100 and the next core 0 event is at 250, a delta of 150
				// is written at 250.
				final long delta = isActive[core] ? (timestamp - lastTime[core]) : 0L;
				lastTime[core] = timestamp;
				counterWriter.write(core, timestamp, delta);
				
				// A start event marks the core active only for a tracked ID. Any other event that
				// is not a free event makes it inactive, while a free event leaves the state as it
				// was.
				if (in.isStart()) {
					isActive[core] = activity.contains(id);
				} else if (!in.isFree()) {
					isActive[core] = false;
				}
			}
		} finally {
			// Nested finally blocks make sure the events reader is closed even if closing the
			// counter writer throws.
			try {
				if (counterWriter != null) {
					counterWriter.close();
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}
}
