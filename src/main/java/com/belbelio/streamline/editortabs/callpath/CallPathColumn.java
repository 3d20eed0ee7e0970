package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.report.MetricColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Image;

/**
 * The columns of the call path tree: the call path (process, thread or function), its self
 * samples and, where the grouping allows, its total samples (with everything it calls).
 */
public final class CallPathColumn extends MetricColumn<CallPathRowValue> implements ICallPathColumn
{
    /** Indent allowance for the deepest rows of the tree, in pixels. */
    private static final int TREE_INDENT = 200;

    /**
     * The columns for a source; only the name column without one. With _preferTotal the table
     * is first sorted on the total column, when there is one, else on the self column.
     */
    public static @NonNull List<@NonNull ICallPathColumn> aggregateColumns(final @Nullable IInstructionCounterSource _source, final boolean _preferTotal)
    {
        final List<@NonNull ICallPathColumn> columns = new ArrayList<>();
        columns.add(new CallPathColumn());
        if (_source != null)
        {
            final boolean totals = _source.canShowCallPathTotalsColumns();
            columns.add(new CallPathColumn(CallPathMessages.COLUMN_SELF, CallPathMessages.COLUMN_SELF_TOOLTIP, _source, false,
                    (totals && _preferTotal) ? -1 : 0));
            if (totals)
            {
                columns.add(new CallPathColumn(CallPathMessages.COLUMN_TOTAL, CallPathMessages.COLUMN_TOTAL_TOOLTIP, _source, true,
                        _preferTotal ? 0 : -1));
            }
        }
        return columns;
    }

    private static Image imageOf(final CallPathRowValue _row)
    {
        final CallPathNode.Type type = _row.getCallPathNode().type;
        switch (type)
        {
            case PROCESS:
            case VMUID:
                return StreamlinePlugin.getImage("Process.png"); //$NON-NLS-1$
            case THREAD:
                return StreamlinePlugin.getImage("Thread.gif"); //$NON-NLS-1$
            case SYMBOL:
            default:
                return StreamlinePlugin.getImage("Function.png"); //$NON-NLS-1$
        }
    }

    private CallPathColumn()
    {
        super(CallPathMessages.COLUMN_NAME, CallPathMessages.COLUMN_NAME_TOOLTIP, _row -> _row.getCallPathNode().label, CallPathColumn::imageOf);
    }

    private CallPathColumn(final String _title, final String _toolTip, final @NonNull IInstructionCounterSource _source, final boolean _total,
            final int _initialSortSequence)
    {
        super(_title, _toolTip, byUid(_source, _total, _row -> _row.getCallPathNode().uid), _initialSortSequence);
    }

    @Override
    public int getPreferredWidth(final @NonNull IInstructionCounterSource _source)
    {
        if (isNameColumn())
        {
            return FontInfo.get(Fonts.getNormal()).getWidth(_source.getLargestFunctionName()) + TREE_INDENT;
        }
        return Utilities.getValueAndPercentagePreferredWidth(1000000000L);
    }
}
