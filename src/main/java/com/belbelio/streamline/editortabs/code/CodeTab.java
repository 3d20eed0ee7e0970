/*
 * Puts a source panel and a disassembly panel in a splitter and drives both from a
 * CodeTabSelectionModel. A selection from another tab is turned into a SelectionRequest, holding
 * either functions of one image or lines of one source file, and handed to the model. The model
 * computes the image's data in a background Job started through startLoader. It reports the active
 * column and image properties back, and these go on to both panels on the UI thread. Selections
 * made inside the panels come back through selectionChanged and go out again to this tab's own
 * listeners.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.editortabs.InstructionCountersViewModel;
import com.belbelio.streamline.editortabs.InstructionCountersViewUtils;
import com.belbelio.streamline.editortabs.code.CodeTabSelectionModel.IComputeActiveDataSetTask;
import com.belbelio.streamline.editortabs.code.CodeTabSelectionModel.SelectionRequest;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.ICommandTarget;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.Splitter;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The code tab: the source of the selected functions above their disassembly, with the
 * instruction counters of the chosen source beside each line. Functions, call paths and source
 * lines selected in other tabs arrive through {@link #setSelection(ISelection)}; the data of the
 * image they belong to is computed in the background.
 */
public class CodeTab extends EditorTab implements ISelectionProvider, ICommandTarget
{
    /**
     * ListenerList lets selectionChanged loop over the listeners while others are added or
     * removed.
     */
    private final ListenerList<ISelectionChangedListener> mSelectionListeners = new ListenerList<>();
    /**
     * Holds only what the user picked inside the panels; setSelection never changes it, so
     * getSelection reports this tab's own selection.
     */
    private ISelection mSelection = StructuredSelection.EMPTY;
    /**
     * These four stay null until createContent runs; the selection model is also set back to null
     * by dispose.
     */
    private @Nullable Splitter mSplitter;
    private @Nullable SourcePanel mSourcePanel;
    private @Nullable DisasmPanel mDisasmPanel;
    private @Nullable CodeTabSelectionModel mSelectionModel;
    /**
     * Starts true, matching a splitter that shows both panels.
     */
    private boolean mShowDisassembly = true;

    public CodeTab(final @NonNull AnalysisEditor _editor)
    {
        super(_editor);
        init();
    }

    @Override
    protected Composite createContent()
    {
        final Splitter splitter = new Splitter(this, true);
        mSplitter = splitter;
        final SourcePanel sourcePanel = new SourcePanel(splitter, this);
        mSourcePanel = sourcePanel;
        final DisasmPanel disasmPanel = new DisasmPanel(splitter, this);
        mDisasmPanel = disasmPanel;
        // Source and disassembly share the space 60 to 40, so the source takes three fifths.
        splitter.setWeights(new int[] { 60, 40 });
        GridDataFactory.fillDefaults().grab(true, true).applyTo(splitter);

        final InstructionCountersViewModel viewModel = requireEditor().requireInstructionCountersViewModel();
        // The model gets two callbacks: startLoader to run its computations, and a listener that
        // hops to the UI thread. The listener skips any panel disposed by the time it runs, for
        // instance when the tab closes while a job is still busy.
        mSelectionModel = new CodeTabSelectionModel(viewModel, this::startLoader, (_column, _imageProperties) -> Task.callOnUIThread(() -> {
            if (!sourcePanel.isDisposed())
            {
                sourcePanel.activeStateChanged(_column, _imageProperties);
            }
            if (!disasmPanel.isDisposed())
            {
                disasmPanel.activeStateChanged(_column, _imageProperties);
            }
        }));
        return splitter;
    }

