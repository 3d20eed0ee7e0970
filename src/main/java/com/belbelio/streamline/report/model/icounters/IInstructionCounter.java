package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One counter of a source, with the columns it shows in each view. A view it has no column for
 * gets null.
 */
public interface IInstructionCounter
{
    /**
     * The columns of a counter in the code view: one over instructions, one over source lines.
     */
    final class InstructionCounterCodeColumns
    {
        public final @NonNull IInstructionCounterColumn<IInstructionsFile.IInstructionsFileInstructionEntry> instructionColumn;
        public final @NonNull IInstructionCounterColumn<IInstructionCounterSourcefileView> sourceColumn;

        public InstructionCounterCodeColumns(
                @NonNull IInstructionCounterColumn<IInstructionsFile.IInstructionsFileInstructionEntry> _instructionColumn,
                @NonNull IInstructionCounterColumn<IInstructionCounterSourcefileView> _sourceColumn)
        {
            instructionColumn = _instructionColumn;
            sourceColumn = _sourceColumn;
        }
    }

    @Nullable
    IInstructionCounterColumn<ICallPath> getCallPathColumn();

    @Nullable
    IInstructionCounterColumn<ICallPathFunction> getCallPathFunctionColumn();

    @Nullable
    IInstructionCounterColumn<IInstructionCounterFunctionView> getFunctionColumn();

    @Nullable
    InstructionCounterCodeColumns getCodeColumns();
}
