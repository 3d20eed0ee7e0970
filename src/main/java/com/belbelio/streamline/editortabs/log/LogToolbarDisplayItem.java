/*
 * A toolbar item that summarizes the rows selected in the outline: a Total indicator with the
 * selection count and a Delta indicator with the time between the first and last selected log
 * entries. createFields builds and arranges both indicators, and updateSummary refreshes their
 * values from the outline's current selection.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayIndicator;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem;
import com.belbelio.streamline.model.LogEntry;

import java.util.List;

public class LogToolbarDisplayItem extends ToolbarInfoDisplayItem {
   private ToolbarInfoDisplayIndicator mTotalField;
   private ToolbarInfoDisplayIndicator mDeltaField;

   public LogToolbarDisplayItem(final Outline outline) {
      super(outline);
   }

   public LogToolbarDisplayItem(final int alignment, final Outline outline) {
      super(alignment, outline);
   }

   @Override
   protected void createFields() {
      // Total starts at a formatted zero and Delta starts at the localized NA text, matching the
      // empty-selection state of updateSummary.
      this.mTotalField = new ToolbarInfoDisplayIndicator(this, LogToolbarDisplayItem_LS.TOTAL, LogToolbarDisplayItem_LS.TOTAL_TOOLTIP, NumberUtils.prettyFormat(0));
      this.mDeltaField = new ToolbarInfoDisplayIndicator(this, LogToolbarDisplayItem_LS.DELTA, LogToolbarDisplayItem_LS.DELTA_TOOLTIP, LogToolbarDisplayItem_LS.NA);
      this.mIndicators.add(this.mTotalField);
      this.mIndicators.add(this.mDeltaField);
      this.arrangeIndicators();
   }

   @Override
   public void updateSummary() {
      // The rows come from the outline model and are expected to be LogEntryRow instances, which
      // the casts below rely on.
      List<Row> selection = this.mOutline.getModel().getSelectionAsList();
      int count = selection.size();
      this.mTotalField.setValue(NumberUtils.prettyFormat(count));
      if (!selection.isEmpty()) {
         String delta;
         // A single selected entry has no interval, so Delta shows NA.
         if (count < 2) {
            delta = LogToolbarDisplayItem_LS.NA;
         } else {
            LogEntry first = ((LogEntryRow)selection.get(0)).getModelObject();
            LogEntry last = ((LogEntryRow)selection.get(count - 1)).getModelObject();
            // Uses the first and last rows in list order; the timestamp difference is divided by
            // 1000 before formatMicroseconds, so a difference of 2,500,000 is passed as 2,500.
            delta = "+" + NumberUtils.formatMicroseconds((last.getTimestamp() - first.getTimestamp()) / 1000L, 6, true);
         }

         this.mDeltaField.setValue(delta);
      } else {
         this.mDeltaField.setValue(LogToolbarDisplayItem_LS.NA);
      }

   }
}
