package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column showing how a value splits into parts.
 */
public interface IInstructionCounterRatioColumn<T> extends IInstructionCounterColumn<T>
{
    @NonNull
    RatioValue @Nullable [] mapRatioValue(@NonNull T _data);
}
