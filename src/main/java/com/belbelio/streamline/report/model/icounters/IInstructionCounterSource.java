package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;

import java.util.Collection;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One source of counters of a report (a sampling, an event...): its counters and its views of
 * call paths, functions, instructions and source lines.
 */
public interface IInstructionCounterSource
{
    @NonNull
    String getName();

    @NonNull
    IInstructionCounterModel getModel();

    @NonNull
    Collection<@NonNull IInstructionCounter> getInstructionCounters();

    @NonNull
    IInstructionCounterCallPaths getCallPaths();

    @NonNull
    IInstructionCounterFunctionViews getFunctionViews();

    @NonNull
    IInstructionCounterInstructionViews getInstructionViews();

    @NonNull
    IInstructionCounterSourcefileViews getSourcefileViews();

    /**
     * @return the call path functions of every function called below the call path
     */
    @NonNull
    Collection<? extends @NonNull ICallPathFunction> summarizeCallPath(@NonNull ICallPath _rootCallPath);

    long getTotalFunctionSamples();

    @NonNull
    String getLargestCallPathName();

    int getLargestFunctionCallPathCount();

    double getMaxStack();

    boolean canFilterStacksDynamically();

    @NonNull
    String calculateCallPathTabSelectionText(@NonNull Stream<@NonNull ICallPath> _selection);

    @NonNull
    String calculateFunctionTabSelectionText(@NonNull Stream<@NonNull IInstructionCounterFunctionView> _selection);

    @NonNull
    String calculateCodeTabSelectionText(@NonNull Stream<@NonNull IInstructionCounterSourcefileView> _selection);
}
