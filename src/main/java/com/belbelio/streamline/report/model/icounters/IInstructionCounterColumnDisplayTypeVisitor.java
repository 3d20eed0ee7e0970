package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.icounters.impl.InstructionCounterRatioColumnWithValueAndPercentSubColumns;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Called back with the column's own kind.
 *
 * @param <T> the rows of the column
 * @param <U> the data passed through
 * @param <R> the result
 * @param <E> what may be thrown
 */
public interface IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E extends Throwable>
{
    R displayAsDecimal(U _data, @NonNull IInstructionCounterDecimalColumn<T> _column) throws E;

    R displayAsHistogram(U _data, @NonNull IInstructionCounterHistogramColumn<T> _column) throws E;

    R displayAsNumber(U _data, @NonNull IInstructionCounterNumberColumn<T> _column) throws E;

    R displayAsPercent(U _data, @NonNull IInstructionCounterPercentColumn<T> _column) throws E;

    R displayAsPercentAndValue(U _data, @NonNull IInstructionCounterPercentAndValueColumn<T> _column) throws E;

    R displayAsRatio(U _data, @NonNull IInstructionCounterRatioColumn<T> _column) throws E;

    R displayAsRatioWithValueAndPercentSubColumns(U _data,
            @NonNull InstructionCounterRatioColumnWithValueAndPercentSubColumns<T> _column) throws E;
}
