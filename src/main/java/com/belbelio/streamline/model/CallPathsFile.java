package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.utility.io.ProgressTracker;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.IEditorInput;

/**
 * Model class for access to callpaths.bin data from Streamline.
 * 
 */
public class CallPathsFile {

	public static final String STATIC_FILENAME = "profile/callpaths.bin"; //$NON-NLS-1$

	private Analysis mAnalysis;

	private List<CallPath> mRootCallChainLinks;
	private List<CallPath> mAllCallChainLinks;
	private Set<CallPath> mFunctionCallChainLinks;
	private TIntObjectHashMap<CallPath> mCallChainLinkByID;
	private TIntIntHashMap mCallPathStack;
	private int mNextID;
	private int mMaxStack;
	private String mLargestCallPathName = ""; //$NON-NLS-1$

	/**
	 * File.length() returns 0 when callpaths.bin does not exist, so a missing file adds nothing to
	 * the load size.
	 */
	public static long computeLoadSize(IEditorInput baseInput) {
		return getFile(baseInput).length();
	}

	private static File getFile(IEditorInput baseInput) {
		File file = new File(EditorInputUtils.getURI(baseInput));
		return new File(file, STATIC_FILENAME);
	}

	CallPathsFile(Analysis analysis) {
		mAnalysis = analysis;
		initialize();
	}

	private void initialize() {
		mRootCallChainLinks = new ArrayList<CallPath>();
		mAllCallChainLinks = new ArrayList<CallPath>();
		mFunctionCallChainLinks = new HashSet<CallPath>();
		mCallChainLinkByID = new TIntObjectHashMap<CallPath>();
		mCallPathStack = new TIntIntHashMap();
	}

