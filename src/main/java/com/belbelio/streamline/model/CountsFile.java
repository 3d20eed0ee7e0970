package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.utility.io.ProgressTracker;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.ui.IEditorInput;

public class CountsFile {
	public static final String DYNAMIC_FILENAME = "profile/metrics/counts.bin"; //$NON-NLS-1$

	// Data block size: 4 + 4 + 8
	private static final int DYNAMIC_DATA_SIZE = 16;
	private FunctionsFile mFunctionsFile;
	private File mDynamicFile;
	private int[] mLines = new int[0];
	private boolean[] mInlined = new boolean[0];
	private Function[] mFunctions = new Function[0];
	private long[] mSamples0 = new long[0];
	private long[] mSamples1 = new long[0];
	private boolean mFieldSelection;

	public static long computeLoadSize(IEditorInput baseInput) {
		return getFile(baseInput).length();
	}

	private static File getFile(IEditorInput baseInput) {
		File file = new File(EditorInputUtils.getURI(baseInput));
		return new File(file, DYNAMIC_FILENAME);
	}

	/**
	 * Loads dynamic data into arrays from dynamic file
	 * 
	 * @param in
	 *            the input stream for the data
	 * @param tracker
	 *            a progress tracker
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void load(LittleEndianDataInputStream in, ProgressTracker tracker) throws IOException, InterruptedException {

		// Each record is line (4), function (4), samples (8); e.g. a 40-byte file gives 2 records
		// and the trailing partial record is ignored.
		int count = (int) (mDynamicFile.length() / DYNAMIC_DATA_SIZE);

		mLines = new int[count];
		mInlined = new boolean[count];
		mFunctions = new Function[count];
		mSamples0 = new long[count];
		mSamples1 = new long[count];

		// Get the correct selection accumulator
		long[] samples = mFieldSelection ? mSamples1 : mSamples0;

		ArrayList<Function> functionList = mFunctionsFile.getFunctions();

		// Read each record into the arrays
		for (int i = 0; i < count; ++i) {
			int line = in.readLEInt();
			int function = in.readLEInt();
			long sample = in.readLELong();

			// Check flag and mask function ID from int
			boolean inlined = (function & 0x01000000) != 0;
			// Bit 24 marks an inlined line and the low 24 bits are the function index; e.g.
			// 0x01000005 is inlined function 5.
			function &= 0x00FFFFFF;

			// Assign values
			mLines[i] = line;
			mInlined[i] = inlined;
			// The index must lie within the functions list, since get() throws otherwise.
			mFunctions[i] = functionList.get(function);
			samples[i] = sample;

			// Unlike the constructor, this method allows a null tracker.
			if ((tracker != null) && (i % 50000 == 0)) {
				tracker.update();
			}
		}
	}

	/**
	 * Resets all internal data and loads StreamLine data structures from
	 * the counts file of this session.
	 * 
	 * @param functions
	 *            the functions referenced by the counts
	 * 
	 * @param baseInput
	 *            the input location for the Streamline data
	 * 
	 * @param tracker
	 *            a progress tracker
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public CountsFile(FunctionsFile functions, IEditorInput baseInput,
			ProgressTracker tracker) throws IOException, InterruptedException {
		
		tracker.setSubTaskTitle(CountsFile_LS.PROGRESS_TASK);
		mDynamicFile = getFile(baseInput);
		mFunctionsFile = functions;
		// A missing counts file leaves all arrays empty, so getCount() is 0 and every lookup
		// returns its "no samples" result.
		try {
			CountedInputStream cin = new CountedInputStream(new BufferedInputStream(new FileInputStream(mDynamicFile)));
			tracker.setProgressProvider(cin);

			LittleEndianDataInputStream in = null;
			try {
				in = new LittleEndianDataInputStream(cin);
				load(in, tracker);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (FileNotFoundException ignored) {
			// If the counts file is not found, assume empty
		}

		// The progress provider is cleared even when the file was absent.
		tracker.setProgressProvider(null);
	}

	/**
	 * @return size of the data array
	 */
	public int getCount() {
		return mLines.length;
	}

