/*
 * Defines the on-disk layout of a capture database. Every store lives under the capture root +
 * "/gatorbase", split into annotate, applications, cookies, counters, events, rename, samples and
 * wfi folders. The create* factories pair each reader or writer with its folder, so callers pass
 * only the root and, where needed, a source name and core count. Also holds the shared names for
 * counter, event and sample sources, plus numeric source and cookie codes.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.database.StateReader;
import com.belbelio.streamline.analysis.model.CounterRecord;

import java.io.File;
import java.io.IOException;

public class Gatorbase
{

	/**
	 * Appended to the capture root. Every get*Path helper here except getCorePath builds on it.
	 */
	public static final String PATH = "/gatorbase";

	public static final String COUNTER_LINUX_SYSTEM = "Linux_Activity_System";
	public static final String COUNTER_LINUX_USER = "Linux_Activity_User";
	public static final String COUNTER_EPROBE_POWER = "Energy_Probe_Power";
	public static final String COUNTER_EPROBE_VOLTAGE = "Energy_Probe_Voltage";
	public static final String COUNTER_EPROBE_CURRENT = "Energy_Probe_Current";

	/**
	 * Event source names are used directly as folder names under events/ and rename/.
	 */
	public static final String EVENTS_LINUX_SCHEDULER = "Linux_Scheduler";
	public static final String EVENTS_GPU_VERTEX = "GPU_Vertex";
	public static final String EVENTS_GPU_FRAGMENT = "GPU_Fragment";
	public static final String EVENTS_GPU_COMPUTE = "GPU_Compute";

	public static final String SAMPLES_LINUX_HRTIMER = "Linux_HRTimer";

	protected static final int CORE_LIMIT = 1024;
	/**
	 * Codes 0-3 match the slot numbers GatorbasePass1 uses in its events array: 0 for the
	 * scheduler writer made at start, and 1-3 for the GPU vertex, fragment and compute writers.
	 */
	protected static final int SOURCE_CPU = 0;
	protected static final int SOURCE_GPU_VERTEX = 1;
	protected static final int SOURCE_GPU_FRAGMENT = 2;
	protected static final int SOURCE_GPU_COMPUTE = 3;

	public static final int COOKIE_IDLE = 0;
	public static final int COOKIE_KERNEL = -1;
	public static final int COOKIE_UNRESOLVED = -2;

	protected static String getPath(String path)
	{
		return path + PATH;
	}

	protected static String getAnnotatePath(String path)
	{
		return getPath(path) + "/annotate";
	}

	protected static String getApplicationsPath(String path)
	{
		return getPath(path) + "/applications";
	}

	protected static String getCookiesPath(String path)
	{
		return getPath(path) + "/cookies";
	}

	protected static String getCountersPath(String path)
	{
		return getPath(path) + "/counters";
	}

	/**
	 * Example: getEventsPath("/tmp/cap", "Linux_Scheduler") gives
	 * "/tmp/cap/gatorbase/events/Linux_Scheduler". The source is appended as is, so it must be
	 * valid as a folder name.
	 */
	protected static String getEventsPath(String path, String source)
	{
		return getPath(path) + "/events/" + source;
	}

	protected static String getRenamePath(String path, String source)
	{
		return getPath(path) + "/rename/" + source;
	}

	protected static String getSamplesPath(String path, String source)
	{
		return getPath(path) + "/samples/" + source;
	}

	protected static String getWfiPath(String path)
	{
		return getPath(path) + "/wfi";
	}

	/**
	 * Unlike the helpers above, this adds no gatorbase prefix. For example, getCorePath("/a", 3)
	 * is "/a/core3", the same suffix EventsWriter builds for its per-core outputs.
	 */
	protected static String getCorePath(String path, int core)
	{
		return path + String.format("/core%d", new Object[]{Integer.valueOf(core)});
	}

	public static AnnotateReader createAnnotateReader(String path) throws IOException
	{
		return new AnnotateReader(Gatorbase.getAnnotatePath(path));
	}

	public static AnnotateWriter createAnnotateWriter(String path, int coreCount) throws IOException
	{
		return new AnnotateWriter(Gatorbase.getAnnotatePath(path), coreCount);
	}

	public static CounterReader createCounterReader(String path, String counter) throws IOException
	{
		return new CounterReader(Gatorbase.getCountersPath(path) + "/" + counter);
	}

	/**
	 * The name from counter.getCounter() picks the subfolder, so two records with the same name
	 * map to the same path.
	 */
	public static CounterWriter createCounterWriter(String path, int coreCount, CounterRecord counter) throws IOException
	{
		return CounterWriter.getCounterWriter(Gatorbase.getCountersPath(path) + "/" + counter.getCounter(), coreCount, counter);
	}

	public static EventsReader createEventsReader(String path, String source) throws IOException
	{
		return new EventsReader(Gatorbase.getEventsPath(path, source));
	}

	public static EventsWriter createEventsWriter(String path, String source, int coreCount, String title) throws IOException
	{
		return new EventsWriter(Gatorbase.getEventsPath(path, source), coreCount, title);
	}

	public static RenameReader createRenameReader(String path, String source) throws IOException
	{
		return new RenameReader(Gatorbase.getRenamePath(path, source));
	}

	public static RenameWriter createRenameWriter(String path, String source, int coreCount) throws IOException
	{
		return new RenameWriter(Gatorbase.getRenamePath(path, source), coreCount);
	}

	/**
	 * Only tests whether the samples folder exists, so a caller can check before calling
	 * createSamplesReader.
	 */
	public static boolean hasSamples(String path, String source)
	{
		File file = new File(Gatorbase.getSamplesPath(path, source));
		return file.exists();
	}

	public static SamplesReader createSamplesReader(String path, String source) throws IOException
	{
		return new SamplesReader(Gatorbase.getSamplesPath(path, source));
	}

	public static SamplesWriter createSamplesWriter(String path, String source, int coreCount) throws IOException
	{
		return new SamplesWriter(Gatorbase.getSamplesPath(path, source), coreCount);
	}

	/**
	 * Uses Database.getPath(path) rather than getPath, so the location of this store is set by
	 * Database, not by this layout.
	 */
	public static StateReader createTimeReader(String path) throws IOException
	{
		return new StateReader(Database.getPath(path));
	}

	public static WfiReader createWfiReader(String path) throws IOException
	{
		return new WfiReader(Gatorbase.getWfiPath(path));
	}

	public static WfiWriter createWfiWriter(String path, int coreCount) throws IOException
	{
		return new WfiWriter(Gatorbase.getWfiPath(path), coreCount);
	}
}
