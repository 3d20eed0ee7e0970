/*
 * Takes its tooltip and dialog text from ExportSummaryAction_LS and its icon from the plugin. On
 * run it writes the summary HTML into the chosen directory with a null scene, saves it, and
 * reports the saved path. Cancelling the dialog makes open return null, so nothing is generated.
 */
package com.belbelio.streamline.editortabs.summary.tabmain;

import com.belbelio.streamline.editortabs.summary.SummaryHTMLGenerator;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * This action presents the user with a directory dialog and exports the
 * contents of the summary tab as HTML into the chosen directory.
 */
public class ExportSummaryAction extends Action {

	public ExportSummaryAction() {
		super(ExportSummaryAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("ToolbarIconExport.png"));
	}

	@Override
	public final void run() {
		// Display.getCurrent returns null off the UI thread, so run must execute on the SWT UI
		// thread.
		DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
		
		dialog.setText(ExportSummaryAction_LS.EXPORT_DIALOG_TEXT);
		dialog.setMessage(ExportSummaryAction_LS.EXPORT_DIALOG_MESSAGE);
		
		String path = dialog.open();
		
		if (path != null) {
			SummaryHTMLGenerator htmlGenerator = new SummaryHTMLGenerator();	
			htmlGenerator.generateHTML(path, null);
			
			String finalPath = htmlGenerator.saveHTML();
			
			final MessageBox messageBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK |
		            SWT.ICON_INFORMATION);
			
			// The localized text is used as a format pattern, with the saved file path as its
			// argument.
			messageBox.setMessage(String.format(ExportSummaryAction_LS.SUCCESS_MESSAGE, finalPath));
			
			messageBox.open();
		}		
	}
}
