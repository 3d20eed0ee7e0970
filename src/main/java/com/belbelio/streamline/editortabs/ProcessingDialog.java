package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.IReAnalysisProgressListener;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;

import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the progress of a re-analysis of the analysis (new filter settings, grouping or caliper
 * range). Closing it any other way than by the end of the re-analysis cancels the re-analysis.
 * Opened for a tab that cannot be shown while processing, it switches to that tab at the end.
 */
public class ProcessingDialog extends TitleAreaDialog implements IReAnalysisProgressListener
{
    /**
     * For the analysis' settings setters: each get() opens a dialog (without blocking) and returns
     * what closes it when the re-analysis is done.
     */
    public static @NonNull Supplier<@NonNull Runnable> asClosableSupplier(final @NonNull Analysis _analysis)
    {
        return () -> {
            final ProcessingDialog[] dialog = new ProcessingDialog[1];
            Task.blockingCallOnUIThread(() -> {
                dialog[0] = new ProcessingDialog(activeShell(), _analysis, null, null);
                dialog[0].setBlockOnOpen(false);
                dialog[0].open();
            });
            return () -> Task.callOnUIThread(() -> {
                if (dialog[0] != null)
                {
                    dialog[0].finished();
                }
            });
        };
    }

    private static Shell activeShell()
    {
        final Display display = Display.getCurrent();
        final Shell shell = (display != null) ? display.getActiveShell() : null;
        return (shell != null) ? shell : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    private final @NonNull Analysis mAnalysis;
    private final @Nullable AnalysisEditor mEditor;
    private final @Nullable EditorTabID mTab;
    private ProgressBar mProgress;
    private Label mStep;
    private boolean mFinished;

    /**
     * Waits for the running re-analysis of the editor's analysis, then shows _tab.
     */
    public ProcessingDialog(final @NonNull AnalysisEditor _editor, final @NonNull EditorTabID _tab)
    {
        this(activeShell(), _editor.getAnalysis(), _editor, _tab);
    }

    private ProcessingDialog(final Shell _shell, final @NonNull Analysis _analysis, final @Nullable AnalysisEditor _editor,
            final @Nullable EditorTabID _tab)
    {
        super(_shell);
        mAnalysis = _analysis;
        mEditor = _editor;
        mTab = _tab;
    }

    @Override
    protected void configureShell(final Shell _shell)
    {
        super.configureShell(_shell);
        _shell.setText(Messages.ProcessingDialog_DIALOG_TITLE);
    }

    @Override
    protected Control createDialogArea(final Composite _parent)
    {
        setTitle(Messages.ProcessingDialog_TITLE);
        setMessage(Messages.ProcessingDialog_MESSAGE);
        final Composite body = (Composite) super.createDialogArea(_parent);
        final Composite content = new Composite(body, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(content);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

        mStep = new Label(content, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mStep);
        mProgress = new ProgressBar(content, SWT.SMOOTH | SWT.HORIZONTAL);
        mProgress.setMaximum(100);
        GridDataFactory.fillDefaults().grab(true, false).hint(400, SWT.DEFAULT).applyTo(mProgress);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(content, "com.belbelio.streamline.processing"); //$NON-NLS-1$

        // Registered once the area exists; close() removes it again.
        mAnalysis.addReAnalysisListener(this);
        return content;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite _parent)
    {
        createButton(_parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    public void progress(final @NonNull String _title, final @Nullable String _subTitle, final int _percent)
    {
        Task.callOnUIThread(() -> {
            if ((mProgress != null) && !mProgress.isDisposed())
            {
                mStep.setText((_subTitle != null) ? _title + ": " + _subTitle : _title); //$NON-NLS-1$
                mProgress.setSelection(Math.max(0, Math.min(100, _percent)));
            }
        });
    }

    @Override
    public void reAnalysisFinished()
    {
        Task.callOnUIThread(this::finished);
    }

    /** The re-analysis is done: closes the dialog without cancelling anything. */
    private void finished()
    {
        if (!mFinished)
        {
            mFinished = true;
            setReturnCode(IDialogConstants.OK_ID);
            close();
        }
    }

    @Override
    public boolean close()
    {
        final boolean result = super.close();
        mAnalysis.removeReAnalysisListener(this);
        if (!mFinished)
        {
            // Closed by the user: the re-analysis stops.
            mFinished = true;
            mAnalysis.cancelReAnalysis();
        }
        else if ((mEditor != null) && (mTab != null) && (getReturnCode() == IDialogConstants.OK_ID))
        {
            mEditor.setActivePage(mTab);
        }
        return result;
    }
}
