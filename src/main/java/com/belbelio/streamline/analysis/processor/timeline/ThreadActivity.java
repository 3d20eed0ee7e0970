/*
 * Turns a stream of thread scheduling events into activity counter files and, where the chart
 * allows source filtering, heatmap data, at every configured time scale. The constructor fixes the
 * output directory layout and ends by calling start(). process() then writes the chart to each
 * heatmap directory and a counter record to each counter directory. It builds one
 * ThreadActivityEntry per time scale and sends each free, switch and stop event to all entries.
 * Time moves forward in densest-bin steps through addTime, which flushes an entry whenever it
 * reports a full bin, and each counter directory finally gets a sorted limits.bin.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.database.EventsChart;
import com.belbelio.streamline.analysis.database.api.IAnalysisReaderFactoryV2;
import com.belbelio.streamline.analysis.database.api.activity.IAnalysisActivityReader;
import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.model.CounterRecordUtils;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.analysis.session.SessionSettings;
import com.belbelio.streamline.common.model.chart.SeriesAliasUtils;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CounterRecordFile;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.OptionalUtils;

import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ThreadActivity extends AnalysisBase {

	/**
	 * Keeps the cluster-by-activity shape of the input and points each directory at its
	 * "average_<scale>.bin" file, so scale 4 gives ".../average_4.bin" in every counter directory.
	 */
	private static @NonNull File @NonNull [] @NonNull [] makeCounterDataPaths(
			@NonNull File @NonNull [] @NonNull [] counterPathsByClusterByActivity, int scale) {
		return ArrayUtils.create(File[][]::new, counterPathsByClusterByActivity.length, clusterIndex -> {
			final File[] counterPathsByActivity = counterPathsByClusterByActivity[clusterIndex];
			return ArrayUtils.create(File[]::new, counterPathsByActivity.length, activityIndex -> {
				final File counterPath = counterPathsByActivity[activityIndex];
				return new File(counterPath, String.format("average_%d.bin", scale));
			});
		});
	}

	/**
	 * One "data_<scale>.bin" per heatmap directory, in the same order as the input array; an empty
	 * input gives an empty result.
	 */
	private static @NonNull File @NonNull [] makeHeatmapDataPaths(@NonNull File @NonNull [] heatmapPaths, int scale) {
		return ArrayUtils.create(File[]::new, heatmapPaths.length,
				index -> new File(heatmapPaths[index], String.format("data_%d.bin", scale)));
	}

	/**
	 * The entry is normalized before it is written, so its output always reflects normalized
	 * values.
	 */
	private static void output(@NonNull ThreadActivityEntry entry) throws IOException {
		entry.normalize();
		entry.output();
	}

	/**
	 * Rows are clusters (just one unless CPU activity is split by cluster) and columns are the
	 * chart's activity names; process() and the limits pass both walk this layout.
	 */
	private final @NonNull File @NonNull [] @NonNull [] counterPathsByClusterByActivity;
	private final int clusterCount;
	private final @NonNull EventsChart mChartFile;
	private final @NonNull File @NonNull [] mHeatmapPathsByActivity;
	/**
	 * Holds one entry per time scale, in mTimeScale order; every event and time step goes to each
	 * of them, and close() empties the list.
	 */
	private final @NonNull List<@NonNull ThreadActivityEntry> mEntries = new ArrayList<>();
	private final @NonNull ToIntFunction<@NonNull ProcessingElementReference> mPeReferenceToClusterNumber;
	private final @NonNull ICaptureDetails mCaptureDetails;
	private final @NonNull List<CounterRecord> mCounterRecordsList;
	private final long mDuration;
	private final long mTimebase;
	private final int[] mTicksPerScale;
	private final int[] mTimeScale;
	private final @NonNull IUniqueIds mUniqueIds;
	private final IAnalysisReaderFactoryV2.@NonNull IAnalysisReaderActivityStream activityStream;
	private final boolean splitCpuByCluster;
	/**
	 * End of the time already handed to the entries; addTime only moves it forward.
	 */
	private long mLastTime;
	private final boolean generateHeatMapData;

	public ThreadActivity(@NonNull SessionSettings settings, @NonNull SessionProcessor sp, int clusterCount,
			@NonNull ToIntFunction<@NonNull ProcessingElementReference> peReferenceToClusterNumber,
			@NonNull ICaptureDetails captureDetails,
			IAnalysisReaderFactoryV2.@NonNull IAnalysisReaderActivityStream activityStream) {
		super(sp);
		this.activityStream = activityStream;
		this.clusterCount = clusterCount;
		mUniqueIds = NullChecking.neverNull(sp.getUniqueIds());
		mPeReferenceToClusterNumber = peReferenceToClusterNumber;
		mCounterRecordsList = captureDetails.getCounterList();
		mCaptureDetails = captureDetails;

		progress(0);

		mChartFile = activityStream.getEventsChart();
		// Heatmap data is produced only when the chart is source-filterable; otherwise the heatmap
		// path array stays empty and process() skips heatmap work.
		generateHeatMapData = mChartFile.isSourceFilterable();

		assert (mChartFile.isProc() || !activityStream.isSchedulerTrace());

		mTimebase = settings.getNanosecondsPerDensestBin();
		mTicksPerScale = settings.getTicksPerScale();
		mTimeScale = settings.getTimeScale();
		mDuration = settings.getDurationInNanosecs();
		// cpuSplitByCluster reads clusterCount and mCaptureDetails, so both must be assigned above
		// this line.
		splitCpuByCluster = activityStream.isSchedulerTrace() ? cpuSplitByCluster() : false;

		final String[] activityNames = mChartFile.getNames();
		final int numClusters = splitCpuByCluster ? clusterCount : 1;
		assert (activityNames.length == 2 || !activityStream.isSchedulerTrace());

		// Example: a scheduler trace split over 3 clusters with 2 activity names gives 3x2 counter
		// directories, each with its own cluster-aware alias.
		counterPathsByClusterByActivity = new File[numClusters][activityNames.length];
		for (int clusterIndex = 0; clusterIndex < numClusters; ++clusterIndex) {
			for (int activityIndex = 0; activityIndex < activityNames.length; ++activityIndex) {
				final String alias = createAlias(mChartFile.getTitle(), activityNames[activityIndex], clusterIndex);
				counterPathsByClusterByActivity[clusterIndex][activityIndex] = new File(settings.getOutputPathCounters(), alias);
			}
		}

		if (generateHeatMapData) {
			if (!activityStream.isSchedulerTrace()) {
				mHeatmapPathsByActivity = new File[activityNames.length];
				for (int activityIndex = 0; activityIndex < activityNames.length; ++activityIndex) {
					// With a single activity the directory is named after the chart title alone;
					// otherwise each activity gets "title - name".
					final String name = (activityNames.length == 1) ? mChartFile.getTitle() :
							String.format("%s - %s", mChartFile.getTitle(), activityNames[activityIndex]);
					mHeatmapPathsByActivity[activityIndex] = new File(settings.getOutputPathFocus(), name);
				}
			}
			else {
				// Scheduler traces always get a single heatmap directory named after the chart
				// title, whatever the number of activities.
				mHeatmapPathsByActivity = new File[1];
				mHeatmapPathsByActivity[0] = new File(settings.getOutputPathFocus(), mChartFile.getTitle());
			}
		}
		else {
			mHeatmapPathsByActivity = new File[0];
		}

		setName(String.format("Trace[%s]", activityStream.getStreamName()), settings.getInputPath(),
				settings.getOutputPath());
		setPriorityLower();
		// Called only after every final field is set, since processing reads them all.
		start();
	}

	/**
	 * Every entry is always closed in the finally block, even when flushing or writing it fails;
	 * errors are reported through error() so the loop goes on to the next entry.
	 */
	@Override
	public void close() {
		for (ThreadActivityEntry entry : mEntries) {
			try {
				// Only the first pass moves time forward, up to mDuration; later passes find
				// mLastTime already there and do nothing.
				addTime(mDuration);
				output(entry);
			}
			catch (IOException e) {
				error(e);
			}
			finally {
				try {
					entry.close();
				}
				catch (IOException e) {
					error(e);
				}
			}
		}
		mEntries.clear();
	}

	@Override
	protected void process() {
		try {

			if (generateHeatMapData) {
				for (File path : mHeatmapPathsByActivity) {
					CommonFileUtils.makeDirectory(path);
					EventsChart.write(mChartFile, path);
				}
			}

			final boolean procCounter = mChartFile.isProc();

			try (final IAnalysisActivityReader<ProcessingElementReference> eventsReader = activityStream
					.createReader()) {
				@NonNull final List<@NonNull ProcessingElementReference> channels = eventsReader.getChannels();
				final int channelCount = channels.size();
				// Maps a reader channel index to its cluster number through that channel's
				// processing element reference; indexes outside the channel list break the
				// assertion.
				@NonNull final IntUnaryOperator channelToClusterMapper = channelNumber -> {
					assert (channelNumber >= 0 && channelNumber < channelCount);
					@NonNull final ProcessingElementReference peReference = channels.get(channelNumber);
					return mPeReferenceToClusterNumber.applyAsInt(peReference);
				};

				for (int clusterIndex = 0; clusterIndex < counterPathsByClusterByActivity.length; ++clusterIndex) {
					final File[] counterPathsByActivity = counterPathsByClusterByActivity[clusterIndex];
					for (int activityIndex = 0; activityIndex < counterPathsByActivity.length; ++activityIndex) {
						final File counterPath = counterPathsByActivity[activityIndex];
						CommonFileUtils.makeDirectory(counterPath);
						// A null cluster index tells the record builder that counters are not
						// split by cluster.
						createCounterRecord(counterPath, channelCount, activityIndex, splitCpuByCluster ? clusterIndex : null);
					}
				}

				// Entries are created only after the counter records exist, one per scale, pairing
				// mTicksPerScale[s] with mTimeScale[s].
				for (int s = 0; s < mTimeScale.length; ++s) {
					File[] heatmapPaths = new File[0];
					if (generateHeatMapData) {
						final int scale = mTimeScale[s];
						heatmapPaths = makeHeatmapDataPaths(mHeatmapPathsByActivity, scale);
					}
					final File[][] counterPaths = makeCounterDataPaths(counterPathsByClusterByActivity, mTimeScale[s]);
					final ThreadActivityEntry entry = new ThreadActivityEntry(activityStream.isSchedulerTrace(),
							splitCpuByCluster,
							procCounter, mUniqueIds, channelCount, heatmapPaths, mTicksPerScale[s],
							counterPaths, channelToClusterMapper, generateHeatMapData);
					mEntries.add(entry);
				}

				// Reading stops when the thread is interrupted, the reader returns null, or an
				// event lies beyond the session duration.
				while (!isInterrupted()) {
					@Nullable final IAnalysisActivityReader.IValue<ProcessingElementReference> eventValue = eventsReader
							.read();
					if (eventValue == null) {
						break;
					}
					final long time = eventValue.getTimestamp();
					progress((int) (100 * (time) / mDuration));
					if (time > mDuration) {
						break;
					}

					final int channelIndex = eventValue.getChannelIndex();
					assert (channelIndex >= 0);

					// Each callback uses the event's own timestamp captured above, not the
					// timestamp argument, so every entry sees the same time.
					eventValue.accept(new IAnalysisActivityReader.IValueVisitor<ProcessingElementReference>() {

						public boolean free(long taskHandle, int utid) throws IOException {
							threadFree(time, OptionalInt.of(utid));
							return false;
						}

						@Override
						public boolean swtch(@NonNull ProcessingElementReference channel, long timestamp,
								@Nullable Integer utid, int state, int reason) throws IOException {
							threadSwitch(time, channelIndex, state, reason, OptionalUtils.ofInteger(utid));
							return false;
						}

						@Override
						public boolean stop(@NonNull ProcessingElementReference channel, long timestamp, int reason)
								throws IOException {
							threadStop(time, channelIndex, reason);
							return false;
						}
					});

				}
			}

			// Flushes the remaining bins up to the session end before limits are collected.
			addTime(mDuration);

			for (int clusterIndex = 0; clusterIndex < counterPathsByClusterByActivity.length; ++clusterIndex) {
				final File[] counterPathsByActivity = counterPathsByClusterByActivity[clusterIndex];
				for (int activityIndex = 0; activityIndex < counterPathsByActivity.length; ++activityIndex) {
					final File counterPath = counterPathsByActivity[activityIndex];
					// Collects limit indices from every scale's entry for this cluster and
					// activity, removes duplicates through the set, and writes them in ascending
					// order as little-endian longs.
					try (LittleEndianDataOutputStream limitFile = new LittleEndianDataOutputStream(new File(counterPath, "limits.bin"))) {

						final TLongHashSet limitSet = new TLongHashSet();
						for (ThreadActivityEntry entry : mEntries) {
							entry.addLimitIndices(limitSet, clusterIndex, activityIndex);
						}

						long @NonNull [] limits = limitSet.toArray();
						Arrays.sort(limits);
						for (long limit : limits) {
							limitFile.writeLELong(limit);
						}
					}
				}
			}
		}
		catch (Exception e) {
			error(e);
		}
		finally {
			progress(100);
		}
	}

	/**
	 * A free without a thread id still moves time forward but is not passed to any entry.
	 */
	protected final void threadFree(long time, @NonNull OptionalInt utid) throws IOException {
		addTime(time);

		utid.ifPresent(x -> {
			for (ThreadActivityEntry entry : mEntries) {
				entry.threadFree(time, x);
			}
		});
	}

	protected final void threadStop(long time, int core, int reason) throws IOException {
		addTime(time);
		for (ThreadActivityEntry entry : mEntries) {
			entry.threadStop(core, reason);
		}
	}

	protected final void threadSwitch(long time, int core, int state, int reason, @NonNull OptionalInt utid)
			throws IOException {
		addTime(time);

		for (ThreadActivityEntry entry : mEntries) {
			entry.threadSwitch(time, core, state, reason, utid);
		}
	}

	/**
	 * Splits the gap into steps that end on densest-bin boundaries, then hands over the remainder.
	 * Example: timebase 100, mLastTime 150, time 420 gives deltas 50, 100, 100 with boundary
	 * processing at 200, 300 and 400, then 20 with mLastTime at 420. A time at or before mLastTime
	 * is ignored.
	 */
	private void addTime(long time) throws IOException {
		if (mLastTime < time) {

			// Bin indices come from integer division, so a time inside the current bin gives tick
			// equal to lastTick and skips the loop.
			int tick = (int) (time / mTimebase);
			int lastTick = (int) (mLastTime / mTimebase);

			while (lastTick < tick && !isInterrupted()) {
				++lastTick;
				long timepoint = lastTick * mTimebase;
				long delta = timepoint - mLastTime;
				mLastTime = timepoint;

				for (ThreadActivityEntry entry : mEntries) {
					entry.addTime(delta);
					// An entry that reports a finished bin after this step is normalized and
					// written right away.
					if (entry.process()) {
						output(entry);
					}
				}
			}

			// The part past the last boundary is added without asking the entries to process it.
			long delta = time - mLastTime;
			mLastTime = time;
			for (ThreadActivityEntry entry : mEntries) {
				entry.addTime(delta);
			}
		}
	}

	/**
	 * Only true with more than one cluster and capture support for per-cluster CPU activity
	 * selection.
	 */
	private boolean cpuSplitByCluster() {
		boolean splitByCluster = false;
		if (clusterCount > 1 && mCaptureDetails.supportsSelectableCPUActivityPerCluster()) {
			splitByCluster = true;
		}

		return splitByCluster;
	}

	/**
	 * Adds the cluster index to the alias only when CPU activity is split, so unsplit output keeps
	 * the plain category and name alias.
	 */
	private @NonNull String createAlias(@NonNull String category, @NonNull String name, int clusterIndex) {
		return splitCpuByCluster ? SeriesAliasUtils.createAlias(category, name, clusterIndex) :
				SeriesAliasUtils.createAlias(category, name);
	}

	/**
	 * A failure is reported through error() rather than thrown, so the remaining counter
	 * directories are still created.
	 */
	private void createCounterRecord(@NonNull File filePath, int numRows, int activityIndex,
			Integer clusterIndex) {
		try {
			final CounterRecord record = CounterRecordUtils.createEventsChartCounterRecord(mChartFile, activityIndex, clusterIndex, mCounterRecordsList,
					!activityStream.isSchedulerTrace() || !mCaptureDetails.supportsSelectableCPUActivityPerCluster());
			CounterRecordFile.writeCounterRecord(filePath, record, numRows);

		}
		catch (Exception e) {
			error(e);
		}
	}
}