    /**
     * Runs the computation of an image's data set as a background job; the selection model
     * publishes the result.
     */
    private void startLoader(final @NonNull Function<@NonNull IProgressMonitorFactory, @Nullable IComputeActiveDataSetTask> _taskFactory)
    {
        // A system job, so the Eclipse progress UI does not show it as a user job by default.
        final Job job = new Job(CodeMessages.DISASM)
        {
            @Override
            protected IStatus run(final IProgressMonitor _monitor)
            {
                // Each monitor the task creates wraps this job's monitor under the name it passes.
                // A null task means there is nothing to compute, and the job returns OK whatever
                // the task did.
                final IComputeActiveDataSetTask task = _taskFactory.apply(_name -> new JobProgressMonitor(_monitor, _name));
                if (task != null)
                {
                    task.run();
                }
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    /** Hands the native progress of a computation on to the job's monitor. */
    private static final class JobProgressMonitor implements com.belbelio.streamline.jni.common.IProgressMonitor
    {
        private final IProgressMonitor mMonitor;
        /**
         * The last percentage passed on, starting at 0.
         */
        private int mPercent;

        JobProgressMonitor(final IProgressMonitor _monitor, final String _name)
        {
            mMonitor = _monitor;
            // A total of 100 lets percentages map straight onto work units.
            mMonitor.beginTask(_name, 100);
        }

        @Override
        public void done()
        {
            mMonitor.done();
        }

        @Override
        public void updateLabel(final @NonNull String _label)
        {
            mMonitor.subTask(_label);
        }

        @Override
        public void updatePercent(final int _percent)
        {
            // worked takes increments, so only the rise since the last call is passed on, and a
            // lower or repeated value is ignored. Reports of 10, 35, 30, 50 give worked(10),
            // worked(25), nothing, then worked(15).
            if (_percent > mPercent)
            {
                mMonitor.worked(_percent - mPercent);
                mPercent = _percent;
            }
        }

        @Override
        public void warning(final @NonNull String _warning)
        {
        }
    }

    /**
     * Throws until createContent has built the panel.
     */
    public @NonNull SourcePanel getSourcePanel()
    {
        final SourcePanel panel = mSourcePanel;
        if (panel == null)
        {
            throw new IllegalStateException();
        }
        return panel;
    }

    public @NonNull DisasmPanel getDisassemblyPanel()
    {
        final DisasmPanel panel = mDisasmPanel;
        if (panel == null)
        {
            throw new IllegalStateException();
        }
        return panel;
    }

    public boolean isShowDisassembly()
    {
        return mShowDisassembly;
    }

    /**
     * Shows or hides the disassembly below the source.
     *
     * @return true when this changed what is shown
     */
    public boolean setShowDisassembly(final boolean _show)
    {
        // Returns false without touching the splitter when nothing changes, so callers can tell
        // whether to refresh.
        if (_show == mShowDisassembly)
        {
            return false;
        }
        mShowDisassembly = _show;
        final Splitter splitter = mSplitter;
        if (splitter != null)
        {
            // Maximising the source panel hides the disassembly; null gives both panels back their
            // space.
            splitter.setMaximizedControl(_show ? null : getSourcePanel());
        }
        return true;
    }

    @Override
    protected void fillToolbar(final CustomToolbar _toolbar)
    {
        _toolbar.addAction(new ViewLayoutAction(this));
        _toolbar.addAction(new RecentFunctionsAction(this));
        // The action opens source files using the analysis's full path resolution and its path
        // substitution dialog.
        _toolbar.addAction(new OpenSourceFileAction(getAnalysis()::computeFullPath, this, getAnalysis()::showPathSubstitutionDialog))
                .setLayoutData(new CustomToolbar.LayoutData().setGap(1));
        InstructionCountersViewUtils.createSelectCurrentSourceCombo(requireEditor().requireInstructionCountersViewModel(), ctx, _toolbar,
                new CustomToolbar.LayoutData().setFillRowHeight().setMinimumWidth(50).setGap(5).setExcludeHidden());
    }

    @Override
    protected String getHelpID()
    {
        return "com.belbelio.streamline.code"; //$NON-NLS-1$
    }

    @Override
    protected void initActionMap(final Map<String, IAction> _actionMap)
    {
        // Select All is routed to this tab through a CommandAction and arrives in obeyCommand.
        final String id = ActionFactory.SELECT_ALL.getId();
        _actionMap.put(id, new CommandAction(id, this));
    }

    @Override
    public void obeyCommand(final @NonNull CommandAction _commandAction)
    {
        // Only Select All is handled, and it selects in the source panel alone.
        if (ActionFactory.SELECT_ALL.getId().equals(_commandAction.getCommand()))
        {
            getSourcePanel().selectAll();
        }
    }

    @Override
    public ISelectionProvider getSelectionProvider()
    {
        return this;
    }

    @Override
    public void recomputeFromModel()
    {
        // The model is null before createContent or after dispose, and then there is nothing to
        // recompute.
        final CodeTabSelectionModel model = mSelectionModel;
        if (model != null)
        {
            model.recomputeFromModel();
        }
    }

    @Override
    public void sourceFilePathChanged()
    {
        final SourcePanel panel = mSourcePanel;
        // The panel can be disposed while this tab object still exists.
        if ((panel != null) && !panel.isDisposed())
        {
            panel.sourceFilePathChanged();
        }
    }

    @Override
    public void dispose()
    {
        // The model is disposed first and then cleared, so later recomputeFromModel and
        // setSelection calls do nothing.
        final CodeTabSelectionModel model = mSelectionModel;
        if (model != null)
        {
            model.dispose();
            mSelectionModel = null;
        }
        super.dispose();
    }

    // ---- selection ---------------------------------------------------------

    @Override
    public void addSelectionChangedListener(final ISelectionChangedListener _listener)
    {
        // ListenerList ignores a listener that is already registered.
        mSelectionListeners.add(_listener);
    }

    @Override
    public void removeSelectionChangedListener(final ISelectionChangedListener _listener)
    {
        mSelectionListeners.remove(_listener);
    }

    @Override
    public ISelection getSelection()
    {
        return mSelection;
    }

    /**
     * Shows the code of what is selected: functions (with call paths and function rows standing for
     * their function) or source lines. Only the image of the first one is shown.
     */
    @Override
    public void setSelection(final ISelection _selection)
    {
        // Requests are dropped before content exists, after dispose, and when the selection holds
        // nothing usable.
        final CodeTabSelectionModel model = mSelectionModel;
        final SelectionRequest request = toSelectionRequest(_selection);
        if ((model != null) && (request != null))
        {
            model.setSelectionRequest(request);
        }
    }

    /**
     * Called by the panels when the user selects in them; tells the listeners of this tab.
     */
    public void selectionChanged(final SelectionChangedEvent _event)
    {
        // The selection is stored before notifying, so a listener that calls getSelection sees the
        // new value. The event names this tab, not the panel, as its source.
        mSelection = _event.getSelection();
        final SelectionChangedEvent event = new SelectionChangedEvent(this, mSelection);
        for (final ISelectionChangedListener listener : mSelectionListeners)
        {
            listener.selectionChanged(event);
        }
    }

    /**
     * Maps each kind of selectable element to its function; call path rows and nodes give their
     * node's symbol. Any other element gives null.
     */
    private static @Nullable ReferencedSymbol symbolOf(final Object _element)
    {
        if (_element instanceof ReferencedSymbol)
        {
            return (ReferencedSymbol) _element;
        }
        if (_element instanceof FunctionRowValue)
        {
            return ((FunctionRowValue) _element).getReferencedSymbol();
        }
        if (_element instanceof CallPathFunctionRowValue)
        {
            return ((CallPathFunctionRowValue) _element).getReferencedSymbol();
        }
        if (_element instanceof CallPathRowValue)
        {
            return ((CallPathRowValue) _element).getCallPathNode().symbol;
        }
        if (_element instanceof CallPathNode)
        {
            return ((CallPathNode) _element).symbol;
        }
        return null;
    }

    private static @Nullable SelectionRequest toSelectionRequest(final ISelection _selection)
    {
        // Only structured selections carry elements to look at.
        if (!(_selection instanceof IStructuredSelection))
        {
            return null;
        }
        final Object[] elements = ((IStructuredSelection) _selection).toArray();

        // Functions first: every selected function of the first function's image.
        ImageFile image = null;
        ReferencedSymbol first = null;
        // LinkedHashSet keeps selection order and holds a function once, even when it is selected
        // through both a call path row and its function row.
        final Set<@NonNull Symbol> symbols = new LinkedHashSet<>();
        for (final Object element : elements)
        {
            final ReferencedSymbol referenced = symbolOf(element);
            // Unknown functions and those with no image are skipped, so neither can become the
            // first function.
            if ((referenced == null) || referenced.isUnknown() || (referenced.symbol.image == null))
            {
                continue;
            }
            if (image == null)
            {
                image = referenced.symbol.image;
                first = referenced;
            }
            // Functions of other images are dropped: selecting f and g in image A and then h in
            // image B gives image A with f and g.
            if (image.equals(referenced.symbol.image))
            {
                symbols.add(referenced.symbol);
            }
        }
        if ((image != null) && !symbols.isEmpty())
        {
            // Any usable function wins, so source lines in the same selection are then ignored.
            return new SelectionRequest(image, symbols, null, first);
        }

        // Otherwise source lines: every selected line of the first line's file.
        com.belbelio.streamline.jni.apcdbgen.proto.SourceFile file = null;
        ReferencedSymbol function = null;
        final BitSet lines = new BitSet();
        for (final Object element : elements)
        {
            if (element instanceof ISourceLineReference)
            {
                final ISourceLineReference line = (ISourceLineReference) element;
                if (file == null)
                {
                    file = line.getSourceFile();
                    // The associated function is taken from the first line only.
                    function = line.getAssociatedFunction();
                }
                if (file.equals(line.getSourceFile()) && (line.getStartLine() > 0))
                {
                    lines.set(line.getStartLine());
                }
            }
        }
        if ((file != null) && !lines.isEmpty())
        {
            // The image is the one that references the source file.
            return new SelectionRequest(file.referencingImage, file, lines, function);
        }
        // Nothing usable was selected, so setSelection ignores this selection.
        return null;
    }

    @Override
    public boolean setFocus()
    {
        final SourcePanel panel = mSourcePanel;
        // Focus goes to the source panel once it exists, and to the tab itself before that.
        return (panel != null) ? panel.setFocus() : super.setFocus();
    }
}
