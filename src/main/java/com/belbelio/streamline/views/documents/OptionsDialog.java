/*
 * Collects the target, capture, energy capture, analysis and image settings of a Session through
 * five panels stacked in one resizable dialog, and can import a session from an XML file or export
 * it to one. Each panel is given the dialog as its SessionOwner; markDirty makes the dialog
 * revalidate every panel, show the first error and enable or disable Apply (the relabelled OK
 * button) and Export together. Panels are created in createDialogArea, filled in initializeBounds
 * and filled again after an import replaces the session. The last import or export location lives
 * in a static field shared by all instances.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.model.session.Session;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for gathering options to setup analysis.
 * 
 */
public class OptionsDialog extends TitleAreaDialog implements SessionOwner {
    /** Known file extensions */
    private static final String[] EXTENSIONS = { "*.xml", "*.*" };

    /** Descriptions for known extensions */
    private static final String[] DESCRIPTIONS = { OptionsDialog_LS.SESSION_DESCRIPTION, OptionsDialog_LS.ALL_FILES };

    /** Constant for import button */
    private static final int IMPORT_ID = 1000;

    /** Constant for export button */
    private static final int EXPORT_ID = 1001;

    /** Default path */
    private static String DEFAULT_PATH = null;

    /** Analysis parent content */
    private Composite mContent;

    /** Current session */
    private Session mSession;

    /** Panel to configure target to capture from. */
    private TargetPanel mTargetPanel;

    /** Panel to configure capture options. */
    private CaptureOptionsPanel mCaptureOptionsPanel;

    /** Panel to configure energy capture options. */
    private EnergyCaptureOptionsPanel mEnergyCaptureOptionsPanel;

    /** Panel to configure analysis options. */
    private AnalysisOptionsPanel mAnalysisOptionsPanel;

    /** Panel to configure image options. */
    private ImagesOptionsPanel mImagesOptionsPanel;

