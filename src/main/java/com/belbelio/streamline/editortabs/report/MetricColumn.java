/*
 * Describes one column of a report outline over model objects of type T, built either as a name
 * column from a name function and an image function, or as a count column from a function that
 * yields a PercentAndLong. Every text, number, tool tip and image a row shows is got by applying
 * the stored function to the row's model object. The name constructor leaves the count function
 * null and the count constructor leaves name and image null, so each getter checks which one is
 * set. byUid gives subclasses a ready count function for model objects known by a numeric uid.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.NumberCell;
import com.belbelio.streamline.editortabs.function.FunctionNameCell;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor.ColourPreference;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.widget.outline.ColumnStructureProperties;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.ICell;

import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Image;

/**
 * A column of the call path, function and call path function tables: either the name of the row
 * (with its icon) or a sample count with its share of the total.
 *
 * @param <T> the row's model object
 */
public abstract class MetricColumn<T> implements IColumnEnum<T, Void>
{
    private final @NonNull String mTitle;
    private final @NonNull String mToolTip;
    /**
     * Set only by the name constructor; when it is non-null the column is a name column and the
     * metric is null.
     */
    private final @Nullable Function<@NonNull T, @NonNull String> mName;
    private final @Nullable Function<@NonNull T, @Nullable Image> mImage;
    /**
     * Set only by the count constructor; it may itself return null for a row with no samples, and
     * the getters then fall back to "", 0 or null.
     */
    private final @Nullable Function<@NonNull T, @Nullable PercentAndLong> mMetric;
    /**
     * Kept at -1 for name columns, so only count columns can take part in the initial sort.
     */
    private final int mInitialSortSequence;

    /** A name column. */
    protected MetricColumn(final @NonNull String _title, final @NonNull String _toolTip, final @NonNull Function<@NonNull T, @NonNull String> _name,
            final @NonNull Function<@NonNull T, @Nullable Image> _image)
    {
        mTitle = _title;
        mToolTip = _toolTip;
        mName = _name;
        mImage = _image;
        mMetric = null;
        mInitialSortSequence = -1;
    }

    /**
     * A sample count column.
     *
     * @param _initialSortSequence 0 to sort the table on this column first (largest first), -1
     *            not to
     */
    protected MetricColumn(final @NonNull String _title, final @NonNull String _toolTip, final @NonNull Function<@NonNull T, @Nullable PercentAndLong> _metric,
            final int _initialSortSequence)
    {
        mTitle = _title;
        mToolTip = _toolTip;
        mName = null;
        mImage = null;
        mMetric = _metric;
        mInitialSortSequence = _initialSortSequence;
    }

    /**
     * The sample count of a row, read by the row's uid from the source's current report data (the
     * total counts or the self counts). The lookup is made again when the report data changes,
     * for example after a re-analysis.
     */
    protected static <T> @NonNull Function<@NonNull T, @Nullable PercentAndLong> byUid(final @NonNull IInstructionCounterSource _source,
            final boolean _total, final @NonNull ToLongFunction<@NonNull T> _uid)
    {
        // Slot 0 holds the report data last seen and slot 1 the supplier fetched from it; an array
        // is used because the lambda can only capture effectively final locals, yet must update
        // both.
        final Object[] cache = new Object[2];
        return _row -> {
            final ISamplesReportData data = _source.getActiveReportData();
            // Identity comparison: the supplier is fetched again only when the source hands out a
            // different report data object, not on every row.
            if (cache[0] != data)
            {
                // The supplier is stored before the data it came from, so slot 0 names data only
                // once the matching supplier sits in slot 1.
                cache[1] = data.getTopCallpathsMetricSupplier(_total);
                cache[0] = data;
            }
            @SuppressWarnings("unchecked")
            final LongFunction<@Nullable PercentAndLong> supplier = (LongFunction<@Nullable PercentAndLong>) cache[1];
            // The row's uid picks its entry from the supplier; the supplier may return null, which
            // the callers treat as no count.
            return supplier.apply(_uid.applyAsLong(_row));
        };
    }

    protected final boolean isNameColumn()
    {
        return mName != null;
    }

    private @Nullable PercentAndLong metricOf(final ReportRow<T> _row)
    {
        final Function<@NonNull T, @Nullable PercentAndLong> metric = mMetric;
        // Null for a name column as well as for a row the count function has no entry for.
        return (metric != null) ? metric.apply(_row.getModelObject()) : null;
    }

    @Override
    public ICell<EnumColumn<T>> getCell(final Void _data)
    {
        if (mName != null)
        {
            // Name columns take the function-name cell; the row's name and icon come from
            // getDataAsText and getImage.
            return new FunctionNameCell<T>();
        }
        // Count columns show the PercentAndLong itself, or null, as the cell value.
        return new NumberCell<T>(50, false, false, ColourPreference.neutral, null)
        {
            @Override
            protected @Nullable Object getValue(final ReportRow<T> _row)
            {
                return metricOf(_row);
            }
        };
    }

    @Override
    public String getHeader(final Void _data)
    {
        return mTitle;
    }

    @Override
    public String getToolTip(final Void _data)
    {
        return mToolTip;
    }

    @Override
    public String getDataAsText(final ReportRow<T> _row)
    {
        final Function<@NonNull T, @NonNull String> name = mName;
        if (name != null)
        {
            return name.apply(_row.getModelObject());
        }
        final PercentAndLong metric = metricOf(_row);
        // A row without a count shows and exports as an empty string rather than as 0.
        return (metric != null) ? NumberUtils.format(metric.value()) : ""; //$NON-NLS-1$
    }

    @Override
    public long getDataAsLong(final ReportRow<T> _row)
    {
        final PercentAndLong metric = metricOf(_row);
        // A row without a count sorts and exports as 0; a name column always gives 0 here too.
        return (metric != null) ? metric.value() : 0L;
    }

    @Override
    public double getDataAsDouble(final ReportRow<T> _row)
    {
        return getDataAsLong(_row);
    }

    @Override
    public String getToolTip(final ReportRow<T> _row)
    {
        if (mName != null)
        {
            return getDataAsText(_row);
        }
        final PercentAndLong metric = metricOf(_row);
        // The value followed by its percentage in brackets; null when the row has no count, so no
        // tool tip is shown.
        return (metric != null) ? NumberUtils.format(metric.value()) + " (" + NumberUtils.formatPercentage(metric.percent(), false) + ')' : null; //$NON-NLS-1$
    }

    @Override
    public Image getImage(final ReportRow<T> _row)
    {
        final Function<@NonNull T, @Nullable Image> image = mImage;
        return (image != null) ? image.apply(_row.getModelObject()) : null;
    }

    @Override
    public IColumnEnum<T, Void> getHeirarchicalParentColumn()
    {
        return null;
    }

    @Override
    public ColumnStructureProperties getColumnStructureProperties()
    {
        return null;
    }

    @Override
    public boolean isComponentOfParent()
    {
        return false;
    }

    @Override
    public boolean isHiddenFromExport()
    {
        return false;
    }

    @Override
    public boolean isHiddenFromUi()
    {
        return false;
    }

    @Override
    public boolean isPrimary()
    {
        // Only the name column is primary, whichever subclass builds it.
        return isNameColumn();
    }

    @Override
    public boolean isVisibleByDefault()
    {
        return true;
    }

    @Override
    public int getInitialSortSequence()
    {
        return mInitialSortSequence;
    }

    @Override
    public boolean isInitialSortAscending()
    {
        // Names sort A to Z, counts largest first.
        return isNameColumn();
    }
}
