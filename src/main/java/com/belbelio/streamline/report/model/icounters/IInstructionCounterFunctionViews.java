/*
 * Iterates the function views of one counter source, looks one up by function, and tests a
 * function for data.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The functions of one counter source.
 */
public interface IInstructionCounterFunctionViews extends Iterable<@NonNull IInstructionCounterFunctionView>
{
    @NonNull
    IInstructionCounterFunctionView forFunction(@NonNull IFunction _function);

    /**
     * forFunction is declared non-null, so this is the call that tells whether a function has any
     * data.
     */
    boolean hasFunctionAnyData(@NonNull IFunction _function);

    int size();
}
