/*
 * Shows an indeterminate progress dialog with only a cancel button while the editor's analysis is
 * re-run. The dialog registers as a re-analysis listener when its area is built and unregisters in
 * close. When re-analysis finishes, it closes itself with OK on the UI thread and the editor
 * switches to the given tab. If it closes with CANCEL, the re-analysis is cancelled instead.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.model.ReAnalysisProgressListener;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ProcessingDialog extends TitleAreaDialog implements ReAnalysisProgressListener, Runnable {
    private AnalysisEditor mAnalysisEditor;
    private EditorTabID mTab;
    private Composite mContent;
    private ProgressIndicator mProgress;

    public ProcessingDialog(AnalysisEditor editor, EditorTabID tab) {
        // Must be constructed on the SWT UI thread, because Display.getCurrent returns null on
        // other threads.
        super(Display.getCurrent().getActiveShell());
        mAnalysisEditor = editor;
        mTab = tab;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
     * .Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(ProcessingDialog_LS.DIALOG_TITLE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // Title and message are set before the superclass builds the area.
        setTitle(ProcessingDialog_LS.TITLE);
        setMessage(ProcessingDialog_LS.MESSAGE);
        Composite body = (Composite) super.createDialogArea(parent);

        mContent = new Composite(body, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(mContent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

        // The indeterminate style reports no amounts; beginAnimatedTask only starts the animation.
        mProgress = new ProgressIndicator(mContent, SWT.SMOOTH | SWT.HORIZONTAL | SWT.INDETERMINATE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mProgress);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, "com.belbelio.streamline.processing");

        mProgress.beginAnimatedTask();

        // Completion is observed only from this point, once the area exists; close removes the
        // listener again.
        mAnalysisEditor.getAnalysis().addReAnalysisListener(this);

        return mContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.TitleAreaDialog#createButtonsForButtonBar(org
     * .eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // only the cancel button is needed
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.streamline.model.ReAnalysisProgressListener#reAnalysisFinished()
     */
    @Override
    public void reAnalysisFinished() {
        // The notification may arrive off the UI thread, so the dialog passes itself as the
        // Runnable that closes it there.
        UITask.callOnUIThread(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // OK must be set before close, because close branches on the return code to choose between
        // switching tabs and cancelling.
        setReturnCode(IDialogConstants.OK_ID);
        close();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#close()
     */
    @Override
    public boolean close() {
        // After the window closes, the listener is removed. A CANCEL return code cancels the
        // re-analysis, and any other code shows the requested tab.
        boolean result = super.close();

        mAnalysisEditor.getAnalysis().removeReAnalysisListener(this);

        if (getReturnCode() == IDialogConstants.CANCEL_ID) {
            mAnalysisEditor.getAnalysis().cancelReAnalysis();
        } else {
            mAnalysisEditor.setActivePage(mTab);
        }

        return result;
    }
}
