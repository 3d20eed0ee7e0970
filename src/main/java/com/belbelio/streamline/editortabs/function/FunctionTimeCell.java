package com.belbelio.streamline.editortabs.function;

import com.belbelio.eclipse.toolkit.widget.outline.ColoredTextCell;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Function;

/**
 * Colored text cell whose percentage is the function's self samples relative to the total
 * cycles of its analysis.
 */
public class FunctionTimeCell extends ColoredTextCell {

    public FunctionTimeCell(int alignment, ColumnCompareType compareType) {
        super(alignment, compareType);
    }

    public double getPercentage(Row row) {
        // The row must be a row of functions; any other row type throws ClassCastException.
        @SuppressWarnings("unchecked")
        Function function = ((ReportRow<Function>) (com.belbelio.streamline.widget.outline.Row<?>) row).getModelObject();
        long totalSamples = function.getAnalysis().getStateFile().getCycles();
        // Zero total cycles gives 0. For example, 50 of 200 cycles gives 25.0.
        return totalSamples > 0 ? (function.getSelfSamples() * 100.0) / totalSamples : 0;
    }
}
