/*
 * A column of fractional numbers: each row maps to a Double, under a double display maximum.
 */
package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column of fractional numbers.
 */
public interface IInstructionCounterDecimalColumn<T> extends IInstructionCounterColumn<T>
{
    /**
     * May return null, so callers must check.
     */
    @Nullable
    Double mapToNumber(@NonNull T _data);

    double getMaxPossibleDisplayValue();
}
