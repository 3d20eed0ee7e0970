package com.belbelio.databinding.wizard;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jdt.annotation.NonNull;

/**
 * The view model of one wizard step, whose page binds to it.
 */
public abstract class BindableWizardStep
{
    /**
     * @return an observable that is true while the wizard may move on from this step
     */
    public abstract @NonNull IObservableValue<@NonNull Boolean> canMoveToNextStep();
}
