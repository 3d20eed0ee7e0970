/*
 * Acts as the first pass over a capture. It takes decoded protocol callbacks (annotations,
 * cookies, cores, counters, trace events, samples, renames, WFI and summary) and streams each one
 * into its gatorbase store. Cores, queued channel and group annotations, and the summary are kept
 * in memory instead. The constructor wipes and recreates the gatorbase folder and opens the fixed
 * writers, while GPU event and sample writers open on first use. close(start, stop) must be called
 * when the stream ends: it records the time range, reports usage counts and closes every writer,
 * after which getGatorbasePass2 hands the collected state on.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.analysis.database.CookiesWriter;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.gator.AnnotateProtocolInterface;
import com.belbelio.streamline.analysis.model.CoreRecord;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.analysis.model.SummaryRecord;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.gatekeeper.Gatekeeper;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;
import gnu.trove.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class GatorbasePass1 implements AnnotateProtocolInterface
{
	private String mInput;
	private int mCoreCount;

	private AnnotateWriter mAnnotate;
	private CounterWriter[] mCounters;
	/**
	 * Maps a counter key to its slot in mCounters. Only counters that are neither ignored nor
	 * derived get an entry.
	 */
	private TIntIntHashMap mCounterSelect;
	/**
	 * Slot 0 holds the scheduler writer. Slots 1-3 hold the GPU vertex, fragment and compute
	 * writers once checkTraceEvent opens them.
	 */
	private EventsWriter[] mEvents;
	private RenameWriter[] mRename;
	private Map<String, SamplesWriter> mSamples;
	private WfiWriter mWFI;
	private CookiesWriter mCookies;

	private long mStartTime;
	private long mStopTime;

	private TIntObjectHashMap<CoreRecord> mCores;
	private AnnotationActions mAnnotations;

	private SessionProcessor mSessionProcessor;
	private String mName;
	private String mEBSCounter;
	private final Gatekeeper mGatekeeper;

	private SummaryRecord mSummary;

	public GatorbasePass1(String input, String name, String ebsCounter, int core_count, List<CounterRecord> counter_count, SessionProcessor sessionProcessor, Gatekeeper gatekeeper) throws IOException
	{
		this.mInput = input;
		this.mSessionProcessor = sessionProcessor;
		this.mName = name;
		this.mEBSCounter = ebsCounter;
		this.mCoreCount = core_count;
		// These start values remain until close(start, stop) sets the real range.
		this.mStartTime = Long.MAX_VALUE;
		this.mStopTime = 0L;
		this.mGatekeeper = gatekeeper;

		// Any existing gatorbase contents are deleted before the writers are opened.
		FileUtils.deleteDirectory(Gatorbase.getPath(this.mInput));
		new File(Gatorbase.getPath(this.mInput)).mkdirs();
		new File(Gatorbase.getPath(this.mInput)).mkdirs();
		try
		{
			int count = counter_count.size();
			this.mCounters = new CounterWriter[count];
			this.mCounterSelect = new TIntIntHashMap();
			int index = 0;
			// index advances for every counter, so skipped counters leave null slots. Example: for
			// [A ignored, B, C derived, D], the array has 4 slots, B sits in slot 1 and D in slot
			// 3, and mCounterSelect is {B→1, D→3}.
			for (CounterRecord counter : counter_count) {
				if ((!counter.ignore()) && (!counter.isDerived()))
				{
					this.mCounterSelect.put(counter.getKey(), index);
					this.mCounters[index] = Gatorbase.createCounterWriter(input, this.mCoreCount, counter);
				}
				index++;
			}
			this.mCookies = Database.createCookiesWriter(input);

			this.mAnnotate = Gatorbase.createAnnotateWriter(this.mInput, this.mCoreCount);
			this.mRename = new RenameWriter[1];
			this.mRename[0] = Gatorbase.createRenameWriter(this.mInput, "Linux_Scheduler", this.mCoreCount);
			this.mEvents = new EventsWriter[1];
			this.mEvents[0] = Gatorbase.createEventsWriter(this.mInput, "Linux_Scheduler", this.mCoreCount, "CPU Activity");
			this.mSamples = new HashMap();
			this.mWFI = Gatorbase.createWfiWriter(this.mInput, this.mCoreCount);

			this.mCores = new TIntObjectHashMap();
			this.mAnnotations = new AnnotationActions();
		}
		catch (IOException ex)
		{
			// Closes whatever was opened before the failure, then rethrows the original error.
			close();
			throw ex;
		}
	}

	/**
	 * Tries to close every writer even after one fails, keeping only the first failure and
	 * rethrowing it at the end. Each field is nulled, so a second call does nothing.
	 */
	private void close() throws IOException
	{
		Exception error = null;
		if (this.mAnnotate != null)
		{
			try { this.mAnnotate.close(); } catch (Exception e) { if (error == null) error = e; }
			this.mAnnotate = null;
		}
		if (this.mCookies != null)
		{
			try { this.mCookies.close(); } catch (Exception e) { if (error == null) error = e; }
			this.mCookies = null;
		}
		if (this.mCounters != null)
		{
			for (CounterWriter counter : this.mCounters) {
				if (counter != null) {
					try { counter.close(); } catch (Exception e) { if (error == null) error = e; }
				}
			}
			this.mCounters = null;
		}
		if (this.mEvents != null)
		{
			for (EventsWriter event : this.mEvents) {
				if (event != null) {
					try { event.close(); } catch (Exception e) { if (error == null) error = e; }
				}
			}
			this.mEvents = null;
		}
		if (this.mRename != null)
		{
			for (RenameWriter rename : this.mRename) {
				if (rename != null) {
					try { rename.close(); } catch (Exception e) { if (error == null) error = e; }
				}
			}
			this.mRename = null;
		}
		if (this.mSamples != null)
		{
			for (String key : this.mSamples.keySet())
			{
				SamplesWriter sample = this.mSamples.get(key);
				if (sample != null) {
					try { sample.close(); } catch (Exception e) { if (error == null) error = e; }
				}
			}
			this.mSamples = null;
		}
		if (this.mWFI != null)
		{
			try { this.mWFI.close(); } catch (Exception e) { if (error == null) error = e; }
			this.mWFI = null;
		}
		if (error instanceof RuntimeException) throw (RuntimeException)error;
		if (error != null) throw (IOException)error;
	}

	public void close(long start, long stop) throws IOException
	{
		// The times must be set before addAnalytics computes the duration. addAnalytics must also
		// run before close, because close nulls mCounters, which addAnalytics reads.
		this.mStartTime = start;
		this.mStopTime = stop;
		addAnalytics();
		close();
	}

	/**
	 * Strips a trailing "_cnt" plus digits, or "_ccnt", so per-register counters fold into their
	 * base name.
	 */
	private static Pattern mCounterPattern = Pattern.compile("(_cnt[0-9]+|_ccnt)$");
	private static Set<String> mStockCounters = new HashSet(Arrays.asList(new String[]{"ARM_ARM11", "ARM_ARM11MPCore", "ARM_Cortex-A15", "ARM_Cortex-A5", "ARM_Cortex-A53", "ARM_Cortex-A57", "ARM_Cortex-A7", "ARM_Cortex-A8", "ARM_Cortex-A9", "Krait", "L2C-310", "Linux_block_rq_rd", "Linux_block_rq_wr", "Linux_cpu_wait_contention", "Linux_cpu_wait_io", "Linux_irq_irq", "Linux_irq_softirq", "Linux_meminfo_bufferram", "Linux_meminfo_memfree", "Linux_meminfo_memused", "Linux_net_rx", "Linux_net_tx", "Linux_power_cpu_freq", "Linux_power_cpu_idle", "Linux_sched_switch", "Scorpion", "ScorpionMP", "cci-400"}));

	private void addAnalytics()
	{
		// This is (stop - start) divided by 1000000. It is added to the running sum and offered to
		// the running maximum.
		long duration = (this.mStopTime - this.mStartTime) / 1000000L;

		AnalyticsCollector.addToCount("streamline", "capture_count", 1L);
		AnalyticsCollector.addToCount("streamline", "capture_duration_sum", duration);
		AnalyticsCollector.setCountIfLarger("streamline", "capture_duration_max", duration);

		if (this.mEBSCounter != null) {
			AnalyticsCollector.addToCount("streamline", "capture_ebs", 1L);
		}
		if ((this.mSummary != null) && (this.mSummary.getAttributes() != null) && (this.mSummary.getAttributes().containsKey("iks"))) {
			AnalyticsCollector.addToCount("streamline", "capture_iks", 1L);
		}
		if (this.mCounters != null) {
			for (CounterWriter counter : this.mCounters) {
				if (counter != null)
				{
					CounterRecord counterRecord = counter.getCounter();
					if (counterRecord != null)
					{
						String counterName = counterRecord.getCounter();
						if (counterName != null)
						{
							// Example: "ARM_Cortex-A9_cnt2" becomes "ARM_Cortex-A9", which is a
							// stock name; removing '-' then gives the key
							// "capture_counter_ARM_CortexA9_" plus the event. A name outside the
							// stock set and without the ARM_Mali- or hwmon_ prefix is reported as
							// "proprietary".
							counterName = mCounterPattern.matcher(counterName).replaceFirst("");
							if ((!counterName.startsWith("ARM_Mali-")) && (!counterName.startsWith("hwmon_")) && (!mStockCounters.contains(counterName))) {
								counterName = "proprietary";
							}
							counterName = counterName.replaceAll("[^A-Za-z0-9_]", "");

							AnalyticsCollector.addToCount("streamline", "capture_counter_" + counterName + "_" + counterRecord.getEvent(), 1L);
						}
					}
				}
			}
		}
		// The key embeds the configured core count, for example "capture_cores_4".
		AnalyticsCollector.addToCount("streamline", "capture_cores_" + this.mCoreCount, 1L);

		if (this.mCores != null)
		{
			TIntObjectIterator<CoreRecord> itr = this.mCores.iterator();
			// Cores that share a label count as one cluster, so the key reflects the number of
			// distinct labels.
			Set<String> clusters = new HashSet();
			while (itr.hasNext())
			{
				itr.advance();
				CoreRecord core = itr.value();
				clusters.add(core.getLabel());
			}
			AnalyticsCollector.addToCount("streamline", "capture_clusters_" + clusters.size(), 1L);
		}
	}

	public long getStopTime()
	{
		return this.mStopTime;
	}

	/**
	 * Passes the times set by close(start, stop). If this is called before that, start is still
	 * Long.MAX_VALUE and stop is 0.
	 */
	public GatorbasePass2 getGatorbasePass2() throws IOException
	{
		return new GatorbasePass2(this.mInput, this.mName, this.mEBSCounter, this.mCoreCount, this.mStartTime, this.mStopTime, this.mCores, this.mAnnotations, this.mSummary, this.mSessionProcessor, this.mGatekeeper);
	}

	public void addAnnotation(long timestamp, int color, int cpu, String name, int nameColor, boolean stackFlag, byte[] extra, int displayType) throws IOException
	{
		this.mAnnotate.write(timestamp, color, cpu, name, nameColor, stackFlag, extra, displayType);
	}

	public void addAnnotationError(long timestamp, int color, int cpu, String error) throws IOException
	{
		this.mAnnotate.error(timestamp, color, cpu, error);
	}

	public void addCookie(int cookie, String path)
	{
		this.mCookies.add(cookie, path);
	}

	public void addCore(int cpuid, int midr, String type)
	{
		this.mCores.put(cpuid, new CoreRecord(midr, type));
	}

	public void addCounter(int core, int source, long time, int key, long value) throws IOException
	{
		// Keys with no entry (ignored, derived or unknown counters) are dropped without error. An
		// ArrayIndexOutOfBoundsException from the write is swallowed too.
		if (this.mCounterSelect.containsKey(key)) {
			try
			{
				int id = this.mCounterSelect.get(key);
				this.mCounters[id].write(core, time, value, source);
			}
			catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
		}
	}

	/**
	 * Opens the GPU writer for event 1, 2 or 3 on first use, growing mEvents to fit. Other event
	 * numbers get no writer, so the caller's array access fails inside its try and the event is
	 * dropped. Example: with only slot 0 filled and event 3, the array grows to 4, slot 3 is
	 * opened, and slots 1 and 2 stay null.
	 */
	public void checkTraceEvent(int event) throws IOException
	{
		if ((event < this.mEvents.length) && (this.mEvents[event] != null)) {
			return;
		}
		if ((event > 3) || (event < 1)) {
			return;
		}
		int count = event + 1;
		if (this.mEvents.length > count) {
			count = this.mEvents.length;
		}
		EventsWriter[] events = new EventsWriter[count];

		System.arraycopy(this.mEvents, 0, events, 0, this.mEvents.length);
		switch (event)
		{
		case 1:
			// GPU writers start with one core output, and EventsWriter opens more if a higher
			// source number arrives.
			events[event] = Gatorbase.createEventsWriter(this.mInput, "GPU_Vertex", 1, "GPU Vertex Activity");
			break;
		case 2:
			events[event] = Gatorbase.createEventsWriter(this.mInput, "GPU_Fragment", 1, "GPU Fragment Activity");
			break;
		case 3:
			events[event] = Gatorbase.createEventsWriter(this.mInput, "GPU_Compute", 1, "GPU Compute Activity");
		}
		this.mEvents = events;
	}

	public void addEventStart(int event, int source, int core, long timestamp, int tgid, int pid, int tid, int state) throws IOException
	{
		try
		{
			checkTraceEvent(event);
			// The source argument selects the EventsWriter core output, core goes into the
			// sourceCore column, and tgid goes into appCookie. The other event methods below map
			// their arguments the same way.
			this.mEvents[event].writeStart(source, timestamp, pid, tid, state, core, tgid);
		}
		catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
	}

	public void addEventStop(int event, int source, int core, long timestamp, int state) throws IOException
	{
		try
		{
			checkTraceEvent(event);
			this.mEvents[event].writeStop(source, timestamp, state, core);
		}
		catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
	}

	public void addEventFree(int event, int source, int core, long timestamp, int tid) throws IOException
	{
		try
		{
			checkTraceEvent(event);
			this.mEvents[event].writeFree(source, timestamp, tid, core);
		}
		catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
	}

	public void addEventOverrun(int event, int source, int core, long timestamp) throws IOException
	{
		try
		{
			checkTraceEvent(event);
			this.mEvents[event].writeOverrun(source, timestamp, core);
		}
		catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
	}

	public void addSample(String[] collection, long timestamp, int cpu, int pid, int tid, int tgid, boolean hasTgid, TIntArrayList cookies, TLongArrayList addresses) throws IOException
	{
		if (collection == null) {
			return;
		}
		// Each collection name gets one SamplesWriter, opened on its first sample, and this sample
		// is written to every named collection.
		for (String key : collection)
		{
			if (!this.mSamples.containsKey(key)) {
				this.mSamples.put(key, Gatorbase.createSamplesWriter(this.mInput, key, this.mCoreCount));
			}
			this.mSamples.get(key).write(cpu, timestamp, tgid, hasTgid, pid, tid, cookies, addresses);
		}
	}

	public void addRename(int event, int source, long timestamp, int tid, String name) throws IOException
	{
		// The rename array has one slot, holding the scheduler writer, so only event 0 has a
		// writer.
		this.mRename[event].write(source, timestamp, tid, name);
	}

	public void nameChannel(long timestamp, int tgid, int tid, String name)
	{
		this.mAnnotations.queueChannelName(timestamp, tgid, tid, name);
	}

	public void linkChannel(long startTime, int tgid, int tid, int parentTid)
	{
		this.mAnnotations.queueLink(startTime, tgid, tid, parentTid);
	}

	public void nameGroup(long timestamp, int tgid, int gid, String name)
	{
		this.mAnnotations.queueGroupName(timestamp, tgid, gid, name);
	}

	public void wfiLeave(int source, int core, long timestamp) throws IOException
	{
		// WfiWriter takes source first, then timestamp, then core.
		this.mWFI.leave(source, timestamp, core);
	}

	public void wfiEnter(int source, int core, long timestamp) throws IOException
	{
		this.mWFI.enter(source, timestamp, core);
	}

	public void summary(long syncTime, long timestamp, Map<String, String> attributes)
	{
		// Each call replaces the stored record. addAnalytics reads it to check for an "iks"
		// attribute, and it is handed on to pass 2.
		this.mSummary = new SummaryRecord(syncTime, timestamp, attributes);
	}
}
