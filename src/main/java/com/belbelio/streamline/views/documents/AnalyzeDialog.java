/*
 * Lets the user set analysis options for a recorded capture and then starts turning that capture
 * into an offline analysis. The static analyze method loads or creates a Session and configures it
 * for the capture directory. It then opens this dialog, and unless the dialog is cancelled it
 * copies session images into the capture directory, saves the session, asks for a save path and
 * starts a CaptureProcessor thread. Inside the dialog, two option panels edit the shared Session
 * through SessionOwner, and each edit calls markDirty. markDirty re-runs validation, which sets
 * the error message and enables the OK button only when neither panel objects.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.widget.Error;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.model.session.SessionImage;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * An analyze dialog. The analyze dialog is used to configure the options for
 * processing a capture into offline analysis.
 */
public class AnalyzeDialog extends TitleAreaDialog implements SessionOwner {

    /* The main content. */
    private Composite mContent;

    /* The profiling panel. */
    private AnalysisOptionsPanel mProfilingPanel;

    /* The images panel. */
    private ImagesOptionsPanel mImagesPanel;

    private Session mSession;

    /* The title of this dialog */
    private String mTitle;

    /**
     * Entry point; any exception raised while loading, configuring, showing the dialog or starting
     * processing is reported through Error.show instead of propagating.
     */
    public static void analyze(String sessionPath) {
        File session = new File(sessionPath);
        // A directory path is taken to be a capture folder, so the session file inside it is used.
        if (session.isDirectory())
            session = new File(session, "session.xml");
        try {
            Session sessionObj;
            try {
                sessionObj = new Session(session, false);
            } catch (FileNotFoundException e) {
                sessionObj = new Session();
            }
            sessionObj.configureForAnalysis(session.getParentFile());
            // The leaf name of the capture directory serves both as the dialog title and as the
            // name passed to the save-path chooser.
            String name = FilePath.getLeafName(session.getParent(), false);
            AnalyzeDialog dialog = new AnalyzeDialog(sessionObj, name);
            dialog.create();
            final int exit = dialog.open();
            // Any return code other than CANCEL counts as acceptance, so the session is saved
            // before the analysis path is chosen.
            if (exit != Window.CANCEL) {
                saveSessionAlterations(sessionObj, session);
                final String analysisPath = PathChoice.chooseAnalysisSavePath(name);
                // A null path skips processing, but the session alterations have already been
                // saved by then.
                if (analysisPath != null) {
                    CaptureProcessor cp = new CaptureProcessor(sessionObj, session.getParentFile(), new File(analysisPath));
                    // Processing runs on its own thread, so the UI returns at once, and that
                    // thread reports its own errors.
                    cp.start();
                }
            }
        } catch (Exception e) {
            Error.show(e);
        }
    }

    /**
     * Copies every session image whose file lies outside the capture directory into it under the
     * same file name, then saves the session; an exception at any step ends the method silently.
     */
    private static void saveSessionAlterations(Session sessionObj, File session) {
        try {
            final File parent = session.getParentFile();
            for (final SessionImage img : sessionObj.getImages()) {
                final File file = new File(img.getPath(true));
                if (!parent.equals(file.getParentFile())) {
                    FileUtils.copyFile(file, new File(parent, file.getName()));
                }
            }
            sessionObj.save(session, false);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * The analyze dialog is presented to the user upon request to create an
     * analysis for the current capture.
     * 
     * @param session
     *            the session
     * @param title
     *            the title of the dialog
     */
    public AnalyzeDialog(Session session, String title) {
        // Display.getCurrent() is null off the UI thread, so the dialog must be constructed on the
        // UI thread.
        super(Display.getCurrent().getActiveShell());
        setShellStyle(getShellStyle() | SWT.RESIZE);
        mSession = session;
        mTitle = title;
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(mTitle);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#initializeBounds()
     */
    @Override
    protected void initializeBounds() {
        Shell shell = getShell();
        // The minimum size is the natural size of the controls, computed before panel content is
        // filled in.
        shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Panel content can only be loaded here because the panels are created in
        // createDialogArea, which runs earlier.
        mProfilingPanel.initializeContent();
        mImagesPanel.initializeContent();
        // Validation runs again after the panels hold session values; the earlier call from
        // createButtonBar saw only empty controls.
        adjustAcceptance();
        super.initializeBounds();
    }

    /**
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(AnalyzeDialog_LS.ANALYZE);
        setMessage(AnalyzeDialog_LS.MESSAGE);
        mContent = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(mContent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);
        // Analysis panel
        mProfilingPanel = new AnalysisOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mProfilingPanel);

        // Images panel
        mImagesPanel = new ImagesOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mImagesPanel);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, "com.belbelio.streamline.analyze");
        return mContent;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText(AnalyzeDialog_LS.ANALYZE);
        // adjustAcceptance needs the OK button, which exists only after super.createButtonBar
        // returns.
        adjustAcceptance();
        return control;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.streamline.views.documents.SessionOwner#getSession()
     */
    @Override
    public Session getSession() {
        return mSession;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.streamline.views.documents.SessionOwner#markDirty()
     */
    @Override
    public void markDirty() {
        adjustAcceptance();
    }

    /**
     * Adjust acceptance
     */
    private void adjustAcceptance() {
        // The images panel is checked only when the profiling panel reports no problem, so at most
        // one message is shown.
        String msg = mProfilingPanel.checkValidity();
        if (msg == null)
            msg = mImagesPanel.checkValidity(mSession.isParseDebugInfoEnabled());
        boolean valid = (msg == null);
        setErrorMessage(msg);
        // OK is enabled exactly when both panels returned null.
        getButton(IDialogConstants.OK_ID).setEnabled(valid);
    }

}
