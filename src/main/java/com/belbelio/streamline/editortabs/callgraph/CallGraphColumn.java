package com.belbelio.streamline.editortabs.callgraph;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents one column in the CallGraph.
 */
class CallGraphColumn {

	/** List of functions in this callgraph column */
	private List<FunctionBox> mFunctions;

	/**
	 * Set of functions in this callgraph column (for efficient "has" checks)
	 */
	private Set<FunctionBox> mFunctionSet;

	/** Reverse lookup map for the index of a function box */
	private TObjectIntHashMap<FunctionBox> mIndexMap;

	/**
	 * List of functions in this callgraph column that can be swapped. The lists are
	 * sorted by descending annotation of the calling function.
	 */
	private List<List<FunctionBox>> mSwappableGroups;

	/** Which column in the grid this column is */
	private int mNumber;

	/**
	 * Saved ordering of this column. Can be restored with
	 * restoreColumnOrdering(), or discarded if no longer needed.
	 */
	private List<FunctionBox> mTempColumnOrdering;

	/**
	 * Constructor
	 */
	public CallGraphColumn(int number) {
		// The list, the set and the index map describe the same boxes. add, remove, swapFunctions
		// and the ordering setters keep all three in step.
		mFunctions = new ArrayList<FunctionBox>();
		mFunctionSet = new HashSet<FunctionBox>();
		mIndexMap = new TObjectIntHashMap<FunctionBox>();
		mSwappableGroups = new ArrayList<List<FunctionBox>>();
		mNumber = number;
	}

	/**
	 * Returns the first FunctionBox in this column whose y position is at or below
	 * the specified y position, or the last one if there is none.
	 *
	 * @param y The y position
	 * @return the matching FunctionBox, or null if the column is empty
	 */
	public FunctionBox getFunctionAt(int y) {
		// The scan relies on the boxes being in top-to-bottom order, as after layout(). If y is
		// below every box, the last box is returned.
		for (FunctionBox f : mFunctions) {
			if (f.getY() >= y) {
				return f;
			}
		}
		return mFunctions.size() > 0 ? mFunctions.get(mFunctions.size() - 1) : null;
	}

	/**
	 * @return The number attribute for this CallGraphColumn.
	 */
	public int getNumber() {
		return mNumber;
	}

	/**
	 * Adds a function to the end of this CallGraphColumn.
	 *
	 * @param function The FunctionBox to add to this CallGraphColumn.
	 */
	public void add(FunctionBox function) {
		// A box that is already in the column is ignored, so it never appears twice.
		if (mFunctionSet.contains(function)) {
			return;
		}

		mFunctions.add(function);
		mFunctionSet.add(function);
		// The box was just appended, so its index is the new size minus one.
		mIndexMap.put(function, mFunctions.size() - 1);
		// Any change to membership or order discards the saved ordering.
		mTempColumnOrdering = null;
		function.setColumn(mNumber);
	}

	/**
	 * Removes the FunctionBox from this column. Does nothing if the function is not
	 * in this column.
	 *
	 * @param function The FunctionBox to remove.
	 */
	public void remove(FunctionBox function) {
		if (!mFunctionSet.contains(function)) {
			return;
		}

		mFunctions.remove(function);
		mFunctionSet.remove(function);

		// The index has to be read before the entry is removed. The contains check above
		// guarantees the key exists.
		int foundIndex = mIndexMap.get(function);
		mIndexMap.remove(function);

		// Shift the index map for everything >= foundIndex
		for (int count = foundIndex; count < mFunctions.size(); count++) {
			mIndexMap.put(mFunctions.get(count), count);
		}

		mTempColumnOrdering = null;
	}

	/**
	 * @return true if this column contains the FunctionBox object
	 */
	public boolean contains(FunctionBox f) {
		return mFunctionSet.contains(f);
	}

	/**
	 * @return the 0-based index of a given FunctionBox, or -1 if the function is
	 *         not in the column
	 */
	public int indexOf(FunctionBox function) {
		// The map's get gives 0, which is a valid index, for an absent key. So membership is
		// checked first.
		if (mFunctionSet.contains(function)) {
			return mIndexMap.get(function);
		}
		return -1;
	}

