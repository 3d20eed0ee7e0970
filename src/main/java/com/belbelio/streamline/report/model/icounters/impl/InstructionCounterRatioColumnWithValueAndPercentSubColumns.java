/*
 * Ties a ratio column to the visitor method that draws it as a ratio with value and percent
 * sub-columns. Subclasses supply the ratio parts and the rest of the column interface.
 */
package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterRatioColumn;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A ratio column whose parts are also shown as value and percent sub-columns.
 */
public abstract class InstructionCounterRatioColumnWithValueAndPercentSubColumns<T> implements IInstructionCounterRatioColumn<T>
{
    @Override
    public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
            @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> _visitor, U _data) throws E
    {
        return _visitor.displayAsRatioWithValueAndPercentSubColumns(_data, this);
    }
}
