/*
 * Shows the analysis documents known to DocumentScanner.INSTANCE as a vertical stack of
 * DocumentPanel children inside a scrolled composite, below a toolbar canvas that holds a
 * ConnectionToolbarScene. Selection is kept by index in a StdSelection, and each index is the
 * position of a panel among mDocumentArea's children, so any rebuild of the panels must also
 * resize the selection and restore it. Toolbar buttons, context menu items, global workbench
 * handlers and key presses all reach the do* methods, either through obeyCommand or directly from
 * handleKeyDown. Those methods rename, move or delete files on disk and close or reopen matching
 * editors. The scanner then calls documentListUpdated, which rebuilds every panel on the UI thread
 * and restores the selection by document equality. Static helpers show the view and start or stop
 * capture on its toolbar scene from any thread.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CompositeUtils;
import com.belbelio.eclipse.toolkit.widget.Divider;
import com.belbelio.eclipse.toolkit.widget.Images;
import com.belbelio.eclipse.toolkit.widget.SafeRedraw;
import com.belbelio.eclipse.toolkit.widget.selection.StdSelection;
import com.belbelio.eclipse.toolkit.widget.selection.StdSelectionOwner;
import com.belbelio.streamline.plugin.AnalysisInput;
import com.belbelio.streamline.plugin.HelpAction;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViDirector;
import com.belbelio.streamline.vision.ViRect;

import gnu.trove.TIntArrayList;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * The view is its own listener for mouse and key events on the document area and for focus on the
 * toolbar address field. It is also the owner of its StdSelection, the site's selection provider,
 * the target of its CommandActions, the scanner's listener and the validator for the rename
 * dialog.
 */
