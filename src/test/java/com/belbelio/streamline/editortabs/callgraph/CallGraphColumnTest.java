/*
 * Checks that sorting a callee column by the average row of each callee's callers reorders both
 * the list and the positions that indexOf reports. The call helper links two boxes with one edge.
 * The test sets up two crossed calls, so the sort has to swap the callees.
 */
package com.belbelio.streamline.editortabs.callgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Reordering a column must keep indexOf in step with the new order.
 */
public class CallGraphColumnTest
{
    /**
     * Adds the same FunctionCall object to both boxes, so caller and callee share one edge.
     */
    private static void call(FunctionBox caller, FunctionBox callee)
    {
        FunctionCall call = new FunctionCall(caller, callee);
        caller.addCall(call);
        callee.addCall(call);
    }

    @Test
    public void sortByAvgCallerRowUpdatesIndexes()
    {
        FunctionBox a = new FunctionBox(null);
        FunctionBox b = new FunctionBox(null);
        FunctionBox x = new FunctionBox(null);
        FunctionBox y = new FunctionBox(null);
        call(a, y);
        call(b, x);
        CallGraphColumn callers = new CallGraphColumn(0);
        callers.add(a);
        callers.add(b);
        CallGraphColumn callees = new CallGraphColumn(1);
        callees.add(x);
        callees.add(y);

        // Before the sort x is at 0 and y at 1. y's only caller a is in row 0 and x's caller b is
        // in row 1, so the averages 0 and 1 put y first.
        callees.sortByAvgCallerRow(callers);

        assertSame(y, callees.get(0));
        // indexOf must follow the reordered list, not the order in which the boxes were added.
        assertEquals(0, callees.indexOf(y));
        assertEquals(1, callees.indexOf(x));
    }
}