	/**
	 * Saves the ColumnOrdering state that can be restored at a later time using
	 * restoreColumnOrdering().
	 */
	public void saveColumnOrdering() {
		mTempColumnOrdering = new ArrayList<FunctionBox>(mFunctions);
	}

	/**
	 * Restores the ColumnOrdering from a call to saveColumnOrdering().
	 */
	public void restoreColumnOrdering() {
		// add, remove, swapFunctions and layout clear the saved ordering, which makes a restore
		// after them do nothing. The saved copy is kept, so it can be restored more than once.
		if (mTempColumnOrdering != null) {
			mFunctions = new ArrayList<FunctionBox>(mTempColumnOrdering);
			regenerateIndexMap();
		}
	}

	/**
	 * Sets a new ColumnOrdering for this CallGraphColumn using the newColumnOrdering
	 * if it is valid.
	 *
	 * @param newColumnOrdering A list of the FunctionBox objects in this
	 *                          CallGraphColumn that can be different than the order
	 *                          generated after adding functions one by one.
	 */
	public void setColumnOrdering(List<FunctionBox> newColumnOrdering) {
		// A null list, or one whose size or members do not match this column, is ignored silently.
		if (newColumnOrdering != null && mFunctionSet.containsAll(newColumnOrdering)
				&& mFunctions.size() == newColumnOrdering.size()) {
			mFunctions = new ArrayList<FunctionBox>(newColumnOrdering);
			regenerateIndexMap();
		}
	}

	/**
	 * @return the total number of groups in this column that can be swapped
	 */
	public int getSwappableGroupCount() {
		return mSwappableGroups.size();
	}

	/**
	 * @return all groups of functions in this column that can be swapped
	 */
	public FunctionBox[][] getSwappableGroups() {
		FunctionBox[][] groups = new FunctionBox[mSwappableGroups.size()][];
		for (int i = 0; i < groups.length; i++) {
			List<FunctionBox> group = mSwappableGroups.get(i);
			// Groups are handed out as array copies.
			groups[i] = group.toArray(new FunctionBox[group.size()]);
		}
		return groups;
	}

	/**
	 * Identifies all FunctionBox objects in this column that can be swapped
	 * (swappable functions having a single caller in the caller column, and also
	 * called by that caller). Swappable functions are then sorted into groups based
	 * on their caller, and placed inside of mSwappableGroups, and sorted by
	 * descending caller annotation.
	 *
	 * @param callerColumn The column of FunctionBox objects that call the
	 *                     functions in this column.
	 */
	public void computeSwappableGroups(CallGraphColumn callerColumn) {
		// If there is no callerColumn, then all of the
		// functions in this column can be swapped together
		if (callerColumn == null) {
			mSwappableGroups = new ArrayList<List<FunctionBox>>();
			// With no caller column, the whole column is one group, but only when it has at least
			// two boxes.
			if (mFunctions.size() >= 2) {
				mSwappableGroups.add(new ArrayList<FunctionBox>(mFunctions));
			}
			return;
		}

		Map<FunctionBox, List<FunctionBox>> swapMap = new HashMap<FunctionBox, List<FunctionBox>>();

		// Iterate over all functions and separate them into groups based on the
		// single function that calls them (i.e. two functions will be in the same
		// group if and only if they have exactly one caller and that caller is
		// the same.)
		for (FunctionBox function : mFunctions) {
			// Remove all callers that are not in the calling column.
			List<FunctionBox> callers = function.getCallers();
			// The list returned by getCallers() is filtered in place, so only callers in
			// callerColumn are counted.
			for (Iterator<FunctionBox> iterator = callers.iterator(); iterator.hasNext(); ) {
				FunctionBox calling = iterator.next();
				if (!callerColumn.contains(calling)) {
					iterator.remove();
				}
			}

			// If this function has a single caller, add it to the swappable group.
			// Create a new group if one does not yet exist.
			if (callers.size() == 1) {
				List<FunctionBox> group = swapMap.get(callers.get(0));
				if (group != null) {
					group.add(function);
				} else {
					group = new ArrayList<FunctionBox>();
					group.add(function);
					swapMap.put(callers.get(0), group);
				}
			}
		}

		// Remove any groups with a size less than two
		Set<Map.Entry<FunctionBox, List<FunctionBox>>> swapEntries = swapMap.entrySet();
		for (Iterator<Map.Entry<FunctionBox, List<FunctionBox>>> entryIterator = swapEntries.iterator(); entryIterator.hasNext(); ) {
			Map.Entry<FunctionBox, List<FunctionBox>> e = entryIterator.next();
			// A group with one member has nothing to swap with.
			if (e.getValue().size() <= 1) {
				entryIterator.remove();
			}
		}

		// Sort the groups by the caller functions' annotation
		List<FunctionBox> sortedCallers = new ArrayList<FunctionBox>(swapMap.keySet());
		// The HashMap's key order is arbitrary. Sorting gives groups in order of highest caller
		// annotation first, with ties broken by caller name.
		Collections.sort(sortedCallers, AnnotationComparator.DESCENDING);

		mSwappableGroups = new ArrayList<List<FunctionBox>>(sortedCallers.size());
		for (FunctionBox callerFunction : sortedCallers) {
			mSwappableGroups.add(swapMap.get(callerFunction));
		}
	}

