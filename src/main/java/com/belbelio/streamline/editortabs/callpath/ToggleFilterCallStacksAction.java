package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.ProcessingDialog;
import com.belbelio.streamline.model.Analysis;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toolbar toggle of the call path and function tabs: leaves out the call stacks that the filter settings of the capture discard. Changing it re-analyses the capture, with a progress dialog.
 */
public class ToggleFilterCallStacksAction extends Action
{
    private final @NonNull Analysis mAnalysis;

    public ToggleFilterCallStacksAction(final @NonNull Analysis _analysis)
    {
        super(CallPathMessages.TOGGLE_FILTER_CALL_STACKS_ACTION, IAction.AS_CHECK_BOX);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("Filtered.png")); //$NON-NLS-1$
        setToolTipText(CallPathMessages.TOGGLE_FILTER_CALL_STACKS_ACTION);
        mAnalysis = _analysis;
        setChecked(_analysis.shouldFilterCallStacks());
    }

    @Override
    public void run()
    {
        mAnalysis.setFilterCallStacks(isChecked(), ProcessingDialog.asClosableSupplier(mAnalysis));
    }
}
