/*
 * Turns one counter's per-core database samples into per-timescale binary files for a timeline,
 * running as an Analysis task. The constructor counts the core databases, parses the counter's XML
 * record and reads the session duration and timebase. process() then runs two inner writers, one
 * after the other: the accumulation writer reports progress 0 to 50 and the properties writer 50
 * to 100. Each writer steps time by mTimebase up to mDuration, folds samples into buckets per name
 * scale, and flushes a bucket whenever its tick countdown runs out. The file indexes of each
 * writer's extreme values are merged into a sorted limits file, and a counter XML is written last.
 */
package com.belbelio.streamline.analysis.processor.timeline;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.database.CounterReader;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.database.EventsReader;
import com.belbelio.streamline.analysis.fileio.IndexDataFile;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.analysis.session.SessionSettings;

import gnu.trove.TIntLongHashMap;
import gnu.trove.TLongHashSet;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

public class Counter extends Analysis {

	/**
	 * Name of the counter description XML; it is read from the input counter directory and
	 * rewritten into the output directory.
	 */
	public static final String COUNTERFILE = "counter.xml"; //$NON-NLS-1$

	/**
	 * Holds the sorted little-endian longs of file indexes at which a per-scale extreme was
	 * written.
	 */
	private static final String LIMITSFILE = "limits.bin"; //$NON-NLS-1$

	public static final String TAG_COUNTER = "counter";//$NON-NLS-1$

	public static final String ATTR_CORES = "cores";//$NON-NLS-1$

	public static final String ATTR_RESCALE = "rescale";//$NON-NLS-1$

	public static final String ATTR_VERSION = "version";//$NON-NLS-1$

	private Counters mCounters;

	private String mInputPath;

	private String mOutputPath;

	/**
	 * Highest progress reported so far; progress() ignores any value not above it, so the reported
	 * figure never goes backwards.
	 */
	private int mProgress;

	private CounterRecord mCounterRecord;

	/**
	 * Counted from the core*.db files in the input directory; it sizes every per-core array in
	 * both writers.
	 */
	protected int mCores; // number of cores

	/**
	 * Written out as the rescale attribute of the output XML.
	 */
	private boolean mRescale;

	/**
	 * Passed to the settings to choose the timebase and the name and time scale arrays.
	 */
	private boolean mHighRes;

	/**
	 * Session length, which bounds the time loops in both writers.
	 */
	protected long mDuration;

	/**
	 * Step added to the sample time on each loop pass in both writers.
	 */
	protected long mTimebase;

	private CounterAccumulationWriter mCounterAccumulation;

	private CounterPropertiesWriter mCounterProperties;

	private SessionSettings mSettings;

	private String mCounter;

