/*
 * Action that opens the workbench's dynamic help, labeled from HelpAction_LS; the constructors
 * differ only in icon choice.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.application.StreamlinePlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class HelpAction extends Action {
	public HelpAction () {
		super(HelpAction_LS.HELP_ACTION, StreamlinePlugin.getImageDescriptor("Help.png")); //$NON-NLS-1$
	}
	
	public HelpAction(boolean largeIcon) {
		// true selects the larger toolbar icon; false matches the no-argument constructor.
		super(HelpAction_LS.HELP_ACTION, StreamlinePlugin.getImageDescriptor(largeIcon ? "ToolbarIconHelp.png" : "Help.png")); //$NON-NLS-1$ //$NON-NLS-2$
		
	}
	
	@Override
	public void run() {
		PlatformUI.getWorkbench().getHelpSystem().displayDynamicHelp();
	}

}
