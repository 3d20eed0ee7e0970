package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.HelpAction;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.model.IAnalysisListener;
import com.belbelio.streamline.model.IAnalysisProvider;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.utils.NullChecking;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Base class for all editor tabs. */
public abstract class EditorTab extends Composite implements IAnalysisProvider, IAnalysisListener, DisposeListener {

    private @Nullable AnalysisEditor mEditor;
    private @Nullable Analysis mAnalysis;

    private final @Nullable BaseTimelineContent mBaseTimelineContent; // Null if that editor tab doesn't have a
    // timeline

    /**
     * The custom toolbar for the tab.
     * <p>
     */
    private final @NonNull CustomToolbar mToolbar;

    /** The map classifying the actions into action ID : Action pairs. */
    private @Nullable Map<String, IAction> mActionMap;

    /**
     * A data binding context that can be utilized by subclasses to establish data bindings in their content.
     * <p>
     * It is disposed in {@link #dispose()}.
     * </p>
     */
    protected final @NonNull DataBindingContext ctx;

    /**
     * Delegates with no timeline content, so getBaseTimelineContent() returns null for such tabs.
     */
    protected EditorTab(final @NonNull AnalysisEditor editor) {
        this(editor, null);
    }

    /** The constructor. */
    protected EditorTab(final @NonNull AnalysisEditor editor, final @Nullable BaseTimelineContent baseTimelineContent) {
        // The tab is a child of the editor's container; the editor must already have its container
        // when a tab is built.
        super(editor.getContainer(), SWT.NONE);
        ctx = new DataBindingContext();
        mEditor = editor;
        mAnalysis = NullChecking.neverNull(mEditor.getAnalysis());
        mBaseTimelineContent = baseTimelineContent;

        ControlHacks.setBackground(this, Colors.getWidgetBackground());
        // Zero spacing so the toolbar row and the content row touch with no gap between them.
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);

        // The toolbar is created here, before any content, so it is the first child and the grid
        // layout places it above the content added in init().
        mToolbar = new CustomToolbar(this);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mToolbar);

    }

    /**
     * Subclasses must call this once, at the end of their own constructor. createContent() and
     * fillToolbar() are abstract, and calling them from the base constructor would run them before
     * subclass fields are assigned.
     */
    protected final void init() {
        final Control content = createContent();
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

        fillToolbar();
        addDisposeListener(this);
        // The matching removeListener happens in widgetDisposed(), registered just above.
        getAnalysis().addListener(this);

        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getHelpSystem().setHelp(this, getHelpID());
    }

    /**
     * Gives access to the editor actions.
     *
     * @return The action map.
     */
    public final Map<String, IAction> getActionMap() {
        // Built lazily on the first request; initActionMap() runs once per tab, not on every call.
        if (mActionMap == null) {
            mActionMap = new HashMap<>();
            initActionMap(mActionMap);
        }
        return mActionMap;
    }

    /**
     * Shortcut for accessing the analysis.
     *
     * @return the analysis
     */

    @Override
    public final @NonNull Analysis getAnalysis() {
        return NullChecking.neverNull(mAnalysis);
    }

    /**
     * Shortcut for accessing the editor.
     *
     * @return the editor
     */
    public final @Nullable AnalysisEditor getEditor() {
        return mEditor;
    }

    /**
     * @return a selection provider for the plugin actions
     */
    public abstract ISelectionProvider getSelectionProvider();

    /**
     * Gets the toolbar of this editor.
     *
     * @return the toolbar
     */
    public CustomToolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Gives access to the editor.
     *
     * @return the editor of this part stack.
     * @throws an
     *             exception if it is null when accessed.
     */
    public final @NonNull AnalysisEditor requireEditor() {
        return NullChecking.neverNull(mEditor);
    }

    @Override
    public void sourceFilePathChanged() {
        // nothing to do by default
    }

    @Override
    public void dispose() {
        // The binding context is disposed before the widgets it may be bound to.
        ctx.dispose();
        super.dispose();
    }

    protected abstract Composite createContent();

    /**
     * Fill the tabs custom toolbar.
     *
     * @param toolbar
     *            the toolbar of this tab
     */
    protected abstract void fillToolbar(CustomToolbar toolbar);

    /**
     * Gives the timeline content associated with this editor tab.
     *
     * @return the timeline content associated with this editor tab. Can be <code>null</code>. If it is
     *         <code>null</code> the tab doesn't need a timeline.
     */
    protected @Nullable BaseTimelineContent getBaseTimelineContent() {
        return mBaseTimelineContent;
    }

    protected EventBasedSampleInfo getEBSInfo() {
        return getAnalysis().getEventBasedSampleInfo();
    }

    /**
     * Gives the help id of this editor tab.
     *
     * @return the helpID
     */
    protected abstract String getHelpID();

    /**
     * Classifies all the actions to be used in the editor.
     *
     * @param actionMap
     *            The map with which relate action ID with the corresponding action.
     */
    protected abstract void initActionMap(Map<String, IAction> actionMap);

    protected boolean needDividerBelowToolbar() {
        return true;
    }

    @Override
    public void widgetDisposed(final DisposeEvent event) {
        // Guarded so a repeated dispose event does nothing. After this, getAnalysis() and
        // requireEditor() no longer have a value to return.
        if (mEditor != null) {
            ctx.dispose();
            getAnalysis().removeListener(this);
            mEditor = null;
            mAnalysis = null;
        }
    }

    /**
     * Order of toolbar items: badges first, then subclass items, then a flexible space if none was
     * added, and the help action always last.
     */
    private void fillToolbar() {
        Badges.create(mToolbar, getAnalysis());
        fillToolbar(mToolbar);

        // If no control in the toolbar has custom layout data that is 'flexible',
        // just add one at the end
        boolean hasFlexibleGap = false;
        for (final Control control : mToolbar.getChildren()) {
            final Object layoutData = control.getLayoutData();
            if (layoutData instanceof CustomToolbar.LayoutData) {
                if (((CustomToolbar.LayoutData) layoutData).mFlexibleGap) {
                    hasFlexibleGap = true;
                    break;
                }
            }
        }
        // Guarantees at least one flexible gap before the help action.
        if (!hasFlexibleGap) {
            mToolbar.addFlexibleSpace();
        }
        mToolbar.addAction(new HelpAction());
    }
}
