/*
 * Shows a value together with its percentage of a total, and hands out two derived columns, one
 * for the percent and one for the number. All three read the same pair from
 * calculatePercentAndValue for each row. The sub-columns name this column as their parent, reuse
 * its tooltip and ranking, and differ only in title, description and which half of the pair they
 * map to. Each column passes itself to a different visitor method, and that choice decides how it
 * is drawn.
 */
package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentAndValueColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A value-and-percent column whose two parts are also offered as sub-columns, each with its own
 * title and description. Subclasses work out the pair for a row and word its tooltip.
 */
public abstract class InstructionCounterPercentAndValueColumn<T> implements IInstructionCounterPercentAndValueColumn<T>
{
    /**
     * The source and the three title/description pairs are fixed at construction. The anonymous
     * sub-columns read them directly from this instance.
     */
    private final @NonNull IInstructionCounterSource m_source;
    private final @NonNull String m_title;
    private final @NonNull String m_description;
    private final @NonNull String m_percentTitle;
    private final @NonNull String m_percentDescription;
    private final @NonNull String m_valueTitle;
    private final @NonNull String m_valueDescription;

    protected InstructionCounterPercentAndValueColumn(@NonNull IInstructionCounterSource _source, @NonNull String _title,
            @NonNull String _description, @NonNull String _percentTitle, @NonNull String _percentDescription,
            @NonNull String _valueTitle, @NonNull String _valueDescription)
    {
        m_source = _source;
        m_title = _title;
        m_description = _description;
        m_percentTitle = _percentTitle;
        m_percentDescription = _percentDescription;
        m_valueTitle = _valueTitle;
        m_valueDescription = _valueDescription;
    }

    /**
     * Null means the row has no value. The mapping methods then return null, and the tooltip falls
     * back to the description.
     */
    protected abstract @Nullable PercentAndValue calculatePercentAndValue(@NonNull T _data);

    /**
     * Called only with a non-null pair from calculatePercentAndValue.
     */
    protected abstract @NonNull String makeValueTooltip(@NonNull T _mappedValue, @NonNull PercentAndValue _percentAndValue);

    /**
     * @return the largest value the value sub-column shows; 0 when not known
     */
    protected long getMaxPossibleDisplayValue()
    {
        // The value sub-column's getMaxPossibleDisplayValue forwards here, so overriding this is
        // how that sub-column gets a bound.
        return 0;
    }

    @Override
    public @Nullable PercentAndValue mapToPercentAndValue(T _data)
    {
        // Calls calculatePercentAndValue on every call; no result is kept between calls.
        return calculatePercentAndValue(_data);
    }

    @Override
    public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
            @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> _visitor, U _data) throws E
    {
        // Routes to the combined rendering. The sub-columns route to displayAsPercent and
        // displayAsNumber instead.
        return _visitor.displayAsPercentAndValue(_data, this);
    }

    @Override
    public @NonNull IInstructionCounterSource getInstructionCounterSource()
    {
        return m_source;
    }

    @Override
    public @NonNull String getTitle()
    {
        return m_title;
    }

    @Override
    public @NonNull String getTitleTooltip()
    {
        return m_description;
    }

    @Override
    public @NonNull String getValueTooltip(@NonNull T _value)
    {
        // A row without a pair gets the column description; otherwise the subclass words the full
        // pair.
        final PercentAndValue mapped = calculatePercentAndValue(_value);
        return mapped == null ? m_description : makeValueTooltip(_value, mapped);
    }

    @Override
    public @NonNull IInstructionCounterPercentColumn<T> percentSubColumn()
    {
        // Kept so the anonymous column can return this column as its parent, because inside the
        // anonymous class 'this' is the sub-column itself.
        final InstructionCounterPercentAndValueColumn<T> parent = this;
        // Each call builds a new sub-column object, so two calls give distinct but equivalent
        // columns.
        return new IInstructionCounterPercentColumn<T>()
        {
            @Override
            public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
                    @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> _visitor, U _data) throws E
            {
                // Here 'this' is the sub-column, so the visitor receives the percent view, not the
                // parent.
                return _visitor.displayAsPercent(_data, this);
            }

            @Override
            public @NonNull IInstructionCounterSource getInstructionCounterSource()
            {
                return m_source;
            }

            @Override
            public @Nullable IInstructionCounterColumn<T> getParentColumn()
            {
                return parent;
            }

            @Override
            public @NonNull String getTitle()
            {
                return m_percentTitle;
            }

            @Override
            public @NonNull String getTitleTooltip()
            {
                return m_percentDescription;
            }

            @Override
            public @NonNull String getValueTooltip(@NonNull T _value)
            {
                // Uses the parent's tooltip, which is worded from the whole pair, not from the
                // percent alone.
                return parent.getValueTooltip(_value);
            }

            @Override
            public long computeRankingValue(@NonNull IInstructionCounterGetter _view)
            {
                // Ranking is delegated, so sorting by a sub-column orders rows the same way as
                // sorting by the parent.
                return parent.computeRankingValue(_view);
            }

            @Override
            public @Nullable Double mapToPercent(@NonNull T _data)
            {
                // Recomputes the pair and keeps only its percent; for example, value 40 at 25.0
                // percent maps to 25.0. A row without a pair maps to null.
                final PercentAndValue mapped = calculatePercentAndValue(_data);
                return mapped == null ? null : Double.valueOf(mapped.percent);
            }
        };
    }

    @Override
    public @NonNull IInstructionCounterNumberColumn<T> valueSubColumn()
    {
        // Kept for the same reason as in percentSubColumn: inside the anonymous class 'this' is
        // the sub-column.
        final InstructionCounterPercentAndValueColumn<T> parent = this;
        return new IInstructionCounterNumberColumn<T>()
        {
            @Override
            public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
                    @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> _visitor, U _data) throws E
            {
                return _visitor.displayAsNumber(_data, this);
            }

            @Override
            public @NonNull IInstructionCounterSource getInstructionCounterSource()
            {
                return m_source;
            }

            @Override
            public @Nullable IInstructionCounterColumn<T> getParentColumn()
            {
                return parent;
            }

            @Override
            public @NonNull String getTitle()
            {
                return m_valueTitle;
            }

            @Override
            public @NonNull String getTitleTooltip()
            {
                return m_valueDescription;
            }

            @Override
            public @NonNull String getValueTooltip(@NonNull T _value)
            {
                return parent.getValueTooltip(_value);
            }

            @Override
            public long computeRankingValue(@NonNull IInstructionCounterGetter _view)
            {
                return parent.computeRankingValue(_view);
            }

            @Override
            public @Nullable Long mapToNumber(@NonNull T _data)
            {
                final PercentAndValue mapped = calculatePercentAndValue(_data);
                // Keeps only the value half; for example, a pair of 40 at 25.0 percent maps to 40.
                return mapped == null ? null : Long.valueOf(mapped.value);
            }

            @Override
            public long getMaxPossibleDisplayValue()
            {
                // Forwards to the parent's protected hook, which returns 0 unless a subclass
                // overrides it.
                return parent.getMaxPossibleDisplayValue();
            }
        };
    }
}
