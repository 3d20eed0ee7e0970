/*
 * A column of whole numbers: each row maps to a Long, under a long display maximum.
 */
package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column of whole numbers.
 */
public interface IInstructionCounterNumberColumn<T> extends IInstructionCounterColumn<T>
{
    /**
     * May return null, so callers must check.
     */
    @Nullable
    Long mapToNumber(@NonNull T _data);

    long getMaxPossibleDisplayValue();
}
