package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.application.PluginMessages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.DocumentsView;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The implementation of the loader tab controller. The loader tab is the tab controller that appears in the editor
 * while the Analysis object of the AnalysisEditor is being loaded.
 * <p>
 * LoaderTab implements IProgressMonitor, Runnable and DisposeListener. IProgressMonitor is used to monitor the progress
 * of the file reading process and present to the viewer a progress bar and a percentage of the work completed.
 * <p>
 * LoaderTab runs in its own thread to avoid blocking the whole application in UI.
 * <p>
 * If an error occurs while opening the file this appears in LoaderTab instead of the progress bar.
 * <p>
 * A canceled loading operation also updates the UI to indicate that the operation was canceled.
 *
 */

public final class LoaderTab extends Composite implements IProgressMonitor, Runnable, DisposeListener {

    /**
     * The Analysis object is being loaded in a different thread.
     * <p>
     * To allow for the task to be interrupted whenever is desired an object of type Thread is needed to implement this
     * task.
     *
     * @see widgetDisposed
     * @see run
     */

    private Thread mLoaderThread;

    /**
     * The editor this tab loads for; read from both the loader thread and the UI thread.
     */
    private AnalysisEditor mEditor;
    private String mTaskText;
    private String mSubTaskText;
    private int mTotalWork;
    private int mFinishedWork;
    private volatile boolean mCanceled;
    private Label mProgressLabel;
    private ProgressBar mProgressBar;
    private Label mProgressPercentage;
    private NumberFormat mFormatter;
    /**
     * True while a progress refresh is queued on the UI thread; guarded by this.
     */
    private boolean mUpdatePending;
    private Composite mErrorContainer;
    private StackLayout mStackLayout;
    private final @NonNull CancellationPredicate cancellationPredicate;

    /**
     * The constructor builds the UI elements and starts the loading thread.
     * <p>
     * To build the UI elements a grid layout is utilized to show a progress bar and two labels with the text that
     * shows the task and subtask being performed and the percentage of the work completed. Both labels change whenever
     * the loading thread calls the corresponding methods defined by IProgressMonitor interface. In order to avoid
     * blocking the whole application while loading data, LoaderTab starts a new thread to do the file reading.
     *
     * @param editor
     *            The editor out of which it is composed.
     */

    public LoaderTab(final AnalysisEditor editor) {
        // Double buffered to limit flicker while the progress bar and labels update frequently.
        super(editor.getContainer(), SWT.DOUBLE_BUFFERED);
        cancellationPredicate = new CancellationPredicate();
        ControlHacks.setBackground(this, Colors.getWidgetBackground());
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(this);
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getHelpSystem().setHelp(this, "com.belbelio.streamline.load_progress"); //$NON-NLS-1$
        addDisposeListener(this);

        mStackLayout = new StackLayout();
        setLayout(mStackLayout);

        final Composite progressContainer = new Composite(this, SWT.NONE);

        progressContainer.setLayout(new GridLayout(2, false));
        progressContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

        mEditor = editor;

        // Always one decimal place, e.g. 42.5 is shown as "42.5%" and 7 as "7.0%".
        mFormatter = NumberFormat.getInstance();
        mFormatter.setMinimumFractionDigits(1);
        mFormatter.setMaximumFractionDigits(1);

        mProgressLabel = new Label(progressContainer, SWT.READ_ONLY);
        ControlHacks.setBackground(mProgressLabel, Colors.getWidgetBackground());
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(mProgressLabel);

        mProgressBar = new ProgressBar(progressContainer, SWT.HORIZONTAL | SWT.SMOOTH);
        ControlHacks.setBackground(mProgressBar, Colors.getWidgetBackground());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mProgressBar);

        mProgressPercentage = new Label(progressContainer, SWT.READ_ONLY);
        ControlHacks.setBackground(mProgressPercentage, Colors.getWidgetBackground());
        // Measures the label at its widest text, "100.0%", and uses that width as the hint, so the
        // label keeps a fixed width as the percentage changes.
        adjustPercentageText(100.00);
        final Point size = mProgressPercentage.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        GridDataFactory.swtDefaults().hint(size.x, SWT.DEFAULT).applyTo(mProgressPercentage);

