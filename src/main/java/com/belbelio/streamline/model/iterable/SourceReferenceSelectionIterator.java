/*
 * Keeps the SourceReference elements (file and lines) of an Eclipse selection. SelectionIterator
 * passes each non-null element to convert, and elements of any other type give null and are
 * skipped.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.model.SourceReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The source references (file and lines) in a selection.
 */
public class SourceReferenceSelectionIterator extends SelectionIterator<SourceReference>
{
    public SourceReferenceSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable SourceReference convert(final @NonNull Object _element)
    {
        return _element instanceof SourceReference ? (SourceReference) _element : null;
    }
}
