/*
 * Dialog for choosing an export file and a column separator. createDialogArea builds the file row
 * with a browse button, a divider, and one radio button per separator in mContent's three-column
 * grid; then it calls addAdditionalOptions for subclasses. The dialog listens to its own widgets:
 * each edit or selection calls adjustAcceptance, which shows an error and enables OK only for a
 * usable path. okPressed asks before replacing an existing file, then records the path, the
 * separator and the file's folder. The separator and folder are static, so later dialogs start
 * from them.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.utils.text.SWTLabelFilter;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the export dialogs: the output file with a browse button, and the column separator
 * (spaces, tabs or commas). Subclasses add their own options below, in the three-column grid of
 * mContent. The chosen separator and the folder of the last export are remembered for the next
 * dialog.
 */
public class BaseExportDialog extends TitleAreaDialog implements SelectionListener, ModifyListener
{
    /**
     * Static, so it is shared by every dialog instance and subclass; commas until a dialog is
     * accepted.
     */
    private static ReportProcessor.Format sSelectedFormat = ReportProcessor.Format.COMMAS;
    /**
     * Starts as the user's home folder; okPressed replaces it with each accepted file's folder.
     */
    private static String sDefaultPath = System.getProperty("user.home"); //$NON-NLS-1$

    /** The separator chosen in the last dialog that was accepted. */
    public static ReportProcessor.Format getSelectedFormat()
    {
        return sSelectedFormat;
    }

    /** The folder of the last export, at first the user's home folder. */
    public static String getDefaultPath()
    {
        return sDefaultPath;
    }

    private final String mMessage;
    private final String mHelpID;
    /**
     * The caller's path until OK is accepted; cancelling leaves it unchanged.
     */
    private String mPath;

    /** Three-column grid holding the options. */
    protected Composite mContent;

    private Text mFileText;
    private Button mBrowseButton;
    private Button mSpacesRadio;
    private Button mTabsRadio;
    private Button mCommasRadio;

    public BaseExportDialog(final String _path, final String _message, final String _helpID)
    {
        // The dialog is parented to the active workbench window's shell.
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        mPath = _path;
        mMessage = _message;
        mHelpID = _helpID;
        setHelpAvailable(true);
    }

    /** The file the user chose. */
    public String getPath()
    {
        return mPath;
    }

    @Override
    protected void configureShell(final Shell _shell)
    {
        super.configureShell(_shell);
        _shell.setText(BaseExportDialog_LS.TITLE);
        // Binds the help id to the shell, which setHelpAvailable uses.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(_shell, mHelpID);
    }

    @Override
    protected Control createDialogArea(final Composite _parent)
    {
        final Composite area = (Composite) super.createDialogArea(_parent);
        setTitle(BaseExportDialog_LS.TITLE);
        setMessage(mMessage);

        mContent = new Composite(area, SWT.NONE);
        mContent.setLayout(new GridLayout(3, false));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

        createLabel(mContent, BaseExportDialog_LS.FILE, BaseExportDialog_LS.FILE_TOOLTIP);
        mFileText = new Text(mContent, SWT.BORDER | SWT.SINGLE);
        // A null path shows an empty field, which adjustAcceptance then reports as an error.
        mFileText.setText(mPath != null ? mPath : ""); //$NON-NLS-1$
        mFileText.setToolTipText(SWTLabelFilter.filterForToolTip(BaseExportDialog_LS.FILE_TOOLTIP));
        GridDataFactory.fillDefaults().grab(true, false).hint(350, SWT.DEFAULT).applyTo(mFileText);
        // Added after setText, so filling the field does not trigger a check before the OK button
        // exists.
        mFileText.addModifyListener(this);
        mBrowseButton = new Button(mContent, SWT.PUSH);
        mBrowseButton.setText(BaseExportDialog_LS.BROWSE);
        mBrowseButton.setToolTipText(SWTLabelFilter.filterForToolTip(BaseExportDialog_LS.BROWSE_TOOLTIP));
        mBrowseButton.addSelectionListener(this);

        addDivider();
        // Radios in the same composite act as one group in SWT. The one matching the remembered
        // separator starts selected.
        mSpacesRadio = createFormatRadio(BaseExportDialog_LS.SPACES, BaseExportDialog_LS.SPACES_TOOLTIP, ReportProcessor.Format.SPACES);
        mTabsRadio = createFormatRadio(BaseExportDialog_LS.TABS, BaseExportDialog_LS.TABS_TOOLTIP, ReportProcessor.Format.TABS);
        mCommasRadio = createFormatRadio(BaseExportDialog_LS.COMMAS, BaseExportDialog_LS.COMMAS_TOOLTIP, ReportProcessor.Format.COMMAS);

        // Called last, so subclass options appear below the built-in ones.
        addAdditionalOptions();

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite _parent)
    {
        super.createButtonsForButtonBar(_parent);
        getButton(OK).setText(BaseExportDialog_LS.EXPORT);
        // The OK button exists only after the superclass creates it, so the first check that
        // enables or disables OK runs here.
        adjustAcceptance();
    }

