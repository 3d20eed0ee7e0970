package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column of counter values over rows of type T (call paths, functions, instructions, lines).
 * How it is shown depends on its kind, which a display type visitor finds out.
 */
public interface IInstructionCounterColumn<T>
{
    <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
            @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> _visitor, U _data) throws E;

    @NonNull
    IInstructionCounterSource getInstructionCounterSource();

    /**
     * @return the column this one is a sub-column of, null for a top-level column
     */
    @Nullable
    IInstructionCounterColumn<T> getParentColumn();

    @NonNull
    String getTitle();

    @NonNull
    String getTitleTooltip();

    @NonNull
    String getValueTooltip(@NonNull T _value);

    /**
     * @return the value a row is ranked by, read from its counters
     */
    long computeRankingValue(@NonNull IInstructionCounterGetter _view);

    default boolean isVisibleByDefault()
    {
        return true;
    }
}
