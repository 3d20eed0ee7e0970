package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column showing a value with its percentage; each part is also available as a sub-column.
 */
public interface IInstructionCounterPercentAndValueColumn<T> extends IInstructionCounterColumn<T>
{
    @Nullable
    PercentAndValue mapToPercentAndValue(T _data);

    @NonNull
    IInstructionCounterPercentColumn<T> percentSubColumn();

    @NonNull
    IInstructionCounterNumberColumn<T> valueSubColumn();
}
