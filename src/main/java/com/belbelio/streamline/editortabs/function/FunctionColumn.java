/*
 * Builds and describes the columns of the functions table. aggregateColumns always creates the
 * name column, and adds the self, total and instances columns when a source is given. Self and
 * total values are computed by each row's sumOf over the active report data's top call paths
 * metric supplier, with the total flag chosen per column. The instances column counts the row's
 * associated call paths and replaces the inherited cell, tooltip and preferred width with integer
 * versions.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.NumberCell;
import com.belbelio.streamline.editortabs.callpath.Utilities;
import com.belbelio.streamline.editortabs.report.MetricColumn;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.ICell;
import com.belbelio.streamline.widget.outline.IColumnCompareType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;

/**
 * The columns of the functions table: the function, its self samples, its total samples (with
 * everything it calls) and the number of call paths it appears in.
 */
public final class FunctionColumn extends MetricColumn<FunctionRowValue> implements IFunctionColumn
{
    /**
     * The columns for a source; only the name column without one. The table is first sorted on
     * the self samples.
     */
    public static @NonNull List<@NonNull IFunctionColumn> aggregateColumns(final @Nullable IInstructionCounterSource _source)
    {
        final List<@NonNull IFunctionColumn> columns = new ArrayList<>();
        columns.add(new FunctionColumn());
        // With no source only the name column is returned.
        if (_source != null)
        {
            // The self column is passed sort sequence 0 and the other metric columns pass -1.
            columns.add(new FunctionColumn(FunctionMessages.COLUMN_SELF, FunctionMessages.COLUMN_SELF_TOOLTIP, _source, false, 0));
            columns.add(new FunctionColumn(FunctionMessages.COLUMN_TOTAL, FunctionMessages.COLUMN_TOTAL_TOOLTIP, _source, true, -1));
            columns.add(new FunctionColumn(true));
        }
        return columns;
    }

    private final boolean mInstances;

    private FunctionColumn()
    {
        super(FunctionMessages.COLUMN_FUNCTION, FunctionMessages.COLUMN_FUNCTION_TOOLTIP, FunctionRowValue::getName,
                _row -> StreamlinePlugin.getImage("Function.png")); //$NON-NLS-1$
        mInstances = false;
    }

    private FunctionColumn(final String _title, final String _toolTip, final @NonNull IInstructionCounterSource _source, final boolean _total,
            final int _initialSortSequence)
    {
        // The lambda fetches the active report data each time a row is evaluated, not once when
        // the column is built.
        super(_title, _toolTip, _row -> _row.sumOf(_source.getActiveReportData().getTopCallpathsMetricSupplier(_total), _total), _initialSortSequence);
        mInstances = false;
    }

    /** The instances column: how many call paths the function is in. */
    private FunctionColumn(final boolean _instances)
    {
        // The percent part is 0.0, and the long part is the number of call paths associated with
        // the row.
        super(FunctionMessages.COLUMN_INSTANCES, FunctionMessages.COLUMN_INSTANCES_TOOLTIP,
                _row -> new PercentAndLong(0.0, _row.getAssociatedCallPaths().size()), -1);
        // aggregateColumns passes true here; with false this column would fall back to the
        // inherited cell and tooltip.
        mInstances = _instances;
    }

    @Override
    public ICell<EnumColumn<FunctionRowValue>> getCell(final Void _data)
    {
        if (!mInstances)
        {
            return super.getCell(_data);
        }
        // The cell compares values as integers and shows the plain call path count, right aligned.
        return new NumberCell<FunctionRowValue>(SWT.RIGHT, IColumnCompareType.INTEGER())
        {
            @Override
            protected @Nullable Object getValue(final ReportRow<FunctionRowValue> _row)
            {
                return Long.valueOf(_row.getModelObject().getAssociatedCallPaths().size());
            }
        };
    }

    @Override
    public String getToolTip(final ReportRow<FunctionRowValue> _row)
    {
        // The instances tooltip is the formatted count; other columns keep the inherited tooltip.
        return mInstances ? NumberUtils.format(getDataAsLong(_row)) : super.getToolTip(_row);
    }

    @Override
    public int getPreferredWidth(final @NonNull IInstructionCounterSource _source)
    {
        // The name column is as wide as the source's largest function name measured in the normal
        // font.
        if (isNameColumn())
        {
            return FontInfo.get(Fonts.getNormal()).getWidth(_source.getLargestFunctionName());
        }
        // Numeric widths are sized for sample values: up to 100000 for instance counts, and a
        // value with percentage up to 1000000000 for self and total.
        return mInstances ? Utilities.getValuePreferredWidth(100000L) : Utilities.getValueAndPercentagePreferredWidth(1000000000L);
    }
}
