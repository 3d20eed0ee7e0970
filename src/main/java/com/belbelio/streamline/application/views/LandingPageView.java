/*
 * Builds the start page: a title, four links that each run an action, and a list of the folders
 * the document scanner watches. refreshLocations fills the list from DocumentScanner's watch list.
 * It runs when the page is created, after each modal dialog that may change the folders, and
 * whenever the preference store reports a change to the data locations. The preference listener is
 * added in createPartControl and removed in dispose, so it does not outlive the widgets it
 * refreshes.
 */
package com.belbelio.streamline.application.views;

import com.belbelio.streamline.application.PluginMessages;
import com.belbelio.streamline.application.StreamlinePerspectiveFactory;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.wizard.import_examples.ImportExamplesWizard;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

/**
 * The start page: what to do first (open a folder of captures, import the examples, set the
 * preferences, read the help) and the folders whose captures the capture list shows.
 */
public class LandingPageView extends ViewPart
{
    public static final String ID = StreamlinePerspectiveFactory.LANDING_PAGE_VIEW_ID;

    /**
     * Parent of every widget here; addLink attaches links to it, so it must exist before any
     * addLink call.
     */
    private Composite mContent;
    private List mLocations;
    // the watched folders change from the Data view, the preference page or a job: shown once the scanner has them
    private final IPropertyChangeListener mLocationsListener = event -> {
        // Other preference keys are ignored; only the data-locations setting affects the list.
        if (StreamlinePreferences.DATA_LOCATIONS.equals(event.getProperty()))
        {
            // The change can be reported off the UI thread, so the refresh is posted there; the
            // view may be closed by the time it runs, hence the disposal check.
            Display.getDefault().asyncExec(() -> {
                if (!mLocations.isDisposed())
                {
                    refreshLocations();
                }
            });
        }
    };

    @Override
    public void createPartControl(Composite _parent)
    {
        mContent = new Composite(_parent, SWT.NONE);
        GridLayoutFactory.swtDefaults().margins(20, 20).spacing(10, 12).applyTo(mContent);

        Label title = new Label(mContent, SWT.NONE);
        title.setText(PluginMessages.TITLE);
        title.setFont(JFaceResources.getHeaderFont());

        addLink(LandingPageMessages.OPEN_FOLDER, this::openFolder);
        addLink(LandingPageMessages.IMPORT_EXAMPLES, this::importExamples);
        addLink(LandingPageMessages.PREFERENCES, this::openPreferences);
        addLink(LandingPageMessages.HELP, () -> PlatformUI.getWorkbench().getHelpSystem().displayHelp());

        Label locationsLabel = new Label(mContent, SWT.NONE);
        locationsLabel.setText(LandingPageMessages.LOCATIONS);
        mLocations = new List(mContent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mLocations);
        // Fills the list before listening, so the first view does not wait for a change event.
        refreshLocations();
        StreamlinePreferences.getPreferenceStore().addPropertyChangeListener(mLocationsListener);
    }

    private void addLink(String _text, Runnable _action)
    {
        Link link = new Link(mContent, SWT.NONE);
        // The whole text is one anchor, so the entire label is clickable, and the Selection
        // listener runs the action without looking at the event.
        link.setText("<a>" + _text + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        link.addListener(SWT.Selection, e -> _action.run());
    }

    private void refreshLocations()
    {
        // Clears and then re-adds, so the list mirrors the scanner's current watch list in its
        // order, as absolute paths.
        mLocations.removeAll();
        for (File location : DocumentScanner.INSTANCE.getWatchList())
        {
            mLocations.add(location.getAbsolutePath());
        }
    }

    /**
     * Adds a folder to those the capture list watches, then shows the capture list.
     */
    private void openFolder()
    {
        DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
        dialog.setMessage(LandingPageMessages.OPEN_FOLDER_MESSAGE);
        String path = dialog.open();
        // A null path means the dialog was cancelled, and nothing changes.
        if (path == null)
        {
            return;
        }
        DocumentScanner.INSTANCE.addToWatchSet(new File(path));
        refreshLocations();
        try
        {
            // If the capture list cannot be created, the failure is only logged; the folder stays
            // added.
            getSite().getPage().showView(StreamlinePerspectiveFactory.LAUNCHER_VIEW_ID, null, IWorkbenchPage.VIEW_ACTIVATE);
        }
        catch (PartInitException ex)
        {
            StreamlinePlugin.warning(ex);
        }
    }

    private void importExamples()
    {
        WizardDialog dialog = new WizardDialog(getSite().getShell(), new ImportExamplesWizard());
        dialog.open();
        // Refreshed after the modal wizard closes, since importing may add watched folders.
        refreshLocations();
    }

    private void openPreferences()
    {
        PreferencesUtil.createPreferenceDialogOn(getSite().getShell(), StreamlinePreferences.ID, null, null).open();
        // The preference dialog is modal too; this picks up folder changes made in it even if the
        // listener missed them.
        refreshLocations();
    }

    @Override
    public void setFocus()
    {
        mContent.setFocus();
    }

    @Override
    public void dispose()
    {
        // Removed before the widgets go away, so no later preference change posts a refresh for
        // this view.
        StreamlinePreferences.getPreferenceStore().removePropertyChangeListener(mLocationsListener);
        super.dispose();
    }
}
