package com.belbelio.streamline.editortabs.stack;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Function;

/**
 * A function's row in the stack table.
 */
public class StackRow extends ReportRow<Function>
{
    public StackRow(Function _function)
    {
        super(_function);
    }
}
