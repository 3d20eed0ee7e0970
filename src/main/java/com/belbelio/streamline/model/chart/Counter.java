/*
 * Reads one counter's samples from a directory. The data comes from a binary index file chosen by
 * display selection and scale, and from counter.xml, which gives the record, core count and
 * rescale flag. IndexedFile serves raw blocks through loadData. getValueUnscaled unpacks a block
 * into utid, cpu and value triples and sums those that match one core and thread filter. For
 * accumulated data shown at a coarser scale, it then spreads the block total across the finer
 * positions. rescale sets how many positions share one block; until it is called, each position
 * maps to its own block.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.model.CounterDisplay;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.analysis.model.RenderingType;
import com.belbelio.streamline.analysis.model.SeriesComposition;
import com.belbelio.streamline.model.IndexedDataProvider;
import com.belbelio.streamline.model.IndexedFile;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Counter implements IndexedDataProvider<byte[]>, Comparable<Counter> {

	private String mCounterPath;

	private CounterRecord mCounterRecord;

	private String mError;

	private IndexedFile<byte[]> mFile;

	/**
	 * The scale the index file was built for, as passed to the constructor.
	 */
	private int mScale;

	private int mCores;

	private long mLower;

	private boolean mRescale;

	/**
	 * True for accumulated values; it is forced on when the constructor falls back to the data_
	 * file.
	 */
	private boolean mAccumulate;
	
	private boolean mHertz;
	
	private long[] mLimits;

	/**
	 * Positions per block; it stays 1 until rescale is called.
	 */
	private int mFactor = 1;

	private CounterDisplay mCounterDisplay;

	/**
	 * Throws IOException when neither the selection file nor the data_ fallback exists.
	 */
	public Counter(String counterPath, CounterDisplay type , int scale) throws IOException {
		
		mScale = scale;
		mCounterDisplay = type;
		
		mCounterPath = counterPath;
		String select = type.getSelection();
		mAccumulate = type.isAccumulate();
		mHertz = type.isHertz();
		
		File indexFile = new File(mCounterPath, select + scale + ".bin"); 
		if (!indexFile.exists()) {
			/*
			 * fall back to the data_ file, which holds accumulated values
			 */
			indexFile = new File(mCounterPath, "/data_" + scale + ".bin");
			mAccumulate = true;
		}
		if (!indexFile.exists()) {
			throw new IOException();
		}
		
		mFile = new IndexedFile<byte[]>(indexFile, this, 1024);

		XMLParser parser = null;
		try {
			parser = XMLParser.create(new File(mCounterPath, "counter.xml"));
			String tag;
			// Only counter tags are read, and a later one overwrites an earlier one. Their
			// attributes default to 1 core and no rescale.
			while ((tag = parser.nextTag()) != null) {
				if (TAG_COUNTER.equals(tag)) {
					mCores = parser.getIntegerAttribute(ATTR_CORES, 1);
					mRescale = parser.isAttributeSet(ATTR_RESCALE, false);
					mCounterRecord = new CounterRecord(parser);
				} else {
					parser.skip();
				}
			}
		} finally {
			// Runs even when parsing throws, so the record is never null while the exception still
			// propagates.
			if (mCounterRecord == null) {
				mCounterRecord = new CounterRecord();
			}
			FileUtils.ignoredClose(parser);
		}
	}
	
	/**
	 * Error placeholder: with no file, getCount returns 0 and getResolvedCounterName returns null.
	 */
	Counter(String errorMessage)  {
		mError = errorMessage;
		mCounterRecord = new CounterRecord(); // avoids null pointers
	}
	
	public String getError() {
		return mError;
	}

	public String getPath() {
		return mCounterPath;
	}

	public String getCounterName() {
		if (mCounterPath == null) {
			return null;
		}
		return new File(mCounterPath).getName();
	}

	public String getResolvedExpression() {
		String expression = getExpression();
		
		// Without an expression, one is built as "$" plus the alias plus the display abbreviation.
		if (expression == null || expression.isEmpty()) {
			String name = "$" + getAlias();
			expression = name + getDisplayAbbreviation();
		}
		return expression;
	}

	public String getResolvedCounterName() {
		if (mError != null) {
			return null;
		}
		String name = getCounterName();
		
		// E.g. name "my-cnt3" with event 5: dashes become underscores, giving "my_cnt3". Trailing
		// digits are stripped to "my_cnt", which ends in "_cnt", so the result is "my_cnt#5".
		// Other names keep their digits.
		name = name.replace('-', '_');
		int event = mCounterRecord.getEvent();
		
		if (event >= 0) {

			String prefix = name;
			while (Character.isDigit(prefix.charAt(prefix.length() - 1))) {
				prefix = prefix.substring(0, prefix.length() - 1);
			}

			if (prefix.endsWith("_cnt")) {
				name = prefix + String.format("#%d", event);
			}
		}
		
		return name;
	}

	public CounterRecord getCounterRecord() {
		return mCounterRecord;
	}

	public String getTitle() {
		return mCounterRecord.getTitle();
	}

	public String getName() {
		return this.mCounterRecord.getName();
	}

	public String getDescription() {
		return this.mCounterRecord.getDescription();
	}

	public String getAlias() {
		return this.mCounterRecord.getAlias();
	}

	public int getColor() {
		return this.mCounterRecord.getColor();
	}

	public String getAlignment() {
		return this.mCounterRecord.getAlignment();
	}

	public String getExpression() {
		return this.mCounterRecord.getExpression();
	}

	public String getUnits() {
		return this.mCounterRecord.getUnits();
	}

	public boolean hasAverageSelection() {
		return this.mCounterRecord.hasAverageSelection();
	}

	public boolean hasAverageCores() {
		return this.mCounterRecord.hasAverageCores();
	}

	public boolean isPercentage() {
		return this.mCounterRecord.getPercentage();
	}

	public String getDisplayAbbreviation() {
		return CounterDisplay.getAbbreviation(getDisplay());
	}
	
	public String getDisplay() {
		return this.mCounterRecord.getDisplay().toString();
	}
	
	public CounterDisplay getCounterDisplay() {
		return mCounterDisplay;
	}
	
	public SeriesComposition getSeriesComposition() {
		return mCounterRecord.getSeriesComposition();
	}
	
	public RenderingType getRenderingType() {
		return mCounterRecord.getRenderingType();
	}

	public void rescale(int scale) {
		this.mRescale = true;
		// Uses integer division: a file scale of 10 and a view scale of 1000 give 100 positions
		// per block.
		this.mFactor = scale / this.mScale;
	}

	public long getLower() {
		if (mRescale) {
			return mLower / mFactor;
		}
		return mLower;
	}

	/**
	 * Only per CPU data can be filtered
	 */
	public boolean isFilterable() {
		// Only per-CPU counters that hold accumulated or hertz values can be filtered by thread.
		if (mCounterRecord.getPerCPU()
				&& (mAccumulate || mHertz)) {
			return true;
		}
		return false;
	}
	
	
	public long[] getLimits() {
		// Read once and then cached. The file is a run of little-endian 64-bit values, giving
		// size/8 entries. The array is sized before reading, so a read error leaves zeros, and a
		// missing file gives an empty array.
		if (mLimits == null) {
			File limits = new File(mCounterPath, "limits.bin");
			int size = (int) limits.length();
			mLimits = new long[size / 8];
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(limits, "r");
				byte[] buffer = new byte[size];
				raf.readFully(buffer);
				for (int i = 0; i < size; i += 8) {
					long limit = BufferUtils.readLELong(buffer, i);
					mLimits[i / 8] = limit;
				}
			} catch (Exception e) {
				// ignore
			} finally {
				FileUtils.ignoredClose(raf);
			}
		}
		return mLimits;
	}

	public int getCount() {
		if (mFile != null) {
			return mFile.getDataBlockCount();
		}
		return 0;
	}

	public int getCoreCount() {
		return this.mCores;
	}

	public void cleanup() {
		try {
			if (mFile != null) {
				mFile.cleanup();
			}
		} catch (Exception e) {
			StreamlinePlugin.error(e);
		}
	}

	/**
	 * Returns the leading digit of the factor; e.g. 300 gives 3 and 100 gives 1.
	 */
	private int startFactor() {
		int start = mFactor;
		while (true) {
			int next = start / 10;
			if (next == 0) {
				break;
			}
			start = next;
		}
		return start;
	}

	public long getValueUnscaled(int x, int core, TIntHashSet utids, boolean cleanup) {
		// Maps the position to a block index; positions outside the blocks read as 0.
		int iX = x / this.mFactor;
		if (iX < 0) {
			return 0L;
		}

		if (iX >= getCount()) {
			return 0L;
		}

		long[] values = null;
		try {
			byte[] block = null;
			if (cleanup) {
				block = mFile.getDataBlock(iX);
			} else {
				block = mFile.getDataBlockNoCleanup(iX);
			}
			values = Compression.unpackInts(block);
		} catch (Exception e) {
			StreamlinePlugin.error(e);
			return 0L;
		}

		if (values == null) {
			return 0L;
		}

		long value = 0L;
		// Block values come in triples of utid, cpu and value. A triple counts when its cpu
		// matches the core and either the filter is null, the filter contains the utid, or the
		// counter is not filterable.
		for (int i = 0; i < values.length; i += 3) {
			int utid = (int) values[i + 0];
			int cpu = (int) values[i + 1];
			long v = values[i + 2];
			if (cpu == core && (utids == null || utids.contains(utid) || !isFilterable()) ) {
				value += v;
			}
		}
		
		// Plain values are returned as summed, without being spread over sub-positions.
		if (!mAccumulate && !mHertz) {
			return value;
		}

		// Spreads a block's total over its mFactor positions so that the parts add back up to it.
		// Each decimal step divides by 10 and gives one extra to the first positions, as many as
		// the remainder. E.g. factor 10 and total 23: positions 0 to 2 get 3 and positions 3 to 9
		// get 2, which sums to 23.
		if (this.mRescale && this.mFactor > 1 && !mHertz) {
			long fValue = value;
			int start_factor = startFactor();
			// A leading digit above 1 is split first, using the position within that digit's span.
			if (start_factor != 1) {
				long shift_value = x / (this.mFactor / start_factor) % start_factor;
				long remainder_value = fValue % start_factor;
				fValue /= (long) start_factor;

				if (shift_value < remainder_value) {
					fValue += 1L;
				}

				value = fValue;
			}

			for (int factor = 10; factor <= this.mFactor; factor *= 10) {
				long iFactor = 10L;
				long shift_value = x / (this.mFactor / factor) % iFactor;
				long remainder_value = fValue % iFactor;
				fValue /= iFactor;

				if (shift_value < remainder_value) {
					fValue += 1L;
				}

				value = fValue;
			}
		}

		// Hertz values are multiplied by the file's scale instead of being spread.
		if (mHertz) {
			value *= this.mScale;
		}
		return value;
	}

	public double getValue(int x, int core, TIntHashSet utids, boolean cleanup) {
		// The raw sum is divided by the record's modifier to give the display value.
		double value = (double) getValueUnscaled(x, core, utids, cleanup)
				/ mCounterRecord.getModifier();
		return value;
	}

	@Override
	public byte[] loadData(byte[] data, boolean compressed) throws IOException {
		// Blocks are used as stored; compressed input is rejected with an IOException.
		if (compressed) {
			throw new IOException("CounterChartData does not support [compressed] input");
		}

		return data;
	}

	private static final String TAG_COUNTER = "counter";
	private static final String ATTR_CORES = "cores";
	private static final String ATTR_RESCALE = "rescale";

	@Override
	public int compareTo(Counter counter) {
		// Ordering is delegated to the records, so counters sort the same way as their series.
		return ChartUtility.compareSeries(mCounterRecord, counter.getCounterRecord());
	}
}