	public Counter(final Counters counters, final SessionSettings settings, final String counter, AnalysisHandler handler)
			throws IOException, XMLStreamException {
		super(handler);
		mCounters = counters;
		mSettings = settings;
		mCounter = counter;
		mInputPath = settings.getInputpath();
		// The per-counter output directory is created up front so that the writers can open their
		// files inside it.
		mOutputPath = settings.getOutputpathCounters() + "/" + counter; //$NON-NLS-1$
		FileUtils.makeDirectory(mOutputPath);
		File inputDir = new File(mInputPath + "/db/counters/" + counter); //$NON-NLS-1$
		// Each file whose name starts with "core" and ends with ".db" counts as one core, so
		// core0.db and core1.db give 2.
		mCores = inputDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith("core") && name.endsWith(".db"))return true; //$NON-NLS-1$//$NON-NLS-2$
				return false;
			}
		}).length;

		XMLParser in = null;
		try {
			in = XMLParser.create(new File(inputDir.getAbsolutePath(), COUNTERFILE));
			String tag;
			// If several counter tags appear, the last one wins; any other tag is skipped together
			// with its content.
			while ((tag = in.nextTag()) != null) {
				if (TAG_COUNTER.equals(tag)) {
					mCounterRecord = new CounterRecord(in);
				} else {
					in.skip();
				}
			}
		} finally {
			FileUtils.ignoredClose(in);
		}

		// A missing record, title or name aborts construction, so process() can rely on
		// mCounterRecord being set.
		if (mCounterRecord == null || TextFilter.isEmpty(mCounterRecord.getTitle())
				|| TextFilter.isEmpty(mCounterRecord.getName())) {
			throw new XMLStreamException(MessageFormat.format(Counter_LS.INVALID_COUNTER_XML, inputDir));
		}

		mDuration = SessionProcessor.getDuration(mInputPath);
		// The timebase is fetched with the same mHighRes flag that process() later uses for the
		// scales, which keeps the steps and buckets consistent.
		mTimebase = settings.getTimebase(mHighRes);
		setName(String.format("Counter[%s]", counter), settings.getInputpath(), settings.getOutputpath()); //$NON-NLS-1$
		setPriorityHighest();
	}

	protected void process() {
		// Both writers are opened before any work is done; if either fails, the error is reported
		// and nothing is written.
		try {
			final int[] nameScale = mSettings.getNameScale(mHighRes);
			final int[] timeScale = mSettings.getTimeScale(mHighRes);
			mCounterAccumulation = new CounterAccumulationWriter(mSettings.getInputpath(), mOutputPath, mCounter,
					nameScale, timeScale);
			mCounterProperties = new CounterPropertiesWriter(mSettings.getInputpath(), mOutputPath, mCounter, nameScale,
					timeScale);
		} catch (Exception e) {
			FileUtils.ignoredClose(mCounterAccumulation);
			error(e);
			return;
		}

		// A set merges the indexes that both writers report, so each index appears in it only
		// once.
		TLongHashSet limitSet = new TLongHashSet();

		// The accumulation pass runs before the properties pass, matching their progress ranges of
		// 0 to 50 and 50 to 100.
		mCounterAccumulation.compute();
		mCounterProperties.compute();

		// Only the files and reader are closed here; getLimits reads in-memory arrays, so it still
		// works after close.
		FileUtils.ignoredClose(mCounterAccumulation);
		limitSet.addAll(mCounterAccumulation.getLimits());
		mCounterAccumulation = null;

		FileUtils.ignoredClose(mCounterProperties);
		limitSet.addAll(mCounterProperties.getLimits());
		mCounterProperties = null;

		LittleEndianDataOutputStream limitFile = null;
		try {
			limitFile = new LittleEndianDataOutputStream(
					new BufferedOutputStream(new FileOutputStream(mOutputPath + "/" + LIMITSFILE))); //$NON-NLS-1$
			long[] limits = limitSet.toArray();
			// The limits are written in ascending order, each as an 8-byte little-endian long.
			Arrays.sort(limits);
			for (long limit : limits) {
				limitFile.writeLELong(limit);
			}
		} catch (IOException e) {
			error(e);
			return;
		} finally {
			// A failure to close the limits file returns here, before the counter XML is written.
			if (limitFile != null) {
				try {
					limitFile.close();
				} catch (IOException e) {
					error(e);
					return;
				}
			}
		}

		// The counter XML is written last; any earlier error return leaves it unwritten.
		XMLGenerator xml = null;
		try {
			try {
				xml = XMLGenerator.create(new File(mOutputPath, COUNTERFILE));
				xml.startDocument();
				xml.startEmptyTag(TAG_COUNTER);
				xml.addAttribute(ATTR_VERSION, 1);
				xml.addAttribute(ATTR_CORES, mCores);
				xml.addAttribute(ATTR_RESCALE, mRescale);
				mCounterRecord.writeAttributes(xml);
				xml.endDocument();
			} finally {
				if (xml != null) {
					xml.close();
				}
			}
		} catch (Exception e) {
			error(e);
			return;
		}
	}

	protected void progress(int progress) {
		// Only a rise is forwarded to the parent Counters object; for example, after 30 has been
		// sent, a later 25 is dropped.
		if (progress > mProgress) {
			mProgress = progress;
			mCounters.progress(this, progress);
		}
	}

	/**
	 * Sums each thread's accumulation per core for every name scale and writes one record set per
	 * bucket to data_<scale>.bin.
	 */
	public class CounterAccumulationWriter implements Closeable {

		// Data File Access
		private CounterReader mCounterReaderData;

		/**
		 * One output file per name scale, in the same order as nameScale.
		 */
		private IndexDataFile[] mDataFile;

		// Tick Counters and Limits
		private int[] mTickScale;

		/**
		 * Bucket length per scale, counted in time steps and taken from timeScale; mTickCount
		 * counts down to the next flush of that scale.
		 */
		private int[] mTickLimit;

		private int[] mTickCount;

		// Accumulation Counters Per Core Per Scale
		private TIntLongHashMap[][] mData;

		// Compute Maximum and Minimum
		private long[] mMaximumIndex;
		/**
		 * Per scale, the largest and smallest values written and the data-file index at which each
		 * was written; the minimum starts at Long.MAX_VALUE so that the first value replaces it.
		 */
		private long[] mMaximumValue;
		private long[] mMinimumIndex;
		private long[] mMinimumValue;

		public CounterAccumulationWriter(String input, String output, String counter, int[] nameScale, int[] timeScale)
				throws IOException {

			progress(0);

			mCounterReaderData = Database.createCounterReader(input, counter);
			String[] dataPath = new String[nameScale.length];

			mDataFile = new IndexDataFile[nameScale.length];

			mTickScale = new int[nameScale.length];
			mTickLimit = new int[nameScale.length];
			mTickCount = new int[nameScale.length];
			for (int i = 0; i < nameScale.length; i++) {
				mTickScale[i] = nameScale[i];
				mTickLimit[i] = mTickCount[i] = timeScale[i];
			}

			mData = new TIntLongHashMap[mCores][nameScale.length];
			for (int c = 0; c < mCores; ++c) {
				for (int n = 0; n < nameScale.length; ++n) {
					mData[c][n] = new TIntLongHashMap();
				}
			}

			for (int i = 0; i < nameScale.length; i++) {
				dataPath[i] = output + String.format("/data_%d.bin", new Integer(nameScale[i])); //$NON-NLS-1$
				mDataFile[i] = new IndexDataFile(dataPath[i]);
			}

			mMaximumIndex = new long[nameScale.length];
			mMaximumValue = new long[nameScale.length];

			mMinimumIndex = new long[nameScale.length];
			mMinimumValue = new long[nameScale.length];
			for (int i = 0; i < nameScale.length; i++)
				mMinimumValue[i] = Long.MAX_VALUE;
		}

		public void close() throws IOException {
			// Each file is closed quietly and nulled, so calling close after compute has already
			// closed them is harmless.
			for (int i = 0; i < mDataFile.length; i++) {
				FileUtils.ignoredClose(mDataFile[i]);
				mDataFile[i] = null;
			}
			if (mCounterReaderData != null) {
				mCounterReaderData.close();
				mCounterReaderData = null;
			}
		}

		public int[] getTickScale() {
			return mTickScale;
		}

		/**
		 * Replays optional scheduler events between counter samples so that each accumulation is
		 * credited to the thread running on its core at that time, then flushes all buckets.
		 */
		@SuppressWarnings("resource")
		public void compute() {

			// Event accumulation
			EventsReader eventsReader = null;
			try {
				long eventsTime = 0;
				// The thread ID current on each core, indexed by core; 0 means that no thread is
				// known.
				int[] eventsTID = new int[mCores];

				try {
					eventsReader = Database.createEventsReader(mInputPath, "Linux_Scheduler"); //$NON-NLS-1$
					// ignore the events if their core count does not match
					if (eventsReader.getCoreCount() != mCores) {
						eventsReader.close();
						eventsReader = null;
					}
				} catch (FileNotFoundException e) {
					// events missing is fine
				}

				if (eventsReader != null) {
					// An event stream with no events is closed at once, and the loop runs without
					// it.
					if (!eventsReader.isEof()) {
						eventsTime = eventsReader.getTime();
					} else {
						eventsReader.close();
						eventsReader = null;
					}
				}

				// counter accumulation
				try {
					// A probe at time 0; an EOFException means the counter has no samples, so
					// nothing is written.
					mCounterReaderData.getAccumulations(0);
				} catch (EOFException e) {
					// no data, early exit
					mCounterReaderData.close();
					mCounterReaderData = null;
					return;
				}

				for (long duration = mDuration, time = mTimebase;; time += mTimebase) {
					if (isInterrupted()) {
						break;
					}

					// Integer math maps the time to the range 0 to 50; for example, with a
					// duration of 1000 and a time of 500: 100*500/1000/2 = 25.
					progress((int) (100 * time / duration / 2));

					if (time <= duration) {

						if (eventsReader != null) {
							// Before a core switches thread, the accumulations up to the event
							// time are credited to the threads that were running until then; the
							// core's ID then becomes the new thread on a start, or 0 on a stop.
							while (eventsTime <= time) {
								final boolean start = eventsReader.isStart();
								final boolean stop = eventsReader.isStop();
								if (start || stop) {
									final int eventsCore = eventsReader.getCore();
									final long[] accumulations = mCounterReaderData.getAccumulations(eventsTime);
									add(eventsTID, accumulations);
									eventsTID[eventsCore] = start ? eventsReader.getThreadID() : 0;
								}
								if (eventsReader.isEof()) {
									// Once the events run out, every core is reset to ID 0, so all
									// later samples go to the unknown thread.
									eventsTID = new int[mCores];
									eventsReader.close();
									eventsReader = null;
									break;
								} else {
									eventsTime = eventsReader.getTime();
								}
							}
						}

						try {
							// returns the longs as an array
							final long[] accumulations = mCounterReaderData.getAccumulations(time);
							add(eventsTID, accumulations);
						} catch (EOFException e) {
							mCounterReaderData.close();
							mCounterReaderData = null;
						}

						if (mCounterReaderData == null) {
							break;
						}
						// Each sample that was read advances every scale's countdown by one step.
						tick();
						continue;
					}
					break;
				}
			} catch (IOException ioe) {
				error(ioe);
				return;
			} finally {
				// Runs on every exit path, so progress reaches 50 and both readers are released
				// even after an I/O error.
				progress(50);
				if (mCounterReaderData != null) {
					FileUtils.ignoredClose(mCounterReaderData);
					mCounterReaderData = null;
				}
				if (eventsReader != null) {
					FileUtils.ignoredClose(eventsReader);
					eventsReader = null;
				}
			}

			// write out remaining data
			for (int i = 0; i < mTickLimit.length; ++i) {
				try {
					write(i);
				} catch (Exception e) {
					error(e);
				} finally {
					try {
						if (mDataFile[i] != null)
							mDataFile[i].close();
					} catch (IOException e) {
						// ignored
					}
					mDataFile[i] = null;
				}
			}
		}

		/**
		 * For each scale and each core in the sample, adds the accumulation to the entry of that
		 * core's current thread, creating the entry if absent.
		 */
		private void add(int[] uid, long[] accumulations) {
			for (int timescale = 0; timescale < mTickLimit.length; ++timescale) {
				for (int core = 0; core < accumulations.length; ++core) {
					final long accumulation = accumulations[core];
					mData[core][timescale].adjustOrPutValue(uid[core], accumulation, accumulation);
				}
			}
		}

		/**
		 * Writes one record per thread with a non-empty entry on each core, as packed thread ID,
		 * core and value, then clears that scale's maps and ends the bucket with writeIndex.
		 */
		private void write(int index) throws IOException {
			for (int core = 0; core < mCores; core++) {
				for (int uid : mData[core][index].keys()) {
					final long value = mData[core][index].get(uid);
					Compression.packInt(uid, mDataFile[index]);
					Compression.packInt(core, mDataFile[index]);
					Compression.packInt(value, mDataFile[index]); // value

					if (value > mMaximumValue[index]) {
						mMaximumValue[index] = value;
						// The index is read after the record is written, so it marks the file
						// position following that record.
						mMaximumIndex[index] = mDataFile[index].getIndex();
					}

					if (value < mMinimumValue[index]) {
						mMinimumValue[index] = value;
						mMinimumIndex[index] = mDataFile[index].getIndex();
					}
				}
				mData[core][index].clear();
			}
			mDataFile[index].writeIndex();
		}

		/**
		 * With timeScale {1, 10}, scale 0 is flushed on every step and scale 1 on every tenth
		 * step, after which its countdown starts again at 10.
		 */
		private void tick() throws IOException {
			for (int i = 0; i < mTickLimit.length; i++) {
				mTickCount[i]--;
				if (mTickCount[i] <= 0) {
					mTickCount[i] = mTickLimit[i];
					write(i);
				}
			}
		}

		/**
		 * Returns the union of the extreme-value indexes over all scales; duplicates collapse.
		 */
		public long[] getLimits() {
			TLongHashSet limits = new TLongHashSet();
			limits.addAll(mMaximumIndex);
			limits.addAll(mMinimumIndex);
			return limits.toArray();
		}

	}

	/**
	 * Keeps the per-core average, maximum and minimum for each name scale and writes them per
	 * bucket to average_, maximum_ and minimum_<scale>.bin.
	 */
	public class CounterPropertiesWriter implements Closeable {

		// Data File Access
		private CounterReader mCounterReaderData;

		private IndexDataFile[] mAverageFile;

		private IndexDataFile[] mMaximumFile;

		private IndexDataFile[] mMinimumFile;

		// Tick Counters and Limits
		private int[] mTickScale;

		private int[] mTickLimit;

		private int[] mTickCount;

		// Accumulation Counters Per Core Per Scale
		private long[][] mAverage;

		private long[][] mMaximum;

		private long[][] mMinimum;

		// Compute Maximum and Minimum
		private long[][] mMaximumIndex;
		private long[][] mMaximumValue;
		private long[][] mMinimumIndex;
		private long[][] mMinimumValue;

		public CounterPropertiesWriter(String input, String output, String counter, int[] nameScale, int[] timeScale)
				throws IOException {

			progress(0);

			mCounterReaderData = Database.createCounterReader(input, counter);
			String[] averagePath = new String[nameScale.length];
			String[] maximumPath = new String[nameScale.length];
			String[] minimumPath = new String[nameScale.length];

			mAverageFile = new IndexDataFile[nameScale.length];
			mMaximumFile = new IndexDataFile[nameScale.length];
			mMinimumFile = new IndexDataFile[nameScale.length];

			mTickScale = new int[nameScale.length];
			mTickLimit = new int[nameScale.length];
			mTickCount = new int[nameScale.length];
			for (int i = 0; i < nameScale.length; i++) {
				mTickScale[i] = nameScale[i];
				mTickLimit[i] = mTickCount[i] = timeScale[i];
			}

			mAverage = new long[mCores][nameScale.length];
			mMaximum = new long[mCores][nameScale.length];
			mMinimum = new long[mCores][nameScale.length];

			for (int i = 0; i < nameScale.length; i++) {
				averagePath[i] = output + String.format("/average_%d.bin", new Integer(nameScale[i])); //$NON-NLS-1$
				mAverageFile[i] = new IndexDataFile(averagePath[i]);
				maximumPath[i] = output + String.format("/maximum_%d.bin", new Integer(nameScale[i])); //$NON-NLS-1$
				mMaximumFile[i] = new IndexDataFile(maximumPath[i]);
				minimumPath[i] = output + String.format("/minimum_%d.bin", new Integer(nameScale[i])); //$NON-NLS-1$
				mMinimumFile[i] = new IndexDataFile(minimumPath[i]);
			}

			for (int i = 0; i < mCores; ++i)
				for (int j = 0; j < nameScale.length; ++j)
					mMinimum[i][j] = Long.MAX_VALUE;

			mMaximumIndex = new long[nameScale.length][3];
			mMaximumValue = new long[nameScale.length][3];

			mMinimumIndex = new long[nameScale.length][3];
			mMinimumValue = new long[nameScale.length][];
			for (int i = 0; i < nameScale.length; i++)
				mMinimumValue[i] = new long[] { Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE };

		}

		public void close() throws IOException {
			for (int i = 0; i < mAverageFile.length; i++) {
				FileUtils.ignoredClose(mAverageFile[i]);
				FileUtils.ignoredClose(mMaximumFile[i]);
				FileUtils.ignoredClose(mMinimumFile[i]);
				mAverageFile[i] = null;
				mMaximumFile[i] = null;
				mMinimumFile[i] = null;
			}
			if (mCounterReaderData != null) {
				mCounterReaderData.close();
				mCounterReaderData = null;
			}
		}

		public int[] getTickScale() {
			return mTickScale;
		}

		public void compute() {

			// Statistics accumulation
			try {
				try {
					// A probe at time 0; an EOFException means there are no samples, so compute
					// returns without writing.
					mCounterReaderData.getAccumulations(0);
				} catch (EOFException e) {
					// no data, early exit
					mCounterReaderData.close();
					mCounterReaderData = null;
					return;
				}

				for (long duration = mDuration, time = mTimebase;; time += mTimebase) {
					if (isInterrupted()) {
						break;
					}

					// Maps the time onto 50 to 100; for example, at time equal to the duration: 50
					// + 100/2 = 100.
					progress((int) (50 + 100 * time / duration / 2));

					if (time <= duration) {
						try {
							// Read data from file
							mCounterReaderData.getAccumulations(time);
							final long[] averages = mCounterReaderData.getAverages();
							final long[] maximums = mCounterReaderData.getMaximums();
							final long[] minimums = mCounterReaderData.getMinimums();

							add(averages, maximums, minimums);
						} catch (EOFException e) {
							mCounterReaderData.close();
							mCounterReaderData = null;
						}

						if (mCounterReaderData == null) {
							break;
						}
						tick();
						continue;
					}

					break;
				}
			} catch (IOException ioe) {
				error(ioe);
				return;
			} finally {
				// Unlike the accumulation pass, the reader is not closed here; close() releases it
				// later.
				progress(100);
			}

			// write out remaining data
			for (int i = 0; i < mTickLimit.length; ++i) {
				try {
					write(i);
				} catch (Exception e) {
					error(e);
				} finally {
					try {
						mAverageFile[i].close();
						mMaximumFile[i].close();
						mMinimumFile[i].close();
					} catch (IOException e) {
						// ignored
					}
					mAverageFile[i] = null;
					mMaximumFile[i] = null;
					mMinimumFile[i] = null;
				}
			}
		}

		/**
		 * For each scale and core, adds the sample average to the bucket sum and widens the bucket
		 * maximum and minimum.
		 */
		private void add(final long[] averages, final long[] maximums, final long[] minimums) {
			for (int timescale = 0; timescale < mTickLimit.length; ++timescale) {
				for (int core = 0; core < averages.length; ++core) {
					final long average = averages[core];
					final long maximum = maximums[core];
					final long minimum = minimums[core];
					mAverage[core][timescale] += average;
					if (maximum > mMaximum[core][timescale])
						mMaximum[core][timescale] = maximum;
					if (minimum < mMinimum[core][timescale])
						mMinimum[core][timescale] = minimum;
				}
			}
		}

		private void write(int index) throws IOException {
			for (int core = 0; core < mCores; ++core) {

				// Every per-core entry in each of the three files starts with the bytes 0 and the
				// core number.
				final byte[] header = new byte[] { 0, (byte) core };
				// The bucket sum is divided by the bucket length in steps; for example, a sum of
				// 300 with a limit of 10 gives 30.
				long average = mAverage[core][index] / mTickLimit[index];
				long maximum = mMaximum[core][index];

				mAverageFile[index].write(header);
				Compression.packInt(average, mAverageFile[index]);

				mMaximumFile[index].write(header);
				Compression.packInt(maximum, mMaximumFile[index]);

				mMinimumFile[index].write(header);
				long minimum = mMinimum[core][index];
				// A minimum still at Long.MAX_VALUE means no sample reached this bucket, so it is
				// written as 0.
				if (minimum == Long.MAX_VALUE) {
					minimum = 0;
				}
				Compression.packInt(minimum, mMinimumFile[index]);

				// Resetting the state here starts the next bucket fresh, with the sum at 0, the
				// maximum at 0 and the minimum at Long.MAX_VALUE.
				mAverage[core][index] = 0;
				mMaximum[core][index] = 0;
				mMinimum[core][index] = Long.MAX_VALUE;

				if (average > mMaximumValue[index][0]) {
					mMaximumValue[index][0] = average;
					mMaximumIndex[index][0] = mAverageFile[index].getIndex();
				}

				if (average < mMinimumValue[index][0]) {
					mMinimumValue[index][0] = average;
					mMinimumIndex[index][0] = mAverageFile[index].getIndex();
				}

				if (maximum > mMaximumValue[index][1]) {
					mMaximumValue[index][1] = maximum;
					mMaximumIndex[index][1] = mMaximumFile[index].getIndex();
				}

				if (maximum < mMinimumValue[index][1]) {
					mMinimumValue[index][1] = maximum;
					mMinimumIndex[index][1] = mMaximumFile[index].getIndex();
				}

				if (minimum > mMaximumValue[index][2]) {
					mMaximumValue[index][2] = minimum;
					mMaximumIndex[index][2] = mMinimumFile[index].getIndex();
				}

				if (minimum < mMinimumValue[index][2]) {
					mMinimumValue[index][2] = minimum;
					mMinimumIndex[index][2] = mMinimumFile[index].getIndex();
				}
			}

			// Each of the three files ends the bucket with its own index entry.
			mAverageFile[index].writeIndex();
			mMaximumFile[index].writeIndex();
			mMinimumFile[index].writeIndex();
		}

		private void tick() throws IOException {
			for (int i = 0; i < mTickLimit.length; i++) {
				mTickCount[i]--;
				if (mTickCount[i] <= 0) {
					mTickCount[i] = mTickLimit[i];
					write(i);
				}
			}
		}

		/**
		 * Collects the extreme indexes from all three columns of every scale into one set.
		 */
		public long[] getLimits() {
			TLongHashSet limits = new TLongHashSet();
			for (int i = 0; i < mMaximumIndex.length; i++) {
				limits.addAll(mMaximumIndex[i]);
				limits.addAll(mMinimumIndex[i]);
			}
			return limits.toArray();
		}

	}
}
