/*
 * Shows two toolbar figures for the stack report's current selection: how many rows are selected,
 * and their summed function size with its share of the analysis's total function size.
 * createFields builds both indicators, and updateSummary recomputes their values from the
 * outline's selection.
 */
package com.belbelio.streamline.editortabs.stack;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayIndicator;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem;
import com.belbelio.streamline.model.Function;

import java.text.MessageFormat;
import java.util.List;

public class StackToolbarDisplayItem extends ToolbarInfoDisplayItem {

   private ToolbarInfoDisplayIndicator mTotalField;
   private ToolbarInfoDisplayIndicator mSizeField;

   public StackToolbarDisplayItem(Outline outline) {
      super(outline);
   }

   public StackToolbarDisplayItem(int flags, Outline outline) {
      super(flags, outline);
   }

   @Override
   protected void createFields() {

      mTotalField = new ToolbarInfoDisplayIndicator(this,
            StackToolbarDisplayItem_LS.TOTAL,
            StackToolbarDisplayItem_LS.TOTAL_TOOLTIP,
            NumberUtils.prettyFormat(0));
      mIndicators.add(mTotalField);

      mSizeField = new ToolbarInfoDisplayIndicator(this,
            StackToolbarDisplayItem_LS.SIZE,
            StackToolbarDisplayItem_LS.SIZE_TOOLTIP,
            StackToolbarDisplayItem_LS.NA);
      mIndicators.add(mSizeField);

      arrangeIndicators();
   }

   @Override
   public void updateSummary() {
      // Every selected row must be a StackRow, since each is cast below.
      List<Row> list = mOutline.getModel().getSelectionAsList();
      int rowCount = list.size();
      mTotalField.setValue(NumberUtils.prettyFormat(rowCount));

      // With no selection the size shows the NA text rather than a zero size.
      if (list.isEmpty()) {
         mSizeField.setValue(StackToolbarDisplayItem_LS.NA);
      } else {
         int totalSize = 0;
         // -1 marks the total as not yet read; it is fetched once, from the first row's analysis,
         // and reused for the rest.
         int totalFunctions = -1;
         for (Row row : list) {
            StackRow stackRow = (StackRow) row;
            Function function = stackRow.getModelObject();
            totalSize += function.getSize();

            if (totalFunctions == -1) {
               totalFunctions = function.getAnalysis().getFunctionsFile()
                     .getTotalFunctionSize();
            }

         }
         // For selected sizes 120 and 80 against a total of 1000 this gives 200 * 100 / 1000 =
         // 20.0; a total of 0 or less yields 0 instead of dividing.
         double percentage = (totalFunctions > 0) ? (totalSize * 100d / totalFunctions) : 0;
         String formattedSize = NumberUtils.formatPercentage(percentage);
         String text = MessageFormat.format(StackToolbarDisplayItem_LS.FORMAT,
               NumberUtils.format(totalSize), formattedSize);
         mSizeField.setValue(text);
      }
   }
} // end class StackToolbarDisplayItem
