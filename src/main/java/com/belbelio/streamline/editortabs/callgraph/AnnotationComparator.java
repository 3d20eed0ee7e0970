/*
 * Orders function boxes by their numeric annotation, through two shared instances for ascending
 * and descending order. A null box or null annotation sorts first when ascending and last when
 * descending. Equal or both-null annotations fall back to comparing names, which ignores the
 * direction.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.utils.text.NumericStringComparator;

import java.util.Comparator;

/**
 * Comparator that orders the profile annotations of function boxes
 */
public class AnnotationComparator implements Comparator<FunctionBox> {

	public final static AnnotationComparator ASCENDING = new AnnotationComparator(true);
	public final static AnnotationComparator DESCENDING = new AnnotationComparator(false);
	private boolean mIncreasingNumbers;

	private AnnotationComparator(boolean increasingNumbers) {
		this.mIncreasingNumbers = increasingNumbers;
	}

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(FunctionBox function1, FunctionBox function2) {
		if (function1 == null) {
			if (function2 == null) {
				return 0;
			} else {
				return this.mIncreasingNumbers ? -1 : 1;
			}
		} else if (function2 == null) {
			return this.mIncreasingNumbers ? 1 : -1;
		}

		Number annotation1 = function1.getAnnotation();
		Number annotation2 = function2.getAnnotation();
		if (annotation1 == null) {
			if (annotation2 == null) {
				// All values are null, don't sort
			} else {
				return this.mIncreasingNumbers ? -1 : 1;
			}
		} else if (annotation2 == null) {
			return this.mIncreasingNumbers ? 1 : -1;
		} else {
			double double1 = annotation1.doubleValue();
			double double2 = annotation2.doubleValue();
			// Equal values fall through to the name comparison. For example, annotations 3 and 7
			// under DESCENDING give Double.compare(7, 3) > 0, so the box with 7 sorts first.
			if (double1 != double2) {
				return this.mIncreasingNumbers ? Double.compare(double1, double2) : Double.compare(double2, double1);
			}
		}

		// Compare function names as a fallback
		String name1 = function1.getName();
		String name2 = function2.getName();
		if (name1 == null) {
			// A null name always sorts after a named box, in both directions.
			return name2 == null ? 0 : 1;
		} else if (name2 == null) {
			return -1;
		} else {
			return NumericStringComparator.compareStrings(name1, name2);
		}
	}
}