    /** Subclasses add their options to mContent here. */
    protected void addAdditionalOptions()
    {
    }

    /** A horizontal line across the three columns. */
    protected void addDivider()
    {
        final Label divider = new Label(mContent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(divider);
    }

    protected Label createLabel(final Composite _parent, final String _title, final String _tooltip)
    {
        final Label label = new Label(_parent, SWT.NONE);
        label.setText(_title);
        label.setToolTipText(SWTLabelFilter.filterForToolTip(_tooltip));
        GridDataFactory.swtDefaults().applyTo(label);
        return label;
    }

    private Button createFormatRadio(final String _title, final String _tooltip, final ReportProcessor.Format _format)
    {
        final Button button = new Button(mContent, SWT.RADIO);
        button.setText(_title);
        button.setToolTipText(SWTLabelFilter.filterForToolTip(_tooltip));
        button.setSelection(sSelectedFormat == _format);
        button.addSelectionListener(this);
        // Spans all three columns, so each radio gets its own row.
        GridDataFactory.fillDefaults().span(3, 1).applyTo(button);
        return button;
    }

    /**
     * Checks the file: it must be given and must not be a folder. OK is enabled only when it is
     * acceptable.
     */
    protected void adjustAcceptance()
    {
        // Trimmed, so a path of only spaces counts as empty.
        final String path = mFileText.getText().trim();
        String error = null;
        if (path.isEmpty())
        {
            error = BaseExportDialog_LS.MAY_NOT_BE_EMPTY;
        }
        else if (new File(path).isDirectory())
        {
            error = BaseExportDialog_LS.NO_DIRECTORIES;
        }
        setErrorMessage(error);
        final Button ok = getButton(OK);
        // Null before the button bar is created; only the error message is set then.
        if (ok != null)
        {
            ok.setEnabled(error == null);
        }
    }

    @Override
    public void widgetSelected(final SelectionEvent _event)
    {
        // Only the browse button opens the file dialog; radio clicks fall through to the check.
        if (_event.widget == mBrowseButton)
        {
            final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            dialog.setText(BaseExportDialog_LS.TITLE);
            dialog.setFilterNames(new String[] { BaseExportDialog_LS.TEXT_FILES, BaseExportDialog_LS.ALL_FILES });
            // Each filter entry pairs with the name at the same index; the first lists three
            // extensions separated by semicolons.
            dialog.setFilterExtensions(new String[] { "*.txt;*.csv;*.tsv", "*" }); //$NON-NLS-1$ //$NON-NLS-2$
            final String current = mFileText.getText().trim();
            if (!current.isEmpty())
            {
                // Opens the file dialog in the folder of the current text, with its file name
                // filled in.
                dialog.setFilterPath(FilePath.getParent(current));
                dialog.setFileName(FilePath.getLeafName(current));
            }
            final String chosen = dialog.open();
            // Null when the file dialog is cancelled, which leaves the field as it was.
            if (chosen != null)
            {
                // setText also fires modifyText, so the new path is checked twice.
                mFileText.setText(chosen);
            }
        }
        adjustAcceptance();
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent _event)
    {
    }

    @Override
    public void modifyText(final ModifyEvent _event)
    {
        adjustAcceptance();
    }

    @Override
    protected void okPressed()
    {
        final String path = mFileText.getText().trim();
        final File file = new File(path);
        // An existing file is replaced only when the user agrees.
        if (file.exists()
                && !MessageDialog.openQuestion(getShell(), BaseExportDialog_LS.EXISTS_TITLE, MessageFormat.format(BaseExportDialog_LS.EXISTS_FORMAT, path)))
        {
            // Returning keeps the dialog open, so the user can pick another file.
            return;
        }
        mPath = path;
        // Whichever radio is selected becomes the remembered separator; if none is, the previous
        // one stays.
        if (mSpacesRadio.getSelection())
        {
            sSelectedFormat = ReportProcessor.Format.SPACES;
        }
        else if (mTabsRadio.getSelection())
        {
            sSelectedFormat = ReportProcessor.Format.TABS;
        }
        else if (mCommasRadio.getSelection())
        {
            sSelectedFormat = ReportProcessor.Format.COMMAS;
        }
        // getAbsoluteFile resolves a relative path against the working directory; a path with no
        // parent leaves the remembered folder unchanged.
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            sDefaultPath = parent.getPath();
        }
        // Closes the dialog with OK, only after the path and separator have been stored.
        super.okPressed();
    }
}