	/**
	 * Clears all swappable groups that were computed by
	 * computeSwappableGroups(CallGraphColumn).
	 */
	public void clearSwappableGroups() {
		mSwappableGroups.clear();
	}

	/**
	 * Sorts the functions in this column by the average row of the calling
	 * functions.
	 *
	 * @param previousColumn The calling column before this column.
	 */
	public void sortByAvgCallerRow(CallGraphColumn previousColumn) {
		// Map calleeFunction to the the average of its caller function's rows.
		// Initialize to zero.
		Map<FunctionBox, Double> avgRowMap = new HashMap<FunctionBox, Double>();

		for (int i = 0; i < this.mFunctions.size(); i++) {
			FunctionBox callee = this.mFunctions.get(i);
			List<FunctionBox> callers = callee.getCallers();

			// A callee with no caller in previousColumn keeps 0, so it ties with callees whose
			// callers sit at row 0. Callers at rows 1 and 4 average to 2.5.
			double avg = 0;
			int numCallers = 0;
			for (int j = 0; j < callers.size(); j++) {
				FunctionBox caller = callers.get(j);
				// previousColumn must not be null.
				if (previousColumn.contains(caller)) {
					avg += previousColumn.indexOf(caller);
					numCallers++;
				}
			}
			if (numCallers > 0) {
				avg = avg / numCallers;
			}

			avgRowMap.put(callee, avg);
		}

		// Collections.sort is stable, so callees with equal averages keep their current relative
		// order.
		Collections.sort(this.mFunctions, new AverageRowComparator(avgRowMap));
		regenerateIndexMap();
	}

	/**
	 * Returns whether or not the calls between this column and the previous column
	 * cross.
	 */
	public boolean hasCrossingCalls(CallGraphColumn callerColumn) {
		// If any pair of calls crosses, then the
		// two columns have crossing calls.
		int rhsSize = this.size();
		// crossThreshold holds the lowest caller row reached by any earlier callee. A later callee
		// whose caller sits above it is a crossing. Example: row 0 is called from caller row 2 and
		// row 1 from caller row 1; since 1 < 2, the calls cross. A shared caller row does not
		// count.
		int crossThreshold = -1;
		for (int rhsRow = 0; rhsRow < rhsSize; rhsRow++) {
			FunctionBox rhsFunction = this.get(rhsRow);
			List<FunctionBox> callers = rhsFunction.getCallers();
			int lowestCallerRow = -1;
			for (FunctionBox caller : callers) {
				if (callerColumn.contains(caller)) {
					int lhsRow = callerColumn.indexOf(caller);
					if (lhsRow < crossThreshold) {
						return true;
					}
					lowestCallerRow = Math.max(lowestCallerRow, lhsRow);
				}
			}

			// Callees with no caller in callerColumn leave the threshold unchanged.
			crossThreshold = Math.max(crossThreshold, lowestCallerRow);
		}

		return false;
	}

	/**
	 * Swap two FunctionBoxes in this column. Does nothing if either FunctionBox
	 * does not exist in the column.
	 */
	public void swapFunctions(FunctionBox f1, FunctionBox f2) {
		if (mFunctionSet.contains(f1) && mFunctionSet.contains(f2)) {
			// Both indexes are read before the map changes. Swapping a box with itself leaves
			// everything as it was.
			int f1Index = indexOf(f1);
			int f2Index = indexOf(f2);

			// Update the index map.
			mIndexMap.put(f1, f2Index);
			mIndexMap.put(f2, f1Index);

			// Swap in the functions list.
			mFunctions.set(f2Index, f1);
			mFunctions.set(f1Index, f2);

			mTempColumnOrdering = null;
		}
	}

