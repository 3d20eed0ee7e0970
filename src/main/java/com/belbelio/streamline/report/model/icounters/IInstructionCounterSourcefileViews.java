package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ISourceFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The source lines of one counter source.
 */
public interface IInstructionCounterSourcefileViews
{
    /**
     * @return one view per line from _fromLine, null for a line without instructions
     */
    @Nullable
    IInstructionCounterSourcefileView @Nullable [] getSourceLineView(@NonNull ISourceFile _file, int _fromLine, int _lineCount);
}
