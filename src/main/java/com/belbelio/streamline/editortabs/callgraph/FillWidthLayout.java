/*
 * Places function boxes in reading order, left to right and wrapping downward, to fill a given
 * canvas width inside 30-pixel side margins, starting at the y given to the constructor. getSize
 * then reports the furthest right and bottom edges of the placed boxes.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

/**
 * Layout functions, left to right, top to bottom to fill canvas width.
 */
class FillWidthLayout
{
    private static final int FILL_ROW_GAP = 5;

    private static final int FILL_COLUMN_GAP = 10;

    private ArrayList<FunctionBox> mFunctions;

    private int mY;

    public FillWidthLayout(ArrayList<FunctionBox> functions, int y)
    {
        mFunctions = new ArrayList<FunctionBox>(functions);

        mY = y;
    }

    public Point getSize()
    {
        int width = 0;
        int height = 0;

        for (FunctionBox function : mFunctions)
        {
            width = Math.max(width, function.getRight());
            height = Math.max(height, function.getBottom());
        }

        return new Point(width, height);
    }

    public void layout(int width)
    {
        int rowFunctionCount = 0;

        // 30 pixel margin on each side
        int x = 30;
        int y = mY;

        // With a width of 300, rows have 240 pixels of room.
        int availableWidth = width - (30 * 2);
        int widthLeft = availableWidth;

        int rowHeight = 0;

        for (FunctionBox function : mFunctions)
        {
            // A box wraps to a new row when it does not fit in what is left, but never as the
            // first box of a row, so an overwide box gets a row of its own.
            if (rowFunctionCount > 0 && function.getWidth() > widthLeft)
            {
                rowFunctionCount = 0;

                x = 30;
                y += rowHeight + FILL_ROW_GAP;
                widthLeft = availableWidth;

                rowHeight = 0;
            }

            function.setLocation(x, y);

            rowHeight = Math.max(rowHeight, function.getHeight());

            x += FILL_COLUMN_GAP + function.getWidth();
            widthLeft -= FILL_COLUMN_GAP + function.getWidth();

            rowFunctionCount++;
        }
    }
}
