package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.model.icounters.v3.IStreamlineNativeRowValues;
import com.belbelio.streamline.report.model.IFunction;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One function as a counter source sees it: its counters and the call paths it appears in.
 */
public interface IInstructionCounterFunctionView extends IStreamlineNativeRowValues
{
    @NonNull
    IFunction getFunction();

    @NonNull
    IInstructionCounterFunctionCounterSet getCounterSet();

    @NonNull
    List<@NonNull ICallPath> getAssociatedCallPaths();
}
