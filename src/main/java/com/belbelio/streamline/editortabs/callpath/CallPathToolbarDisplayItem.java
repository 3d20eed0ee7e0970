/*
 * Shows two toolbar indicators for a call path outline: how many rows are selected, and the summed
 * self time of those rows with its share of the analysis's cycle count. createFields must run to
 * build the indicators before updateSummary refreshes them from the current selection.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.widget.outline.Outline;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayIndicator;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem;
import com.belbelio.streamline.model.CallPath;

import java.text.MessageFormat;
import java.util.List;

/**
 * Class CallPathToolbarDisplayItem is a tool bar display item.
 *
 * @see com.belbelio.streamline.editortabs.callpath
 */
public class CallPathToolbarDisplayItem extends ToolbarInfoDisplayItem
{
    private ToolbarInfoDisplayIndicator mTotalsField;
    private ToolbarInfoDisplayIndicator mSamplesField;

    /**
     * CallPathToolbarDisplayItem's Constructor.
     *
     * @param outline  Outline.
     */
    public CallPathToolbarDisplayItem(Outline outline)
    {
        super(outline);
    }

    /**
     * CallPathToolbarDisplayItem's Constructor.
     *
     * @param size  int.
     * @param outline  Outline.
     */
    public CallPathToolbarDisplayItem(int size, Outline outline)
    {
        super(size, outline);
    }

    /**
     * Method createFields creates the display fields.
     */
    @Override
	protected void createFields()
    {
        mTotalsField = new ToolbarInfoDisplayIndicator(
                this,
                CallPathToolbarDisplayItem_LS.TOTAL,
                CallPathToolbarDisplayItem_LS.TOTAL_TOOLTIP,
                NumberUtils.prettyFormat(0));
        // Indicators added to the inherited list are then laid out together by arrangeIndicators.
        mIndicators.add(mTotalsField);

        mSamplesField = new ToolbarInfoDisplayIndicator(
                this,
                CallPathToolbarDisplayItem_LS.SAMPLES,
                CallPathToolbarDisplayItem_LS.SAMPLES_TOOLTIP,
                CallPathToolbarDisplayItem_LS.NA);
        mIndicators.add(mSamplesField);

        arrangeIndicators();
    }

    /**
     * Method updateSummary updates the summary.
     */
    @Override
	public void updateSummary()
    {
        List<Row> selectedRows = mOutline.getModel().getSelectionAsList();
        int numSelected = selectedRows.size();
        mTotalsField.setValue(NumberUtils.prettyFormat(numSelected));
        // An empty selection shows the not-available text, since there is nothing to sum and no
        // row to take a cycle count from.
        if (selectedRows.isEmpty())
        {
            mSamplesField.setValue(CallPathToolbarDisplayItem_LS.NA);
            return;
        }
        long samplesVal = 0;
        // The value -1 marks that the cycle count has not been read yet, so only the first
        // selected row's state file supplies it.
        long totalCycles = -1;
        for (Row row : selectedRows)
        {
            // Every selected row must be a CallPathRow, otherwise the cast throws.
            CallPath callPath = ((CallPathRow)row).getModelObject();
            samplesVal += callPath.getSelfTime();
            if (totalCycles == -1)
            {
                totalCycles = callPath.getAnalysis().getStateFile().getCycles();
            }
        }
        // A zero or negative cycle count gives 0 percent rather than dividing by it; for self
        // times 30 and 20 over 200 cycles, the field shows 50 and 25 percent.
        mSamplesField.setValue(MessageFormat.format(
                CallPathToolbarDisplayItem_LS.SAMPLES_FORMAT,
                NumberUtils.format(samplesVal),
                NumberUtils.formatPercentage(totalCycles > 0 ? (samplesVal * 100d / totalCycles) : 0)));
    }

}