	/**
	 * Resets all internal data and loads StreamLine data structures from
	 * callpaths.bin.
	 * 
	 * @param baseInput
	 *            the input location for the Streamline data
	 * @param tracker
	 *            a progress tracker
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void load(IEditorInput baseInput, ProgressTracker tracker) throws IOException, InterruptedException {
		tracker.setSubTaskTitle(CallPathsFile_LS.CALL_PATHS);
		// Clears the collections, mNextID, mMaxStack and the longest name so a reload does not
		// keep earlier data.
		initialize();
		mNextID = 0;
		mMaxStack = 0;
		mLargestCallPathName = ""; //$NON-NLS-1$

		File dir = new File(EditorInputUtils.getURI(baseInput));
		File file = new File(dir, STATIC_FILENAME);
		// The stream is opened before the try, so a missing file throws FileNotFoundException
		// before any state besides the reset above changes.
		CountedInputStream cin = new CountedInputStream(new BufferedInputStream(new FileInputStream(file)));
		tracker.setProgressProvider(cin);
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(cin);
		try {
			// Data block composition
			// 0|4 Call chain link ID
			// 4|4 Parent call chain link ID or -1
			// 8|4 Function ID or -1

			int count = (int) (file.length() / 12);
			List<Function> functions = mAnalysis.getFunctionsFile().getFunctions();
			int maxFunctions = functions.size();

			// Each record is 12 bytes, so count is the file length / 12 and a trailing partial
			// record is never read; e.g. 100 bytes gives 8 records.
			mAllCallChainLinks = new ArrayList<CallPath>(count);

			for (int i = 0; i < count; ++i) {
				// Read the indices
				int id = in.readLEInt();
				// -1 is the "no link" value for parent IDs, so it cannot be a link's own ID; the
				// error reports the record's byte offset, e.g. record 3 is at 36.
				if (id == -1) {
					throw new IOException(MessageFormat.format(CallPathsFile_LS.INVALID_CALL_PATH_ID, i * 12L));
				}
				// A parent is looked up among links already read, so a parent record must come
				// before its children; an unknown parent ID gives a link with no parent, and it is
				// not added to the roots because its ID is not -1.
				int parentID = in.readLEInt();
				// A function ID of -1 means the link has no function and is stored as null.
				int functionID = in.readLEInt();

				// Validate
				if (functionID >= maxFunctions || functionID < -1) {
					throw new IOException(MessageFormat.format(CallPathsFile_LS.INVALID_FUNCTION_ID, i * 12L));
				}

				// Link
				CallPath link = new CallPath(mAnalysis, id, functionID != -1 ? functions.get(functionID) : null,
						parentID != -1 ? mCallChainLinkByID.get(parentID)
						: null);

				// mNextID stays one past the largest ID seen; e.g. IDs 0, 5, 3 leave it at 6.
				if (id >= mNextID) {
					mNextID = id + 1;
				}
				mAllCallChainLinks.add(link);
				mCallChainLinkByID.put(id, link);
				if (parentID == -1) {
					mRootCallChainLinks.add(link);
				}

				// Track the longest call path name
				String name = link.getName();
				if (name.length() > mLargestCallPathName.length()) {
					mLargestCallPathName = name;
				}

				// Progress is reported on the first record and then every 50000 records.
				if (i % 50000 == 0) {
					tracker.update();
				}
			}

			// Get the set of call paths that are unique wrt Function.
			// Their total values exhaustively specify the function times
			for (CallPath c : mAllCallChainLinks) {
				// Walks from the link up to the root and keeps the outermost ancestor with the
				// same function, so a recursive function is counted once; for main->f->g->f both f
				// links map to the outer f. The set collapses the duplicates.
				Function function = c.getFunction();
				CallPath found = c;
				CallPath i = c;
				while (i != null) {
					if (i.getFunction() == function) {
						found = i;
					}
					i = i.getParentCallChainLink();
				}
				mFunctionCallChainLinks.add(found);
			}

			tracker.update();
			tracker.setProgressProvider(null);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Summarizes the call paths into functions
	 * 
	 * @throws InterruptedException
	 */
	public void calculateFunctions(boolean selection) throws InterruptedException {

		// Accumulate the function self data
		for (CallPath c : mAllCallChainLinks) {
			// Self values are added to the function totals without resetting them first, so each
			// call adds to whatever the functions already hold.
			Function f = c.getFunction();

			// get self sample count
			long amt = selection ? c.getSelfSelection() : c.getSelfTime();

			if (f != null) {
				if (!selection) {
					f.addToSelfSamples(amt);
				} else {
					f.addToSelfSelection(amt);
				}
			}
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}

		// Total the functions
		for (CallPath c : mFunctionCallChainLinks) {
			Function f = c.getFunction();

			// total sample count of a function-unique call path, its callees included
			long amt = selection ? c.getTotalSelection() : c.getTotalTime();

			if (f != null) {
				if (!selection) {
					f.addToTotalSamples(amt);
				} else {
					f.addToTotalSelection(amt);
				}
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
	}

	/**
	 * Iterates over a collected set of selected items and sums the selection
	 * per item.
	 * 
	 * @param samples
	 */
	public void addSelection(TIntIntHashMap samples) {
		if (samples != null) {
			TIntIntIterator i = samples.iterator();

			// Iterates exactly size() entries through advance().
			for (int n = samples.size(); n-- > 0;) {
				i.advance();

				// Each key must be a loaded call path ID, since the lookup has no null check.
				mCallChainLinkByID.get(i.key()).addSelfSelection(i.value());
			}
		}
	}

	/**
	 * Sets selection accumulator samples to zero for each call path.
	 * 
	 * @throws InterruptedException
	 */
	public void clearSelection() throws InterruptedException {
		int counter = 0;
		for (CallPath c : mAllCallChainLinks) {
			c.clearSelection();
			// Interruption is checked once every 1001 links.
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
		for (CallPath c : mAllCallChainLinks) {
			c.swapSelection();
		}
	}

	/**
	 * @return mCallChainLinkByID
	 */
	public TIntObjectHashMap<CallPath> getCallChainLinksByID() {
		return mCallChainLinkByID;
	}

	/**
	 * @return mRootCallChainLinks
	 */
	public List<CallPath> getRootCallChainLinks() {
		return mRootCallChainLinks;
	}

	/**
	 * @return mAllCallChainLinks
	 */
	public List<CallPath> getAllCallChainLinks() {
		return mAllCallChainLinks;
	}

	/**
	 * @return mCallPathStack
	 */
	public TIntIntHashMap getCallPathStack() {
		return mCallPathStack;
	}

	/**
	 * @return mMaxStack
	 */
	public int getMaxStack() {
		return mMaxStack;
	}

	/**
	 * @param amount
	 */
	public void adjustMaxStack(int amount) {
		// Remember max stack size
		if (mMaxStack < amount) {
			mMaxStack = amount;
		}
	}

	/**
	 * @return mLargestCallPathName
	 */
	public String getLargestCallPathName() {
		return mLargestCallPathName;
	}
}