    /**
     * Constructor.
     * 
     * @param shell
     *            parent shell
     * @param session
     *            current session
     */
    public OptionsDialog(Shell shell, Session session) {
        super(shell);
        // Adding SWT.RESIZE lets the dialog be enlarged, with initializeBounds setting its minimum
        // size.
        setShellStyle(SWT.RESIZE | getShellStyle());

        mSession = session;
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.window.Window#configureShell
     * (org.eclipse.swt.widgets.Shell) */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(OptionsDialog_LS.TITLE);
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.Dialog#initializeBounds() */
    @Override
    protected void initializeBounds() {
        Shell shell = getShell();
        // The minimum size is taken before the panels are filled from the session.
        shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // Fill widgets
        mTargetPanel.initializeContent();
        mCaptureOptionsPanel.initializeContent();
        mEnergyCaptureOptionsPanel.initializeContent();
        mAnalysisOptionsPanel.initializeContent();
        mImagesOptionsPanel.initializeContent();
        adjustAcceptance();

        super.initializeBounds();
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse
     * .swt.widgets.Composite) */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(TextFilter.filterForMenu(OptionsDialog_LS.TITLE));
        setMessage(OptionsDialog_LS.MESSAGE);

        // Parent content
        mContent = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(mContent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

        // All panels
        mTargetPanel = new TargetPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mTargetPanel);
        mCaptureOptionsPanel = new CaptureOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mCaptureOptionsPanel);
        mEnergyCaptureOptionsPanel = new EnergyCaptureOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mEnergyCaptureOptionsPanel);
        mAnalysisOptionsPanel = new AnalysisOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mAnalysisOptionsPanel);
        mImagesOptionsPanel = new ImagesOptionsPanel(mContent, this);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mImagesOptionsPanel);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, "com.belbelio.streamline.launch_options");
        return mContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar
     * (org.eclipse.swt.widgets.Composite) */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        // Only the label changes, so pressing Apply still takes the normal OK path;
        // adjustAcceptance runs here because the buttons it toggles have just been created, and
        // createDialogArea has already built the panels.
        getButton(IDialogConstants.OK_ID).setText(OptionsDialog_LS.APPLY);
        adjustAcceptance();
        return control;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
     * .swt.widgets.Composite) */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Import and Export are created first so they sit on the left; their ids 1000 and 1001 are
        // kept apart from the standard dialog ids.
        createButton(parent, IMPORT_ID, OptionsDialog_LS.IMPORT, false).setToolTipText(OptionsDialog_LS.IMPORT_TOOLTIP);
        createButton(parent, EXPORT_ID, OptionsDialog_LS.EXPORT, false).setToolTipText(OptionsDialog_LS.EXPORT_TOOLTIP);

        // Increase columns by 1 to accommodate space
        GridLayout layout = (GridLayout) parent.getLayout();
        // createButton adds a layout column for each button it makes, but this filler is not a
        // button, so a column is added by hand; the 1x1 filler grabs the spare width and pushes
        // the inherited OK and Cancel buttons to the right.
        layout.numColumns++;
        GridDataFactory.swtDefaults().grab(true, false).hint(1, 1).applyTo(new Composite(parent, SWT.NONE));

        super.createButtonsForButtonBar(parent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#buttonPressed(int) */
    @Override
    protected void buttonPressed(int id) {
        // Import and Export keep the dialog open; every other id takes the inherited path.
        if (IMPORT_ID == id) {
            importSession();
        } else if (EXPORT_ID == id) {
            exportSession();
        } else {
            super.buttonPressed(id);
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.views.documents.SessionOwner#getSession() */
    @Override
    public Session getSession() {
        // Returns whichever session is current, which after an import is the imported one rather
        // than the session given to the constructor.
        return mSession;
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.views.documents.SessionOwner#markDirty() */
    @Override
    public void markDirty() {
        // Revalidation is the only effect of a change reported by a panel.
        adjustAcceptance();
    }

    /**
     * Validates the panels and enables/disables the OK and export buttons.
     */
    private void adjustAcceptance() {
        // Panels are checked in a fixed order and the first non-null message wins, so a later
        // panel's problem shows only once the earlier ones are valid; the images check also
        // depends on whether the session has debug-info parsing enabled.
        String msg = mTargetPanel.checkValidity();
        if (msg == null) {
            msg = mCaptureOptionsPanel.checkValidity();
            if (msg == null) {
                msg = mEnergyCaptureOptionsPanel.checkValidity();
                if (msg == null) {
                    msg = mAnalysisOptionsPanel.checkValidity();
                    if (msg == null) {
                        msg = mImagesOptionsPanel.checkValidity(mSession.isParseDebugInfoEnabled());
                    }
                }
            }
        }

        // Apply result
        boolean valid = (msg == null);
        // A null message clears the error line, and Apply and Export share one state, so an
        // invalid setup can be neither applied nor exported.
        setErrorMessage(msg);
        getButton(IDialogConstants.OK_ID).setEnabled(valid);
        getButton(EXPORT_ID).setEnabled(valid);
    }

    /**
     * Imports session.
     */
    private void importSession() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterExtensions(EXTENSIONS);
        dialog.setFilterNames(DESCRIPTIONS);
        dialog.setFilterPath(getDefaultPath());

        String fileName = dialog.open();
        if (fileName != null) {
            // The remembered location is updated as soon as a file is chosen, even if loading it
            // then fails.
            setDefaultPath(fileName);

            try {
                // mSession is replaced only when the Session constructor succeeds; on any
                // exception the previous session stays, the error is shown and the dialog remains
                // open.
                Session session = new Session(new File(fileName), true);
                mSession = session;

                // Reload content
                mTargetPanel.initializeContent();
                mCaptureOptionsPanel.initializeContent();
                mEnergyCaptureOptionsPanel.initializeContent();
                mAnalysisOptionsPanel.initializeContent();
                mImagesOptionsPanel.initializeContent();
                adjustAcceptance();
            } catch (Exception exception) {
                com.belbelio.streamline.widget.Error.show(exception);
            }
        }
    }

    /**
     * Exports session.
     */
    private void exportSession() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(EXTENSIONS);
        // setOverwrite(true) makes the save dialog ask before replacing an existing file;
        // session.xml is offered as the file name.
        dialog.setOverwrite(true);
        dialog.setFilterPath(getDefaultPath());
        dialog.setFileName("session.xml");
        dialog.setFilterNames(DESCRIPTIONS);

        String fileName = dialog.open();
        if (fileName != null) {
            setDefaultPath(fileName);

            try {
                // A failed save is reported and the dialog stays open with the session unchanged.
                mSession.save(new File(fileName), true);
            } catch (Exception exception) {
                com.belbelio.streamline.widget.Error.show(exception);
            }
        }
    }

    /**
     * Gets default path.
     * 
     * @return the path
     */
    private String getDefaultPath() {
        // Set lazily to the absolute form of the working directory on first use; being static, it
        // carries over between dialog instances.
        if (DEFAULT_PATH == null) {
            DEFAULT_PATH = new File(".").getAbsolutePath();
        }
        return DEFAULT_PATH;
    }

    /**
     * Sets default path.
     * 
     * @param path
     *            selected path to compute default path from.
     */
    private void setDefaultPath(String path) {
        // Derives the new default through FilePath from the chosen file name, first resolved to a
        // full path.
        DEFAULT_PATH = FilePath.getParent(FilePath.getFullPath(null, path));
    }
}
