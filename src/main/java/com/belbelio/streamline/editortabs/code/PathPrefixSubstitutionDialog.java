/*
 * Modal dialog that lists the analysis' path prefix substitutions and every referenced source file
 * that does not exist at its substituted path. show opens it on the active workbench window and
 * waits for it to close. createDialogArea builds the two lists and a Locate button, then calls
 * refresh to fill them. locateSelected lets the user pick the real file, passes the old and new
 * paths to the substitutions file, and refreshes both lists. When any update reported a change,
 * show notifies the analysis after the dialog closes.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.PathSubstitutionsFile.PathSubstitution;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the path prefix substitutions of an analysis and the source files that are not found on
 * this machine. Locating one of them adds the substitution that leads to it, which often finds
 * the others too. The tabs are told when the substitutions changed.
 */
public class PathPrefixSubstitutionDialog extends TitleAreaDialog
{
    public static void show(final Analysis _analysis)
    {
        final PathPrefixSubstitutionDialog dialog = new PathPrefixSubstitutionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), _analysis);
        // The dialog blocks here until closed, so mChanged is only read after every locate action
        // is done.
        dialog.open();
        if (dialog.mChanged)
        {
            _analysis.notifyOfSourceFilePathChange();
        }
    }

    private final Analysis mAnalysis;
    private List mSubstitutionList;
    private List mMissingList;
    /**
     * Holds the source file behind each row of mMissingList at the same index; locateSelected
     * depends on the two staying in step.
     */
    private final java.util.List<SourceFile> mMissing = new ArrayList<>();
    /**
     * Set only when the substitutions file reports that an update changed it, never cleared.
     */
    private boolean mChanged;

    private PathPrefixSubstitutionDialog(final Shell _parent, final Analysis _analysis)
    {
        super(_parent);
        mAnalysis = _analysis;
    }

    @Override
    protected void configureShell(final Shell _shell)
    {
        super.configureShell(_shell);
        _shell.setText(CodeMessages.PATH_SUBSTITUTIONS_TITLE);
    }

    @Override
    protected boolean isResizable()
    {
        return true;
    }

    @Override
    protected Control createDialogArea(final Composite _parent)
    {
        final Composite area = (Composite) super.createDialogArea(_parent);
        setTitle(CodeMessages.PATH_SUBSTITUTIONS_TITLE);
        setMessage(CodeMessages.PATH_SUBSTITUTIONS_MESSAGE);

        final Composite content = new Composite(area, SWT.NONE);
        content.setLayout(new GridLayout(2, false));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

        final Label substitutionsLabel = new Label(content, SWT.NONE);
        substitutionsLabel.setText(CodeMessages.PATH_SUBSTITUTIONS);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(substitutionsLabel);
        mSubstitutionList = new List(content, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(500, 100).applyTo(mSubstitutionList);

        final Label missingLabel = new Label(content, SWT.NONE);
        missingLabel.setText(CodeMessages.MISSING_SOURCE_FILES);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(missingLabel);
        mMissingList = new List(content, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        GridDataFactory.fillDefaults().grab(true, true).hint(500, 200).applyTo(mMissingList);

        final Button locate = new Button(content, SWT.PUSH);
        locate.setText(CodeMessages.LOCATE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(locate);
        locate.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent _event)
            {
                locateSelected();
            }
        });

        // Must run after both lists exist, because refresh writes into them.
        refresh();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite _parent)
    {
        // The only button is OK labelled Close, so the dialog has no cancel; substitutions added
        // by Locate are kept either way.
        createButton(_parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    private void locateSelected()
    {
        final int index = mMissingList.getSelectionIndex();
        // With no selection the index is -1; the size check also guards against a list row without
        // a matching source file.
        if ((index < 0) || (index >= mMissing.size()))
        {
            return;
        }
        final SourceFile sourceFile = mMissing.get(index);
        final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText(MessageFormat.format(CodeMessages.LOCATE_SOURCE_FILE_TITLE, sourceFile.getFileName()));
        dialog.setFileName(sourceFile.getFileName());
        // Null when the user cancels the file chooser, in which case nothing changes.
        final String newPath = dialog.open();
        if (newPath != null)
        {
            if (mAnalysis.getPathSubstitutionsFile().updateSubstitutionsBasedOnFile(sourceFile.filePath, newPath))
            {
                mChanged = true;
            }
            // Refreshes whether or not the substitutions changed, so the missing list always shows
            // the current file system state.
            refresh();
        }
    }

    /** The source files of the analysis' functions, by path. */
    private java.util.List<SourceFile> sourceFiles()
    {
        // The TreeSet drops duplicates, since many functions share one source file, and keeps the
        // files in SourceFile's natural order.
        final TreeSet<SourceFile> files = new TreeSet<>();
        for (final IInstructionCounterSource source : mAnalysis.getInstructionCounterModel().getInstructionCounterSources())
        {
            for (final FunctionRowValue function : source.getSymbols())
            {
                final SourceLocation location = function.getReferencedSymbol().symbol.sourceLocation;
                // Functions without a source location contribute no file.
                if (location != null)
                {
                    files.add(location.sourceFile);
                }
            }
        }
        return new ArrayList<>(files);
    }

    private void refresh()
    {
        final PathSubstitutionsFile substitutions = mAnalysis.getPathSubstitutionsFile();
        // Both lists are rebuilt from scratch on each refresh.
        mSubstitutionList.removeAll();
        for (final PathSubstitution substitution : substitutions.getPathSubstitutions())
        {
            mSubstitutionList.add(substitution.from() + "  \u2192  " + substitution.to()); //$NON-NLS-1$
        }
        mMissing.clear();
        mMissingList.removeAll();
        for (final SourceFile file : sourceFiles())
        {
            // A file counts as missing unless the substituted path is an existing regular file, so
            // a directory at that path is still listed.
            if (!new File(substitutions.computeUpdatedPath(file)).isFile())
            {
                mMissing.add(file);
                mMissingList.add(file.filePath);
            }
        }
    }
}
