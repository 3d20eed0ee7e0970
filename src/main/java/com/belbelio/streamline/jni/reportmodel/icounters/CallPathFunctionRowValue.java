/*
 * Forms one row of the call path functions table: one referenced symbol in one instruction counter
 * source, together with the set of its call paths. A metric value for the row is the sum of that
 * metric over those call paths, using CallPathRowValue.sum. Extraction visits the row as its
 * referenced symbol.
 */
package com.belbelio.streamline.jni.reportmodel.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractableVisitor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;

import java.util.Set;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A row of the call path functions table: a symbol and its call paths below the selected call
 * path, in one source.
 */
public final class CallPathFunctionRowValue implements IExtractable
{
    private final @NonNull IInstructionCounterSource m_source;
    private final @NonNull ReferencedSymbol m_referencedSymbol;
    private final @NonNull Set<@NonNull CallPathRowValue> m_callPaths;

    public CallPathFunctionRowValue(@NonNull IInstructionCounterSource _source, @NonNull ReferencedSymbol _referencedSymbol,
            @NonNull Set<@NonNull CallPathRowValue> _callPaths)
    {
        m_source = _source;
        m_referencedSymbol = _referencedSymbol;
        // The set is kept as given, so later changes the caller makes to it show up in
        // getCallPaths and sumOf.
        m_callPaths = _callPaths;
    }

    public @NonNull IInstructionCounterSource getSource()
    {
        return m_source;
    }

    public @NonNull ReferencedSymbol getReferencedSymbol()
    {
        return m_referencedSymbol;
    }

    /** The symbol's value from its call paths' values (see CallPathRowValue.sum). */
    public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong sumOf(
            @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> _metric)
    {
        // Adds the metric over the whole set. The third argument true is passed the same way for
        // every row.
        return CallPathRowValue.sum(m_callPaths, _metric, true);
    }

    public @NonNull Set<@NonNull CallPathRowValue> getCallPaths()
    {
        return m_callPaths;
    }

    @Override
    public <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> _visitor) throws E
    {
        // The visitor is given the referenced symbol rather than the row, so extraction treats the
        // row like its function.
        return _visitor.visit(m_referencedSymbol);
    }

    @Override
    public String toString()
    {
        // Prints only the number of call paths, which keeps the text short for large sets.
        return "CallPathFunctionRowValue [" + m_referencedSymbol + ", callPaths=" + m_callPaths.size() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
