package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;

/**
 * A row of the functions table: one function.
 */
public class FunctionRow extends ReportRow<FunctionRowValue>
{
    public FunctionRow(final FunctionRowValue _modelObject)
    {
        super(_modelObject);
    }
}