        mErrorContainer = new Composite(this, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 12;
        layout.marginHeight = 20;
        mErrorContainer.setLayout(layout);
        mErrorContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        final Label image = new Label(mErrorContainer, SWT.NONE);
        image.setImage(StreamlinePlugin.getImage("Bad.png")); //$NON-NLS-1$
        image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        // When the tab is resized, repack the error container
        addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                mErrorContainer.pack();
            }
        });

        // Progress is shown first; displayErrorContents() later swaps the error container to the
        // top.
        mStackLayout.topControl = progressContainer;
        layout();

        // The thread is started last because its monitor callbacks update the widgets created
        // above.
        mLoaderThread = new Thread(this, "Load " + AnalysisEditor.getInputName(editor.getEditorInput())); //$NON-NLS-1$
        mLoaderThread.start();
    }

    /**
     * Defines the properties of a task.
     * <p>
     * This method is used internally during a file loading operation to let the progress bar reflect the progress in
     * the loading task and display some text that provides useful information to the user about the pending work
     * before the file is completely loaded.
     *
     * @param name
     *            The description of the task.
     * @param totalWork
     *            The total number of steps in the task.
     */

    @Override
    public void beginTask(final String name, final int totalWork) {
        mTaskText = name;
        mTotalWork = totalWork;
        // A new task restarts the bar from zero.
        mFinishedWork = 0;
        updateProgressFromAnyThread();
    }

    /**
     * Updates the progress bar and the label that informs the user about the state of the task in progress.
     * <p>
     * This method is a listener of the launcher thread during a file loading operation. When notified, the method shows
     * the user the progress.
     */

    @Override
    public void done() {
        updateProgressFromAnyThread();
    }

    /**
     * Fractional work is ignored; only worked() advances the bar.
     */
    @Override
    public void internalWorked(final double work) {
    }

    /**
     * Informs whether the loading process was canceled.
     *
     * @return Whether the loading process was canceled
     */
    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void run() {
        try {
            // Matched by showBusy(false) in the finally block, which runs on every path including
            // the early returns.
            Task.callOnUIThread(() -> mEditor.showBusy(true));

            final File f = new File(EditorInputUtils.getURI(mEditor.getEditorInput()));
            // A capture must be a readable directory. Otherwise an error is shown without an
            // Analyze button, since there is nothing to analyze.
            if (!f.canRead() || !f.isDirectory()) {
                displayErrorMessage(PluginMessages.ERROR, Messages.LoaderTab_CAPTURE_MISSING, false);
                return;
            }

            final ICapture capture = ICapture.createCapture(f);

            if (!capture.isValid()) {
                displayErrorMessage(PluginMessages.ERROR, capture.getInvalidReason(), false);
                return;
            }

            // Check if it needs analyzing
            if (!capture.hasReport(true)) {
                // The capture exists but has no report, so the error offers the Analyze button.
                displayErrorMessage(PluginMessages.ERROR, Messages.LoaderTab_CAPTURE_NEEDS_ANALYZING, true);
                return;
            }

            DocumentScanner.INSTANCE.addToWatchSet(f.getAbsoluteFile());

            // This tab acts as the progress monitor. The cancellation predicate lets closing the
            // tab stop the load.
            final Analysis analysis = new Analysis(f, this, cancellationPredicate);
            // Close the analysis if the editor did not take it
            if (!Task.callOnUIThread(() -> mEditor.setAnalysis(analysis))) {
                analysis.close();
            }
        } catch (final InterruptedException ex) {
            // Raised when widgetDisposed() interrupts this thread.
            displayErrorMessage(PluginMessages.CANCELED, PluginMessages.CANCELED_TEXT, true);
        } catch (final Throwable t) {
            // A version mismatch, nested two causes deep, is expected and shown without printing a
            // stack trace.
            if ((t.getCause() != null) && (t.getCause().getCause() instanceof InvalidVersionException)) {
                handleExceptionDisplay(t, false);
            } else {
                handleExceptionDisplay(t, true);
            }
        } finally {
            Task.callOnUIThread(() -> mEditor.showBusy(false));
            synchronized (this) {
                // Cleared under the lock so widgetDisposed() neither interrupts nor joins a thread
                // that has already finished.
                mLoaderThread = null;
            }
        }
    }

    private void handleExceptionDisplay(final Throwable t, final boolean isStackTrace) {
        if (isStackTrace) {
            t.printStackTrace();
        }

        // Check if the widget hasn't been destroyed already
        // (the user has closed the editor but we're still doing work in the run() thread that throws an exception after
        // the user has closed the editor)
        if (!isDisposed()) {
            // Display proper error.
            if (isCanceled()) {
                displayErrorMessage(PluginMessages.CANCELED, PluginMessages.CANCELED_TEXT, true);
            } else {
                // Unwraps one level so the message comes from the real cause.
                Throwable cause = t;
                if (cause instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) cause).getCause();
                }
                String message = cause.getLocalizedMessage();
                // Falls back to the exception's class when there is no usable message.
                if ((message == null) || message.isBlank()) {
                    message = String.format("An exception of type %s occurred", cause.getClass());
                }
                displayErrorMessage(PluginMessages.ERROR, message, true);
            }
        }
    }

    /**
     * Informs the reading loop that it should be canceled.
     * <p>
     * This method records the cancellation and cancels the cancellation predicate passed to the analysis. It doesn't
     * interrupt the loading thread directly.
     *
     * @param canceled
     *            Cancels the loading operation.
     */

    public void setCanceled(final boolean canceled) {
        // The loader sees cancellation both through isCanceled() and through the predicate passed
        // to the analysis.
        mCanceled = canceled;
        cancellationPredicate.cancel();
    }

    /**
     * Defines the current progress monitor's name.
     *
     * @param name
     *            The name of the monitor.
     */

    @Override
    public void setTaskName(final String name) {
        mTaskText = name;
        updateProgressFromAnyThread();
    }

    /**
     * Defines the current task name in the subtask label text.
     * <p>
     * This method gets the string specified in name and shows it to the user appended to the text in the progress main
     * label text with a ":" and a space in between.
     *
     * @param name
     *            The text to be set as subtask name.
     */

    @Override
    public void subTask(final String name) {
        mSubTaskText = name;
        updateProgressFromAnyThread();
    }

    /**
     * Updates all properties of the progress bar and labels using the task and subtask names related data.
     * <p>
     * Internally it checks that LoaderTab isn't disposed yet to prevent that if the editor window was closed the program
     * throws an exception.
     * <p>
     * The subtask text is parsed to avoid a common situation in which both texts show up as identical. To prevent this
     * it is just necessary to check if both texts are the same and if they are the subtask text is left blank.
     */

    public void updateProgress() {
        if (!isDisposed()) {
            String text = mTaskText;
            // The subtask is appended only when it is non-blank and differs from the task, e.g.
            // "Loading: Reading" but never "Loading: Loading".
            if ((mSubTaskText != null) && (mSubTaskText.trim().length() != 0) && (!mTaskText.equals(mSubTaskText))) {
                text += ": " + mSubTaskText; //$NON-NLS-1$
            }
            mProgressLabel.setText(text);

            mProgressBar.setMaximum(mTotalWork);
            mProgressBar.setSelection(mFinishedWork);

            double percent = 0.0;
            // A total of zero or less shows 0.0. The percentage is capped at 99.9, so 1000 of 1000
            // still shows "99.9%" and 100% never appears while the tab is loading.
            if (mTotalWork > 0) {
                percent = (mFinishedWork * 100.0 / mTotalWork);
                if (percent > 99.9) {
                    percent = 99.9;
                }
            }
            adjustPercentageText(percent);
        }
    }

    /**
     * Updates the progress from a worker, i.e. non-UI, thread.
     * <p>
     * This is used to collate multiple changes to progress.
     */
    public synchronized void updateProgressFromAnyThread() {
        // At most one refresh is queued at a time. Further calls while one is pending only change
        // fields, and the queued refresh reads them when it runs. The flag is cleared before
        // reading, so changes made during a refresh queue another one.
        if (!mUpdatePending) {
            mUpdatePending = true;
            Task.callOnUIThread(() -> {
                synchronized (LoaderTab.this) {
                    mUpdatePending = false;
                }
                updateProgress();
            });
        }
    }

    @Override
    public void widgetDisposed(final DisposeEvent event) {
        setCanceled(true);
        // The thread is interrupted under the lock but joined outside it. run()'s finally block
        // synchronizes on this, so joining while holding the lock would block both threads.
        Thread tmp = null;
        synchronized (this) {
            if (mLoaderThread != null) {
                tmp = mLoaderThread;
                tmp.interrupt();
                mLoaderThread = null;
            }
        }

        if (tmp != null) {
            try {
                tmp.join();
            } catch (final InterruptedException ex) {
                // Ignore
            }
        }
    }

    /**
     * Increments the current working progress and reflects the changes in the progress bar.
     * <p>
     * The value given is added to the current progress in the loading task and updates the progress bar.
     *
     * @param work
     *            The progress made since the last time this method was called.
     */

    @Override
    public void worked(final int work) {
        // Work accumulates across calls; beginTask() resets it.
        mFinishedWork += work;
        updateProgressFromAnyThread();
    }

    /**
     * Shows the error message in Loader Tab. If there was an error opening an AnalysisEditor the progress bar is
     * removed from the UI and its place another label fulfills its role printing the corresponding error message.
     *
     * @param message
     *            The error message to be displayed in Loader Tab
     */
    private void displayErrorContents(final String message, final boolean showReAnalyze) {
        final Label label = new Label(mErrorContainer, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        label.setFont(Fonts.getNormalStandout());
        label.setForeground(Colors.getDarkRed());
        label.setText(message);

        // Filler for grid layout
        new Label(mErrorContainer, SWT.NONE);

        if (showReAnalyze) {
            Button reAnalyzeButton = new Button(mErrorContainer, SWT.PUSH);
            reAnalyzeButton.setText(PluginMessages.ANALYZE);
            reAnalyzeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    openAnalyzeDialog();
                }
            });
        }

        // Replaces the progress view with the error view.
        mStackLayout.topControl = mErrorContainer;
        layout();
        mErrorContainer.pack();
    }

    /**
     * Sets the text of the percentage label to the formatted value followed by "%".
     *
     * @param x
     *            The percentage to be shown.
     */

    private void adjustPercentageText(final double x) {
        mProgressPercentage.setText(mFormatter.format(x) + "%"); //$NON-NLS-1$
    }

    /**
     * Sets the load title of the editor and, if LoaderTab is not disposed, shows the error message in the tab. Runs on
     * the UI thread.
     *
     * @see setLoadTitle in AnalysisEditor
     * @param title
     *            The error message to be set as the title of the tab.
     * @param message
     *            The error message to be included to the editor that cannot be opened.
     * @param showReAnalyze
     *            Whether to show a button to analyze the capture.
     */

    private void displayErrorMessage(final String title, final String message, final boolean showReAnalyze) {
        Task.callOnUIThread(() -> {
            // The editor title is set even after this tab is disposed; only the tab's own widgets
            // are skipped.
            mEditor.setLoadTitle(title);
            if (!isDisposed()) {
                displayErrorContents(message, showReAnalyze);
                redraw();
            }
        });
    }

    private void openAnalyzeDialog() {
        // The capture is re-read from the editor input when the button is pressed, not reused from
        // the failed load.
        final File f = new File(EditorInputUtils.getURI(mEditor.getEditorInput()));
        final ICapture capture = ICapture.createCapture(f);
        DocumentsView.analyze(capture);
    }
}
