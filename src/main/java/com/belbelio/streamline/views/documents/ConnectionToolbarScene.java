/*
 * Draws a toolbar with an address box and start, options and counters buttons, and runs a capture
 * session from it. The session is read from preferences at construction, edited through the
 * address box and the options and counters dialogs, and written back by save. Starting a capture
 * can open a live editor, runs a TargetLauncher on another thread and blocks until a capture
 * callback calls notifyToContinue. The finish and error callbacks detach the live editor under
 * mLiveEditorLock and close it on the UI thread. run() sets which controls are enabled from
 * whether a capture is running and whether the address is blank.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.counters.CountersDialog;
import com.belbelio.streamline.live.CaptureInput;
import com.belbelio.streamline.live.LiveData;
import com.belbelio.streamline.live.LiveEditor;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;
import com.belbelio.streamline.visionwidgets.ViClickListener;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarTextBox;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Allows the user to configure a connection to a test device and analyze the results.
 */
public class ConnectionToolbarScene extends ViSceneSWT  implements ViClickListener, CaptureProxy, Runnable, ViModifyListener {
    /**
     * Fixed toolbar height; the constructor and setFrame both use it, so the bar keeps this height
     * whenever the frame width changes.
     */
    private static final double TOOLBAR_HEIGHT = 45;

    /**
     * Preference key under which save stores the session's string form and load reads it back.
     */
    private static final String SESSION_PREF_KEY = "ConnectionPanel.Session";
    
    private ViToolbar mToolbar;
    private ViToolbarButton mStartButton;
    private ViToolbarButton mOptionsButton;
    private ViToolbarButton mCountersButton;
    private ViToolbarTextBox mAddressField;
    private Session mSession;
    /**
     * Non-null only while a capture is running: set in startCapture and cleared in
     * captureFinished, and run() enables the controls only when it is null.
     */
    private TargetLauncher mCurrentCapture;
    DocumentsView mOwningView;
    /**
     * Handshake flag for startCapture's wait loop, read and written under this object's monitor.
     */
    private boolean mContinue;
    private LiveEditor mLiveEditor;
    /**
     * Guards every read and write of mLiveEditor, so startCapture and the capture callbacks never
     * act on a reference another caller is swapping.
     */
    private Object mLiveEditorLock = new Object();
    /**
     * Document of the latest started capture; stopCapture uses it to find the panel through which
     * to stop.
     */
    private AnalysisDocument mAnalysisDocument;
    /**
     * True while the options or counters dialog is open, so clicks that arrive meanwhile are
     * ignored.
     */
    private boolean mInModal;

    /**
     * @param frame Bounds used for the panel.
     * @param canvas Canvas that contains the panel.
     * @param owningView View that owns the panel.
     */
    public ConnectionToolbarScene(final ViRect frame, final ViCanvas canvas, DocumentsView owningView) {
        super(frame, canvas);
        mOwningView = owningView;
        // load must come before setUpToolbar, which fills the address box from mSession.
        load();
        setUpToolbar();
    }

    /**
     * Loads the session from the preferences, falling back to a default session.
     */
    private void load() {
        try {
            String s = StreamlinePlugin.getPreferences().getString(SESSION_PREF_KEY);
            // A missing preference becomes an empty string, which is parsed as a session; any
            // exception during parsing falls back to the default session.
            mSession = new Session(s != null ? s : "", false);
        } catch (Exception e) {
            mSession = new Session();
        }
   }

