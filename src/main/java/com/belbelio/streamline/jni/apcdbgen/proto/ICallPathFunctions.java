package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.List;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The call path tree of one sample source and the symbols in it.
 */
public interface ICallPathFunctions
{
    @NonNull
    CallPathNode getRootCallPathNode();

    @NonNull
    List<@NonNull ReferencedSymbol> getReferencedSymbols();

    /** The sample count (and its percentage) of the top call paths of a symbol, by symbol uid. */
    @NonNull
    LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> getTopCallpathsMetricSupplier();
}
