package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.widget.Fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Algorithm for laying out a call graph.
 */
public class CallGraphLayout
{
  /** The maximum time in milliseconds to spend on minimizing crossings. */
  private static final long SCAN_TIME_MILLIS = 5 * 1000L;

  /** Space around the border. */
  static final int BORDER = 30;

  /** Horizontal spacing between columns of function boxes. */
  private static final int COLUMN_GAP = 120;

  /** Vertical spacing between rows of function boxes. */
  private static final int ROW_GAP = 15;

  /** The columnized part of the call graph. */
  private ColumnSet mColumnSet = new ColumnSet();

  /** The non-columnized part of the call graph. */
  private FillWidthLayout mFillWidthLayout;

  /** The functions that are neither callers nor callees. */
  private ArrayList<FunctionBox> mUnconnected = new ArrayList<FunctionBox>();

  /**
   * Allocates a layout.
   */
  public CallGraphLayout() {}

  /**
   * Lays out the call graph. The method sets the normal font on the GC.
   *
   * @param functions the functions to lay out.
   * @param calls the calls to lay out.
   * @param gc a drawing context for measuring text.
   * @param monitor a progress monitor for running this in a separate thread.
   */
  public void layout(ArrayList<FunctionBox> functions, ArrayList<FunctionCall> calls, GC gc, IProgressMonitor monitor)
      throws InterruptedException
  {
    // A null list returns at once, so calls and the previous columns, unconnected list and fill
    // layout all keep their earlier state.
    if (functions == null) {
      return;
    }

    // Initialize the layout
    mColumnSet.clear();
    mUnconnected.clear();
    for (FunctionCall call : calls) {
      call.setIsVisible(true);
    }
    for (FunctionBox function : functions) {
      function.clearLayout();
      function.setColumn(-10000);
    }
    // The worked() amounts in this method add up to 999 units when both per-function passes report
    // all their share.
    monitor.worked(9);

    // Remove invisible functions, for example system library functions
    for (Iterator<FunctionBox> i = functions.iterator(); i.hasNext();) {
      FunctionBox function = i.next();
      if (!function.isVisible()) {
        i.remove(); // Modifies the caller's function list too
      }
    }

    // Sort the functions so layout is always in the same order
    Collections.sort(functions, NameComparator.ASCENDING);
    monitor.worked(17);

    // Build the call trees skipping leaves first so that they're displayed first in their column
    for (FunctionBox function : functions) {

      // Build call trees without minimizing crossings
      if (!mColumnSet.contains(function)) {
        // Only roots are taken here: no callers and at least one callee. Connected functions not
        // yet reached by a root are left for the second pass.
        if (function.getCallerCount() == 0 && function.getCalleeCount() > 0) {
          mColumnSet.addRootCallTree(function);
        }
      }
    }
    monitor.worked(23);
    if (monitor.isCanceled()) {
      throw new InterruptedException();
    }

    // Build the remaining call trees, which are leaves
    for (FunctionBox function : functions) {
      if (!mColumnSet.contains(function)) {
        // This also picks up functions in call cycles where every member has a caller, since no
        // root reaches them. They start trees in name order.
        if (function.getCallerCount() > 0 || function.getCalleeCount() > 0) {
          mColumnSet.addRootCallTree(function);
        }
      }
    }

    // Remove unconnected functions from column layout. Note: do not modify the caller's list
    for (FunctionBox function : functions) {
      if (!mColumnSet.contains(function)) {
        mUnconnected.add(function);
      }
    }

    // Columns are taken from the column set here. Index 0 is the base column, which is matched
    // against no column on its left.
    CallGraphColumn[] columns = mColumnSet.toArray();

    // Reduce crossing calls
    if (columns.length > 0) {

      // The base column is not attached to anything, so it has no other functions to consider
      columns[0].computeSwappableGroups(null);
    }
    // Columns are handled left to right, and each is compared only with its left neighbor. Column
    // i is therefore already final when column i+1 is reordered.
    for (int i = 0; i < columns.length - 1; i++) {
      if (columns[i + 1].hasCrossingCalls(columns[i])) {

        // Sort each column by row number of upstream callers.
        columns[i + 1].saveColumnOrdering();
        // The order is saved first so it can be restored if sorting by caller row leaves
        // crossings.
        columns[i + 1].sortByAvgCallerRow(columns[i]);

        // If no longer crossing, then can stop optimizing calls. Otherwise restore the column
        if (columns[i + 1].hasCrossingCalls(columns[i])) {
          columns[i + 1].restoreColumnOrdering();

          // Try recursively sub-sorting groups of functions that have identical
          // connections to the left column. Those group members are swappable.
          FunctionBox[][] swapGroups = columns[i].getSwappableGroups();
          long startTime = System.currentTimeMillis();
          outer: for (int g = 0; g < swapGroups.length; g++) {
            for (int f1 = 0; f1 < swapGroups[g].length - 1; f1++) {
              for (int f2 = f1 + 1; f2 < swapGroups[g].length; f2++) {

                // Check for interruptions
                if (monitor.isCanceled()) {
                  throw new InterruptedException();
                }
                // startTime is reset for every column pair. Each pair gets up to 5 seconds, so the
                // whole scan can run longer than that.
                if (System.currentTimeMillis() - startTime > SCAN_TIME_MILLIS) {
                  break outer;
                }
                FunctionBox function1 = swapGroups[g][f1];
                FunctionBox function2 = swapGroups[g][f2];

                // Recompute ordering from column i, then swap the 2 functions
                columns[i + 1].sortByAvgCallerRow(columns[i]);

                // If the column no longer crosses then quit
                if (!columns[i + 1].hasCrossingCalls(columns[i])) {
                  break outer;
                }
                columns[i + 1].swapFunctions(function1, function2);
              }
            }
          }

          // If swapping didn't help, then clear the function swapping groups
          if (columns[i + 1].hasCrossingCalls(columns[i])) {
            columns[i + 1].clearSwappableGroups();
          } else {
            columns[i + 1].computeSwappableGroups(columns[i]);
          }
        }
      }
    }
    monitor.worked(110);

    // Lay out the function boxes
    int totalWork = 282;
    // The empty list gets 0.0 because dividing by zero would give infinity. Example: 282 units
    // over 4 functions is 70.5 per function.
    double workPerFunction = functions.size() == 0 ? 0.0 : totalWork / (double) functions.size();
    double workDone = 0.0;
    for (FunctionBox function : functions) {
      if (monitor.isCanceled()) {
        throw new InterruptedException();
      }
      // The first pass runs before annotation sizes are read. The second pass repeats it with one
      // shared annotation width.
      function.layout(gc);

      // Note, that moving forward less than 1 step doesn't change the total value
      workDone += workPerFunction;
      // Fractions carry over. At 0.6 per function, the second function brings the total to 1.2,
      // which reports 1 and keeps 0.2. A total of exactly 1.0 waits for the next function, and the
      // last fraction is never reported.
      if (workDone > 1.0) {
        monitor.worked((int) workDone);
        workDone -= Math.floor(workDone);
      }
    }
    if (monitor.isCanceled()) {
      throw new InterruptedException();
    }

    // Find width of the widest annotation
    int maxAnnotationWidth = 0;
    for (FunctionBox function : functions) {
      Point size = function.computeAnnotationSize();
      maxAnnotationWidth = Math.max(maxAnnotationWidth, size.x);
    }

    // Set all annotations to the same width
    for (FunctionBox function : functions) {
      function.setFixedAnnotationWidth(maxAnnotationWidth);
    }
    // Set before the second pass, so it measures from the normal font. The method contract
    // promises callers the GC is left with this font.
    gc.setFont(Fonts.getNormal());
    if (monitor.isCanceled()) {
      throw new InterruptedException();
    }
    monitor.worked(121);

    // Lay out the function boxes again with the fixed annotation width
    totalWork = 397;
    workPerFunction = functions.size() == 0 ? 0.0 : totalWork / (double) functions.size();
    workDone = 0.0;
    for (FunctionBox function : functions) {
      if (monitor.isCanceled()) {
        throw new InterruptedException();
      }
      function.layout(gc);

      // Note, that moving forward less than 1 step doesn't change the total value
      workDone += workPerFunction;
      if (workDone > 1.0) {
        monitor.worked((int) workDone);
        workDone -= Math.floor(workDone);
      }
    }
    if (monitor.isCanceled()) {
      throw new InterruptedException();
    }

    // Lay out self-calls
    for (FunctionCall call : calls) {
      if (call.isVisible() && call.isRecursive()) {
        // Self-calls are laid out before the column set gets positions, and dotted calls only
        // after it.
        call.layout(null);
      }
    }
    int x = BORDER;
    int y = BORDER;
    // Columns start at (BORDER, BORDER), with ROW_GAP between boxes and COLUMN_GAP between
    // columns.
    mColumnSet.layout(x, y, ROW_GAP, COLUMN_GAP);
    monitor.worked(5);

    // Lay out the dotted calls last
    for (FunctionCall call : calls) {
      if (call.shouldBeDotted() && call.isVisible()) {
        call.layout(null);
      }
    }
    monitor.worked(7);

    // Position unconnected functions. First remove ones that are in a tree; it is possible
    // that at this point a tree has been created that spans multiple columns and so the
    // function is no longer unconnected.
    for (Iterator<FunctionBox> i = mUnconnected.iterator(); i.hasNext();) {
      FunctionBox function = i.next();
      if (mColumnSet.contains(function)) {
        i.remove();
      }
    }

    Collections.sort(mUnconnected, AnnotationComparator.DESCENDING);

    // Find the tallest column
    if (mColumnSet.size() > 0) {
      CallGraphColumn tallestColumn = null;
      int height = 0;
      for (CallGraphColumn column : mColumnSet.toArray()) {
        int columnHeight = column.getMaxY();
        // Only a strictly greater height replaces the current pick, so on a tie the leftmost
        // column wins.
        if (tallestColumn == null || columnHeight > height) {
          tallestColumn = column;
          height = columnHeight;
        }
      }

      // Shift the functions of the other columns to line up with their calls
      if (tallestColumn != null && tallestColumn.size() > 0) {
        // The tallest column stays put. Columns on the left align to the column on their right and
        // columns on the right to the one on their left. Moving outward means each one aligns to a
        // column that is already adjusted.
        int tallestIndex = tallestColumn.getNumber();
        int tallestY = tallestColumn.getMaxY();

        // Adjust columns on the left of the tallest one
        for (int i = tallestIndex - 1; i >= 0; i--) {
          CallGraphColumn adjustingColumn = mColumnSet.getColumn(i);
          adjustColumn(adjustingColumn, tallestY, false);
        }

        // Adjust columns on the right of the tallest one
        for (int i = tallestIndex + 1; i < mColumnSet.size(); i++) {
          CallGraphColumn adjustingColumn = mColumnSet.getColumn(i);
          adjustColumn(adjustingColumn, tallestY, true);
        }
      }
    }
    monitor.worked(5);

    // Account for space used by column functions
    Point size = mColumnSet.getSize();
    x = BORDER;
    // The unconnected functions start 30 pixels below the bottom of the columns, plus the border.
    y = size.y + BORDER + 30;

    mFillWidthLayout = new FillWidthLayout(mUnconnected, y);
    // Example: 100 unconnected functions give 1500, which is raised to 1600. 400 functions give
    // 3000. The width used is the larger of this and the column set's width.
    int min = (int) Math.max(Math.sqrt(mUnconnected.size()) * 150.0, 1600);
    mFillWidthLayout.layout(Math.max(size.x, min));
    monitor.worked(23);
    monitor.done();
  }

