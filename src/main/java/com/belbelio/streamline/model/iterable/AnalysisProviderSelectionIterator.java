/*
 * Picks the analysis providers out of an Eclipse selection. SelectionIterator hands each non-null
 * element of a structured selection to convert. Any element that is not an IAnalysisProvider gives
 * null and is left out.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.model.IAnalysisProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The selected items that belong to an analysis.
 */
public class AnalysisProviderSelectionIterator extends SelectionIterator<IAnalysisProvider>
{
    public AnalysisProviderSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    @Override
    protected @Nullable IAnalysisProvider convert(final @NonNull Object _element)
    {
        return _element instanceof IAnalysisProvider ? (IAnalysisProvider) _element : null;
    }
}
