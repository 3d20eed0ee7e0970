/*
 * Builds the timeline view for a completed capture. The constructor reads the stored timeline
 * configuration to restore the template, zoom, calipers, cross-section marker, filters and divider
 * positions. It then registers for scale changes so the zoom buttons and zoom menu follow the
 * shared Scales. Toolbar actions, the zoom menu and a Ctrl+wheel handler all change zoom through
 * the ruler panel. The export methods read the caliper range and pass the work to a dialog or a
 * background job. Detail areas are built on demand from a string key; on dispose, the
 * configuration, including open and selected heat map rows, is saved along with the bookmarks.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.editortabs.log.LogEntryTab;
import com.belbelio.streamline.editortabs.report.BaseExportDialog;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.CenterOnCSMAction;
import com.belbelio.streamline.editortabs.timeline.common.ResetCalipersAction;
import com.belbelio.streamline.editortabs.timeline.common.TimeReadout;
import com.belbelio.streamline.editortabs.timeline.common.cam.CustomActivityMapScrollableWrapper;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.HeatMapHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.HeatMapWrapper;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.HeatMapsPanel;
import com.belbelio.streamline.editortabs.timeline.common.images.ImageWrapper;
import com.belbelio.streamline.editortabs.timeline.common.process.ProcessPanel;
import com.belbelio.streamline.editortabs.timeline.common.samples.SamplesPanel;
import com.belbelio.streamline.editortabs.timeline.common.templates.NewChartAction;
import com.belbelio.streamline.editortabs.timeline.common.templates.TemplateAction;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.capture.CAMConfig;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.utility.RunnableUIAction;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.DropDownMenu;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockToolbar;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.text.MessageFormat;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;

/**
 * Timeline tab content backed by one Analysis, which serves as the capture data provider and holds
 * the shared Scales, Calipers and CrossSectionMarker that the methods below read and change.
 */
public class TimelineContent extends BaseTimelineContent implements DropDownMenu.IPopupMenuItemSelectionListener, IScaleListener {
    private final @NonNull Analysis mAnalysis;
    /**
     * Bound to the 'l' hot key in its title; the constructor also registers 'L' and 'l' as key
     * handlers for the same method.
     */
    private RunnableUIAction mLogAction = new RunnableUIAction(adjustTitleForHotKey(TimelineMessages.SELECT_IN_LOG, 'l'), StreamlinePlugin.getImageDescriptor("Log.gif"),
            this::showLogAtCrossSectionIndex);
    private RunnableUIAction mZoomInAction =
            new RunnableUIAction(adjustTitleForHotKey(TimelineMessages.ZOOM_IN, '+'), StreamlinePlugin.getImageDescriptor("ZoomIn.png"), () -> getRulerPanel().zoomIn());
    private RunnableUIAction mZoomOutAction =
            new RunnableUIAction(adjustTitleForHotKey(TimelineMessages.ZOOM_OUT, '-'), StreamlinePlugin.getImageDescriptor("ZoomOut.png"),
                    () -> getRulerPanel().zoomOut());
    private RunnableUIAction mCycleThemeAction =
            new RunnableUIAction(TimelineMessages.CYCLE_THEME, StreamlinePlugin.getImageDescriptor("Theme.png"), StreamlinePreferences::cycleTheme);
    /**
     * Assigned in the constructor; it exports the caliper range through exportTimelineData.
     */
    private RunnableUIAction mExportAction;

    /**
     * Created only in fillToolbar, and scaleChanged dereferences it, so fillToolbar must run
     * before any scale change reaches this listener.
     */
    private DropDownMenu mZoomMenu;
    private TimeReadout mDurationReadout;

