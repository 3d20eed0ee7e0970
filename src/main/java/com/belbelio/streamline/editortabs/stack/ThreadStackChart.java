/*
 * Draws one bar per call path from a map of values against a total, labelling each bar with its
 * thread name and the function on the path that has the largest own stack size. The tooltip for a
 * point finds the path at that height and reports the path's stack size with that same function
 * and its stack size.
 */
package com.belbelio.streamline.editortabs.stack;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.widget.chart.BarChart;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Function;

import java.text.MessageFormat;
import java.util.HashMap;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ThreadStackChart extends BarChart {

   public ThreadStackChart(Composite parent, HashMap<?, Long> data, long total) {
      super(parent, (HashMap) data, total, ThreadStackChart_LS.TOOLTIP, ThreadStackChart_LS.TOOLTIP);
      setDisplayRawValue(true);
   }

   public String getToolTipForLocation(Point location) {
      CallPath path = (CallPath) getItemAt(location.y);
      if (path != null) {
         Function function = getFunctionWithLargestStack(path);
         return TextFilter.filterForToolTip(MessageFormat.format(ThreadStackChart_LS.TOOLTIP, NumberUtils.format(path.getStackSize()),
               function.getName(), NumberUtils.format(function.getStackSize())));
      }
      return null;
   }

   /**
    * Scans every link on the path and keeps the first function with the strictly largest stack
    * size, so ties go to the earlier link; links without a function are skipped, and null comes
    * back if none has one.
    */
   private Function getFunctionWithLargestStack(CallPath path) {
      Function result = null;
      int biggestStack = -1;
      for (CallPath link : path.getLinkPath()) {
         Function function = link.getFunction();
         if (function != null) {
            int stackSize = function.getStackSize();
            if (stackSize > biggestStack) {
               result = function;
               biggestStack = stackSize;
            }
         }
      }
      return result;
   }

   protected String getItemName(Object item) {
      CallPath path = (CallPath) item;
      StringBuilder sb = new StringBuilder(path.getThreadName());
      if(sb.length() > 0){
    	  sb.append(' ');
      }
      sb.append(getFunctionWithLargestStack(path));
      return sb.toString();
   }
}
