package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A reference to one line (and column) of a source file, within a function.
 */
public interface ISourceLineReference extends IBasicSourceReference
{
    /**
     * Counts from 1; 0 or below means no line.
     */
    int getStartLine();

    int getStartColumn();

    @Nullable
    IFunction getAssociatedFunction();
}
