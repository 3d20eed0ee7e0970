package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.utils.collections.Pair;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One line of a source file as a counter source sees it.
 */
public interface IInstructionCounterSourcefileView
{
    /**
     * Where a source line is in the instruction table.
     */
    final class LineDetails
    {
        public final int lineNo;
        /** The instructions of the line. */
        public final int[] instructionIndexes;
        /** For each instruction, the index of its function's header. */
        public final int[] functionIndexes;
        /** For each instruction, whether it was inlined into its function. */
        public final boolean[] isInlines;
        /** The header index of the function the line was written in, -1 if none. */
        public final int originalFunctionIndex;

        public LineDetails(int _lineNo, int[] _instructionIndexes, int[] _functionIndexes, boolean[] _isInlines,
                int _originalFunctionIndex)
        {
            lineNo = _lineNo;
            instructionIndexes = _instructionIndexes;
            functionIndexes = _functionIndexes;
            isInlines = _isInlines;
            originalFunctionIndex = _originalFunctionIndex;
        }
    }

    @NonNull
    ISourceFile getSourceFile();

    @NonNull
    LineDetails getLineDetails();

    @NonNull
    IInstructionCounterSourceLineCounterSet getCounters();

    /**
     * @return the line's counters for each function it has instructions in, null when none
     */
    @NonNull
    Pair<@NonNull IFunction, @NonNull IInstructionCounterSourceLineCounterSet> @Nullable [] getPerFunctionCounters();

    /**
     * @return the whole-function totals of the functions the line has instructions in
     */
    @NonNull
    IInstructionCounterSourceLineCounterSet getCumulativeFunctionView();
}
