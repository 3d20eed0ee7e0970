/*
 * Collects the referenced symbols (functions) in an Eclipse selection. SelectionIterator passes
 * each non-null element to convert and keeps only non-null results. A symbol counts, and so does a
 * function table row, so both kinds of selected item yield symbols in selection order.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The functions in a selection: selected functions and function rows.
 */
public class FunctionSelectionIterator extends SelectionIterator<ReferencedSymbol>
{
    public FunctionSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable ReferencedSymbol convert(final @NonNull Object _element)
    {
        if (_element instanceof ReferencedSymbol)
        {
            return (ReferencedSymbol) _element;
        }
        if (_element instanceof FunctionRowValue)
        {
            // A row is reduced to its symbol; a null symbol is dropped by the base class.
            return ((FunctionRowValue) _element).getReferencedSymbol();
        }
        return null;
    }
}