	/**
	 * Lays-out the FunctionBox items in this column starting at position (x, y) so
	 * that there are verticalSpacing pixels between each function box.
	 *
	 * @param x               The starting x position.
	 * @param y               The starting y position.
	 * @param verticalSpacing The spacing between boxes.
	 */
	public void layout(int x, int y, int verticalSpacing) {
		for (FunctionBox function : mFunctions) {
			function.setLocation(x, y);
			// Heights 20 and 30 with spacing 10, starting at y = 0, place the boxes at 0 and 30.
			y += function.getDisplayHeight() + verticalSpacing;
		}
		mTempColumnOrdering = null;
	}

	/**
	 * @return The width of this column.
	 */
	public int getWidth() {
		return getMaxWidth();
	}

	/**
	 * @return the maximum width of FunctionBox elements in this column.
	 */
	public int getMaxWidth() {
		int maxWidth = 0;
		for (FunctionBox f : mFunctions) {
			maxWidth = Math.max(maxWidth, f.getWidth());
		}

		return maxWidth;
	}

	/**
	 * @return the maximum X position of FunctionBox elements in this column
	 */
	public int getMaxX() {
		// An empty column gives 0.
		int maxX = 0;
		for (FunctionBox f : mFunctions) {
			maxX = Math.max(maxX, f.getX() + f.getWidth());
		}

		return maxX;
	}

	/**
	 * @return The number of FunctionBoxes in this column.
	 */
	public int size() {
		return mFunctions.size();
	}

	/**
	 * Returns the FunctionBox from this column at the specified index.
	 *
	 * @param index The index to retrieve a FunctionBox.
	 * @return the FunctionBox at the specified index, or null if the index is out
	 *         of bounds.
	 */
	public FunctionBox get(int index) {
		// An out-of-range index gives null rather than throwing.
		if (index < 0 || index >= mFunctions.size()) {
			return null;
		}

		return this.mFunctions.get(index);
	}

	/**
	 * @return A list of the functions in this CallGraphColumn.
	 */
	public List<FunctionBox> getAll() {
		return new ArrayList<FunctionBox>(mFunctions);
	}

	/**
	 * @return The first FunctionBox in this CallGraphColumn, or null if this column
	 *         is empty.
	 */
	public FunctionBox getFirst() {
		return (mFunctions.size() == 0) ? null : mFunctions.get(0);
	}

	/**
	 * @return The last FunctionBox in this CallGraphColumn, or null if this column
	 *         is empty.
	 */
	public FunctionBox getLast() {
		return (mFunctions.size() == 0) ? null : mFunctions.get(mFunctions.size() - 1);
	}

	/**
	 * Returns the next function in this CallGraphColumn for tab-order purposes. A
	 * function that is the last box in a column should return null.
	 *
	 * @param currentFunction The "current" function.
	 * @return The "next" function in this CallGraphColumn, for tab-order purposes.
	 *         Returns null if this column is empty, if currentFunction is the last
	 *         in the column, or if it is not in the array.
	 */
	public FunctionBox getNextInTabOrder(FunctionBox currentFunction) {
		if (currentFunction == null || !mFunctions.contains(currentFunction)) {
			return null;
		}

		// Uses a linear search of the list, not the index map.
		int index = mFunctions.indexOf(currentFunction);

		if (index == -1 || index == mFunctions.size() - 1) {
			return null;
		}

		return mFunctions.get(index + 1);
	}

	/**
	 * @return the maximum Y position of FunctionBox elements in this column
	 */
	public int getMaxY() {
		int maxY = 0;
		for (FunctionBox f : mFunctions) {
			maxY = Math.max(maxY, f.getY() + f.getHeight());
		}

		return maxY;
	}

	/**
	 * Helper method to regenerate the index map when the set ordering needs to be
	 * updated.
	 */
	private void regenerateIndexMap() {
		mIndexMap.clear();
		for (int count = 0; count < mFunctions.size(); count++) {
			mIndexMap.put(mFunctions.get(count), count);
		}
	}
}