	/**
	 * Does a binary search for index from the range of samples associated with
	 * the source file
	 * 
	 * @param source
	 * @param line
	 *            line number
	 * @return index or -1
	 */
	private int binarySearch(SourceFile source, int line) {
		// Each SourceFile owns the slice [offset, offset + quantity) sorted by ascending line;
		// offset 10 with quantity 4 searches 10..13. A quantity of 0 returns -1, and with repeated
		// lines any matching index may be returned.
		if ((source != null) && (getCount() > 0)) {
			int low = source.getSamplesOffset();
			int high = low + source.getSamplesQuantity() - 1;
			while (low <= high) {
				// The unsigned shift keeps the midpoint correct even if low + high overflows.
				int mid = (low + high) >>> 1;
				int value = mLines[mid];
				if (value < line) {
					low = mid + 1;
				} else if (value > line) {
					high = mid - 1;
				} else {
					return mid;
				}
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param source
	 * @param line
	 *            line number
	 * @return flag if there are any samples for this line or not
	 */
	public boolean hasSamples(SourceFile source, int line) {
		int position = binarySearch(source, line);
		if (position < 0) {
			return false;
		}
		return true;
	}

	/**
	 * @param source
	 * @param line
	 *            line number
	 * @return whether the line is inlined
	 */
	public boolean isInlined(SourceFile source, int line) {
		int position = binarySearch(source, line);
		if (position < 0) {
			return false;
		}
		return mInlined[position];
	}

	/**
	 * Gets the sample count for the given source and line number
	 * 
	 * @param source
	 * @param line
	 *            line number
	 * @return sample count
	 */
	public long getSamples(SourceFile source, int line) {

		int position = binarySearch(source, line);
		if (position < 0) {
			return 0;
		}

		long total = 0;

		// Get the correct selection accumulator
		long[] samples = mFieldSelection ? mSamples1 : mSamples0;
		// Only the active accumulator is read.
		total += samples[position];

		return total;
	}

	/**
	 * Sets selection accumulator samples to zero for each line.
	 * 
	 * @throws InterruptedException
	 */
	public void clearSelection() throws InterruptedException {
		// Clears the inactive array, the one addSelection() fills; interruption is checked every
		// 1001 entries.
		long[] samples = mFieldSelection ? mSamples0 : mSamples1;
		int counter = 0;
		for (int i = 0; i < samples.length; i++) {
			samples[i] = 0;
			if (++counter > 1000) {
				counter = 0;
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
			}
		}
	}

	/**
	 * Swaps the set of active and selected items.
	 */
	public void swapSelection() {
		// Flips which array is active, so the selection just built becomes the one read by
		// getSamples().
		mFieldSelection = !mFieldSelection;
	}

	/**
	 * Iterates over a collected set of selected addresses, converts an address
	 * to an sourceFile and line number and sums the samples per line.
	 * 
	 * @param instructions
	 * @param theSamples
	 */
	public void addSelection(InstructionsFile instructions, TIntIntHashMap theSamples) {
		if (theSamples != null) {
			TIntIntIterator i = theSamples.iterator();
			long[] samples = mFieldSelection ? mSamples0 : mSamples1;

			while (i.hasNext()) {
				i.advance();
				int key = i.key();
				int value = i.value();

				// Addresses whose source line has no record are dropped.
				int position = binarySearch(instructions.getSourceFile(key), instructions.getLine(key));
				if (position < 0) {
					continue;
				}
				samples[position] += value;
			}
		}
	}

	/**
	 * @param source
	 * @param line
	 *            line number
	 * @return the function associated with the specified line of code or null
	 */
	public Function getFunction(SourceFile source, int line) {
		int position = binarySearch(source, line);
		if (position < 0) {
			return null;
		}
		return mFunctions[position];
	}
}