    /**
     * Returns the stored detail area mode, or "heat" when none is stored or the stored value
     * parses as an integer. For example, "3" becomes "heat" and "processes" is kept. A non-numeric
     * string makes Integer.valueOf throw, and the catch keeps the value.
     */
    private static final String getInitialDetailAreaMode(TimelineTab parent) {
        String mode = parent.getAnalysis().getTimelineConfiguration(false).getDetailAreaMode();
        if (mode == null) {
            mode = "heat";
        }
        try {
            Integer.valueOf(mode);
            // A numeric mode is not a valid detail area - fall back to heat
            mode = "heat";
        } catch (Exception e) {
            // not numeric, keep the stored mode
        }
        return mode;
    }

    /**
     * Turns a stored scale back into a zoom level and slot width, where scale is about bps times
     * slot width. Levels are scanned from last to first, and the first one whose bps times
     * MIN_SLOT_WIDTH fits wins. For example, with level bps values 1, 10, 100 and MIN_SLOT_WIDTH
     * 4, a scale of 250 skips 100 (400 > 250) and picks 10 (40 <= 250), giving a slot width of 25
     * before clamping.
     */
    static @NonNull Pair<@NonNull ZoomLevel, @NonNull Integer> zoomLevelAndSlotWidthFromScale(int scale, Scales scales) {
        ZoomLevel found = null;
        ZoomLevel[] levels = scales.getAvailableZoomLevels();
        for (int i = levels.length - 1; i >= 0; --i) {
            if (levels[i].getBps() * MIN_SLOT_WIDTH <= scale) {
                // Last zoom level whose minimum slot width fits within the scale
                found = levels[i];
                break;
            }
        }
        // Reached when the scale is below every level's minimum; the slot width then clamps up to
        // MIN_SLOT_WIDTH. This relies on getAvailableZoomLevels being non-empty.
        if (found == null) {
            // Default to the first zoom level
            found = levels[0];
        }
        // Given the selected zoom level what slot width would approximate the stored scale
        int slotWidth = (int) Math.round(((double) scale) / found.getBps());
        // Clamp slot width
        if (slotWidth < MIN_SLOT_WIDTH) {
            slotWidth = MIN_SLOT_WIDTH;
        } else if (slotWidth > MAX_SLOT_WIDTH) {
            slotWidth = MAX_SLOT_WIDTH;
        }
        return new Pair<>(found, slotWidth);
    }