public class DocumentsView extends ViewPart
      implements StdSelectionOwner, FocusListener, KeyListener, MouseListener,
      ISelectionProvider, CommandTarget, DocumentScanListener,
      IInputValidator {

   // ------------------------------------------------------------------------
   // Name of the view
   // ------------------------------------------------------------------------
   public static final String ID = "streamline.view.LauncherView";

   // ------------------------------------------------------------------------
   // Commands
   // ------------------------------------------------------------------------
   private static final String CMD_OPEN = "org.eclipse.ui.navigator.Open";
   /**
    * These are the workbench's standard action ids, so one string names both the global handler
    * slot in hookGlobalActions and the command that obeyCommand dispatches.
    */
   private static final String CMD_COPY = ActionFactory.COPY.getId();
   private static final String CMD_DELETE = ActionFactory.DELETE.getId();
   private static final String CMD_RENAME = ActionFactory.RENAME.getId();
   private static final String CMD_REFRESH = ActionFactory.REFRESH.getId();

   /**
    * These ids are local to this view and have no global handler, so they are reached only through
    * the toolbar or the context menu.
    */
   private static final String CMD_MOVE = "move";
   private static final String CMD_LOCATIONS = "locations";
   private static final String CMD_COMPACT_VIEW = "compact_view";

   // ------------------------------------------------------------------------
   // Widgets
   // ------------------------------------------------------------------------
   private Set<ISelectionChangedListener> mListeners = new HashSet<ISelectionChangedListener>();
   /**
    * Holds selected indexes into mDocumentArea's children. createPartControl and
    * documentListUpdated reset its size to the child count after building panels, so that indexes
    * never point past the last panel.
    */
   StdSelection mSelection = new StdSelection(this);
   /**
    * Index that selectByMouse returned on mouse down and that handleMouseUp applies on release; -1
    * means nothing is pending.
    */
   private int mSelectOnMouseUp;
   ScrolledComposite mScroller;
   Composite mDocumentArea;

   // Actions
   CommandAction mOpenAction;
   private CommandAction mSelectAllAction;
   CommandAction mCopyAction;
   CommandAction mDeleteAction;
   CommandAction mMoveAction;
   CommandAction mRenameAction;
   private CommandAction mRefreshAction;
   private CommandAction mLocationsAction;
   private CommandAction mCompactViewAction;
   /**
    * Tracks whether the toolbar's address text field has focus. While it is true, Select All and
    * Copy act on that text instead of on the documents.
    */
   private boolean mAddressFieldHasFocus = false;

   // Toolbar
   protected ViCanvas mToolbarCanvas;
   protected ConnectionToolbarScene mToolbarScene;

   /**
    * Does nothing when the workbench is not running. From a non-UI thread (Display.getCurrent() is
    * null) the call to showView is posted asynchronously, so makeVisible returns before the view
    * appears; on the UI thread it runs at once.
    */
   public static final void makeVisible() {
      if (PlatformUI.isWorkbenchRunning()) {
         if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  showView();
               }
            });
         } else {
            showView();
         }
      }
   }

   /**
    * Returns null when there is no active window or page, or when showing the view throws, in
    * which case the error is logged. VIEW_VISIBLE brings the view into sight without activating
    * it.
    */
   public static final DocumentsView showView() {
      try {
         IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench()
               .getActiveWorkbenchWindow();
         if (workbenchWindow == null) {
            return null;
         }
         IWorkbenchPage page = workbenchWindow.getActivePage();
         if (page == null) {
            return null;
         }

         return (DocumentsView) page.showView(ID, null, IWorkbenchPage.VIEW_VISIBLE);
      } catch (Exception exception) {
         StreamlinePlugin.error("Unable to display view: " + ID, exception);
      }

      return null;
   }

   @Override
   public void createPartControl(Composite parent) {
      // Stacks toolbar, divider and scroller in one column with no spacing. Only the scroller
      // grabs extra vertical space.
      GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(parent);

      GridDataFactory.fillDefaults().grab(true, false).indent(0, 1)
            .applyTo(this.createToolbarArea(parent));
      Divider divider = new Divider(parent, false);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(divider);

      // The scroller expands only horizontally. The content height is set explicitly in
      // documentListUpdated, and the minimum width comes from adjustForContent.
      mScroller = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
      mScroller.setBackground(Colors.getSystemWhite());
      mScroller.setExpandHorizontal(true);
      mScroller.getHorizontalBar().setIncrement(20);
      // One arrow step on the vertical bar moves roughly one document row.
      mScroller.getVerticalBar()
            .setIncrement(DocumentPanel.getTypicalHeight());

      mDocumentArea = new Composite(mScroller, SWT.DOUBLE_BUFFERED);
      mDocumentArea.setBackground(Colors.getSystemWhite());
      mDocumentArea.addMouseListener(this);
      mDocumentArea.addKeyListener(this);
      GridLayoutFactory.fillDefaults().spacing(0, 0)
            .applyTo(mDocumentArea);
      mScroller.setContent(mDocumentArea);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(mScroller);

      // Builds panels at once for the first display; documentListUpdated will later rebuild them
      // again.
      for (AnalysisDocument doc : DocumentScanner.INSTANCE.getDocuments()) {
         new DocumentPanel(this, mDocumentArea, doc);
      }

      // The selection must be sized to the number of panels before any index is selected or read.
      mSelection.setSize(mDocumentArea.getChildren().length);

      // Actions must exist before the toolbar, the context menu and the global handlers add them.
      // createActions itself calls adjustActions, which reads mDocumentArea's children, so the
      // document area has to be built first.
      createActions();
      createToolbar();
      createContextMenu(mDocumentArea);
      hookGlobalActions();
      adjustForContent();

      mToolbarScene.getAddressField().getTextControl().addFocusListener(this);
      getSite().setSelectionProvider(this);

      // After registering, the view asks for a rebuild with the current list, so a scan that
      // finished while the part was being built is not missed; the rebuild is queued with
      // asyncExec.
      DocumentScanner.INSTANCE.addDocumentScanListener(this);
      documentListUpdated(DocumentScanner.INSTANCE.getDocuments());

      PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
            "com.belbelio.streamline.documents");

      // Keeps the page increment equal to the visible height, so clicking the scrollbar track
      // moves by one screen.
      mScroller.addListener(SWT.Resize, new Listener() {
         public void handleEvent(Event event) {
            mScroller.getVerticalBar().setPageIncrement(
                  mScroller.getClientArea().height);
         }
      });
   }

   /**
    * Creates the canvas and a scene that receives this view as a constructor argument, loads the
    * scene through the shared ViDirector and returns the canvas. Its layout data is replaced by
    * the applyTo call in createPartControl.
    */
   private Composite createToolbarArea(Composite parent) {
      ViDirector director = ViDirector.getInstance();

      mToolbarCanvas = new ViCanvas(parent, -1, 45, false);
      mToolbarScene = new ConnectionToolbarScene(new ViRect(), mToolbarCanvas,
            this);

      director.loadSceneIntoCanvas(mToolbarScene, mToolbarCanvas, false);
      GridDataFactory.fillDefaults().grab(true, true)
            .applyTo(mToolbarCanvas);

      return mToolbarCanvas;
   }

   /**
    * Saves the toolbar scene's state, then unregisters from the scanner so that no more rebuilds
    * are posted. documentListUpdated also checks for a disposed area in case one is already
    * queued.
    */
   @Override
   public void dispose() {
      if (mToolbarScene != null) {
         mToolbarScene.save();
      }

      DocumentScanner.INSTANCE.removeDocumentScanListener(this);

      super.dispose();
   }

   /**
    * Minimum width is the preferred width of all panels, so the horizontal scrollbar appears when
    * the view is narrower than the widest panel.
    */
   void adjustForContent() {
      mScroller.setMinWidth(mDocumentArea.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
   }

   @Override
   public void setFocus() {
      // Focus goes to the toolbar scene, not to the document list.
      mToolbarScene.setFocus();
   }

   /**
    * Each action carries its command id and this view as target. obeyCommand maps those ids to the
    * do* methods.
    */
   private void createActions() {
      mOpenAction = new CommandAction(CMD_OPEN, DocumentsView_LS.OPEN,
            StreamlinePlugin.getImageDescriptor("AnalysisFile.gif"), this);
      mSelectAllAction = new CommandAction(ActionFactory.SELECT_ALL.getId(),
            this);
      mCopyAction = new CommandAction(CMD_COPY, DocumentsView_LS.COPY,
            Images.getEclipseSharedImageDescriptor("IMG_TOOL_COPY"),
            Images.getEclipseSharedImageDescriptor("IMG_TOOL_COPY_DISABLED"),
            this);
      mDeleteAction = new CommandAction(
            CMD_DELETE,
            DocumentsView_LS.DELETE,
            Images.getEclipseSharedImageDescriptor("IMG_TOOL_DELETE"),
            Images.getEclipseSharedImageDescriptor("IMG_TOOL_DELETE_DISABLED"),
            this);
      mRenameAction = new CommandAction(CMD_RENAME, DocumentsView_LS.RENAME,
            this);
      mRefreshAction = new CommandAction(CMD_REFRESH, DocumentsView_LS.REFRESH,
            ToolkitPlugin.getImageDescriptor("Refresh.gif"), this);
      mMoveAction = new CommandAction(CMD_MOVE, DocumentsView_LS.MOVE, this);
      mLocationsAction = new CommandAction(CMD_LOCATIONS,
            DocumentsView_LS.LOCATIONS,
            Images.getEclipseSharedImageDescriptor("IMG_OBJ_FOLDER"), this);
      mCompactViewAction = new CommandAction(CMD_COMPACT_VIEW,
            StreamlinePreferences.useCompactDataView() ? DocumentsView_LS.USE_FULL_VIEW
                  : DocumentsView_LS.USE_COMPACT_VIEW,
            StreamlinePlugin.getImageDescriptor("CompactView.gif"), this);

      // Sets the initial enabled states from the selection as it stands now, normally empty.
      adjustActions();
   }

   /**
    * The toolbar carries only help, delete, refresh, locations and compact view. Open, copy, move
    * and rename appear in the context menu, and all but move are bound to global handlers.
    */
   private void createToolbar() {
      IToolBarManager menu = getViewSite().getActionBars()
            .getToolBarManager();
      menu.add(new HelpAction());
      menu.add(new Separator());
      menu.add(mDeleteAction);
      menu.add(mRefreshAction);
      menu.add(mLocationsAction);
      menu.add(new Separator());
      menu.add(mCompactViewAction);
   }

   /**
    * Binds the workbench's standard commands (open, select all, copy, delete, rename, refresh) to
    * this view's actions while it is active. Move, locations and compact view are not bound.
    */
   private void hookGlobalActions() {
      IActionBars actionBars = getViewSite().getActionBars();

      actionBars.setGlobalActionHandler(mOpenAction.getCommand(), mOpenAction);
      actionBars.setGlobalActionHandler(mSelectAllAction.getCommand(),
            mSelectAllAction);
      actionBars.setGlobalActionHandler(mCopyAction.getCommand(), mCopyAction);
      actionBars
            .setGlobalActionHandler(mDeleteAction.getCommand(), mDeleteAction);
      actionBars
            .setGlobalActionHandler(mRenameAction.getCommand(), mRenameAction);
      actionBars.setGlobalActionHandler(mRefreshAction.getCommand(),
            mRefreshAction);
   }

   /**
    * With setRemoveAllWhenShown, the menu is emptied and refilled by the listener each time it
    * opens. Registering it with the site lets contributions target it, with this view as the
    * selection source.
    */
   void createContextMenu(Control control) {
      MenuManager menuMgr = new MenuManager();
      menuMgr.setRemoveAllWhenShown(true);
      menuMgr.addMenuListener(new IMenuListener() {
         public void menuAboutToShow(IMenuManager mgr) {
            mgr.add(mOpenAction);
            mgr.add(new Separator());
            mgr.add(mCopyAction);
            mgr.add(mDeleteAction);
            mgr.add(mMoveAction);
            mgr.add(mRenameAction);
         }
      });

      Menu menu = menuMgr.createContextMenu(control);
      control.setMenu(menu);
      getSite().registerContextMenu(menuMgr, this);
   }

   /**
    * The listener set is guarded by the view's monitor. selectionDidChange copies it under the
    * same lock.
    */
   public synchronized void addSelectionChangedListener(
         ISelectionChangedListener listener) {
      mListeners.add(listener);
   }

   public synchronized void removeSelectionChangedListener(
         ISelectionChangedListener listener) {
      mListeners.remove(listener);
   }

   /**
    * Builds a new StructuredSelection on each call, with documents in ascending panel order.
    */
   public ISelection getSelection() {
      return new StructuredSelection(getSelectedDocuments());
   }

   /**
    * Walks StdSelection from firstSelectedIndex, asking nextSelectedIndex for the next index at or
    * after i + 1 until -1. For example, with panels 0 and 2 selected the loop visits 0, then 2,
    * then stops. Indexes with no panel are skipped.
    */
   List<AnalysisDocument> getSelectedDocuments() {
      List<AnalysisDocument> selection = new ArrayList<AnalysisDocument>();
      for (int i = mSelection.firstSelectedIndex(); i != -1; i = mSelection
            .nextSelectedIndex(i + 1)) {
         AnalysisDocument doc = getSelectableObjectAtIndex(i);
         if (doc != null) {
            selection.add(doc);
         }
      }

      return selection;
   }

   /**
    * Requests from outside are ignored; the selection changes only through mouse, keys and
    * rebuilds.
    */
   public void setSelection(ISelection selection) {
   }

   /**
    * Maps each command id to its handler. Unknown ids are ignored.
    */
   public void obeyCommand(String command) {
      if (CMD_OPEN.equals(command)) {
         doOpen();
      } else if (CMD_COPY.equals(command)) {
         doCopy();
      } else if (CMD_DELETE.equals(command)) {
         doDelete();
      } else if (CMD_RENAME.equals(command)) {
         doRename();
      } else if (CMD_REFRESH.equals(command)) {
         doRefresh();
      } else if (CMD_MOVE.equals(command)) {
         doMove();
      } else if (CMD_LOCATIONS.equals(command)) {
         doLocations();
      } else if (CMD_COMPACT_VIEW.equals(command)) {
         this.doToggleCompactView();
      } else if (ActionFactory.SELECT_ALL.getId().equals(command)) {
         doSelectAll();
      }
   }

   /**
    * Flips and stores the preference, relabels the action, lays out the area again and lets each
    * panel adapt. The scroll increment is read again after the toggle, so one arrow step still
    * matches the height of a row.
    */
   private void doToggleCompactView() {
      boolean compact = !StreamlinePreferences.useCompactDataView();
      StreamlinePreferences.setUseCompactDataView(compact);

      mCompactViewAction.setText(compact ? DocumentsView_LS.USE_FULL_VIEW
            : DocumentsView_LS.USE_COMPACT_VIEW);
      CompositeUtils.packAndForceLayout(mDocumentArea);

      for (Control child : mDocumentArea.getChildren()) {
         if (child instanceof DocumentPanel) {
            ((DocumentPanel) child).adjustToCompactViewChange();
         }
      }

      mScroller.getVerticalBar().setIncrement(
            DocumentPanel.getTypicalHeight());
      mDocumentArea.redraw();
   }

   /**
    * With the address field focused, selects its text; otherwise selects every panel.
    */
   private void doSelectAll() {
      if (mAddressFieldHasFocus) {
         mToolbarScene.getAddressField().selectAll();
      } else {
         mSelection.select();
      }
   }

   /**
    * Opens each selected document in panel order; does nothing when the selection is empty.
    */
   private void doOpen() {
      for (AnalysisDocument doc : this.getSelectedDocuments()) {
         doc.open();
      }
   }

   /**
    * Only the first selected document is copied. The method relies on adjustActions enabling Copy
    * only for a single readable, non-placeholder document or for the focused address field.
    */
   private void doCopy() {
      if (mAddressFieldHasFocus) {
         mToolbarScene.getAddressField().copy();
      } else {
         // Copy the file onto the clipboard
         AnalysisDocument doc = this.getSelectedDocuments().get(0);
         File file = doc.getFile();
         if (file.exists()) {
            Clipboard clipboard = new Clipboard(this.getSite().getShell()
                  .getDisplay());
            // Puts the absolute path on the clipboard as a FileTransfer, so pasting in a file
            // manager copies the file itself. A missing file copies nothing.
            Transfer[] transfers = { FileTransfer.getInstance() };
            Object[] data = { new String[] { file.getAbsolutePath() } };

            try {
               clipboard.setContents(data, transfers);
            } finally {
               // The clipboard holds native resources, so it is disposed even if setContents
               // throws.
               clipboard.dispose();
            }
         }
      }
   }

   /**
    * After confirmation, editors on the files are closed before a background DeleteJob is
    * scheduled, so the work does not run on the UI thread.
    */
   private void doDelete() {
      List<AnalysisDocument> selection = this.getSelectedDocuments();
      if (confirmDelete(selection)) {
         closeEditors(selection);
         Job job = new DeleteJob(selection);
         job.schedule();
      }
   }

   /**
    * An empty selection returns false without a dialog. When the preference turns the dialog off,
    * returns true at once.
    */
   public boolean confirmDelete(List<AnalysisDocument> selection) {
      // Confirmation dialog
      int size = selection.size();
      if (size == 0) {

         return false;
      }

      if (!StreamlinePreferences.showDeleteConfirmDialog()) {

         return true;
      }

      String msg;
      // One file is named in quotes; more are given as a count. For example, three documents
      // format DELETE_MESSAGE_CONTENT with "3", and that text is then placed into DELETE_MESSAGE.
      if (size == 1) {
         msg = "'" + selection.get(0).getFile().getName() + "'";
      } else {
         msg = MessageFormat.format(DocumentsView_LS.DELETE_MESSAGE_CONTENT,
               String.valueOf(size));
      }
      msg = MessageFormat.format(DocumentsView_LS.DELETE_MESSAGE, msg);

      MessageDialogWithToggle dialog = new MessageDialogWithToggle(this
            .getSite().getShell(), DocumentsView_LS.DELETE_TITLE, null, msg,
            MessageDialog.WARNING, new String[] {
                  DocumentsView_LS.DELETE, DocumentsView_LS.CANCEL },
            IDialogConstants.CANCEL_ID,
            DocumentsView_LS.ALWAYS,
            false);

      // Custom button labels get ids starting at IDialogConstants.INTERNAL_ID (256)
      if (dialog.open() >= IDialogConstants.INTERNAL_ID) {
         // The "always" toggle is saved only when the user confirms, so cancelling never turns the
         // dialog off.
         if (dialog.getToggleState()) {
            StreamlinePreferences.setShowDeleteConfirmDialog(false);
         }

         return true;
      }

      return false;
   }

   /**
    * For each document that isAnalysis, finds editors with that editor id whose input matches an
    * AnalysisInput built from the file's URI. Returns true if any close call succeeded; rename and
    * move use this to decide whether to reopen the file.
    */
   protected boolean closeEditors(List<AnalysisDocument> selection) {
      boolean closed = false;
      IWorkbenchPage page = this.getSite().getPage();
      for (AnalysisDocument doc : selection) {
         if (doc.isAnalysis()) {
            try {
               AnalysisInput analysisInput = new AnalysisInput(doc.getFile()
                     .toURI());
               IEditorReference[] refs = page
                     .findEditors(analysisInput,
                           "com.belbelio.streamline.editor.apd",
                           IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
               if (refs.length > 0) {
                  // Passing false closes without saving, so unsaved changes in those editors are
                  // discarded.
                  boolean retval = page.closeEditors(refs, false);
                  if (retval) {
                     closed = true;
                  }
               }
            } catch (CoreException exception) {
               StreamlinePlugin.error(exception);
            }
         }
      }

      return closed;
   }

   /**
    * Close any open editors that no longer have files on disk.
    */
   void closeOrphanEditors() {
      try {
         // A null input with MATCH_ID returns every editor of that id. Only inputs that are
         // IURIEditorInput with a non-null URI are checked, and others stay open. This runs after
         // each rebuild, so files deleted or moved outside the view also lose their editors,
         // without saving.
         IWorkbenchPage page = this.getSite().getPage();
         List<IEditorReference> toClose = new ArrayList<IEditorReference>();
         for (IEditorReference ref : page
               .findEditors(null, "com.belbelio.streamline.editor.apd",
                     IWorkbenchPage.MATCH_ID)) {
            IEditorInput input = ref.getEditorInput();
            if (input instanceof IURIEditorInput) {
               URI uri = ((IURIEditorInput) input).getURI();
               if (uri != null) {
                  File file = new File(uri);
                  if (!file.exists()) {
                     toClose.add(ref);
                  }
               }
            }
         }
         page.closeEditors(
               toClose.toArray(new IEditorReference[toClose.size()]), false);
      } catch (CoreException exception) {
         StreamlinePlugin.error(exception);
      }
   }

   /**
    * The dialog starts with doc.toString() and calls isValid as the user types, so most bad names
    * are refused before OK. The file is checked again for existence and readability after the
    * dialog closes.
    */
   private void doRename() {
      // Ask for the new name
      List<AnalysisDocument> selection = this.getSelectedDocuments();
      AnalysisDocument doc = selection.get(0);
      Shell shell = getSite().getShell();
      InputDialog dialog = new InputDialog(shell,
            DocumentsView_LS.CONFIRM_TITLE, DocumentsView_LS.CONFIRM_TEXT,
            doc.toString(), this);
      if (dialog.open() == IDialogConstants.OK_ID) {
         File file = doc.getFile();
         String fileName = file.getName();
         if (!file.exists() || !file.canRead()) {
            String msg = MessageFormat.format(DocumentsView_LS.ERROR_READ,
                  fileName);
            MessageDialog.openError(shell,
                  DocumentsView_LS.ERROR_RENAME_TITLE, msg);
            return;
         }

         String newFileName = dialog.getValue();
         String extension = doc.getExtension();
         // The document's extension is added when missing, compared in lower case. With an
         // extension ".ext", the input "Trace" becomes "Trace.ext" and "Trace.EXT" is left as is.
         if (!newFileName.toLowerCase().endsWith(extension)) {
            newFileName += extension;
         }

         // A rename that changes only letter case skips the exists check, because on a
         // case-insensitive file system the destination would appear to exist as the same file.
         boolean caseChange = newFileName.equalsIgnoreCase(fileName);
         if (caseChange && newFileName.equals(fileName)) {
            // Old and new name are identical
            return;
         }

         File dest = new File(file.getParent(), newFileName);
         if (!caseChange && dest.exists()) {
            String msg = MessageFormat.format(DocumentsView_LS.ERROR_EXISTS2,
                  dest.getPath());
            MessageDialog.openError(shell,
                  DocumentsView_LS.ERROR_RENAME_TITLE, msg);
            return;
         }

         // Editors are closed before the rename so they do not keep the old path, and one is
         // reopened on the new file only if one was closed. update() rescans, and the panels are
         // rebuilt later through documentListUpdated.
         boolean closed = closeEditors(selection);
         if (file.renameTo(dest)) {
            DocumentScanner.INSTANCE.update();
            adjustActions();
            if (closed) {
               // Re-open the editor on the renamed file
               new AnalysisDocument(dest).open();
            }
         } else {
            MessageDialog.openError(shell,
                  DocumentsView_LS.ERROR_RENAME_TITLE,
                  DocumentsView_LS.ERROR_RENAME_TEXT);
         }
      }
   }

   /**
    * Public so other code can trigger a rescan; the panels change only when the scanner reports
    * back.
    */
   public void doRefresh() {
      DocumentScanner.INSTANCE.update();
   }

   /**
    * Moves only the first selected document. Move is enabled only for exactly one readable,
    * non-placeholder document.
    */
   private void doMove() {
      List<AnalysisDocument> selection = this.getSelectedDocuments();
      AnalysisDocument doc = selection.get(0);
      Shell shell = getSite().getShell();

      File file = doc.getFile();
      if (!file.exists()) {
         return;
      }

      DirectoryDialog dialog = new DirectoryDialog(shell, SWT.NONE);
      dialog.setMessage(DocumentsView_LS.DIALOG_MESSAGE);
      dialog.setText(DocumentsView_LS.DIALOG_TITLE);
      // The folder chooser starts in the file's current folder. open() returns null on cancel, and
      // a chosen path that is not a directory is silently ignored.
      dialog.setFilterPath(file.getParentFile().getAbsolutePath());

      String dirName = dialog.open();
      if (dirName != null) {
         File dir = new File(dirName);
         if (dir.isDirectory()) {
            File dest = new File(dir, file.getName());
            if (dest.exists()) {
               String msg = MessageFormat.format(
                     DocumentsView_LS.ERROR_EXISTS3,
                     dest.getPath());
               MessageDialog.openError(shell,
                     DocumentsView_LS.ERROR_MOVE_TITLE, msg);
               return;
            }

            // Check that we're not moving something into itself or a
            // sub-directory of itself
            for (File ancestor = dir; ancestor != null; ancestor = ancestor
                  .getParentFile()) {
               if (ancestor.equals(file)) {
                  MessageDialog.openError(shell,
                        DocumentsView_LS.ERROR_MOVE_TITLE,
                        DocumentsView_LS.ERROR_SELF_DEST);

                  return;
               }
            }

            boolean closed = closeEditors(selection);
            // renameTo reports failure by returning false, for example across file systems, and
            // that case shows both paths in an error dialog.
            if (file.renameTo(dest)) {
               // Add the new location to the watch set
               DocumentScanner.INSTANCE.addToWatchSet(dest);
               adjustActions();
               if (closed) {
                  // Re-open the editor on the moved file
                  new AnalysisDocument(dest).open();
               }
            } else {
               String msg = MessageFormat.format(
                     DocumentsView_LS.ERROR_MOVE_TEXT,
                     file.getPath(),
                     dest.getPath());
               MessageDialog.openError(shell,
                     DocumentsView_LS.ERROR_MOVE_TITLE, msg);
            }
         }
      }
   }

   private void doLocations() {
      // Edit the watched locations
      Set<File> watchSet = DocumentScanner.INSTANCE.getWatchSet();
      LocationsDialog dialog = new LocationsDialog(getSite().getShell(),
            watchSet);
      int retval = dialog.open();
      if (retval == IDialogConstants.OK_ID) {
         DocumentScanner.INSTANCE.setWatchSet(watchSet);
      }
   }

   /**
    * Scans the selection once for placeholders and unreadable documents, leaving the loop early
    * once both are found. Open needs at least one document and neither kind. Delete allows
    * unreadable documents but not placeholders. Rename, move and document copy need exactly one
    * eligible document. For example, two readable documents enable open and delete only.
    */
   public void adjustActions() {
      // Count the number of selected documents
      List<AnalysisDocument> selection = this.getSelectedDocuments();
      int size = selection.size();

      // Check if there are any placeholders or unreadable documents in the
      // selection
      boolean hasPlaceholders = false, hasUnreadable = false;
      for (AnalysisDocument doc : selection) {
         if (doc.isPlaceholder()) {
            hasPlaceholders = true;
            if (hasUnreadable) {
               break;
            }
         }

         if (!doc.canRead()) {
            hasUnreadable = true;
            if (hasPlaceholders) {
               break;
            }
         }
      }

      boolean enabled = size > 0 && !hasPlaceholders && !hasUnreadable;
      boolean oneEnabled = enabled && size == 1;

      mOpenAction.setEnabled(enabled);
      mDeleteAction.setEnabled(size > 0 && !hasPlaceholders);
      mRenameAction.setEnabled(oneEnabled);
      mRefreshAction.setEnabled(true);
      mMoveAction.setEnabled(oneEnabled);
      mLocationsAction.setEnabled(true);
      mSelectAllAction.setEnabled(true);
      mCopyAction.setEnabled(mAddressFieldHasFocus || oneEnabled);
   }

   /**
    * The scanner may call this from any thread, so the rebuild is posted to the UI thread. It
    * reads DocumentScanner.INSTANCE.getDocuments() when it runs, and returns early if the area is
    * not built yet or already disposed.
    */
   public void documentListUpdated(final List<AnalysisDocument> documents) {
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
         public void run() {
            if (mDocumentArea == null || mDocumentArea.isDisposed()) {
               return;
            }

            // Save off current selection
            List<AnalysisDocument> current = getSelectedDocuments();

            // Rebuild the UI with the new list of documents
            CompositeUtils.setRedraw(mDocumentArea, false);
            CompositeUtils.disposeAllChildren(mDocumentArea);

            List<AnalysisDocument> placeholders = new ArrayList<AnalysisDocument>();
            for (AnalysisDocument doc : DocumentScanner.INSTANCE
                  .getDocuments()) {
               if (doc.isPlaceholder()) {
                  placeholders.add(doc);
               }
               new DocumentPanel(DocumentsView.this, mDocumentArea, doc);
            }

            // If any placeholders were added to the display, select them
            // otherwise restore the previous selection
            boolean empty = placeholders.isEmpty();
            // Placeholders that appear in the new list replace the old selection and the first one
            // is scrolled into view; otherwise the earlier selection is restored.
            if (!empty) {
               current = placeholders;
            }

            TIntArrayList list = new TIntArrayList();
            for (AnalysisDocument doc : current) {
               int pos = documentToIndex(doc);
               if (pos != -1) {
                  list.add(pos);
               }
            }

            mSelection.setSize(mDocumentArea.getChildren().length);
            int[] selectedIndexes = list.toNativeArray();
            mSelection.select(selectedIndexes, false);
            CompositeUtils.setRedraw(mDocumentArea, true);
            SafeRedraw.exec(mDocumentArea, true);
            // The area is sized by hand because the scroller only expands it horizontally.
            mDocumentArea
                  .setSize(mDocumentArea.computeSize(SWT.DEFAULT, SWT.DEFAULT,
                        true));
            adjustForContent();
            mDocumentArea.layout(true, true);
            mDocumentArea.redraw();

            if (!empty) {
               keyScroll(selectedIndexes[0]);
            }

            adjustActions();
            // Runs last, after the new panels exist, to close editors whose files vanished.
            closeOrphanEditors();
         }
      });
   }

   /**
    * Public redraw hook for the whole document area.
    */
   public void redrawDocuments() {
      SafeRedraw.exec(mDocumentArea, true);
   }

   /**
    * Returns null to accept the name, otherwise an error message for the rename dialog. A null or
    * blank name is refused at once.
    */
   public String isValid(String newText) {
      if (newText == null) {
         return DocumentsView_LS.ERROR_NOTARGETS;
      } else if (newText.trim().length() == 0) {
         return DocumentsView_LS.ERROR_INVALID;
      }

      AnalysisDocument doc = this.getSelectedDocuments().get(0);

      // The extension must be maintained
      String extension = doc.getExtension();
      // Adds the extension the same way as doRename, so both check the same final name.
      if (!newText.toLowerCase().endsWith(extension)) {
         newText += extension;
      }

      File file = doc.getFile();
      // The current name, ignoring case, is accepted, which allows renames that change only letter
      // case.
      if (newText.equalsIgnoreCase(file.getName())) {
         // Identical to the current file name
         return null;
      }

      // The file must have a parent that exists
      File parent = file.getParentFile();
      if (parent.exists()) {
         // Check that the given file name does not exist in the current
         // directory, ignoring case
         for (String child : parent.list()) {
            if (newText.toLowerCase().equals(child.toLowerCase())) {
               return MessageFormat.format(
                     DocumentsView_LS.ERROR_EXISTS,
                     doc.toString(), newText);
            }
         }

         // The name is unique and valid so far
         return null;
      }

      return MessageFormat.format(DocumentsView_LS.ERROR_NOPARENT, parent);
   }

   /**
    * Returns null for an index outside the children. The cast requires every child of
    * mDocumentArea to be a DocumentPanel.
    */
   public AnalysisDocument getSelectableObjectAtIndex(int index) {
      Control[] children = mDocumentArea.getChildren();
      if (index >= 0 && index < children.length) {
         return ((DocumentPanel) children[index]).getDocument();
      }

      return null;
   }

   /**
    * Copies the listeners under the lock, then notifies them outside it, so a listener may add or
    * remove listeners without a concurrent modification or a held lock. The event is built only
    * when someone is listening; redraw and adjustActions run every time.
    */
   public void selectionDidChange() {
      ISelectionChangedListener[] listeners;
      synchronized (this) {
         listeners = mListeners.toArray(new ISelectionChangedListener[mListeners
               .size()]);
      }

      if (listeners.length > 0) {
         SelectionChangedEvent event = new SelectionChangedEvent(this,
               getSelection());
         for (ISelectionChangedListener listener : listeners) {
            listener.selectionChanged(event);
         }
      }

      SafeRedraw.exec(mDocumentArea, true);
      adjustActions();
   }

   public void selectionAboutToChange() {
   }

   /**
    * Linear search by equals over the panels; returns -1 when no panel shows the document.
    */
   int documentToIndex(AnalysisDocument doc) {
      Control[] children = mDocumentArea.getChildren();
      for (int i = 0; i < children.length; ++i) {
         if (doc.equals(((DocumentPanel) children[i]).getDocument())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Builds a bit set for selectByMouse: 1 extends with Shift, 2 toggles with the platform command
    * key on the left button. Shift plus command with a left click gives 3.
    */
   void handleMouseDown(MouseEvent event, AnalysisDocument doc) {
      int method = 0;

      // Shift extends the selection
      if ((event.stateMask & SWT.SHIFT) != 0) {
         method |= 1;
      }

      // The command key toggles the clicked document
      if (event.button == 1 && (event.stateMask & Platform.getCommandKey()) != 0) {
         method |= 2;
      }

      mSelectOnMouseUp = mSelection.selectByMouse(documentToIndex(doc), method);
      // For any button other than the left, the deferred selection is dropped, so a right click
      // that opens the context menu does not reselect on release.
      if (event.button != 1) {
         mSelectOnMouseUp = -1;
      }
   }

   /**
    * Applies the selection deferred by handleMouseDown, then clears it so it runs only once.
    */
   void handleMouseUp() {
      if (mSelectOnMouseUp != -1) {
         mSelection.select(mSelectOnMouseUp, false);
         mSelectOnMouseUp = -1;
      }
   }

   boolean isSelected(AnalysisDocument doc) {
      return mSelection.isSelected(documentToIndex(doc));
   }

   public void mouseDoubleClick(MouseEvent event) {
   }

   /**
    * This listener sits on the document area only, so a click on the background between or below
    * panels clears the selection.
    */
   public void mouseDown(MouseEvent event) {
      // Clear the selection if using a button click outside the selection area
      mSelection.deselect();
   }

   public void mouseUp(MouseEvent event) {
   }

   /**
    * Handled keys set doit to false so they are consumed; any other key passes through. Enter
    * opens, Delete and Backspace delete, and the navigation keys move the selection and scroll to
    * the index returned.
    */
   void handleKeyDown(KeyEvent event) {
      boolean doit = false;
      boolean shiftDown = (event.stateMask & SWT.SHIFT) != 0;

      switch (event.keyCode) {
         case SWT.CR:
         case SWT.LF:
         case SWT.KEYPAD_CR:
            doOpen();
            break;
         case SWT.DEL:
         case SWT.BS:
            doDelete();
            break;
         case SWT.ARROW_UP:
            keyScroll(mSelection.selectUp(shiftDown, false));
            break;
         case SWT.ARROW_DOWN:
            keyScroll(mSelection.selectDown(shiftDown, false));
            break;
         case SWT.PAGE_UP:
            // One page is the number of visible rows minus one, at least 1. With a client height
            // of 300 and rows of 40, 300 / 40 = 7 and the page is 6 rows; a row taller than the
            // view gives 0 - 1 = -1, which becomes 1.
            keyScroll(mSelection.selectToPageUp(Math.max(1,
                  mScroller.getClientArea().height / getRowHeight() - 1),
                  shiftDown));
            break;
         case SWT.PAGE_DOWN:
            keyScroll(mSelection.selectToPageDown(Math.max(1,
                  mScroller.getClientArea().height / getRowHeight() - 1),
                  shiftDown));
            break;
         case SWT.HOME:
            keyScroll(mSelection.selectToHome(shiftDown));
            break;
         case SWT.END:
            keyScroll(mSelection.selectToEnd(shiftDown));
            break;
         default:
            doit = true;
            break;
      }

      event.doit = doit;
   }

   /**
    * Uses the first panel's height as the row height. The minimum of 1 keeps the page math from
    * dividing by zero, and an empty list also gives 1.
    */
   private int getRowHeight() {
      Control[] children = mDocumentArea.getChildren();
      return children.length > 0 ? Math.max(
            children[0].getBounds().height,
            1) : 1;
   }

   /**
    * -1 means nothing to scroll to. Otherwise the index must be a valid child index; that panel
    * gets focus and is scrolled into view.
    */
   void keyScroll(int scrollTo) {
      if (scrollTo != -1) {
         Control child = mDocumentArea.getChildren()[scrollTo];
         child.setFocus();
         mScroller.showControl(child);
      }
   }

   /**
    * Registered on the document area. The panels can call handleKeyDown directly.
    */
   public void keyPressed(KeyEvent event) {
      handleKeyDown(event);
   }

   public void keyReleased(KeyEvent event) {
   }

   /**
    * Added only to the address field's text control, so these two methods track that field's focus
    * and update Copy's enabled state.
    */
   public void focusGained(FocusEvent event) {
      mAddressFieldHasFocus = true;
      adjustActions();
   }

   public void focusLost(FocusEvent event) {
      mAddressFieldHasFocus = false;
      adjustActions();
   }

   /**
    * Returns null when the view has not been built or is disposed, or when no panel shows the
    * document.
    */
   public DocumentPanel getDocumentPanelFor(AnalysisDocument document) {
      if (mDocumentArea == null || mDocumentArea.isDisposed()) {

         return null;
      }

      for (Control child : mDocumentArea.getChildren()) {
         DocumentPanel docPanel = (DocumentPanel) child;
         AnalysisDocument doc = docPanel.getDocument();
         if (doc.equals(document)) {

            return docPanel;
         }
      }

      return null;
   }

   /**
    * Blocks the calling thread until the runnable has run on the UI thread. The view is shown
    * first, and capture starts only if the toolbar canvas still exists.
    */
   public final static void startCapture() {
      UITask.blockingCallOnUIThread(new Runnable() {
         public void run() {
            DocumentsView view = showView();
            if (view != null) {
               if (!view.mToolbarCanvas.isDisposed()) {
                  view.mToolbarScene.startCapture();
               }
            }
         }
      });
   }

   /**
    * Mirrors startCapture: shows the view if needed, then stops capture on the toolbar scene
    * unless the canvas is disposed.
    */
   public final static void stopCapture() {
      UITask.blockingCallOnUIThread(new Runnable() {
         public void run() {
            DocumentsView view = showView();
            if (view != null) {
               if (!view.mToolbarCanvas.isDisposed()) {
                  view.mToolbarScene.stopCapture();
               }
            }
         }
      });
   }
}
