/*
 * A toolbar action fixed at construction to either open or close every row of one tree. The flag
 * picks the label, the icon and which of the two Outline methods run calls.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.widget.outline.Outline;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action that opens, or closes, every row of a tree.
 */
public class ExpandCollapseAllAction extends Action
{
    private final @NonNull Outline<?> mOutline;
    /**
     * Set once in the constructor and read on each run, so one instance always acts in the same
     * direction.
     */
    private final boolean mExpand;

    public ExpandCollapseAllAction(final @NonNull Outline<?> _outline, final boolean _expand)
    {
        super(_expand ? ExpandCollapseAllAction_LS.EXPAND_ALL : ExpandCollapseAllAction_LS.COLLAPSE_ALL,
                StreamlinePlugin.getImageDescriptor(_expand ? "ExpandAll.gif" : "CollapseAll.gif")); //$NON-NLS-1$ //$NON-NLS-2$
        mOutline = _outline;
        mExpand = _expand;
    }

    @Override
    public void run()
    {
        if (mExpand)
        {
            mOutline.openAllRows();
        }
        else
        {
            mOutline.closeAllRows();
        }
    }
}