  /**
   * Adjust the vertical location of connected functions in a column so they line up with the tallest column.
   *
   * @param adjustingColumn the column to adjust.
   * @param snapY the location to snap the column to.
   * @param forward whether the calls to the previous column or to the next column should be used to adjust the function box.
   */
  private void adjustColumn(CallGraphColumn adjustingColumn, int snapY, boolean forward)
  {
    if (adjustingColumn.size() > 0) {

      // Space available for moving the functions of this column
      int space = snapY - adjustingColumn.getMaxY();

      // Priority of each function in the column order
      int[] priority = new int[adjustingColumn.size()];
      int i = 0;
      List<FunctionBox> allFunctions = adjustingColumn.getAll();
      for (FunctionBox function : allFunctions) {
        // priority follows the order of allFunctions, which is the column order. adjusts uses the
        // same indexing.
        priority[i++] = forward ? function.getPreviousColumnCallCount() : function.getNextColumnCallCount();
      }

      // Sort the functions. It is important that the sort be stable,
      // so that the order is repeatable.
      List<FunctionBox> columnFunctions = adjustingColumn.getAll();
      Collections.sort(columnFunctions, new PriorityComparator(priority, mColumnSet));
      CallGraphAdjustment[] adjusts = new CallGraphAdjustment[allFunctions.size()];
      for (int j = 0; j < adjusts.length; j++) {

        // Compute the Y location that aligns the function box to the previous column or to the next column.
        FunctionBox function = allFunctions.get(j);
        int averageY = forward ? function.getPreviousColumnCallsAverageY() : function.getNextColumnCallsAverageY();
        int optimalAdjustment = averageY - function.getY();
        adjusts[j] = new CallGraphAdjustment(allFunctions.get(j), space, j, optimalAdjustment);
      }

      // Build a look-up table for looking up function box info
      HashMap<FunctionBox, CallGraphAdjustment> adjustMap = new HashMap<FunctionBox, CallGraphAdjustment>();
      for (CallGraphAdjustment adjust : adjusts) {
        adjustMap.put(adjust.mFunction, adjust);
      }

      // Align boxes to fit best, while clamping to available column height
      for (FunctionBox function : columnFunctions) {

        // Align the function to average of calling/called functions, clamp to available space
        CallGraphAdjustment adjust = adjustMap.get(function);
        int adjustment = Math.max(adjust.mMinAdjustment, Math.min(adjust.mAdjustment, adjust.mMaxAdjustment));

        // Lay out the function to its new location
        function.setLocation(function.getX(), function.getY() + adjustment);
        adjust.mIsPlaced = true;

        // Reduce the available space for the neighbors
        int adjustIndex = adjust.mIndex;
        // Example: with a minimum of 0 and an adjustment of 12, unplaced boxes above may move down
        // at most 12 and those below at least 12. No box crosses the one just placed.
        int minAdjustReduction = adjustment - adjust.mMinAdjustment;

        // Neighbors above, up to the nearest placed one
        for (int j = adjustIndex - 1; j >= 0 && !adjusts[j].mIsPlaced; j--) {
          adjusts[j].mMaxAdjustment = minAdjustReduction;
        }

        // Neighbors below, up to the nearest placed one
        for (int j = adjustIndex + 1; j < adjusts.length && !adjusts[j].mIsPlaced; j++) {
          adjusts[j].mMinAdjustment += minAdjustReduction;
        }
      }
    }
  }

