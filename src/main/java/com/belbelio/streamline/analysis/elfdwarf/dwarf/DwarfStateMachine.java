package com.belbelio.streamline.analysis.elfdwarf.dwarf;

class DwarfStateMachine {
	long mAddress;
	int mNativeFileIdx;
	int mFile;
	int mLine;
	boolean mEndSequence;
	boolean mPrologueEnd;
	boolean mEpilogueBegin;

	DwarfStateMachine() {
		reset();
	}

	/**
	 * A new sequence starts at file 1 and line 1; the native index is 0 until the caller resolves
	 * file 1.
	 */
	void reset() {
		mAddress = 0;
		mFile = 1;
		mLine = 1;
		mEndSequence = false;
		mPrologueEnd = false;
		mEpilogueBegin = false;
		mNativeFileIdx = 0;
	}
}
