package com.belbelio.utils.function;

/**
 * Supplies runs of consecutive ints.
 */
@FunctionalInterface
public interface IMultiIntSupplier
{
    /**
     * Reserves n consecutive values.
     *
     * @return the first of the n values
     */
    int getFirstOfNAsInt(int _n);
}
