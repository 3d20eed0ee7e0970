package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Called back with the accessor that matches the kind of a column, so the caller can build what
 * it needs for that kind. Accessors read a row's value by the row's uid.
 *
 * @param <D> data passed through to the callback
 * @param <R> what the callback builds
 * @param <E> what the callback may throw
 */
public interface ISampleCounterColumnAccessorFactory<D, R, E extends Throwable>
{
    /** A count and its share of the total, in percent. */
    record PercentAndLong(double percent, long value)
    {
    }

    /** The bin values of one row's histogram. */
    record HistogramValue(long @NonNull [] values)
    {
    }

    interface ISampleCounterNumberValueAccessor
    {
        IColumnDescriptor.@NonNull INumberColumnDescriptor getColumnDescriptor();

        @Nullable
        Number getValueFor(long _uid);

        double getMaxValue();
    }

    interface ISampleCounterPercentAndLongValueAccessor
    {
        IColumnDescriptor.@NonNull IPercentAndLongColumnDescriptor getColumnDescriptor();

        @Nullable
        PercentAndLong getValueFor(long _uid);

        long getMaxValue();
    }

    interface ISampleCounterHistogramValueAccessor
    {
        IColumnDescriptor.@NonNull IHistogramColumnDescriptor getColumnDescriptor();

        @Nullable
        HistogramValue getValueFor(long _uid);
    }

    interface ISampleCounterRatioValueAccessor
    {
        IColumnDescriptor.@NonNull IRatioColumnDescriptor getColumnDescriptor();

        /** One value per ratio item, or null. */
        long @Nullable [] getValuesFor(long _uid);
    }

    R number(D _data, @NonNull ISampleCounterNumberValueAccessor _accessor) throws E;

    R percentAndNumber(D _data, @NonNull ISampleCounterPercentAndLongValueAccessor _accessor) throws E;

    R histogram(D _data, @NonNull ISampleCounterHistogramValueAccessor _accessor) throws E;

    R ratio(D _data, @NonNull ISampleCounterRatioValueAccessor _accessor) throws E;
}
