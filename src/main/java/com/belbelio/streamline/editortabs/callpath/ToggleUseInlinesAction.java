package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.ProcessingDialog;
import com.belbelio.streamline.model.Analysis;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toolbar toggle of the call path and function tabs: shows inlined functions as functions of their own. Changing it re-analyses the capture, with a progress dialog.
 */
public class ToggleUseInlinesAction extends Action
{
    private final @NonNull Analysis mAnalysis;

    public ToggleUseInlinesAction(final @NonNull Analysis _analysis)
    {
        super(CallPathMessages.TOGGLE_USE_INLINES_ACTION, IAction.AS_CHECK_BOX);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("InlinedHere.png")); //$NON-NLS-1$
        setToolTipText(CallPathMessages.TOGGLE_USE_INLINES_ACTION);
        mAnalysis = _analysis;
        setChecked(_analysis.shouldUseInlines());
    }

    @Override
    public void run()
    {
        mAnalysis.setUseInlines(isChecked(), ProcessingDialog.asClosableSupplier(mAnalysis));
    }
}
