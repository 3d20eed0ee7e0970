package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.analysis.model.CounterRecord;

import gnu.trove.TLongArrayList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * A gator.db which can contain any counter data. It applies a minor
 * compression by not recording that a counter was at zero twice
 * in a row.
 */
public class CounterWriter implements Closeable {

	/**
	 * <code>mCounter</code> holds one database output per core.
	 */
	private DatabaseOutput[] mCounter;

	/**
	 * <code>mLastWriteWasZero</code> array is used to know if
	 * write was just zero so that the next zero write doesn't
	 * need to be reported.
	 */
	private boolean[] mLastWriteWasZero;

	/**
	 * <code>mLastWriteZeroTimestamp</code> array is used to store
	 * the timestamp of a zero write in the hold that if it is the
	 * end of a series of zeros then it is inserted in the DB
	 * stream.
	 */
	private long[] mLastWriteZeroTimestamp;


	private boolean mWfiSupported;

	private boolean[] mWfiEntered;

	private TLongArrayList[] mWfiTimestamps;

	protected static final String TAG_COUNTER = "counter";

	protected static final String ATTR_VERSION = "version";

	/**
	 * <code>CounterWriter</code> constructor, fixed number of
	 * cores.
	 *
	 * @param folderName
	 *            is the location of the DB path
	 * @param coreCount
	 *            is the number of cores to support
	 * @param counter
	 *            is the counter description to record
	 * @throws IOException
	 *             if there is a low-level error
	 */
	public CounterWriter(String folderName, int coreCount,
			CounterRecord counter) throws IOException {
		File file = new File(folderName);

		String title = counter.getTitle();
		String name = counter.getName();
		String source = counter.getCounter();
		// Only counters whose source name starts with one of these prefixes spread their values
		// over WFI periods. For all other counters wfiEnter and wfiLeave do nothing.
		for (String pmuc : PMUC_WFI) {
			if (source.startsWith(pmuc)) {
				mWfiSupported = true;
				break;
			}
		}

		// Create the path
		file.mkdirs();

		// Create the files
		mCounter = new DatabaseOutput[coreCount];
		mLastWriteWasZero = new boolean[coreCount];
		mLastWriteZeroTimestamp = new long[coreCount];
		mWfiEntered = new boolean[coreCount];
		mWfiTimestamps = new TLongArrayList[coreCount];
		for (int i = 0; i < coreCount; i++) {
			String counterPath = String.format("%s/core%d", folderName, i);
			mCounter[i] = DatabaseOutput.create(
					counterPath, title, "timestamp", name);
			// Starting as true means zeros written before the first non-zero value are held back
			// rather than recorded.
			mLastWriteWasZero[i] = true;
			mWfiTimestamps[i] = new TLongArrayList();

			XMLGenerator xml = null;
			try {
				xml = XMLGenerator.create(new File(folderName, "counter.xml"));
				xml.startDocument();
				xml.startEmptyTag(TAG_COUNTER);
				xml.addAttribute(ATTR_VERSION, 1);
				counter.writeAttributes(xml);
				xml.endDocument();
			} finally {
				if (xml != null) {
					xml.close();
				}
			}
		}
	}

	/**
	 * <code>close</code> all resources.
	 *
	 * @throws IOException
	 *             if there is a low-level error
	 */
	@Override
	public void close() throws IOException {
		// Closing twice is a no-op, because the outputs are dropped after the first close.
		if (mCounter != null) {
			for (DatabaseOutput counter : mCounter) {
				counter.close();
			}
			mCounter = null;
		}
	}

	/**
	 * <code>intWrite</code> writes the timestamp and value to
	 * the DB File.
	 *
	 * @param core
	 *            is the core to write on
	 * @param timestamp
	 *            is the timestamp for this record
	 * @param value
	 *            is the value for this
	 * @throws IOException
	 *             if there is a low-level error
	 */
	private void intWrite(int core, long timestamp, long value)
			throws IOException {
		// A zero right after a zero is not written. Only its timestamp is kept, and each later
		// zero overwrites it, so a run of zeros is recorded as its first and last sample.
		if (value == 0 && mLastWriteWasZero[core]) {
			mLastWriteZeroTimestamp[core] = timestamp;
			return;
		}

		// A held timestamp of zero means no zero is pending. The held zero is flushed before the
		// new value to mark where the run ended: values 5,0,0,0,7 at times 1..5 are written as
		// (1,5),(2,0),(4,0),(5,7).
		if (mLastWriteZeroTimestamp[core] > 0) {
			mCounter[core].writeTimestamp(mLastWriteZeroTimestamp[core]);
			mCounter[core].writeInteger(0);
			mLastWriteZeroTimestamp[core] = 0;
		}

		mCounter[core].writeTimestamp(timestamp);
		mCounter[core].writeInteger(value);
		mLastWriteWasZero[core] = (value == 0);
	}

	// Counter name prefixes for which values are spread over WFI periods
	private static final String[] PMUC_WFI = {
			"ARM_Cortex", "Krait_", "Scorpion_", "ScorpionMP_"
	};

	/**
	 * Repeated enters are ignored, and so are leaves without an enter, so the list always
	 * alternates enter and leave timestamps.
	 */
	public void wfiEnter(int core, long timestamp) {
		if (!mWfiSupported || mWfiEntered[core]) {
			return;
		}

		mWfiEntered[core] = true;
		mWfiTimestamps[core].add(timestamp);
	}

	public void wfiLeave(int core, long timestamp) {
		if (!mWfiSupported || !mWfiEntered[core]) {
			return;
		}

		mWfiEntered[core] = false;
		mWfiTimestamps[core].add(timestamp);
	}

	/**
	 * <code>write</code> writes the timestamp and value to
	 * the DB File.
	 *
	 * @param core
	 *            is the core to write on
	 * @param timestamp
	 *            is the timestamp for this record
	 * @param value
	 *            is the value for this
	 * @throws IOException
	 *             if there is a low-level error
	 */
	public void write(int core, long timestamp, long value)
			throws IOException {
		if (mWfiSupported && mWfiTimestamps[core].size() > 0) {
			// An open WFI period is closed at this write's timestamp, so every enter has a
			// matching leave and the list size is even.
			if (mWfiEntered[core]) {
				mWfiEntered[core] = false;
				mWfiTimestamps[core].add(timestamp);
			}

			int size = mWfiTimestamps[core].size();
			// The value is split into one share per WFI period plus one share for this write, and
			// the integer-division remainder stays with this write. A value of 10 with two periods
			// gives 3 at each enter, 0 at each leave and 4 at the timestamp.
			long out = value / (size / 2 + 1);
			for (int i = 0; i < size; i += 2) {
				long enter = mWfiTimestamps[core].get(i + 0);
				long leave = mWfiTimestamps[core].get(i + 1);
				intWrite(core, enter, out);
				intWrite(core, leave, 0);
				value -= out;
			}

			// Periods are used by only one write. The next write sees only periods entered after
			// this one.
			mWfiTimestamps[core].clear();
		}

		intWrite(core, timestamp, value);
	}
}
