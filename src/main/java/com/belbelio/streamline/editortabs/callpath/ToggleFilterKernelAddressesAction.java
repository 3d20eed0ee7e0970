package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.ProcessingDialog;
import com.belbelio.streamline.model.Analysis;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toolbar toggle of the call path and function tabs: leaves kernel addresses out of the call stacks. Changing it re-analyses the capture, with a progress dialog.
 */
public class ToggleFilterKernelAddressesAction extends Action
{
    private final @NonNull Analysis mAnalysis;

    public ToggleFilterKernelAddressesAction(final @NonNull Analysis _analysis)
    {
        super(CallPathMessages.TOGGLE_FILTER_KERNEL_ADDRESSES_ACTION, IAction.AS_CHECK_BOX);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("CpuIcon.png")); //$NON-NLS-1$
        setToolTipText(CallPathMessages.TOGGLE_FILTER_KERNEL_ADDRESSES_ACTION);
        mAnalysis = _analysis;
        setChecked(_analysis.shouldFilterKernelAddresses());
    }

    @Override
    public void run()
    {
        mAnalysis.setFilterKernelAddresses(isChecked(), ProcessingDialog.asClosableSupplier(mAnalysis));
    }
}
