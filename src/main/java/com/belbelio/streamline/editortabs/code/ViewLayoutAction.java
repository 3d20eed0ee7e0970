package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toolbar toggle of the code tab: shows the disassembly below the source, or the source alone.
 */
public class ViewLayoutAction extends Action
{
    private final CodeTab mOwner;

    public ViewLayoutAction(final CodeTab _owner)
    {
        super(ViewLayoutAction_LS.TITLE, IAction.AS_CHECK_BOX);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("Disassembly.png")); //$NON-NLS-1$
        setToolTipText(ViewLayoutAction_LS.TITLE);
        mOwner = _owner;
        setChecked(_owner.isShowDisassembly());
    }

    @Override
    public void run()
    {
        if (mOwner.setShowDisassembly(isChecked()))
        {
            mOwner.getDisassemblyPanel().refreshSelection();
        }
    }
}
