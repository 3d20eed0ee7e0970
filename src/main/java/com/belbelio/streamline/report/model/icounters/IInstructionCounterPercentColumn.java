/*
 * A column that maps each row to a percentage as a Double.
 */
package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column of percentages.
 */
public interface IInstructionCounterPercentColumn<T> extends IInstructionCounterColumn<T>
{
    /**
     * May return null, so callers must check.
     */
    @Nullable
    Double mapToPercent(@NonNull T _data);
}
