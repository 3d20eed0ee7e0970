/*
 * Adds an open-source-file item to a context menu when the current selection points into a source
 * file. prepareMenu builds a fresh action from the menu and keeps it only if enabled;
 * handleCommand runs it, and cleanup drops it.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;

import org.eclipse.swt.widgets.MenuItem;

@SuppressWarnings({ })
public class OpenSourceContextMenuContributor implements IContextMenuContributor {
	private OpenSourceFileAction mAction;

	@Override
	public int getPriority() {
		return 2000;
	}

	@Override
	public void prepareMenu(ContextMenu contextMenu) {
		OpenSourceFileAction action = new OpenSourceFileAction(contextMenu);
		if (action.isEnabled()) {
			// Adds a separator before the item, which is added only when the action is enabled.
			contextMenu.createConditionalSeparator();
			String text = action.getText();
			contextMenu.createMenuItem(this, text, StreamlinePlugin.getImage("SourceFile.gif"), text, true);
			mAction = action;
		}
	}

	@Override
	public void handleCommand(ContextMenu contextMenu, MenuItem item, String commandId, String parameterId) {
		// Relies on prepareMenu having stored the action, which happens only when the item was
		// added.
		mAction.run();
	}

	@Override
	public void cleanup(ContextMenu contextMenu) {
		// Releases the action so it does not outlive the menu it was built for.
		mAction = null;
	}
}
