package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A whole-number column with a fixed title and description; subclasses map rows to numbers and
 * word the tooltip of a value.
 */
public abstract class InstructionCounterNumberColumn<T> implements IInstructionCounterNumberColumn<T>
{
    private final @NonNull IInstructionCounterSource m_source;
    private final @NonNull String m_title;
    private final @NonNull String m_description;

    protected InstructionCounterNumberColumn(@NonNull IInstructionCounterSource _source, @NonNull String _title,
            @NonNull String _description)
    {
        m_source = _source;
        m_title = _title;
        m_description = _description;
    }

    /**
     * @return the tooltip of a row whose value is _value
     */
    protected abstract @NonNull String makeValueTooltip(@NonNull T _mappedValue, long _value);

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
    public @NonNull String getTitle()
    {
        return m_title;
    }

    @Override
    public @NonNull String getTitleTooltip()
    {
        return m_description;
    }

    /**
     * A row without a value gets the column's description.
     */
    @Override
    public @NonNull String getValueTooltip(@NonNull T _value)
    {
        final Long number = mapToNumber(_value);
        return number == null ? m_description : makeValueTooltip(_value, number.longValue());
    }
}
