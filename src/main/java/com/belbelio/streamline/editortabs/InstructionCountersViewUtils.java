/*
 * Builds a read-only toolbar drop-down kept in step both ways with the view model's current-source
 * observable. Picking an item writes the matching source into the observable, and any change to
 * the observable, from this tab or another, moves the combo's selection. Items are added in list
 * order, so a combo index and a list index name the same source. The value listener is removed
 * when the combo is disposed, since the observable belongs to the view model and outlives the
 * toolbar.
 */
package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.widget.CustomToolbar;

import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

/**
 * Shared toolbar parts of the tabs that show instruction counter data.
 */
public final class InstructionCountersViewUtils
{
    private InstructionCountersViewUtils()
    {
    }

    /**
     * Adds to the toolbar a drop-down that lists the instruction counter sources by name and
     * selects the model's current source. The drop-down is hidden when there is only one source to
     * choose from.
     */
    public static @NonNull Combo createSelectCurrentSourceCombo(final @NonNull InstructionCountersViewModel _viewModel,
            final @NonNull DataBindingContext _ctx, final @NonNull CustomToolbar _toolbar, final CustomToolbar.LayoutData _layoutData)
    {
        final List<@NonNull IInstructionCounterSource> sources = _viewModel.getInstructionCounterModel().getInstructionCounterSources();
        final IObservableValue<@Nullable IInstructionCounterSource> current = _viewModel.propertyCurrentSelectedSource();

        final Combo combo = new Combo(_toolbar, SWT.READ_ONLY | SWT.DROP_DOWN);
        for (final IInstructionCounterSource source : sources)
        {
            combo.add(source.getName());
        }
        // indexOf gives -1 when the current source is null or not in the list; Combo.select
        // ignores out-of-range indices, so nothing is selected then.
        combo.select(sources.indexOf(current.getValue()));
        combo.setLayoutData(_layoutData);
        // With zero or one source the combo is hidden but still created and bound.
        combo.setVisible(sources.size() > 1);

        combo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent _event)
            {
                final int index = combo.getSelectionIndex();
                // Guards against -1, which getSelectionIndex returns when nothing is selected.
                if ((index >= 0) && (index < sources.size()))
                {
                    current.setValue(sources.get(index));
                }
            }
        });

        final IValueChangeListener<@Nullable IInstructionCounterSource> listener = _event -> {
            if (!combo.isDisposed())
            {
                combo.select(sources.indexOf(current.getValue()));
            }
        };
        current.addValueChangeListener(listener);
        combo.addDisposeListener(_event -> current.removeValueChangeListener(listener));

        return combo;
    }
}
