package com.belbelio.streamline.editortabs.callgraph;

/**
 * Represents an adjustment for a specific FunctionBox to move it up or down
 */
class CallGraphAdjustment {
	/** The FunctionBox that should be moved */
	public final FunctionBox mFunction;

	/** The index of this adjustment */
	public int mIndex;

	/** The assigned adjustment */
	public int mAdjustment;

	/** The minimum adjustment value */
	public int mMinAdjustment;

	/** The maximum adjustment value */
	public int mMaxAdjustment;

	/** Whether this adjustment has been assigned a permanent spot in the graph */
	public boolean mIsPlaced;

	/**
	 * The minimum always starts at 0 and mIsPlaced starts false. currentAdjustment is not checked
	 * against the 0..maxAdjustment range.
	 */
	public CallGraphAdjustment(FunctionBox function, int maxAdjustment, int index, int currentAdjustment) {
		mFunction = function;
		mMinAdjustment = 0;
		mMaxAdjustment = maxAdjustment;
		mIndex = index;
		mAdjustment = currentAdjustment;
	}
}
