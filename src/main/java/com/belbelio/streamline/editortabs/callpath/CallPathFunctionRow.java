package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;

/**
 * A row of the function list under the call path tree: one function of the selected call path.
 */
public class CallPathFunctionRow extends ReportRow<CallPathFunctionRowValue>
{
    public CallPathFunctionRow(final CallPathFunctionRowValue _modelObject)
    {
        super(_modelObject);
    }
}
