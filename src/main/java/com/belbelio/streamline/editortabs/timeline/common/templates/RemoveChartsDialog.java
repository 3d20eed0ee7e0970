/*
 * Shows one checkbox per chart from the view model, ticked if the model has it selected, plus an
 * "always" checkbox bound to the model's remember value. Each checkbox writes to the view model as
 * soon as it is toggled, so the choices live in the model and not in the widgets.
 */
package com.belbelio.streamline.editortabs.timeline.common.templates;

import com.belbelio.streamline.editortabs.timeline.common.charts.ChartHandlePanel;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which of the timeline's charts a template should replace, and whether to stop asking.
 */
public class RemoveChartsDialog extends TitleAreaDialog
{
    private final @NonNull RemoveChartsViewModel mViewModel;

    public RemoveChartsDialog(final Shell _parent, final @NonNull RemoveChartsViewModel _viewModel)
    {
        super(_parent);
        mViewModel = _viewModel;
    }

    @Override
    protected void configureShell(final Shell _shell)
    {
        super.configureShell(_shell);
        _shell.setText(TemplatesMessages.REMOVE_CHARTS_TITLE);
    }

    @Override
    protected Control createDialogArea(final Composite _parent)
    {
        // The super call builds the title-area composite; the checkboxes go into a grid composite
        // inside it that takes the spare space.
        final Composite area = (Composite) super.createDialogArea(_parent);
        setTitle(TemplatesMessages.REMOVE_CHARTS_TITLE);
        setMessage(TemplatesMessages.REMOVE_CHARTS_MESSAGE);

        final Composite content = new Composite(area, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(content);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

        for (final ChartHandlePanel chart : mViewModel.getCharts())
        {
            final Button check = new Button(content, SWT.CHECK);
            check.setText(chart.getTitle());
            check.setSelection(mViewModel.getSelected().contains(chart));
            // Each listener captures its own chart and button, so a toggle updates only that
            // chart's entry.
            check.addListener(SWT.Selection, _event -> mViewModel.setSelected(chart, check.getSelection()));
        }

        final Button remember = new Button(content, SWT.CHECK);
        remember.setText(TemplatesMessages.ALWAYS);
        // The remember value is unboxed here, so it must not be null when the dialog opens.
        remember.setSelection(mViewModel.getRememberMe().getValue().booleanValue());
        remember.addListener(SWT.Selection, _event -> mViewModel.getRememberMe().setValue(Boolean.valueOf(remember.getSelection())));
        // A 10-pixel top indent sets the remember box apart from the chart list.
        GridDataFactory.swtDefaults().indent(0, 10).applyTo(remember);
        return area;
    }
}
