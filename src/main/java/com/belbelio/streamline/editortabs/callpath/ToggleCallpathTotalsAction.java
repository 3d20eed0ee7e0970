package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toolbar toggle of the call path tab: shows the total columns (a call path with all it calls)
 * rather than the self columns. The tab is told of each change.
 */
public class ToggleCallpathTotalsAction extends Action
{
    private final @NonNull Consumer<@NonNull Boolean> mListener;

    public ToggleCallpathTotalsAction(final @NonNull Consumer<@NonNull Boolean> _listener)
    {
        super(CallPathMessages.TOGGLE_CALLPATH_TOTALS_ACTION, IAction.AS_CHECK_BOX);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("BarCharts.png")); //$NON-NLS-1$
        setToolTipText(CallPathMessages.TOGGLE_CALLPATH_TOTALS_ACTION);
        mListener = _listener;
    }

    @Override
    public void run()
    {
        mListener.accept(Boolean.valueOf(isChecked()));
    }
}