    /**
     * The order matters: the detail mode goes to super before any field is set, and the zoom level
     * and slot width are applied before the panels are built. The scale listener is added only
     * after the stored zoom level is in place.
     */
    public TimelineContent(TimelineTab parent) {
        super(parent, getInitialDetailAreaMode(parent));
        mAnalysis = parent.getAnalysis();
        // Load the configurations
        TimelineConfig config = mAnalysis.getTimelineConfiguration(false);
        setTemplateName(config.getTemplate());
        mAnalysis.setFocusSource(config.getFocusSource());
        Pair<ZoomLevel, Integer> zoomLevelAndSlotWidth = zoomLevelAndSlotWidthFromScale(config.getScale(), mAnalysis.getScales());
        // Rounding plus clamping means the restored scale can differ slightly from the stored one.
        setSlotWidth(zoomLevelAndSlotWidth.second.intValue());
        mAnalysis.getScales().setZoomLevel(zoomLevelAndSlotWidth.first);
        mAnalysis.getCalipers().load(config);
        mAnalysis.getCrossSectionMarker().load(config);
        setHeatmapAveragePerCore(config.isHeatmapAveragePerCore());
        setShowBookmarks(config.showBookmarks());
        setHeatMapFilter(config.getHeatMapFilter());
        setAnnotationFilter(config.getAnnotationFilter());
        // Setup the content
        createStandardPanels(config.getHandleWidth());
        mAnalysis.getScales().addListener(this);
        // Scroll and divider positions are restored only once createStandardPanels has built the
        // panels.
        getDividerPanel().setPosition(config.getScrollPosition());
        setDividerPosition(config.getDividerPosition());
        // Key handlers
        getContentWrapper().getRoot().addKeyHandler(this::showLogAtCrossSectionIndex, 'L', 'l');
        // Export action
        mExportAction = new RunnableUIAction(TimelineMessages.EXPORT, StreamlinePlugin.getImageDescriptor("Export.gif"), this::exportTimelineData);
        // Support ctrl+wheel zoom
        getContentWrapper().addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                // Plain wheel events pass through untouched; zooming happens only while Ctrl is
                // held.
                if ((e.stateMask & SWT.CONTROL) == 0) {
                    // We don't have a modifier key pressed
                    return;
                }
                // The hovered slot goes to changeZoom on every path, so the zoom is anchored where
                // the pointer is.
                final long currentHoveredSlot = getCurrentHoverPosition();
                final Scales scales = mAnalysis.getScales();
                final ZoomLevel currentZoomLevel = scales.getZoomLevel();
                final ZoomLevel prevZoomLevel = scales.getNextScaleDown();
                final ZoomLevel nextZoomLevel = scales.getNextScaleUp();
                final int currentSlotWidth = getSlotWidth();
                if (e.count > 0) {
                    // Zoom In
                    if (nextZoomLevel != null) {
                        // This is the slot width at the current level that matches the next level
                        // at MIN_SLOT_WIDTH. With current bps 10, next bps 100 and MIN_SLOT_WIDTH
                        // 4, the threshold is 40. Going from width 39 to 40 switches to the next
                        // level at width 4, and 40×10 equals 4×100, so the visible scale does not
                        // jump. Integer division truncates the threshold.
                        int threshold = nextZoomLevel.getBps() * MIN_SLOT_WIDTH / currentZoomLevel.getBps();
                        if (currentSlotWidth + 1 >= threshold) {
                            // Change to next zoom level
                            getRulerPanel().changeZoom(nextZoomLevel, MIN_SLOT_WIDTH, currentHoveredSlot);
                        } else {
                            getRulerPanel().changeZoom(currentZoomLevel, currentSlotWidth + 1, currentHoveredSlot);
                        }
                    } else {
                        // There is no next level, so only the slot width grows.
                        getRulerPanel().changeZoom(currentZoomLevel, currentSlotWidth + 1, currentHoveredSlot);
                    }

                } else if (e.count < 0) {
                    // Zoom Out
                    if (prevZoomLevel != null) {
                        // This mirrors the zoom-in threshold. With current bps 100, previous bps
                        // 10 and MIN_SLOT_WIDTH 4, newWidth is 40. Zooming out from width 4 moves
                        // to the previous level at width 39, one step below the equivalent 40.
                        int newWidth = currentZoomLevel.getBps() * MIN_SLOT_WIDTH / prevZoomLevel.getBps();
                        if (currentSlotWidth <= MIN_SLOT_WIDTH) {
                            getRulerPanel().changeZoom(prevZoomLevel, newWidth - 1, currentHoveredSlot);
                        } else {
                            getRulerPanel().changeZoom(currentZoomLevel, currentSlotWidth - 1, currentHoveredSlot);
                        }
                    } else {
                        // There is no previous level, so only the slot width shrinks.
                        getRulerPanel().changeZoom(currentZoomLevel, currentSlotWidth - 1, currentHoveredSlot);
                    }

                }
                // Redraws once after whichever zoom change was made.
                getContentWrapper().redraw();
            }
        });
    }

    /**
     * Adds the heat map state on top of the base configuration, but only when the "heat" detail
     * area has been created. Both id sets are cleared first, so ids from an earlier save do not
     * survive.
     */
    @Override
    public TimelineConfig createConfiguration() {
        TimelineConfig config = super.createConfiguration();
        HeatMapWrapper heatMap = (HeatMapWrapper) lookupDetailArea("heat");
        if (heatMap != null) {
            TIntHashSet openIds = config.getOpenHeatMapRowIds();
            openIds.clear();
            HeatMapsPanel heatMapsPanel = heatMap.getHeatMapsPanel();
            // Walks the top-level handle panels in reverse; addToOpenSet then recurses through the
            // open ones.
            for (int i = heatMapsPanel.getChildCount(); --i >= 0;) {
                addToOpenSet((HeatMapHandlePanel) heatMapsPanel.getChild(i), openIds);
            }
            TIntHashSet selectedIds = config.getSelectedHeatMapRowIds();
            selectedIds.clear();
            selectedIds.addAll(heatMapsPanel.getSelectionRows());
        }
        return config;
    }

    /**
     * Exports the range between the calipers, restricted to the currently selected process and
     * thread ids.
     */
    public final void exportTimelineData() {
        final Calipers calipers = mAnalysis.getCalipers();
        ExportTimelineDialog.show(mAnalysis, calipers.getLeft(), calipers.getRight(), getSelectedProcessAndThreadIds());
    }

    @Override
    public void exportHeatMapData() {
        // The default file name embeds the string form of the Analysis.
        String filename = MessageFormat.format("HeatMap_for_{0}.csv", mAnalysis);
        @NonNull String fullPath = NullChecking.neverNull(FilePath.getPathForPlatform(FilePath.getFullPath(BaseExportDialog.getDefaultPath(), filename)));
        ExportHeatMapDialog dlg = new ExportHeatMapDialog(fullPath);
        int result = dlg.open();
        // Nothing is exported when the dialog is cancelled. Otherwise the path the user chose
        // replaces the default.
        if (result != Window.CANCEL) {
            fullPath = NullChecking.neverNull(dlg.getPath());
            ReportProcessor.@NonNull Format format = NullChecking.neverNull(BaseExportDialog.getSelectedFormat());
            Calipers calipers = mAnalysis.getCalipers();
            // Caliper positions are longs and are narrowed to int here.
            int from = (int) calipers.getLeft();
            int to = (int) calipers.getRight() - 1; // Sensitive to starting at 0 or 1, we want to exclude the last
                                                    // slot because right caliper position is exclusive and not inclusive
            @NonNull
            ITimelineMapProvider mapProvider = mAnalysis.getMapProvider();
            @Nullable
            TIntSet selection = getSelectedProcessAndThreadIds();
            @NonNull
            ZoomLevel resolution = mAnalysis.getScales().getZoomLevel();
            @NonNull
            TimeUnit timeUnit = mAnalysis.getTimeUnit();
            // Runs as a background Job; the method returns right after scheduling it.
            Job job = new ExportHeatMapDataJob(format, from, to, mapProvider.getRootTimelineRows(), selection, fullPath, resolution, timeUnit, isHeatmapAveragePerCore());
            job.schedule();
        }
    }

    /**
     * Builds the top toolbar. The zoom buttons start enabled or disabled to match the current
     * scale, the way scaleChanged keeps them. Each available zoom level becomes a menu item whose
     * data is the ZoomLevel itself, and popupMenuItemSelected reads that data back.
     */
    public final void fillToolbar(CustomToolbar toolbar) {
        Scales scales = mAnalysis.getScales();
        TimeUnit timeUnit = mAnalysis.getTimeUnit();
        mZoomInAction.setEnabled(!scales.isAtMaxZoom());
        mZoomOutAction.setEnabled(!scales.isAtMinZoom());
        toolbar.addAction(getBookmarkToggleAction());
        toolbar.addAction(new CenterOnCSMAction(this));
        toolbar.addAction(new ResetCalipersAction(this));
        toolbar.addAction(mLogAction).setLayoutData(new CustomToolbar.LayoutData().setGap(10));
        toolbar.addAction(mZoomInAction);
        toolbar.addAction(mZoomOutAction);
        mZoomMenu = new DropDownMenu(toolbar);
        mZoomMenu.setLayoutData(new CustomToolbar.LayoutData().setFlexibleGap());
        for (@NonNull ZoomLevel zoomLevel : scales.getAvailableZoomLevels()) {
            mZoomMenu.addMenuItem(timeUnit.formatZoomLevel(zoomLevel), zoomLevel);
        }
        mZoomMenu.selectItemWithData(scales.getZoomLevel());
        mZoomMenu.addPopupMenuItemSelectionListener(this);
        ZoomLevel densestZoomLevel = scales.getDensestZoomLevel();
        final TimeReadout positionReadout = getPositionReadout();
        // Both readouts are sized from the bin count at the densest zoom level, so the toolbar
        // keeps room for the longest value they can show.
        positionReadout.updateDesiredMinimumWidthForScale(mAnalysis.getBinCountForDensestScale(), densestZoomLevel, timeUnit);
        positionReadout.setLayoutData(new CustomToolbar.LayoutData().setMinimumWidth(positionReadout.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setGap(4));
        mDurationReadout = new TimeReadout(toolbar, true);
        mDurationReadout.update(mAnalysis.getBinCountForDensestScale(), densestZoomLevel, timeUnit);
        mDurationReadout.setLayoutData(new CustomToolbar.LayoutData().setMinimumWidth(mDurationReadout.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setFlexibleGap());
        toolbar.addAction(new TemplateAction(this, mAnalysis.getTemplates(), mAnalysis.getSpeKeys()));
        toolbar.addAction(new NewChartAction(this));
        toolbar.addAction(mCycleThemeAction);
        toolbar.addAction(mExportAction);
    }

    @Override
    public final @NonNull ICaptureDataProvider getCaptureDataProvider() {
        return mAnalysis;
    }

    @Override
    public final CustomToolbar getTopToolbar() {
        // The top toolbar belongs to the parent TimelineTab.
        return ((TimelineTab) getParent()).getToolbar();
    }

    /**
     * The selected item's data is the ZoomLevel stored in fillToolbar. It is applied with slot
     * width 6 and -1 as the anchor, instead of a hovered slot.
     */
    @Override
    public final void popupMenuItemSelected(DropDownMenu popupMenu, int itemIndex, Object data) {
        getRulerPanel().changeZoom(NullChecking.neverNull((ZoomLevel) data), 6, -1);
    }

    @Override
    public final void scaleChanged(Scales scales) {
        mZoomInAction.setEnabled(!scales.isAtMaxZoom());
        mZoomOutAction.setEnabled(!scales.isAtMinZoom());
        mZoomMenu.selectItemWithData(scales.getZoomLevel());
    }

    @Override
    public final void setDetailAreaMode(String detailAreaMode) {
        super.setDetailAreaMode(detailAreaMode);
        ((FilterToolbar) getBottomToolbar()).adjustToContent();
    }

    /**
     * Selects the log entries covered by the cross-section marker.
     */
    public final void showLogAtCrossSectionIndex() {
        CrossSectionMarker csm = mAnalysis.getCrossSectionMarker();
        @NonNull
        ZoomLevel densestZoomLevel = csm.getDensestZoomLevel();
        long left = csm.getRangeLeftAtDensestScale();
        // The right end is exclusive, so one is subtracted to get the last included bin before
        // converting.
        long right = csm.getRangeRightAtDensestScale() - 1;
        // Convert the coordinate system from the calipers coordinate system to the microsecond coordinate system
        // used by the log tab
        left = Position.scale(left, densestZoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
        right = Position.scale(right, densestZoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
        @NonNull
        AnalysisEditor editor = ((TimelineTab) getParent()).requireEditor();
        // The log page must be made active before getSelectedPage is cast to LogEntryTab; without
        // the log page (community edition) there is nothing to show.
        if (!EditorTabID.LOG.okToAdd(editor)) {
            return;
        }
        editor.setActivePage(EditorTabID.LOG);
        ((LogEntryTab) editor.getSelectedPage()).selectEntryRange(left, right);
    }

    @Override
    public final void widgetDisposed(DisposeEvent event) {
        saveConfiguration(mAnalysis.getReportDirectory(), false);
        mAnalysis.saveBookmarks();
        super.widgetDisposed(event);
    }

    @Override
    protected final BlockToolbar createBottomToolbar() {
        return new FilterToolbar(this);
    }

    @Override
    protected final Block createDetailArea(String key) {
        @NonNull
        TimelineConfig config = mAnalysis.getTimelineConfiguration(false);
        // First go through all of the ones we support
        switch (key) {
            case "heat":
                // The openness of the row tree is restored from the saved ids before the heat map
                // wrapper is built from those rows.
                TIntHashSet openIds = config.getOpenHeatMapRowIds();
                for (ITimelineRowProvider row : getCaptureDataProvider().getMapProvider().getRootTimelineRows()) {
                    setOpenRows(row, openIds);
                }
                return new HeatMapWrapper(this, config.getSelectedHeatMapRowIds());
            case "heat_inverted":
            case "cluster":
            case "core":
                // These modes reuse the single "heat" wrapper, creating it if needed, and only
                // switch its panel mode. So "heat" and its variants share one set of open and
                // selected rows.
                HeatMapWrapper heatMapWrapper = (HeatMapWrapper) lookupOrCreateDetailAreaMode("heat");
                heatMapWrapper.getHeatMapsPanel().setMode(key);
                return heatMapWrapper;
            case "processes":
                return new ProcessPanel(this, getCaptureDataProvider().getProcessDataProvider().getThreadMode());
            case "images":
                return new ImageWrapper();
            case "samples":
                return new SamplesPanel(mAnalysis);
            default:
        }
        if (key.startsWith("cam_")) {
            // A key of the form "cam_N" selects the Nth CAM data provider. A non-numeric suffix
            // makes parseInt throw, and an out-of-range N fails in get.
            int index = Integer.parseInt(key.substring("cam_".length()));
            ICAMDataProvider camDataProvider = getCaptureDataProvider().getCAMDataProviders().get(index);
            @NonNull
            CAMConfig camConfig = config.findCamConfig(key);
            return new CustomActivityMapScrollableWrapper(this, camDataProvider, camConfig);
        }
        return null;
    }

    @Override
    protected final DividerPanel createDividerPanel() {
        DividerPanel dividerPanel = super.createDividerPanel();
        dividerPanel.setCaptureEnded();
        return dividerPanel;
    }

    /**
     * Records the UIDs of open handle panels and recurses only into open ones. A row under a
     * closed parent is not recorded, even if it is open itself.
     */
    private final void addToOpenSet(HeatMapHandlePanel panel, TIntHashSet ids) {
        if (panel.isOpen()) {
            ids.add(panel.getRowUID());
            for (int i = panel.getChildCount(); --i >= 0;) {
                Block child = panel.getChild(i);
                if (child instanceof HeatMapHandlePanel) {
                    addToOpenSet((HeatMapHandlePanel) child, ids);
                }
            }
        }
    }

    /**
     * Sets openness over the whole row tree. Process, thread, group and annotation rows are open
     * only if their UID was saved as open. VMUID rows are always open and CPU rows always closed,
     * and any other row type throws an AssertionError.
     */
    private final void setOpenRows(ITimelineRowProvider row, TIntHashSet openIds) {
        switch (row.getRowType()) {
            case PROCESS:
            case THREAD:
            case GROUP:
            case ANNOTATION:
                row.setOpenness(openIds.contains(row.getUID()));
                break;
            case VMUID:
                row.setOpenness(true);
                break;
            case CPU:
                row.setOpenness(false);
                break;
            default:
                throw new AssertionError(row.getRowType());
        }
        for (ITimelineRowProvider child : row.getChildren()) {
            setOpenRows(child, openIds);
        }
    }

    @Override
    public boolean isLiveStopping() {
        return false;
    }
}
