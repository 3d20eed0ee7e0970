/*
 * Shows each capture reported by the shared DocumentScanner as a DocumentPanel in a vertically
 * scrolling list, and runs actions on the clicked selection. The scanner pushes list changes,
 * redraw requests and busy state through the listener methods, each of which moves to the UI
 * thread before touching widgets. documentListUpdated reuses panels for captures that are still
 * listed, disposes the rest and reorders the controls to match the scanner's order. Mouse and key
 * handlers called from the panels edit m_selection and m_anchor, and adjustActions then enables
 * the context-menu actions. Analysis, copy and move run in Eclipse Jobs, and the file operations
 * end by asking the scanner to rescan.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.dataimport.ImportPerfCaptureJob;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.utility.io.StreamlineFileUtils;
import com.belbelio.streamline.widget.Error;

/**
 * The Data view: the captures found in the watched folders, one panel each, and what can be done with
 * them (open, analyse again, copy, move, rename, delete, locations).
 */
public class DocumentsView extends ViewPart implements IDocumentScanListener
{
    /** The view's id, as plugin.xml and the perspective name it. */
    public static final @NonNull String ID = "streamline.view.LauncherView"; //$NON-NLS-1$

    /** The scroller the panels sit in. */
    ScrolledComposite mScroller;
    /**
     * Holds one DocumentPanel per capture; it is null until createPartControl runs, so callers
     * check for null and disposal before using it.
     */
    private Composite m_list;
    /**
     * Panels keyed by capture, in the order the scanner last reported; this order defines
     * Shift-click ranges and what Ctrl+A selects.
     */
    private final @NonNull Map<@NonNull ICapture, @NonNull DocumentPanel> m_panels = new LinkedHashMap<>();
    /**
     * Selected captures in insertion order; firstSelected takes the first one, so Open and Rename
     * act on the earliest-added capture that is still selected.
     */
    private final @NonNull Set<@NonNull ICapture> m_selection = new LinkedHashSet<>();
    /**
     * The capture last plain-clicked or Ctrl-clicked; Shift-click ranges start here without moving
     * it, so repeated Shift-clicks all extend from the same point.
     */
    private @Nullable ICapture m_anchor;
    /**
     * Every action is built in createActions; adjustActions treats a null m_openAction as "not
     * built yet".
     */
    private Action m_openAction;
    private Action m_analyzeAction;
    private Action m_copyAction;
    private Action m_moveAction;
    private Action m_renameAction;
    private Action m_deleteAction;
    private Action m_locationAction;
    private Action m_importPerfAction;
    private Action m_stopAction;

    /**
     * Shows the Data view.
     */
    public static void makeVisible()
    {
        // Runs showView on the UI thread and drops the view it returns.
        Task.callOnUIThread(DocumentsView::showView);
    }

    private static @Nullable DocumentsView showView()
    {
        // Returns null instead of failing when there is no running workbench, no active window or
        // no active page.
        if (!PlatformUI.isWorkbenchRunning())
        {
            return null;
        }
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window != null ? window.getActivePage() : null;
        if (page == null)
        {
            return null;
        }
        try
        {
            // The cast throws ClassCastException if the id resolves to another part type; that
            // error and PartInitException are both logged, and null is returned.
            return (DocumentsView) page.showView(ID);
        }
        catch (PartInitException | ClassCastException e)
        {
            CommonPlugin.error(e);
            return null;
        }
    }

    /**
     * Opens the capture's analysis, analysing it first when it has none.
     */
    public static void open(@NonNull ICapture _capture)
    {
        // An invalid capture only shows its reason; String.valueOf turns a null reason into the
        // text "null" instead of throwing.
        if (!_capture.isValid())
        {
            Error.show(String.valueOf(_capture.getInvalidReason()));
        }
        else if (_capture.hasReport(true))
        {
            // A capture that already has a report is opened directly, without analysing it again.
            _capture.openAsync();
        }
        else
        {
            analyze(_capture);
        }
    }

