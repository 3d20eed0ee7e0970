/*
 * A mutable left/right pair with no bounds checks; length counts both ends, so left 4 and right 7
 * give 4.
 */
package com.belbelio.streamline.editortabs.timeline.calipers;

public class CaliperSelection implements Cloneable {
	
	private int mLeft;
	private int mRight;
	
	public CaliperSelection() {
		setLeft(0);
		setRight(0);
	}
	
	public CaliperSelection(int left, int right) {
		setLeft(left);
		setRight(right);
	}
	
	public void setLeft(int value) {
		mLeft = value;
	}

	public int left() {
		return mLeft;
	}

	public void setRight(int value) {
		mRight = value;
	}
	
	public int right() {
		return mRight;
	}
	
	public int length() {
		return 1 + right() - left();
	}

	@Override
	public final CaliperSelection clone() {
		// Object.clone copies both ints, so the copy is independent; the catch cannot run, since
		// the class implements Cloneable.
		try {
			return (CaliperSelection)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
