/*
 * Orders functions by a per-row priority looked up through the column set, so a function with a
 * larger value sorts before one with a smaller value.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.util.Comparator;

/**
 * Sort by the priority, highest first.
 */
class PriorityComparator
implements Comparator<FunctionBox>
{
	private int[] mPriority;
	private ColumnSet mColumnSet;
    
    PriorityComparator(int[] priority,
    		           ColumnSet columnSet)
    {
        mPriority = priority;
        mColumnSet = columnSet;
    }


	@Override
	public int compare(FunctionBox function1, FunctionBox function2)
	{
		// Each function maps to a row index into the priority array, so the array must cover every
		// row the column set can return.
		int attr1 = mPriority[mColumnSet.getRow(function1)];
		int attr2 = mPriority[mColumnSet.getRow(function2)];
		return (attr1 == attr2 ? 0
				               : (attr1 > attr2 ? -1 : 1));
		
	}
}
