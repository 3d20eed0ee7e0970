/*
 * Builds the timeline editor tab: createContent makes a TimelinePanel and a TimelineScene loaded
 * into it through the ViDirector singleton, and fillToolbar then binds toolbar actions, a zoom
 * pair, a display item and a process filter box to that scene. The panel and scene are shared
 * state, so createContent must run before fillToolbar, getSelectionProvider, setFocus and
 * obeyCommand, which all reach through them. Undo and redo are mapped to CommandActions that
 * target this tab. Registered as a vetoable page change listener at construction, the tab refuses
 * switches to tabs not allowed while the analysis is busy, and it unregisters on disposal.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.infopanel.ToolbarDisplayItem;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.BookmarkToggleAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.CaliperResetAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.ExportAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.LogAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.SampleDisplayAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.XRayToggleAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.ZoomInAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.ZoomOutAction;
import com.belbelio.streamline.model.timeline.TimelineConfig;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.VetoablePageChangeListener;
import com.belbelio.streamline.vision.ViDirector;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSegmentedButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSegmentedContainer;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSeparator;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarTextBox;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Editor tab which shows the timeline scene together with its toolbar.
 */
public class TimelineTab extends EditorTab implements VetoablePageChangeListener, CommandTarget
{

    private TimelinePanel mTimelinePanel;

    private BookmarkToggleAction mBookmarkToggleAction;
    private SampleDisplayAction mSampleDisplayAction;
    private XRayToggleAction mXRayToggleAction;
    private CaliperResetAction mCaliperResetAction;
    private ZoomInAction mZoomInAction;
    private ZoomOutAction mZoomOutAction;
    private LogAction mLogAction;
    private ExportAction mExportAction;

    private ViToolbarTextBox mSearchBox;

    /** The scene. */
    private TimelineScene mScene;

    private ToolbarDisplayItem mToolbarDisplayItem;


    /**
     * Registration happens before any content exists, so allowPageChange may run before
     * createContent; it touches only the analysis, display and editor, never the panel or scene.
     */
    public TimelineTab(AnalysisEditor editor)
    {
        super(editor);
        editor.addVetoablePageChangeListener(this);
    }


    @Override
    protected Composite createContent(Object... args)
    {
        ViDirector director = ViDirector.getInstance();

        // The panel gets this tab and serves as the canvas the scene draws on and as the SWT
        // content returned to the caller.
        mTimelinePanel = new TimelinePanel(this);
        ViRect rect = new ViRect();

        mScene = new TimelineScene(this, rect, mTimelinePanel, false);
        // fillToolbar later takes the scene back through mTimelinePanel.getScene() and casts it to
        // TimelineScene, so the panel must hold a TimelineScene by then.
        director.loadSceneIntoCanvas(mScene, mTimelinePanel, false);
        // Grabbing in both directions lets the panel take all free space in its parent's grid
        // layout.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mTimelinePanel);

        return mTimelinePanel;
    }


    @Override
    protected void fillToolbar(ViToolbar toolbar)
    {
        // Each action is bound to the scene held by the panel; if the panel held another scene
        // type the cast would throw ClassCastException.
        mBookmarkToggleAction = new BookmarkToggleAction((TimelineScene) mTimelinePanel.getScene());
        mSampleDisplayAction = new SampleDisplayAction((TimelineScene) mTimelinePanel.getScene());
        mXRayToggleAction = new XRayToggleAction((TimelineScene) mTimelinePanel.getScene());
        mCaliperResetAction = new CaliperResetAction((TimelineScene) mTimelinePanel.getScene());
        mLogAction = new LogAction((TimelineScene) mTimelinePanel.getScene());

        mZoomInAction = new ZoomInAction((TimelineScene) mTimelinePanel.getScene());
        mZoomOutAction = new ZoomOutAction((TimelineScene) mTimelinePanel.getScene());
        mExportAction = new ExportAction((TimelineScene) mTimelinePanel.getScene());

        // Items without an explicit alignment are added in this order; separators split them into
        // a bookmark, sample and X-ray group, a caliper reset group and a log group.
        toolbar.addItem(new ViToolbarButton(mBookmarkToggleAction));
        toolbar.addItem(new ViToolbarButton(mSampleDisplayAction));
        toolbar.addItem(new ViToolbarButton(mXRayToggleAction));
        toolbar.addItem(new ViToolbarSeparator());
        toolbar.addItem(new ViToolbarButton(mCaliperResetAction));
        toolbar.addItem(new ViToolbarSeparator());
        toolbar.addItem(new ViToolbarButton(mLogAction));
        toolbar.addItem(new ViToolbarSeparator());

        // The 2 matches the two segmented buttons, zoom in and zoom out, added just below.
        ViToolbarSegmentedContainer zoomer = new ViToolbarSegmentedContainer(ViToolbar.LEFT, 2);
        toolbar.addItem(zoomer);
        zoomer.addButton(new ViToolbarSegmentedButton(mZoomInAction));
        zoomer.addButton(new ViToolbarSegmentedButton(mZoomOutAction));

        // The display item is centred and, like the actions, bound to the panel's scene.
        mToolbarDisplayItem = new ToolbarDisplayItem((TimelineScene) mTimelinePanel.getScene(), ViToolbar.CENTER);
        toolbar.addItem(mToolbarDisplayItem);

        // Export, its separator and the search box added after them are all right aligned.
        ViToolbarButton exportButton = new ViToolbarButton(mExportAction, ViToolbar.RIGHT);
        toolbar.addItem(exportButton);
        toolbar.addItem(new ViToolbarSeparator(ViToolbar.RIGHT));

        mSearchBox = new ViToolbarTextBox(ViToolbar.RIGHT, 18564);
        mSearchBox.setMinWidth(170.0);
        // The scene is both the modify listener of the box and its holder, so text edits reach the
        // scene directly without passing through this tab.
        mSearchBox.addModifyListener(mScene);
        mScene.setProcessSearchBox(mSearchBox);

        toolbar.addItem(mSearchBox);
        // Watermark and tooltip come from TimelineTab_LS, resolved once per class load from the
        // default locale.
        mSearchBox.setWatermark(TimelineTab_LS.PROCESS_FILTER_LABEL);
        mSearchBox.setTooltip(TimelineTab_LS.PROCESS_FILTER_TOOLTIP);
        // In community edition mode, sample display, X-ray, caliper reset and log are disabled
        // right after creation; bookmark, zoom and export are not touched here.
        if  (mScene.isCommunityEditionMode(false)) {
            mSampleDisplayAction.setEnabled(false);
            mXRayToggleAction.setEnabled(false);
            mCaliperResetAction.setEnabled(false);
            mLogAction.setEnabled(false);
        }
    }

