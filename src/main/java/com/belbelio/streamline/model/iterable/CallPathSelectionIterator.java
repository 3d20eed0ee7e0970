/*
 * Collects the call path nodes in an Eclipse selection. SelectionIterator calls convert once for
 * each non-null element of a structured selection and drops null results. A node counts, and so
 * does a call path table row holding one, so a selection mixing nodes and rows still yields nodes
 * in selection order.
 */
package com.belbelio.streamline.model.iterable;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.model.Analysis;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;

/**
 * The call path nodes in a selection: selected nodes and call path rows.
 */
public class CallPathSelectionIterator extends SelectionIterator<CallPathNode>
{
    public CallPathSelectionIterator(final @Nullable ISelection _selection)
    {
        super(_selection);
    }

    /**
     * @param _analysis the analysis the selection is of
     */
    public CallPathSelectionIterator(final @Nullable ISelection _selection, final @Nullable Analysis _analysis)
    {
        super(_selection);
    }

    @Override
    protected @Nullable CallPathNode convert(final @NonNull Object _element)
    {
        if (_element instanceof CallPathNode)
        {
            return (CallPathNode) _element;
        }
        if (_element instanceof CallPathRowValue)
        {
            // A row is replaced by the node it carries; if the row gives null, the base class
            // skips it like any other element.
            return ((CallPathRowValue) _element).getCallPathNode();
        }
        return null;
    }
}
