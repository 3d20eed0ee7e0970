package com.belbelio.streamline.editortabs.timeline;

/**
 * A start/end range in base units where end is kept at or after start and -1 marks an unset
 * position; scaled views divide by a factor.
 */
public class CSMSelection implements Cloneable {

	// these properties are for independent set of starting & ending positions
	private int mStart;
	private int mEnd;
	private int mFactor;

	// this flag provides a designation of selected range
	private boolean mState = false;

	// these properties are for setting of generic box anchoring
	private int mSetScale;
	private int mLengthScale;

	// convenience constants for setting action triggers
	public static final boolean RANGE_ON = true;
	public static final boolean RANGE_OFF = false;

	public CSMSelection(int factor, int scale) {
		// prepare starting and ending positions
		setStart(-1);
		setEnd(-1);
		setSetScale(scale);
		setLengthScale(scale);
		setFactor(factor);
	}

	public CSMSelection(int start, int end, int factor, int scale) {
		// prepare starting and ending positions
		setStart(start);
		// Start must be set before end, because setEnd clamps to the current start; an end below
		// start gives an empty range at start.
		setEnd(end);
		setSetScale(scale);
		setLengthScale(scale);
		setFactor(factor);
	}

	// Returns base starting position
	public int start() {
		return mStart;
	}

	// Returns scaled staring position
	public int scaledStart(int factor) {
		// Floor rounds the scaled start down, e.g. start 25 with factor 10 gives 2, and -1
		// gives -1.
		return (int) Math.floor((double) mStart / (double) factor);
	}

	// Sets base starting position, pushing the ending position forward if necessary
	public void setStart(int value) {
		setStart(value, false, false);
	}

	// override allows immediate set, otherwise returns to -1 if negative
	public void setStart(int value, boolean overrideRestrictions) {
		setStart(value, false, overrideRestrictions);
	}

	// overrides allows immediate set, otherwise returns to -1 if negative;
	// moveEnd shifts the ending position to keep the selection length
	public void setStart(int value, boolean moveEnd,
			boolean overrideRestrictions) {
		// backup length
		int length = this.length();

		// set starting position
		if (!overrideRestrictions)
			mStart = Math.max(value, -1);
		else
			mStart = value;

		// Without moveEnd, the end moves only when the new start passes it, so the length may grow
		// or shrink; the length captured above is used only by the moveEnd branch.
		if (!moveEnd) {
			// ensure that ending position is equal to or follows starting
			// position
			if (this.start() > this.end()) {
				this.setEnd(this.start());
			}

		} else {
			// adjust ending position to maintain selection length
			setEnd(this.start() + length);
		}
	}

	// Returns base ending position
	public int end() {
		return mEnd;
	}

	// Returns scaled ending position
	public int scaledEnd(int factor) {
		// Ceil rounds the scaled end up, e.g. end 25 with factor 10 gives 3, so a partly
		// covered unit is included.
		return (int) Math.ceil((double) mEnd / (double) factor);
	}

	// Sets base ending position, returning to starting position if necessary
	public void setEnd(int value) {
		// Clamping to start means a value below start collapses the range to zero length instead
		// of inverting it.
		mEnd = Math.max(value, this.start());
	}

	// Returns the running scale of this object
	public int getSetScale() {
		return mSetScale;
	}

	// Sets the scale to track
	public void setSetScale(int setScale) {
		mSetScale = setScale;
	}

	// Returns the scale by which the length is being tracked
	public int getLengthScale() {
		return mLengthScale;
	}

	// Set the scale of length to track
	public void setLengthScale(int lengthScale) {
		mLengthScale = lengthScale;
	}

	// Returns the state of the Set
	public boolean state() {
		return mState;
	}

	// Allows adjustment of set state
	public void setState(boolean value) {
		mState = value;
	}

	// Returns base set length
	public int length() {
		return end() - start();
	}

	// Returns scaled set length
	public int scaledLength(int factor) {
		// An inactive selection reports zero length whatever its positions; e.g. when active,
		// start 15, end 25, factor 10 gives 3 - 1 = 2.
		if (!state())
			return 0;

		return (int) (Math.ceil((double) end() / (double) factor) - Math
				.floor((double) start() / (double) factor));
	}

	// Sets new base length
	public void setLength(int value) {
		// A negative value is clamped by setEnd, leaving a zero-length range.
		setEnd(this.start() + value);
	}

	// Returns the base scale of this object
	public int factor() {
		return mFactor;
	}

	// Sets the base scale of this object
	public void setFactor(int value) {
		mFactor = value;
	}

	// Adjust starting position by value (+/-)
	public void adjustStart(int value) {
		// get length to track and maintain
		int length = this.length();

		// SHIFT starting position by value
		this.setStart(this.start() + value);

		// ADJUST ending position to maintain selection length
		this.setEnd(this.start() + length);

	}

	// Adjust starting position by a value (+/-) at a given factor
	public void adjustScaledStart(int value, int factor) {
		// get scaled start
		int start = this.scaledStart(factor);

		// get length to track and maintain
		int length = this.length();

		// SHIFT starting position by value
		this.setStart((start + value) * factor);

		// ADJUST ending position to maintain selection length
		this.setEnd(this.start() + length);
	}

	@Override
	public final CSMSelection clone() {
		try {
			// A shallow copy is complete here because every field is a primitive.
			return (CSMSelection) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since this class implements Cloneable.
			return null;
		}
	}
}
