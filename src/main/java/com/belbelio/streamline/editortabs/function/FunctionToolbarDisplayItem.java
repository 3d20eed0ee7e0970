/*
 * Shows two toolbar indicators for the function outline: how many rows are selected, and the sum
 * of their self samples with that sum as a percentage of total cycles. createFields builds and
 * arranges both indicators, and updateSummary refills them from the outline's current selection.
 * updateSummary writes to the fields createFields assigns, so createFields must have run first.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.widget.outline.Outline;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayIndicator;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem;

import java.text.MessageFormat;
import java.util.List;

public class FunctionToolbarDisplayItem extends ToolbarInfoDisplayItem {

    private ToolbarInfoDisplayIndicator mTotalsField;
    private ToolbarInfoDisplayIndicator mSamplesField;

    public FunctionToolbarDisplayItem(Outline outline) {
        super(outline);
    }

    public FunctionToolbarDisplayItem(int style, Outline outline) {
        super(style, outline);
    }

    @Override
    protected void createFields() {
        // The count starts as a formatted zero, and the samples field starts as NA until a
        // selection is summarized.
        mTotalsField =
            new ToolbarInfoDisplayIndicator(this, FunctionToolbarDisplayItem_LS.TOTAL,
                FunctionToolbarDisplayItem_LS.TOTAL_TOOLTIP, NumberUtils.prettyFormat(0));
        mIndicators.add(mTotalsField);

        mSamplesField = new ToolbarInfoDisplayIndicator(this, FunctionToolbarDisplayItem_LS.SAMPLES,
            FunctionToolbarDisplayItem_LS.SAMPLES_TOOLTIP, FunctionToolbarDisplayItem_LS.NA);
        mIndicators.add(mSamplesField);

        arrangeIndicators();
    }

    /**
     * Shows the number of selected rows and the sum of their self samples.
     *
     * @see com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem#updateSummary()
     */
    @Override
    public void updateSummary() {
        long totalCycles, totalSamples = 0L;
        List<Row> list = mOutline.getModel().getSelectionAsList();
        int selectedRowCount = list.size();
        mTotalsField.setValue(NumberUtils.prettyFormat(selectedRowCount));
        // The first selected row's analysis supplies the total cycles, so the percentage treats
        // every selected row as belonging to that analysis. Each selected row must be a
        // FunctionRow, or the cast throws ClassCastException.
        if (!list.isEmpty()) {
            totalCycles = list.isEmpty() ? -1 : ((FunctionRow)list.get(0)).getModelObject()
                .getAnalysis().getStateFile().getCycles();
            for (Row tableItem : list) {
                totalSamples += ((FunctionRow)tableItem).getModelObject().getSelfSamples();
            }
            // Rows with 100, 200 and 50 self samples over 1000 cycles give a sum of 350 and 35.0
            // percent. Zero cycles gives 0.0.
            double totalPercent = (totalCycles > 0) ? ((double)totalSamples * 100.0 / (double)totalCycles) : 0.0;
            // FORMAT receives the formatted sample sum as argument 0 and the percentage as
            // argument 1.
            mSamplesField
                .setValue(MessageFormat.format(FunctionToolbarDisplayItem_LS.FORMAT, NumberUtils.format(totalSamples),
                    NumberUtils.formatPercentage(totalPercent)));
        }
        else {
            // An empty selection shows NA rather than a zero sum.
            mSamplesField.setValue(FunctionToolbarDisplayItem_LS.NA);
        }
    }
}
