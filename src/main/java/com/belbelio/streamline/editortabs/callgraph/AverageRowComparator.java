package com.belbelio.streamline.editortabs.callgraph;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares FunctionBoxes by the average row of their callers, in ascending
 * order.
 */
class AverageRowComparator implements Comparator<FunctionBox> {

	private Map<FunctionBox, Double> mAvgRows;

	/**
	 * Constructor
	 *
	 * @param avgRows Maps which function has which average. Can contain null and
	 *                not-null values.
	 */
	AverageRowComparator(Map<FunctionBox, Double> avgRows) {
		mAvgRows = avgRows;
	}

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(FunctionBox function1, FunctionBox function2) {
		Double avg1 = mAvgRows.get(function1);
		Double avg2 = mAvgRows.get(function2);

		// Boxes with no average, or a null one, sort before any box that has a value.
		if (avg1 == null) {
			return (avg2 == null) ? 0 : -1;
		} else if (avg2 == null) {
			return 1;
		} else {
			return avg1.compareTo(avg2);
		}
	}
}