    /**
     * Analyses the capture (again) in the background, then opens it.
     */
    public static void analyze(@NonNull ICapture _capture)
    {
        // Returns without doing anything for invalid captures and for captures already being
        // analysed, so a repeated Analyse does not queue a second job.
        if (!_capture.isValid() || _capture.isInProgress())
        {
            return;
        }
        // The settings are read on the calling thread before the job is queued, so the job uses
        // the settings as they were when Analyse was chosen.
        final IAnalysisInputSettings settings = _capture.getAnalysisSettings();
        DocumentScanner.INSTANCE.addToInProgress(_capture);
        Job job = new Job(DocumentsMessages.ANALYSIS + " " + _capture) //$NON-NLS-1$
        {
            @Override
            protected IStatus run(IProgressMonitor _monitor)
            {
                // Errors are passed to Error::show; the job reports OK once analyze returns,
                // whatever the analysis outcome was.
                _capture.analyze(settings, new SessionProcessor(), _capture, DocumentScanner.INSTANCE, Error::show, true);
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    @Override
    public void createPartControl(Composite _parent)
    {
        // Only vertical scrolling: with horizontal expansion the list fills the visible width, and
        // reLayout computes the height for that width.
        mScroller = new ScrolledComposite(_parent, SWT.V_SCROLL);
        mScroller.setExpandHorizontal(true);
        mScroller.setExpandVertical(true);
        m_list = new Composite(mScroller, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(0, 1).applyTo(m_list);
        mScroller.setContent(m_list);
        // Every resize recomputes the minimum content size, so the scroll range follows the
        // panels' height at the new width.
        mScroller.addListener(SWT.Resize, e -> reLayout());
        createActions();
        createContextMenu(m_list);
        // The listener is registered first and the current list is then loaded directly; passing
        // an empty selection list leaves m_selection as it is.
        DocumentScanner.INSTANCE.addDocumentScanListener(this);
        documentListUpdated(DocumentScanner.INSTANCE.getDocuments(), List.of());
    }

    private void createActions()
    {
        m_openAction = action(DocumentsMessages.OPEN, () -> firstSelected(DocumentsView::open));
        // Analyse and Stop act on every selected capture. A copy of the set is iterated so that a
        // change to m_selection during the loop cannot raise ConcurrentModificationException.
        m_analyzeAction = action(DocumentsMessages.ANALYZE_AGAIN, () -> {
            for (ICapture capture : new ArrayList<>(m_selection))
            {
                analyze(capture);
            }
        });
        m_copyAction = action(DocumentsMessages.COPY_TO, () -> transfer(false));
        m_moveAction = action(DocumentsMessages.MOVE_TO, () -> transfer(true));
        m_renameAction = action(DocumentsMessages.RENAME, () -> firstSelected(this::rename));
        m_deleteAction = action(DocumentsMessages.DELETE, this::delete);
        m_stopAction = action(DocumentsMessages.STOP_CAPTURE_TOOLTIP, () -> {
            for (ICapture capture : new ArrayList<>(m_selection))
            {
                capture.stop(false);
            }
        });
        // The chosen folder is added to the scanner's watch set; a cancelled dialog returns null
        // and nothing happens.
        m_locationAction = action(DocumentsMessages.ADD_LOCATION, () -> {
            DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
            String path = dialog.open();
            if (path != null)
            {
                DocumentScanner.INSTANCE.addToWatchSet(new File(path));
            }
        });
        m_importPerfAction = action(DocumentsMessages.IMPORT_PERF, () -> {
            FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
            String path = dialog.open();
            // The imported file goes to the first watched folder; with no watched folder the
            // chosen file is ignored without any message.
            List<@NonNull File> watched = DocumentScanner.INSTANCE.getWatchList();
            if (path != null && !watched.isEmpty())
            {
                new ImportPerfCaptureJob(List.of(new File(path)), watched.get(0)).schedule();
            }
        });
    }

    /**
     * Wraps a Runnable in a plain JFace Action with the given label.
     */
    private static @NonNull Action action(@NonNull String _text, @NonNull Runnable _run)
    {
        return new Action(_text)
        {
            @Override
            public void run()
            {
                _run.run();
            }
        };
    }

    private void firstSelected(java.util.function.@NonNull Consumer<@NonNull ICapture> _consumer)
    {
        // Does nothing when the selection is empty; otherwise passes only the first capture in the
        // selection's insertion order.
        if (!m_selection.isEmpty())
        {
            _consumer.accept(m_selection.iterator().next());
        }
    }

    /**
     * Gives a panel (or the list) the view's context menu.
     */
    public void createContextMenu(@NonNull Control _control)
    {
        MenuManager manager = new MenuManager();
        // The menu is emptied and refilled by fillContextMenu each time it opens, so items and
        // enablement reflect the selection at that moment.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(this::fillContextMenu);
        Menu menu = manager.createContextMenu(_control);
        _control.setMenu(menu);
    }

    private void fillContextMenu(@NonNull IMenuManager _manager)
    {
        // Enablement is refreshed before the items are added, so the menu matches the current
        // selection.
        adjustActions();
        _manager.add(m_openAction);
        _manager.add(m_analyzeAction);
        _manager.add(m_stopAction);
        _manager.add(new Separator());
        _manager.add(m_copyAction);
        _manager.add(m_moveAction);
        _manager.add(m_renameAction);
        _manager.add(m_deleteAction);
        _manager.add(new Separator());
        _manager.add(m_locationAction);
        _manager.add(m_importPerfAction);
    }

    /**
     * Enables the actions the selection allows.
     */
    public void adjustActions()
    {
        // Returns until createActions has run.
        if (m_openAction == null)
        {
            return;
        }
        boolean any = !m_selection.isEmpty();
        boolean one = m_selection.size() == 1;
        // On an empty selection, idle and valid are both true (noneMatch and allMatch on an empty
        // stream), so any and one are what keep the actions off. Example: with two captures
        // selected and one of them analysing, Open is off (not one), Analyse, Copy, Move and
        // Delete are off (not idle), and Stop depends only on isStoppable.
        boolean idle = m_selection.stream().noneMatch(ICapture::isInProgress);
        boolean valid = m_selection.stream().allMatch(ICapture::isValid);
        m_openAction.setEnabled(one && idle && valid);
        m_analyzeAction.setEnabled(any && idle && valid);
        // Stop ignores idle and valid: it is on whenever every selected capture can be stopped.
        m_stopAction.setEnabled(any && m_selection.stream().allMatch(ICapture::isStoppable));
        m_copyAction.setEnabled(any && idle);
        m_moveAction.setEnabled(any && idle);
        m_renameAction.setEnabled(one && idle);
        m_deleteAction.setEnabled(any && idle);
    }

    public boolean isSelected(@NonNull ICapture _capture)
    {
        return m_selection.contains(_capture);
    }

    /**
     * Selects on a click: alone, or added/removed with Ctrl (Cmd), or the range from the last click
     * with Shift.
     */
    public void handleMouseDown(@NonNull MouseEvent _event, @NonNull ICapture _capture)
    {
        // SWT.MOD1 is Ctrl on Windows and Linux and Cmd on macOS; the click toggles the capture in
        // or out of the selection and makes it the new anchor.
        if ((_event.stateMask & SWT.MOD1) != 0)
        {
            if (!m_selection.remove(_capture))
            {
                m_selection.add(_capture);
            }
            m_anchor = _capture;
        }
        else if ((_event.stateMask & SWT.SHIFT) != 0 && m_anchor != null)
        {
            // Selects the inclusive range between the anchor and the clicked capture in panel
            // order, in either direction: anchor at index 4 and a click at index 1 selects indices
            // 1 to 4. If either capture is no longer listed, the selection is left empty.
            List<@NonNull ICapture> order = new ArrayList<>(m_panels.keySet());
            int from = order.indexOf(m_anchor);
            int to = order.indexOf(_capture);
            m_selection.clear();
            if (from >= 0 && to >= 0)
            {
                m_selection.addAll(order.subList(Math.min(from, to), Math.max(from, to) + 1));
            }
        }
        else
        {
            m_selection.clear();
            m_selection.add(_capture);
            m_anchor = _capture;
        }
        // Panels repaint to show the new selection state, which they read back through isSelected.
        redrawPanels();
        adjustActions();
    }

    public void handleMouseUp()
    {
        adjustActions();
    }

    /**
     * Enter opens the selection, Delete deletes it, Ctrl+A selects everything.
     */
    public void handleKeyDown(@NonNull KeyEvent _event)
    {
        // Enter opens only the first selected capture.
        if (_event.keyCode == SWT.CR || _event.keyCode == SWT.KEYPAD_CR)
        {
            firstSelected(DocumentsView::open);
        }
        else if (_event.keyCode == SWT.DEL)
        {
            delete();
        }
        else if ((_event.stateMask & SWT.MOD1) != 0 && (_event.keyCode == 'a' || _event.keyCode == 'A'))
        {
            // Ctrl+A adds every listed capture to the selection and leaves the anchor unchanged.
            m_selection.addAll(m_panels.keySet());
            redrawPanels();
            adjustActions();
        }
    }

    /**
     * Lays the panels out again after one changed size.
     */
    public void reLayout()
    {
        if (m_list == null || m_list.isDisposed())
        {
            return;
        }
        // Progress of an analysis is reported from its job's thread.
        if (Display.getCurrent() == null)
        {
            // Off the UI thread, the call is re-posted to the display thread and this call
            // returns; the disposal check runs again when the re-posted call executes.
            m_list.getDisplay().asyncExec(this::reLayout);
            return;
        }
        m_list.layout(true);
        // The height is computed for the current visible width so that panels get their height at
        // that width; setMinSize then sets how far the scroller can scroll.
        int width = mScroller.getClientArea().width;
        Point size = m_list.computeSize(width, SWT.DEFAULT);
        mScroller.setMinSize(size);
    }

    private void redrawPanels()
    {
        for (DocumentPanel panel : m_panels.values())
        {
            panel.redraw();
        }
    }

    @Override
    public void documentListUpdated(@NonNull List<@NonNull ICapture> _captures, @NonNull List<@NonNull ICapture> _selection)
    {
        // Scanner callbacks can arrive on any thread; all widget work happens in this runnable,
        // which stops early if the view has been closed.
        Task.callOnUIThread(() -> {
            if (m_list == null || m_list.isDisposed())
            {
                return;
            }
            // Works on a copy of the old map: each panel that is still needed is taken out of it,
            // so whatever is left afterwards belongs to captures that disappeared and is disposed.
            Map<@NonNull ICapture, @NonNull DocumentPanel> old = new LinkedHashMap<>(m_panels);
            m_panels.clear();
            for (ICapture capture : _captures)
            {
                DocumentPanel panel = old.remove(capture);
                if (panel == null || panel.isDisposed())
                {
                    panel = new DocumentPanel(this, m_list, capture, false);
                }
                else
                {
                    // an equal capture may be a newer copy (a placeholder, or the capture it became): the row shows that one
                    panel.setDocument(capture);
                }
                // Removing and re-adding keeps a selected capture selected but stores the instance
                // from the new list, because a set keeps the first equal element it received;
                // re-adding also moves that capture to the end of the selection's order.
                if (m_selection.remove(capture))
                {
                    m_selection.add(capture);
                }
                m_panels.put(capture, panel);
            }
            for (DocumentPanel panel : old.values())
            {
                panel.dispose();
            }
            // keep the panels in the list's order
            Control previous = null;
            for (DocumentPanel panel : m_panels.values())
            {
                if (previous == null)
                {
                    // moveAbove(null) puts the first panel at the top of the list's children, and
                    // each later panel goes directly below the one before it, so the grid layout
                    // shows the scanner's order.
                    panel.moveAbove(null);
                }
                else
                {
                    panel.moveBelow(previous);
                }
                previous = panel;
            }
            // Drops selected captures that no longer have a panel; a non-empty selection from the
            // scanner then replaces the user's selection completely.
            m_selection.retainAll(m_panels.keySet());
            if (!_selection.isEmpty())
            {
                m_selection.clear();
                m_selection.addAll(_selection);
            }
            reLayout();
            adjustActions();
        });
    }

    @Override
    public void redrawDocuments()
    {
        // Repaints the existing panels and refreshes enablement without rebuilding anything, and
        // only while the view is open.
        Task.callOnUIThread(() -> {
            if (m_list != null && !m_list.isDisposed())
            {
                redrawPanels();
                adjustActions();
            }
        });
    }

    @Override
    public void scannerBusy(boolean _busy)
    {
        Task.callOnUIThread(() -> {
            if (m_list != null && !m_list.isDisposed())
            {
                // Shows the scanning message in the view's description line while the scanner is
                // busy, and sets the description back to empty when it is not.
                setContentDescription(_busy ? DocumentsMessages.SCANNING : ""); //$NON-NLS-1$
            }
        });
    }

    private void rename(@NonNull ICapture _capture)
    {
        File directory = _capture.getApcDirectory();
        // The validator rejects blank names and names containing the platform separator, so the
        // renamed folder always stays in the same parent folder.
        InputDialog dialog = new InputDialog(getSite().getShell(), DocumentsMessages.RENAME, DocumentsMessages.RENAME_PROMPT,
                directory.getName(), text -> text.isBlank() || text.contains(File.separator) ? DocumentsMessages.RENAME_INVALID : null);
        if (dialog.open() != Window.OK)
        {
            return;
        }
        // Example: entering " run2 " renames the folder to "run2.apc", while "RUN2.APC" is kept as
        // entered because the suffix check ignores case.
        String name = dialog.getValue().trim();
        if (!name.toLowerCase().endsWith(".apc")) //$NON-NLS-1$
        {
            name += ".apc"; //$NON-NLS-1$
        }
        File target = new File(directory.getParentFile(), name);
        // An existing target is never overwritten; that case and a failed renameTo show the same
        // error. A rescan is requested in every case.
        if (target.exists() || !directory.renameTo(target))
        {
            Error.show(DocumentsMessages.RENAME_FAILED);
        }
        DocumentScanner.INSTANCE.update(true);
    }

    /**
     * Copies or moves the selected captures into a folder the user picks, in the background.
     */
    private void transfer(boolean _move)
    {
        DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
        String path = dialog.open();
        if (path == null)
        {
            return;
        }
        final File destination = new File(path);
        // The selection is copied before the job is queued, so clicks made while the job runs do
        // not change which captures are transferred.
        final List<@NonNull ICapture> captures = new ArrayList<>(m_selection);
        Job job = new Job(_move ? DocumentsMessages.MOVE_TO : DocumentsMessages.COPY_TO)
        {
            @Override
            protected IStatus run(IProgressMonitor _monitor)
            {
                // One unit of work per capture, reported after each capture whether it succeeded
                // or not.
                _monitor.beginTask(getName(), captures.size());
                for (ICapture capture : captures)
                {
                    File source = capture.getApcDirectory();
                    File target = new File(destination, source.getName());
                    // The target path is excluded from scanning while files are being written
                    // there; the finally block lifts the exclusion whether the transfer succeeded
                    // or failed.
                    DocumentScanner.INSTANCE.addExcludedCapturePath(target);
                    try
                    {
                        if (_move)
                        {
                            try
                            {
                                // Files.move without REPLACE_EXISTING fails when the target
                                // already exists; that IOException is shown and the loop continues
                                // with the next capture.
                                Files.move(source.toPath(), target.toPath());
                            }
                            catch (DirectoryNotEmptyException e)
                            {
                                // a folder with contents cannot be moved to another drive in one step
                                copyTree(source.toPath(), target.toPath());
                                // The source is deleted only after copyTree has returned without
                                // an exception.
                                StreamlineFileUtils.deleteAsynchronously(source);
                            }
                        }
                        else
                        {
                            copyTree(source.toPath(), target.toPath());
                        }
                    }
                    catch (IOException e)
                    {
                        // Each failing capture shows its own error, and the remaining captures are
                        // still processed.
                        Error.show(e);
                    }
                    finally
                    {
                        DocumentScanner.INSTANCE.removeExcludedCapturePath(target);
                    }
                    _monitor.worked(1);
                }
                // The destination becomes a watched folder so that the transferred captures appear
                // in the list, and then a rescan is requested.
                DocumentScanner.INSTANCE.addToWatchSet(destination);
                DocumentScanner.INSTANCE.update(true);
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    private static void copyTree(@NonNull Path _source, @NonNull Path _target) throws IOException
    {
        // The walk's stream is closed by try-with-resources, which releases the directory handles
        // it holds.
        try (Stream<Path> paths = Files.walk(_source))
        {
            // Natural path order puts each directory before everything beneath it (a, a/b, a/b/c),
            // so each folder exists before its files are copied into it.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.naturalOrder())::iterator)
            {
                // The relative part is resolved as a string, so a source path such as src/data/x
                // becomes target/data/x even when the two paths belong to different file systems;
                // the source root itself maps to the target folder.
                Path copy = _target.resolve(_source.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(copy);
                }
                else
                {
                    // Files already present at the target are overwritten, and file attributes
                    // such as timestamps are copied along with the contents.
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private void delete()
    {
        // Nothing happens when the selection is empty or any selected capture is busy, which is
        // the same rule that disables the Delete action; the Delete key also arrives here.
        if (m_selection.isEmpty() || m_selection.stream().anyMatch(ICapture::isInProgress))
        {
            return;
        }
        if (!MessageDialog.openConfirm(getSite().getShell(), DocumentsMessages.DELETE, DocumentsMessages.DELETE_CONFIRM))
        {
            return;
        }
        for (ICapture capture : new ArrayList<>(m_selection))
        {
            // Each capture folder is deleted asynchronously; the selection is cleared and a rescan
            // is requested without waiting for the deletions to finish.
            StreamlineFileUtils.deleteAsynchronously(capture.getApcDirectory());
        }
        m_selection.clear();
        DocumentScanner.INSTANCE.update(true);
    }

    @Override
    public void setFocus()
    {
        if (m_list != null && !m_list.isDisposed())
        {
            m_list.setFocus();
        }
    }

    @Override
    public void dispose()
    {
        // Unregisters from the scanner so that it no longer calls into this view's disposed
        // widgets.
        DocumentScanner.INSTANCE.removeDocumentScanListener(this);
        super.dispose();
    }
}
