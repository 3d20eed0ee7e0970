/*
 * Arranges call graph functions into columns by call depth. addRootCallTree walks a root's callees
 * depth first, putting the root in column 0 and each callee one column further right, and each
 * walk then drops empty columns from the right end. mColumnMap and mContained are updated
 * together, so each placed function is in exactly one column, and a function reached again further
 * right stays where it is. layout then positions the columns left to right, and getSize measures
 * the result, including call lines that reach past the boxes.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The full set of columns required in the graph.
 */
class ColumnSet
{
    private ArrayList<CallGraphColumn> mColumns;

    private HashMap<FunctionBox, CallGraphColumn> mColumnMap;

    private HashSet<FunctionBox> mContained;

    public ColumnSet()
    {
        mColumns = new ArrayList<CallGraphColumn>();
        mColumnMap = new HashMap<FunctionBox, CallGraphColumn>();
        mContained = new HashSet<FunctionBox>();
    }

    /**
     * Looks up which function in a column lies at vertical position y; an out-of-range column
     * gives null instead of growing the list.
     */
    public FunctionBox getColumnFunction(int columnNumber, int y)
    {
        if (columnNumber >= 0 && columnNumber < mColumns.size())
        {
            return mColumns.get(columnNumber).getFunctionAt(y);
        }

        // default
        return null;
    }

    /**
     * Row is the function's index within its column, or -1 if it was never placed.
     */
    public int getRow(FunctionBox function)
    {
        CallGraphColumn column = mColumnMap.get(function);
        if (column != null)
        {
            return column.indexOf(function);
        }

        // default
        return -1;
    }

    public int getColumn(FunctionBox function)
    {
        CallGraphColumn column = mColumnMap.get(function);
        // An unplaced function also reports column 0, so callers cannot tell it apart from a
        // root-column function through this method.
        return (column == null) ? 0 : column.getNumber();
    }

    public CallGraphColumn getColumn(int columnIndex)
    {
        if (columnIndex < 0)
        {
            throw new IllegalArgumentException("Illegal column index<0");
        }

        // Asking past the end creates the missing columns: with 1 column, asking for index 3 adds
        // columns 1, 2 and 3, each numbered by its index.
        if (columnIndex > mColumns.size() - 1)
        {
            for (int i = mColumns.size(); i <= columnIndex; i++)
            {
                mColumns.add(new CallGraphColumn(i));
            }
        }

        return mColumns.get(columnIndex);
    }

    public int getRowCount(int column)
    {
        if (column >= 0 && column < mColumns.size())
        {
            return mColumns.get(column).size();
        }
        return 0;
    }

    public void addRootCallTree(FunctionBox function)
    {
        addCallTree(function, 0, new Stack<FunctionBox>());

        // Only trailing empty columns are removed; an emptied column between filled ones stays, so
        // column numbers remain equal to list indexes.
        while (mColumns.size() > 0 && mColumns.get(mColumns.size() - 1).size() == 0)
        {
            // remove columns at high end with no functions in them
            mColumns.remove(mColumns.size() - 1);
        }
    }

    public boolean contains(FunctionBox function)
    {
        return mContained.contains(function);
    }

    public void clear()
    {
        mColumns.clear();
        mColumnMap.clear();
        mContained.clear();
    }

    public CallGraphColumn[] toArray()
    {
        return mColumns.toArray(new CallGraphColumn[mColumns.size()]);
    }

    public int size()
    {
        return mColumns.size();
    }

    /**
     * Columns are placed side by side: starting at x 10 with a first column 100 wide and a gap of
     * 20, the second column starts at 130.
     */
    public void layout(int x, int y, int rowGap, int columnGap)
    {
        for (CallGraphColumn column : mColumns)
        {
            column.layout(x, y, rowGap);
            x += column.getWidth() + columnGap;
        }
    }

    public Point getSize()
    {
        int width = 0;
        int height = 0;

        // First pass takes the furthest right and bottom edges of the boxes themselves.
        for (FunctionBox function : mContained)
        {
            width = Math.max(width, function.getRight());
            height = Math.max(height, function.getBottom());
        }

        if (mColumns.size() > 0)
        {
            // descend from all functions in last (right-most) row and check extents of completely
            // outside call lines, since functions may lie before start of row:

            List<FunctionBox> lastColumnFunctions = mColumns.get(mColumns.size() - 1).getAll();

            for (FunctionBox function : lastColumnFunctions)
            {
                for (FunctionCall call : function.getCalls())
                {
                    Rectangle bounds = call.getBounds();

                    width = Math.max(width, bounds.x + bounds.width);
                    height = Math.max(height, bounds.y + bounds.height);
                }
            }

            // descend from last function in each row since highest functions will bend and go
            // higher than the called function

            for (CallGraphColumn column : mColumns)
            {
                FunctionBox lastFunction = column.getLast();
                if (lastFunction != null)
                {
                    for (FunctionCall call : lastFunction.getCalls())
                    {
                        Rectangle bounds = call.getBounds();

                        width = Math.max(width, bounds.x + bounds.width);
                        height = Math.max(height, bounds.y + bounds.height);
                    }
                }
            }
        }

        return new Point(width, height);
    }

    private void addCallTree(FunctionBox function, int columnIndex, Stack<FunctionBox> callStack)
    {
        // avoid recursion
        if (callStack.contains(function))
        {
            return;
        }

        // for recursion we can have end up with same method deeper down stack, avoid moving it
        // right in this case
        CallGraphColumn currentColumn = mColumnMap.get(function);
        // An already placed function is left alone if it sits at or left of the new column: placed
        // in column 1 and reached again at column 3, it stays in column 1. Placed in column 3 and
        // reached at column 1, it moves left to column 1, and its callees are walked again from
        // column 2.
        if (this.mContained.contains(function) && currentColumn.getNumber() <= columnIndex)
        {
            return;
        }

        if (currentColumn != null)
        {
            currentColumn.remove(function);
        }

        CallGraphColumn column = this.getColumn(columnIndex);

        column.add(function);

        mContained.add(function);
        mColumnMap.put(function, column);

        List<FunctionBox> callees = function.getCallees();
        // Callees are sorted with AnnotationComparator.DESCENDING before the walk, and that order
        // is the order in which they are added to the next column.
        Collections.sort(callees, AnnotationComparator.DESCENDING);

        if (callees.size() > 0)
        {
            // The function stays on the stack only while its callees are walked, so the stack
            // always holds exactly the current path from the root.
            callStack.push(function);

            for (FunctionBox callee : callees)
            {
                addCallTree(callee, columnIndex + 1, callStack);
            }

            callStack.pop();
        }
    }
}