    /**
     * Saves the settings.
     */
    public void save() {
        StreamlinePlugin.getPreferences().setValue(SESSION_PREF_KEY, mSession.toString());
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViSceneSWT#dispose()
     */
    @Override
    public void dispose() {
        // The null check lets dispose run more than once; the toolbar is released before the base
        // scene.
        if (mToolbar != null) {
            mToolbar.dispose();
            mToolbar = null;
        }

        super.dispose();
    }
    
    /**
     * Creates the address field and the toolbar buttons.
     */
    private void setUpToolbar() {
        // The toolbar spans the full base view width at the fixed height.
        mToolbar = new ViToolbar(baseView(), new ViRect(0f, 0f, mBaseView.getBounds().size.width, 
                                                        TOOLBAR_HEIGHT));
        
        mAddressField = new ViToolbarTextBox(SWT.RIGHT);
        // The address box takes the width the buttons do not use.
        mAddressField.setFillAvailableSpace(true);
        mAddressField.setTooltip(ConnectionToolbarScene_LS.ADDRESS_TOOLTIP);
        mToolbar.addItem(mAddressField);
        // The text is set before the modify listener is added, so this first fill does not call
        // modified.
        mAddressField.setText(mSession.getTargetAddressText());
        mAddressField.setWatermark(ConnectionToolbarScene_LS.ADDRESS);
        mAddressField.addModifyListener(this);
        
        mCountersButton = new ViToolbarButton(StreamlinePlugin.getImageDescriptor("Counters.png"), SWT.RIGHT);
        mCountersButton.addClickListener(this);
        mCountersButton.setTooltip(ConnectionToolbarScene_LS.COUNTERS_TOOLTIP);
        mToolbar.addItem(mCountersButton);
        
        mOptionsButton = new ViToolbarButton(StreamlinePlugin.getImageDescriptor("Gear.png"), SWT.RIGHT);
        mOptionsButton.addClickListener(this);
        mOptionsButton.setTooltip(ConnectionToolbarScene_LS.OPTIONS_TOOLTIP);
        mToolbar.addItem(mOptionsButton);
        
        mStartButton = new ViToolbarButton(StreamlinePlugin.getImageDescriptor("StartCapture.png"), SWT.RIGHT);
        mStartButton.addClickListener(this);
        mStartButton.setTooltip(ConnectionToolbarScene_LS.START_TOOLTIP);
        mToolbar.addItem(mStartButton);
        
        // Sets the first enabled states: with no capture running, start and counters depend only
        // on whether the address is blank.
        run();
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViSceneSWT#setFrame(com.belbelio.streamline.vision.ViRect)
     */
    @Override
    public void setFrame(final ViRect frame) {
        super.setFrame(frame);
        // Keeps the toolbar at the new frame width and the fixed height.
        mToolbar.setFrame(new ViRect(0f, 0f, frame().size.width, TOOLBAR_HEIGHT));
    }
    
    /**
     * @return The toolbar.
     */
    public ViToolbar getToolbar() {
        return mToolbar;
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.visionwidgets.ViClickListener#clicked(com.belbelio.streamline.visionwidgets.ViEvent)
     */
    @Override
    public void clicked(ViEvent ev) {
        if (!mInModal) {
            if (ev.widget == mStartButton) {
                startCapture();
            } else if (ev.widget == mOptionsButton) {
                // The dialog edits a copy, so cancelling leaves mSession untouched; on any other
                // result the dialog's session replaces it and the address box is refreshed from
                // it.
                OptionsDialog dialog = new OptionsDialog(getCanvas().getShell(), new Session(mSession));
                mInModal = true;
                try {
                    if (dialog.open() != Window.CANCEL) {
                        mSession = dialog.getSession();
                        mAddressField.setText(mSession.getTargetAddressText());
                    }
                } finally {
                    mInModal = false;
                }
            } else if (ev.widget == mCountersButton) {
                try {
                    mInModal = true;
                    // Counters are configured directly on mSession, not on a copy.
                    CountersDialog.configureCounters(getCanvas().getShell(), mSession);
                } finally {
                    mInModal = false;
                }
            }
        }
    }

    @Override
    public void captureStarted(LiveData live, KeepOptions keep, AnalysisDocument doc) {
        // Remembered so stopCapture can find this capture's panel.
        mAnalysisDocument = doc;
        
        synchronized (mLiveEditorLock) {
            if (mLiveEditor != null) {
                mLiveEditor.setLiveData(live, keep, doc);
            }
        }
        
        // Releases startCapture's wait after the live data is attached but before the live editor
        // is started with the session duration.
        notifyToContinue();
        synchronized (mLiveEditorLock) {
            if (mLiveEditor != null) {
                mLiveEditor.start(mSession.getDuration());
            }
        }
    }

    @Override
    public void captureStopped(final AnalysisDocument doc) {
        // The document is marked stopped at once; finding and stopping its panel happens later on
        // the UI thread, and nothing happens there if no panel shows the document.
        doc.setHasBeenStopped(true);
        
        UITask.callOnUIThread(new Runnable() {
            @Override
            public void run() {
                final DocumentPanel panel = mOwningView.getDocumentPanelFor(doc);
                if (panel != null) {
                    final boolean disconnect = false;
                    final boolean closeDocument = false;
                    panel.stop(disconnect, closeDocument);
                }
            }
        });
    }
    
    @Override
    public void captureFinished(final AnalysisDocument doc) {
        // Clearing the capture first lets the run() queued below re-enable the controls.
        mCurrentCapture = null;
        notifyToContinue();
        UITask.callOnUIThread(this);
        // Once detached here, later liveError or stopLive calls find no editor.
        final LiveEditor liveEditor = prepareForLiveEditorClosing();
        
        Task.callOnAnotherThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no document only the view is refreshed; otherwise the profile is
                    // processed into an analysis directory beside it, named by
                    // PathChoice.createName from the profile's leaf name, 'A', 1 and ".apd".
                    if (doc == null) {
                        mOwningView.doRefresh();
                    } else {
                        final File profile = doc.getFile();
                        final File analysisDir = new File(profile.getParentFile(), 
                                                          PathChoice.createName(FilePath.getLeafName(profile.getAbsolutePath(), false),
                                                                                'A', 1, ".apd"));
                        new SessionProcessor().loadFromDisk(profile, analysisDir);
                    }
                    
                    // Reached only if processing did not throw.
                    closeLiveEditor(liveEditor);
                } catch (Exception e) {
                    com.belbelio.streamline.widget.Error.show(e);
                }
            }
        });
    }
    
    /**
     * Setting the flag under the monitor before notify means a notify that arrives before
     * startCapture starts waiting is not lost.
     */
    private synchronized void notifyToContinue() {
        mContinue = true;
        notify();
    }
    
    /**
     * Detaches the live editor from this scene and returns it.
     */
    private LiveEditor prepareForLiveEditorClosing() {
        // Swapping in null under the lock hands the editor to one closer only; any other caller
        // gets null.
        LiveEditor liveEditor;
        synchronized (mLiveEditorLock) {
            liveEditor = mLiveEditor;
            mLiveEditor = null;
        }
        return liveEditor;
    }
    
    void closeLiveEditor(final LiveEditor liveEditor) {
        if (liveEditor != null) {
            UITask.callOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The second argument false closes the editor without saving it.
                    liveEditor.getEditorSite().getPage().closeEditor(liveEditor, false);
                }
            });
        }
    }
    
    @Override
    public void captureError(String msg) {
        // The wait is released before the editor is closed and the error shown.
        notifyToContinue();
        closeLiveEditor(prepareForLiveEditorClosing());
        com.belbelio.streamline.widget.Error.show(new Status(IStatus.ERROR, "com.belbelio.streamline", msg));
    }
    
    @Override
    public void liveError(String msg) {
        synchronized (mLiveEditorLock) {
            if (mLiveEditor != null) {
                mLiveEditor.setLiveError(msg);
            }
        }
    }
    
    @Override
    public void stopLive() {
        synchronized (mLiveEditorLock) {
            if (mLiveEditor != null) {
                mLiveEditor.stopLive();
            }
        }
    }

    /**
     * @return The address field.
     */
    public ViToolbarTextBox getAddressField() {
        return mAddressField;
    }
    
    public void setFocus() {
        mAddressField.setFocus();
    }
    
    /**
     * Asks for a save path, launches the capture and waits until it has started or failed.
     */
    public void startCapture() {
        // Does nothing while start is disabled, that is during a capture or with a blank address,
        // or if no save path is chosen.
        if (mStartButton.getEnabled()) {
            String path = PathChoice.chooseCaptureSavePath();
            if (path != null) {
                synchronized (this) {
                    // Reset before launching so a notify from an earlier capture cannot end this
                    // wait early.
                    mContinue = false;
                }
                // If opening the editor fails, the error is logged and the capture still starts
                // with no live editor.
                if (LiveEditor.SHOW) {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    try {
                        synchronized (mLiveEditorLock) {
                            mLiveEditor = (LiveEditor)page.openEditor(new CaptureInput(new File(path)), 
                                                                      "com.belbelio.streamline.editor.apc");
                        }
                    } catch (PartInitException e) {
                        StreamlinePlugin.error(e);
                    }
                }
                
                mCurrentCapture = new TargetLauncher(mSession, this, path);
                Task.callOnAnotherThread(mCurrentCapture);
                // Queued after the launch so run() sees the non-null capture and disables the
                // controls.
                UITask.callOnUIThread(this);
                synchronized (this) {
                    // Blocks until a callback calls notifyToContinue; an interrupt ends the wait
                    // early.
                    while (!mContinue) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stops the running capture, through its document panel if one is open.
     */
    public void stopCapture() {
        // Nothing to stop once captureFinished has cleared the capture.
        if (mCurrentCapture != null) {
            // Capture hasn't been stopped yet.
            final boolean disconnect = true;
            final boolean closeDocument = false;
            DocumentPanel panel = mOwningView.getDocumentPanelFor(mAnalysisDocument);
            // Without a panel the launcher is stopped directly with only closeDocument; with one,
            // the panel stops with disconnect true.
            if (panel == null) {
                mCurrentCapture.stop(closeDocument);
            } else {
                panel.stop(disconnect, closeDocument);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Example: during a capture every control is disabled; when idle with an address of "  ",
        // trim leaves it empty, so start and counters are disabled while the address box and
        // options stay enabled.
        boolean isReady = mCurrentCapture == null;

        mAddressField.setEnabled(isReady);
        boolean targetReady = isReady && !mSession.getTargetAddress().trim().isEmpty(); 
        mStartButton.setEnabled(targetReady);
        mOptionsButton.setEnabled(isReady);
        mCountersButton.setEnabled(targetReady);
        redraw();
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.visionwidgets.ViModifyListener#modified(com.belbelio.streamline.visionwidgets.ViEvent)
     */
    @Override
    public void modified(ViEvent e) {
        // Each edit is parsed into the session and the button states are worked out again.
        mSession.setTargetAddressAndPort(mAddressField.getText());
        run();
    }
}