  /**
   * Gets the width and height of the call graph.
   *
   * @return an upper bound on the size of the call graph pane.
   */
  public Point getSize()
  {
    Point columnSetSize = mColumnSet.getSize();
    if (mFillWidthLayout != null) {
      Point unconnectedSize = mFillWidthLayout.getSize();
      int width = Math.max(columnSetSize.x, unconnectedSize.x);
      int height = Math.max(columnSetSize.y, unconnectedSize.y);
      // BORDER is added on the right and bottom only here. Before the first layout, the column set
      // size is returned as it is.
      return new Point(width + BORDER, height + BORDER);
    } else {
      return columnSetSize;
    }
  }

  /**
   * Gets the minimum width this layout can squeeze to.
   *
   * @return the width when the width of all columns have been reduced to a minimum.
   */
  public int getMinimumWidth()
  {
    return mColumnSet.getSize().x + BORDER;
  }

  //---------------------------------------------------------------
  // Column layout methods
  //---------------------------------------------------------------

  /**
   * Gets the number of columns.
   *
   * @return the number of columns that are connected to each other.
   */
  public int getColumnCount()
  {
    return mColumnSet.size();
  }

  /**
   * Gets the number of rows in a column.
   *
   * @param column a column number greater than or equal to 0 and less than getColumnCount().
   * @return the number of rows in a column.
   */
  public int getRowCount(int column)
  {
    return mColumnSet.getRowCount(column);
  }

