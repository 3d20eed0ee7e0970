package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The instruction counter sources of one analysis and the one that the call path, function and
 * code tabs currently show. One per editor, so all tabs follow the same source.
 */
public class InstructionCountersViewModel
{
    private final @NonNull IInstructionCounterModel mInstructionCounterModel;
    private final @NonNull WritableValue<@Nullable IInstructionCounterSource> mCurrentSelectedSource;

    public InstructionCountersViewModel(final @NonNull IInstructionCounterModel _instructionCounterModel)
    {
        mInstructionCounterModel = _instructionCounterModel;
        // Starts on the model's default source.
        mCurrentSelectedSource = new WritableValue<>(_instructionCounterModel.getDefaultSource(), IInstructionCounterSource.class);
    }

    public @NonNull IInstructionCounterModel getInstructionCounterModel()
    {
        return mInstructionCounterModel;
    }

    /**
     * The source currently shown; null when there is none.
     */
    public @NonNull IObservableValue<@Nullable IInstructionCounterSource> propertyCurrentSelectedSource()
    {
        return mCurrentSelectedSource;
    }

    public void dispose()
    {
        mCurrentSelectedSource.dispose();
    }
}