    /**
     * Only undo and redo are mapped; each becomes a CommandAction carrying the ActionFactory id
     * and this tab as its CommandTarget.
     */
    @Override
    protected void initActionMap(HashMap<String, IAction> actions)
    {
        addCommandAction(actions, ActionFactory.UNDO);
        addCommandAction(actions, ActionFactory.REDO);
    }

    private void addCommandAction(HashMap<String, IAction> actions, ActionFactory actionFactory)
    {
        String actionID = actionFactory.getId();
        // The same id is both the map key and the command id handed to CommandAction.
        actions.put(actionID, new CommandAction(actionID, this));
    }

    @Override
    protected String getHelpID()
    {
        return "com.belbelio.streamline.timelines";
    }


    @Override
    public ISelectionProvider getSelectionProvider()
    {
        // The panel itself is the selection provider, so selection listeners see what the timeline
        // panel publishes.
        return mTimelinePanel;
    }


    @Override
    public boolean setFocus()
    {
        // Focus is delegated to the panel, and its result is returned as is.
        return mTimelinePanel.setFocus();
    }

    // ------------------------------------------------------------------------
    // ---- Getters
    // ------------------------------------------------------------------------

    public BookmarkToggleAction getBookmarkToggleAction()
    {
        return mBookmarkToggleAction;
    }


    public SampleDisplayAction getSampleDisplayAction()
    {
        return mSampleDisplayAction;
    }


    public XRayToggleAction getXRayToggleAction()
    {
        return mXRayToggleAction;
    }


    public ToolbarDisplayItem getToolbarDisplayItem()
    {
        return mToolbarDisplayItem;
    }


    public CaliperResetAction getCaliperResetAction()
    {
        return mCaliperResetAction;
    }


    public ZoomInAction getZoomInAction()
    {
        return mZoomInAction;
    }


    public ZoomOutAction getZoomOutAction()
    {
        return mZoomOutAction;
    }


    @Override
    public void widgetDisposed(DisposeEvent event)
    {
        // Order matters: the panel is disposed first, the editor listener is removed only if the
        // editor is still reachable, and the scene is dropped before the superclass clean-up;
        // obeyCommand must not be called after this, since mScene is null.
        mTimelinePanel.dispose();

        AnalysisEditor analysisEditor = getEditor();
        if (analysisEditor != null)
        {
            analysisEditor.removeVetoablePageChangeListener(this);
        }

        mScene = null;
        super.widgetDisposed(event);
    }


    @Override
    public boolean allowPageChange(EditorTabID currentTab, final EditorTabID newTab)
    {
        // A switch is vetoed only when both hold: the target tab is not allowed while processing
        // and the analysis reports busy; for example, moving to such a tab during a busy analysis
        // returns false and stays on the current tab.
        if (!newTab.okToShowWhileProcessing() && getAnalysis().isBusy())
        {
            // The busy dialog is opened asynchronously, after this callback has returned its veto,
            // so the page change handling is not blocked by a modal dialog; newTab is final so the
            // Runnable can capture it.
            getDisplay().asyncExec(new Runnable() {
                @Override
                public void run()
                {
                    ProcessingDialog busyDialog = new ProcessingDialog(getEditor(), newTab);
                    busyDialog.create();
                    busyDialog.open();
                }
            });

            return false;
        }

        return true;
    }


    @Override
    public void recomputeFromModel()
    {
    }


    public void obeyCommand(String command)
    {
        // Forwards the command string unchanged to the scene.
        mScene.obeyCommand(command);
    }


    public TimelineConfig getTimelineConfiguration()
    {
        // Reads the configuration from the analysis on every call instead of keeping a copy in the
        // tab.
        return getAnalysis().getTimelineConfiguration();
    }


    @Override
    protected EditorTabID getEditorTabID()
    {
        return EditorTabID.TIMELINE;
    }
}
