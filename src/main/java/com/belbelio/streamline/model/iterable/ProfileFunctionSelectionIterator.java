/*
 * Keeps the older model's Function objects found in an Eclipse selection. SelectionIterator calls
 * convert for each non-null element; other types map to null and are skipped.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.model.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The functions of the older profile model in a selection.
 */
public class ProfileFunctionSelectionIterator extends SelectionIterator<Function>
{
    public ProfileFunctionSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable Function convert(final @NonNull Object _element)
    {
        return _element instanceof Function ? (Function) _element : null;
    }
}
