/*
 * Pairs one symbol with the call path rows it appears in, and gets the function's value by summing
 * those rows through CallPathRowValue.sum. Equality, hashing and visitor extraction all go by the
 * symbol alone, so two rows for the same symbol with different path lists are equal.
 */
package com.belbelio.streamline.jni.reportmodel.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractableVisitor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;

import java.util.Collections;
import java.util.List;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A row of the function table: one symbol and the call paths it appears in.
 */
public final class FunctionRowValue implements IExtractable
{
    private final @NonNull ReferencedSymbol m_referencedSymbol;
    private final @NonNull List<@NonNull CallPathRowValue> m_associatedCallPaths;

    public FunctionRowValue(@NonNull ReferencedSymbol _referencedSymbol, @NonNull List<@NonNull CallPathRowValue> _associatedCallPaths)
    {
        m_referencedSymbol = _referencedSymbol;
        // Wraps the caller's list as a read-only view rather than copying it, so later changes the
        // caller makes to that list still show through here.
        m_associatedCallPaths = Collections.unmodifiableList(_associatedCallPaths);
    }

    public @NonNull ReferencedSymbol getReferencedSymbol()
    {
        return m_referencedSymbol;
    }

    /** The uid the column accessors know this row by. */
    public long getUID()
    {
        return m_referencedSymbol.uid;
    }

    /** The function's value from its call paths' values (see CallPathRowValue.sum). */
    public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong sumOf(
            @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> _metric, boolean _total)
    {
        // With _total set, a path that lies under another listed path of the same symbol is
        // dropped: if a recursive f calls g, which calls f again, both f paths are listed but only
        // the outer one counts. The result is null when no path has a value.
        return CallPathRowValue.sum(m_associatedCallPaths, _metric, _total);
    }

    public @NonNull String getName()
    {
        return m_referencedSymbol.symbol.getName();
    }

    public boolean isUnknown()
    {
        return m_referencedSymbol.isUnknown();
    }

    public @NonNull List<@NonNull CallPathRowValue> getAssociatedCallPaths()
    {
        return m_associatedCallPaths;
    }

    @Override
    public <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> _visitor) throws E
    {
        // Visitors see the symbol, not the call paths.
        return _visitor.visit(m_referencedSymbol);
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj == this || (_obj instanceof FunctionRowValue && ((FunctionRowValue) _obj).m_referencedSymbol.equals(m_referencedSymbol));
    }

    @Override
    public int hashCode()
    {
        return m_referencedSymbol.hashCode();
    }

    @Override
    public String toString()
    {
        return "FunctionRowValue [" + m_referencedSymbol + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
