package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A column of the function list under the call path tree.
 */
public interface ICallPathFunctionColumn extends IColumnEnum<CallPathFunctionRowValue, Void>
{
    /** The width the column's widest value needs, in pixels. */
    int getPreferredWidth(@NonNull IInstructionCounterSource _source);
}
