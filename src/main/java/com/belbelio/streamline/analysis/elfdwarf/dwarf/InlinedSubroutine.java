package com.belbelio.streamline.analysis.elfdwarf.dwarf;

/**
 * Address range of an inlined subroutine.
 */
public class InlinedSubroutine {

	/**
	 * Both bounds are stored as given, and their order is not checked.
	 */
	public long mLowPC;
	public long mHighPC;

	/**
	 * Constructor.
	 * 
	 * @param lowPC low instruction address
	 * @param highPC high instruction address
	 */
	public InlinedSubroutine(long lowPC, long highPC) {
		mLowPC = lowPC;
		mHighPC = highPC;
	}
}
