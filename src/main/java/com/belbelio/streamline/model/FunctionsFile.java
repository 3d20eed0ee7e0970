package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.elfdwarf.UnsignedUtil;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.ui.IEditorInput;

/**
 * Functions in the code, loaded from the functions file of a capture.
 */
public class FunctionsFile {

	private static final String TAG_FUNCTIONS = "functions"; //$NON-NLS-1$
	/**
	 * Static filename needed for creating the capture file.
	 */
	public static final String STATIC_FILENAME = "profile/functions.xml"; //$NON-NLS-1$

	private Analysis mAnalysis;
	private ArrayList<Function> mFunctions = new ArrayList<Function>();
	private String mLargestFunctionName = ""; //$NON-NLS-1$
	private int mTotalFunctionSize;
	private int mLargestFunctionSize;
	private TLongObjectHashMap<ArrayList<Function>> mOrderedFunctionsBySection = new TLongObjectHashMap<ArrayList<Function>>();

	/**
	 * Calculates the length of the functions file.
	 *
	 * @param baseInput The base input.
	 * @return The length of the functions file.
	 */
	public static long computeLoadSize(IEditorInput baseInput) {
		return getFile(baseInput).length();
	}

	private static File getFile(IEditorInput baseInput) {
		return Analysis.getFile(baseInput, STATIC_FILENAME);
	}

	/**
	 * The XML is read and stored immediately during construction; the images file must already have been read.
	 */
	public FunctionsFile(Analysis analysis, IEditorInput baseInput, ProgressTracker tracker) throws IOException, InterruptedException {
		mAnalysis = analysis;
		String tag;
		XMLParser in = null;

		try {
			tracker.setSubTaskTitle(FunctionsFile_LS.PROGRESS_TASK);

			CountedInputStream cin = new CountedInputStream(FileUtils.openFile(getFile(baseInput)));
			tracker.setProgressProvider(cin);
			in = XMLParser.create(cin);

			while ((tag = in.nextTag()) != null) {
				if (TAG_FUNCTIONS.equals(tag)) {
					loadFunctions(analysis, in, tracker);
				} else {
					in.skip();
				}
			}

			tracker.update();
			tracker.setProgressProvider(null);
		} finally {
			FileUtils.ignoredClose(in);
		}
	}

	/**
	 * `count` numbers only function elements, so skipped children do not advance the expected id.
	 */
	private void loadFunctions(Analysis analysis, XMLParser in, ProgressTracker tracker) throws IOException, InterruptedException {
		String tag;
		String marker = in.getMarker();
		int count = 0;

		while ((tag = in.nextTag(marker)) != null) {
			if (Function.TAG_FUNCTION.equals(tag)) {
				Function function = new Function(in, analysis, count++);

				String functionName = function.getName();
				// The strict comparison keeps the first name of the greatest length.
				if (mLargestFunctionName == null || functionName.length() > mLargestFunctionName.length()) {
					mLargestFunctionName = functionName;
				}

				mFunctions.add(function);

				{
					final int size = function.getSize();
					mTotalFunctionSize += size;

					if (mLargestFunctionSize < size) {
						mLargestFunctionSize = size;
					}
				}

				{
					// order the functions by section
					//
					final long section = function.getSection();
					ArrayList<Function> list = mOrderedFunctionsBySection.get(section);

					if (null == list) {
						list = new ArrayList<Function>();
						mOrderedFunctionsBySection.put(section, list);
					}
					list.add(function);
				}

			} else {
				in.skip();
			}
		}

		tracker.update();

		// Order each of the lists of functions within a section by their address to allow later binary searching
		//
		{
			final Comparator<Function> comparator = new Comparator<Function>() {

				@Override
				public int compare(Function f1, Function f2) {
					// Returns the sign of the difference rather than casting it to int, which
					// could lose the sign.
					long result = f1.getAddress() - f2.getAddress();

					return result > 0 ? 1 : result < 0 ? -1 : 0;
				}
			};

			// for each subset

			TLongObjectIterator<ArrayList<Function>> iterator = mOrderedFunctionsBySection.iterator();

			// The trove iterator must be advanced once per entry, so the loop runs exactly size()
			// times.
			for (int i = mOrderedFunctionsBySection.size(); i-- > 0;)
			{
				iterator.advance();

				Collections.sort(iterator.value(), comparator);
			}
		}
	}

	/**
	 * Gets the functions collection.
	 *
	 * @return The functions collection (an ArrayList).
	 */
	public ArrayList<Function> getFunctions() {
		return mFunctions;
	}

	public String getLargestFunctionName() {
		return mLargestFunctionName;
	}

	public int getTotalFunctionSize() {
		return mTotalFunctionSize;
	}

	public int getLargestFunctionSize() {
		return mLargestFunctionSize;
	}

	/**
	 * Removes all function sample counts.
	 */
	public void clearSelection() throws InterruptedException {
		int counter = 0;
		for (Function f: mFunctions){
			f.clearSelection();
			// Checks for interruption only once every 1001 functions, to keep the check cheap.
			if (++counter>1000){
				counter=0;
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
			}
		}
	}

	public void swapSelection() {
		long cycles = 0;
		for (Function f: mFunctions){
			f.swapSelection();
			// After the swap, getSelfSamples reads the newly current pair. Their sum becomes the
			// state file's cycle count.
			cycles += f.getSelfSamples();
		}
		mAnalysis.getStateFile().setCycles(cycles);
	}

	/**
	 * @param section is the section associated with address
	 * @param address is the address whose function is sought
	 * @return The function that covers address within the given section, or null if there is no such function
	 */
	public Function getFunctionInSection(long section, long address) {
		final ArrayList<Function> list = mOrderedFunctionsBySection.get(section);
		if (list == null) {
			return null;
		}

		for (int low = 0, high = list.size() - 1; low <= high;)
		{
			final int mid = (low + high) >> 1;
			final Function function = list.get(mid);
			final long compare = function.getAddress() - address;

			if (compare < 0L)
			{
				// A function starting below the address matches only if its end lies beyond the
				// address, compared unsigned; otherwise the search moves right.
				if (UnsignedUtil.greaterThan(function.getAddress() + function.getSize(), address)) { return function; }
				low = mid + 1;
			}
			else if (compare > 0L)
			{
				high = mid - 1;
			}
			else
			{
				return function;
			}
		}

		return null;
	}
}