  /**
   * Gets the column number a function is in.
   *
   * @param function the function to check.
   * @return the column a function is located in.
   */
  public int getColumn(FunctionBox function)
  {
    return mColumnSet.getColumn(function);
  }

  /**
   * Gets the row that a function is in.
   *
   * @param function the function to check.
   * @return the row a function is located in.
   */
  public int getRow(FunctionBox function)
  {
    return mColumnSet.getRow(function);
  }

  /**
   * Gets the function box above an existing function.
   *
   * @param function the function to check.
   * @return the function above the one specified, or null if there is none.
   */
  public FunctionBox getAbove(FunctionBox function)
  {
    CallGraphColumn column = mColumnSet.getColumn(mColumnSet.getColumn(function));
    int row = mColumnSet.getRow(function);
    // Row 0 and negative rows return null.
    if (row > 0) {
      return column.get(row - 1);
    }
    return null;
  }

  /**
   * Gets the function box below an existing function.
   *
   * @param function the function to check.
   * @return the function below the one specified, or null if there is none.
   */
  public FunctionBox getBelow(FunctionBox function)
  {
    CallGraphColumn column = mColumnSet.getColumn(mColumnSet.getColumn(function));
    int row = mColumnSet.getRow(function);
    if (row >= 0 && row < column.size() - 1) {
      return column.get(row + 1);
    }
    return null;
  }

