package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.eclipse.toolkit.widget.outline.ColoredTextCell;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.model.CallPath;

/**
 * Class CallPathTimeCell is a cell for call path tables.
 *
 * @see com.belbelio.streamline.editortabs.callpath
 */
public class CallPathTimeCell extends ColoredTextCell
{

    /**
     * CallPathTimeCell's Constructor.
     *
     * @param alignment  int.
     * @param compareType  ColumnCompareType.
     */
    public CallPathTimeCell(int alignment, ColumnCompareType compareType)
    {
        super(alignment, compareType);
    }

    /**
     * Method getPercentage is the percentage display.
     *
     * @param row  Row.
     *
     * @return double.
     */
    @Override
	public double getPercentage(Row row)
    {
        CallPath callPath = ((CallPathRow)row).getModelObject();
        // The base is the root's total time, not the parent's. Self time 50 under a root total of
        // 400 gives 12.5.
        long totalTime = callPath.getRootParent().getTotalTime();
        // A zero total yields 0 rather than NaN or infinity.
        return totalTime > 0 ? callPath.getSelfTime() * 100.0 / totalTime : 0;
    }

}
