/*
 * Holds the columns an instruction counter report offers: up to three optional row columns (call
 * paths, functions and call-path functions) plus optional code columns. The object is immutable.
 * Each getter returns what the constructor received, which may be null, so callers must check each
 * column for null before using it.
 */
package com.belbelio.streamline.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;

import org.eclipse.jdt.annotation.Nullable;

public final class InstructionCounter implements IInstructionCounter {
    private final @Nullable IInstructionCounterColumn<ICallPath> callPathColumn;
    private final @Nullable IInstructionCounterColumn<ICallPathFunction> callPathFunctionColumn;
    private final @Nullable InstructionCounterCodeColumns codeColumns;
    private final @Nullable IInstructionCounterColumn<IInstructionCounterFunctionView> functionColumn;

    /**
     * The parameter order differs from the field order: the function column comes second and the
     * call-path-function column third. Keep this in mind when adding or reordering arguments at
     * call sites.
     */
    public InstructionCounter(@Nullable IInstructionCounterColumn<ICallPath> callPathColumn,
        @Nullable IInstructionCounterColumn<IInstructionCounterFunctionView> functionColumn,
        @Nullable IInstructionCounterColumn<ICallPathFunction> callPathFunctionColumn,
        @Nullable InstructionCounterCodeColumns codeColumns) {
        // At least one of the three row columns must be given, and code columns alone are not
        // enough. When all three are null, the constructor throws IllegalArgumentException and no
        // object is created.
        if (callPathColumn == null && functionColumn == null && callPathFunctionColumn == null) {
            throw new IllegalArgumentException();
        }
        this.callPathColumn = callPathColumn;
        this.functionColumn = functionColumn;
        this.callPathFunctionColumn = callPathFunctionColumn;
        this.codeColumns = codeColumns;
    }

    @Override
    public @Nullable IInstructionCounterColumn<ICallPath> getCallPathColumn() {
        return callPathColumn;
    }

    @Override
    public @Nullable IInstructionCounterColumn<ICallPathFunction> getCallPathFunctionColumn() {
        return callPathFunctionColumn;
    }

    @Override
    public @Nullable InstructionCounterCodeColumns getCodeColumns() {
        return codeColumns;
    }

    @Override
    public @Nullable IInstructionCounterColumn<IInstructionCounterFunctionView> getFunctionColumn() {
        return functionColumn;
    }
}
