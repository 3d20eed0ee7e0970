/*
 * Keeps the LogEntry elements of an Eclipse selection. SelectionIterator feeds each non-null
 * element to convert, and anything else gives null and is skipped.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.model.LogEntry;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The log entries in a selection.
 */
public class LogEntrySelectionIterator extends SelectionIterator<LogEntry>
{
    public LogEntrySelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable LogEntry convert(final @NonNull Object _element)
    {
        return _element instanceof LogEntry ? (LogEntry) _element : null;
    }
}
