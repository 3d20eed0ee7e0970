/*
 * Builds the columns of the function list for one call path. The name column shows each function's
 * symbol name with a function icon. When a data set is given, a samples column sums the data set's
 * top call paths metric over the row. getPreferredWidth sizes the name column from the source's
 * longest function name, and the samples column from a fixed large count.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.report.MetricColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.ICallPathFunctions;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The columns of the function list under the call path tree: each function of the selected call
 * path and its samples in that call path.
 */
public final class CallPathFunctionColumn extends MetricColumn<CallPathFunctionRowValue> implements ICallPathFunctionColumn
{
    /**
     * The columns for the functions of one call path; only the name column without them.
     */
    public static @NonNull List<@NonNull ICallPathFunctionColumn> aggregateColumns(final @Nullable ICallPathFunctions _dataSet)
    {
        final List<@NonNull ICallPathFunctionColumn> columns = new ArrayList<>();
        // The name column always comes first, so a null data set still gives a one-column list.
        columns.add(new CallPathFunctionColumn());
        if (_dataSet != null)
        {
            columns.add(new CallPathFunctionColumn(_dataSet.getTopCallpathsMetricSupplier()));
        }
        return columns;
    }

    private CallPathFunctionColumn()
    {
        // The icon does not depend on the row; every row gets the same function image.
        super(CallPathMessages.COLUMN_FUNCTION, CallPathMessages.COLUMN_FUNCTION_TOOLTIP, _row -> _row.getReferencedSymbol().symbol.getName(),
                _row -> StreamlinePlugin.getImage("Function.png")); //$NON-NLS-1$
    }

    private CallPathFunctionColumn(final @NonNull LongFunction<@Nullable PercentAndLong> _metric)
    {
        // Passes 0 as the initial sort sequence, the value CallPathColumn gives the column the
        // table is first sorted on.
        super(CallPathMessages.COLUMN_SAMPLES, CallPathMessages.COLUMN_SAMPLES_TOOLTIP, _row -> _row.sumOf(_metric), 0);
    }

    @Override
    public int getPreferredWidth(final @NonNull IInstructionCounterSource _source)
    {
        if (isNameColumn())
        {
            // Unlike the call path tree's name column, no indent allowance is added to this width.
            return FontInfo.get(Fonts.getNormal()).getWidth(_source.getLargestFunctionName());
        }
        // Sized for a value of a billion samples together with its percentage.
        return Utilities.getValueAndPercentagePreferredWidth(1000000000L);
    }
}
