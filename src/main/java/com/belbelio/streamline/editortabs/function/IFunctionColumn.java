package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A column of the functions table.
 */
public interface IFunctionColumn extends IColumnEnum<FunctionRowValue, Void>
{
    /** The width the column's widest value needs, in pixels. */
    int getPreferredWidth(@NonNull IInstructionCounterSource _source);
}
