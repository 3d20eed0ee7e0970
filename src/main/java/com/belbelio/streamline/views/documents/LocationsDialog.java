/*
 * Lets the user edit a set of directory locations in a table, changing the Set<File> given to the
 * constructor in place rather than a copy. Every add, delete, reset or double-click edit is
 * therefore already in the caller's set when the dialog closes, whichever button closed it. The
 * dialog is its own content and label provider: the viewer reads rows straight from the set and
 * sorts them by path text. Each edit action updates the set, refreshes the viewer and repacks the
 * single column so its width follows the longest path. The Delete button is enabled only while
 * something is selected.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.preferences.CommonPreferences;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for customizing a set of directory locations.
 * 
 */
public class LocationsDialog extends TitleAreaDialog implements IDoubleClickListener, ControlListener,
        IStructuredContentProvider, ITableLabelProvider, ISelectionChangedListener {
    /** Button id for adding entries */
    private static final int ADD_BUTTON_ID = 3;

    /** Button id for deleting entries */
    private static final int DELETE_BUTTON_ID = 4;

    /** Button id for restoring default */
    private static final int RESET_BUTTON_ID = 5;

    /** Parent content */
    private Composite mContent;

    /** Paths */
    private Set<File> mLocations;

    /** Paths viewer */
    private TableViewer mViewer;

    /** Column with all paths */
    private TableColumn mColumn;

    /** Button for deleting selected entries */
    private Button mDeleteButton;

    /**
     * Constructor.
     * 
     * @param shell
     *            parent shell
     * @param locations
     *            all paths
     */
    public LocationsDialog(Shell shell, Set<File> locations) {
        super(shell);
        // Adding SWT.RESIZE to the inherited style makes the dialog resizable, and the minimum
        // size set in initializeBounds keeps it from shrinking below its packed size.
        setShellStyle(SWT.RESIZE | getShellStyle());
        mLocations = locations;
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.window.Window#configureShell
     * (org.eclipse.swt.widgets.Shell) */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(LocationsDialog_LS.SHELL_TEXT);
        newShell.setImage(StreamlinePlugin.getImage("AnalysisFile.gif"));
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.Dialog#initializeBounds() */
    @Override
    protected void initializeBounds() {
        Shell shell = getShell();
        // The minimum size is computed before any paths are loaded, so it reflects the empty table
        // and the title and button areas, not the length of the paths.
        shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Input is supplied only here, after createDialogArea has built the viewer; getElements
        // ignores the input object and returns the current set contents, and packing the column
        // afterwards sizes it to the widest path.
        mViewer.setInput(mLocations);
        mColumn.pack();
        super.initializeBounds();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#createContents
     * (org.eclipse.swt.widgets.Composite) */
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // The Delete button exists only once super.createContents has built the button bar, so its
        // state is set afterwards; with no selection yet it starts disabled.
        adjustButtons();
        return contents;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea
     * (org.eclipse.swt.widgets.Composite) */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(LocationsDialog_LS.DIALOG_TITLE);
        setMessage(LocationsDialog_LS.DIALOG_MESSAGE, IMessageProvider.INFORMATION);

        // Parent content
        mContent = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(mContent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

        // Paths viewer
        mViewer = new TableViewer(mContent, SWT.BORDER | SWT.MULTI);
        mViewer.setContentProvider(this);
        mViewer.setLabelProvider(this);
        // A plain ViewerComparator orders rows by the label text from getColumnText, so the table
        // is sorted by path string whatever order the set iterates in.
        mViewer.setComparator(new ViewerComparator());
        mViewer.addDoubleClickListener(this);
        mViewer.addSelectionChangedListener(this);

        // Column for paths
        mColumn = new TableColumn(mViewer.getTable(), SWT.NONE);
        mColumn.setText(LocationsDialog_LS.COLUMN);
        mColumn.setAlignment(SWT.LEFT);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mViewer.getControl());

        PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, "com.belbelio.streamline.locationDialog");
        return mContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events
     * .ControlEvent) */
    @Override
    public void controlMoved(ControlEvent event) {
        // Ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt
     * .events.ControlEvent) */
    @Override
    public void controlResized(ControlEvent event) {
        // Repacks the single column to its content width whenever a resize is reported to this
        // listener.
        mColumn.pack();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The custom ids 3, 4 and 5 lie outside the ids used for OK and Cancel, so buttonPressed
        // can send them to the edit actions while OK and Cancel fall through to the default
        // handling; only the Delete button is kept, because its enabled state follows the
        // selection.
        createButton(parent, ADD_BUTTON_ID, LocationsDialog_LS.ADD_BUTTON, false);
        mDeleteButton = createButton(parent, DELETE_BUTTON_ID, LocationsDialog_LS.DELETE_BUTTON, false);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        createButton(parent, RESET_BUTTON_ID, LocationsDialog_LS.RESET_BUTTON, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
     * .lang.Object) */
    @Override
    public Object[] getElements(Object inputElement) {
        // Builds a fresh array from the set each time the viewer asks, so refresh() picks up
        // whatever the edit actions did; an empty set gives an empty table.
        return mLocations.toArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose() */
    @Override
    public void dispose() {
        // Ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface
     * .viewers.Viewer, java.lang.Object, java.lang.Object) */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang
     * .Object, int) */
    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        // Every row gets the shared workbench folder icon, whatever the element or column; the
        // workbench owns that image, so it is not disposed here.
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
     * .Object, int) */
    @Override
    public String getColumnText(Object element, int columnIndex) {
        // Shows the path as the File was constructed, not an absolute or canonical form; for
        // example new File("docs") is listed as docs.
        if (element instanceof File) {
            return ((File) element).getPath();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface
     * .viewers.ILabelProviderListener) */
    @Override
    public void addListener(ILabelProviderListener listener) {
        // Ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang
     * .Object, java.lang.String) */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning false means no property change triggers a label update; rows are relabelled
        // only through refresh().
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse
     * .jface.viewers.ILabelProviderListener) */
    @Override
    public void removeListener(ILabelProviderListener listener) {
        // Ignore
    }

    /* (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.Dialog#buttonPressed(int) */
    @Override
    protected void buttonPressed(int buttonId) {
        // The three custom buttons run their edit action and leave the dialog open; any other id,
        // such as OK or Cancel, goes to the inherited handler.
        switch (buttonId) {
        case ADD_BUTTON_ID:
            doAdd();
            break;
        case DELETE_BUTTON_ID:
            doDelete();
            break;
        case RESET_BUTTON_ID:
            doReset();
            break;
        default:
            super.buttonPressed(buttonId);
            break;
        }
    }

    /**
     * Deletes currently selected entries.
     */
    private void doDelete() {
        // Removes each selected File from the set; with an empty selection nothing is removed, yet
        // the table is still refreshed and the column repacked.
        ISelection selection = mViewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection struct = (IStructuredSelection) selection;
            for (Iterator<?> it = struct.iterator(); it.hasNext();) {
                mLocations.remove(it.next());
            }
        }
        mViewer.refresh();
        mColumn.pack();
    }

    /**
     * Adds a new entry.
     */
    private void doAdd() {
        String path = null;
        DirectoryDialog dialog = new DirectoryDialog(getShell());

        // Determine default path
        ISelection sel = mViewer.getSelection();
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) sel;
            Object obj = ssel.getFirstElement();
            if (obj instanceof File) {
                path = ((File) obj).getAbsolutePath();
            }
        }
        // With no selected location the browse dialog starts at the workspace root's file-system
        // location instead, so a new entry is picked either next to an existing one or from the
        // workspace.
        if (path == null || path.isEmpty()) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            path = root.getLocation().toFile().getAbsolutePath();
        }

        // Open dialog
        dialog.setFilterPath(path);
        // open() returns null when the user cancels, which leaves the set untouched; a chosen path
        // that is not an existing directory is also ignored.
        String newDir = dialog.open();
        if (newDir != null && newDir.length() > 0) {
            File newLocation = new File(newDir);
            if (newLocation.isDirectory()) {
                // Use the parent folder if an .apd or .apc directory was
                // selected
                String name = newLocation.getName().toLowerCase();
                // The name was lower-cased, so any letter case matches; for example choosing
                // /data/run1.APD stores /data.
                if (name.endsWith(".apd") || name.endsWith(".apc")) {
                    newLocation = newLocation.getParentFile();
                }
                // Adding a location already in the set keeps a single entry, but the refresh and
                // selection still run, so the existing row ends up selected.
                mLocations.add(newLocation);
                mViewer.refresh();
                mColumn.pack();
                // Setting the selection fires selectionChanged, which enables the Delete button
                // for the new row.
                mViewer.setSelection(new StructuredSelection(newLocation));
            }
        }
    }

    /**
     * Resets the paths.
     */
    private void doReset() {
        // Every entry is discarded and exactly one is left: the default document path from
        // CommonPreferences.
        mLocations.clear();
        mLocations.add(new File(CommonPreferences.getDefaultDocumentPath()));
        mViewer.refresh();
        mColumn.pack();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse
     * .jface.viewers.DoubleClickEvent) */
    @Override
    public void doubleClick(DoubleClickEvent event) {
        // Edits the first selected location: the browse dialog opens on it and the chosen folder
        // replaces it; unlike doAdd there is no workspace fallback, so with no selection the
        // method returns without opening a dialog.
        String path = null;
        DirectoryDialog dialog = new DirectoryDialog(getShell());

        // Determine default path
        ISelection sel = mViewer.getSelection();
        Object original = null;
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) sel;
            original = ssel.getFirstElement();
            if (original instanceof File) {
                path = ((File) original).getAbsolutePath();
            }
        }

        if ((path == null) || path.isEmpty()) {
            return;
        }
        dialog.setFilterPath(path);

        // Open dialog
        String newDir = dialog.open();
        // Cancelling, or choosing something that is not a directory, keeps the original entry
        // unchanged.
        if (newDir != null && newDir.length() > 0) {
            File newLocation = new File(newDir);
            if (newLocation.isDirectory()) {
                // Use the parent folder if an .apd or .apc directory was selected
                String name = newLocation.getName().toLowerCase();
                if (name.endsWith(".apd") || name.endsWith(".apc")) {
                    newLocation = newLocation.getParentFile();
                }
                // The old entry goes before the new one is added; if the new folder equals another
                // entry the two merge and the table loses a row, and if it equals the original the
                // set ends as it was.
                mLocations.remove(original);
                mLocations.add(newLocation);
                mViewer.refresh();
                mColumn.pack();
                mViewer.setSelection(new StructuredSelection(newLocation));
            }
        }
    }

    /**
     * Enables/disables the buttons.
     */
    private void adjustButtons() {
        // selectionChanged can fire before the button bar exists or after its widgets are
        // disposed, so these checks avoid touching a missing button; Delete is enabled whenever at
        // least one row is selected.
        if ((mViewer != null) && (mDeleteButton != null) && !mDeleteButton.isDisposed()) {
            mDeleteButton.setEnabled(!mViewer.getSelection().isEmpty());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(
     * org.eclipse.jface.viewers.SelectionChangedEvent) */
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // Enable/disable the 'delete' button
        adjustButtons();
    }
}
