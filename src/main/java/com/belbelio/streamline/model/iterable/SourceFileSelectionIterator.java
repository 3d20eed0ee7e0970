/*
 * Keeps the SourceFile elements of an Eclipse selection. SelectionIterator passes each non-null
 * element to convert; any other type gives null and is left out of the iteration.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The source files in a selection.
 */
public class SourceFileSelectionIterator extends SelectionIterator<SourceFile>
{
    public SourceFileSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable SourceFile convert(final @NonNull Object _element)
    {
        return _element instanceof SourceFile ? (SourceFile) _element : null;
    }
}