  /**
   * Returns the function that is to the right of a function box, following the direction of the call arrows. This looks
   * for the function with the same Y coordinate in the column to the right of the specified function.
   *
   * @param function the function to match Y to
   * @return the function next to this one, or null if none.
   */
  public FunctionBox getRight(FunctionBox function)
  {
    int y = function.getY();
    int nextColumn = mColumnSet.getColumn(function) + 1;
    if (nextColumn < mColumnSet.size()) {
      CallGraphColumn callGraphColumn = mColumnSet.getColumn(nextColumn);
      // The match is by Y, not by row, because columns were shifted vertically to line up with
      // their calls.
      return callGraphColumn.getFunctionAt(y);
    }
    return null;
  }

  /**
   * Gets the function box in the specified column at the specified Y location.
   *
   * @param column the column index to check.
   * @param y the Y-coordinate of the function.
   * @return the call graph function box in the specified column, or null if none at that location.
   */
  public FunctionBox getColumnFunction(int column, int y)
  {
    return mColumnSet.getColumnFunction(column, y);
  }

  /**
   * Gets the function box at the top of a column.
   *
   * @param column the column number to check.
   * @return the function box at the top of the specified column, or null if empty.
   */
  public FunctionBox getFirstInColumn(int column)
  {
    // Out-of-range column numbers return null instead of failing.
    if (column >= 0 && column < mColumnSet.size()) {
      return mColumnSet.getColumn(column).getFirst();
    }
    return null;
  }

  /**
   * Gets the function box at the bottom of a column.
   *
   * @param column the column number to check.
   * @return the function box at the bottom of the specified column, or null if empty.
   */
  public FunctionBox getLastInColumn(int column)
  {
    if (column >= 0 && column < mColumnSet.size()) {
      return mColumnSet.getColumn(column).getLast();
    }
    return null;
  }
}
