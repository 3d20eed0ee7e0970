package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.eclipse.toolkit.widget.outline.ColoredTextCell;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.Row;

/**
 * Class CallPathFunctionTimeCell is a cell for call path functions tables.
 *
 * @see com.belbelio.streamline.editortabs.callpath
 */
public class CallPathFunctionTimeCell extends ColoredTextCell{

    /**
     * CallPathFunctionTimeCell's Constructor.
     *
     * @param alignment  int.
     * @param compareType  ColumnCompareType.
     */
    public CallPathFunctionTimeCell(int alignment, ColumnCompareType compareType){
        super(alignment, compareType);
    }

    /**
     * Method getPercentage gets the percentage.
     *
     * @param row  Row.
     *
     * @return double.
     */
    @Override
    public double getPercentage(Row row){
        // Every row here must be a CallPathFunctionRow, or the cast fails.
        CallPathFunction cpf = ((CallPathFunctionRow)row).getModelObject();
        long total = cpf.getCallPathTime();
        // Share of the call path total, e.g. 250 of 1000 gives 25.0. A zero or negative total
        // gives 0 instead of dividing by zero.
        return total > 0 ? cpf.getTime() * 100.0 / total : 0;
    }


}
