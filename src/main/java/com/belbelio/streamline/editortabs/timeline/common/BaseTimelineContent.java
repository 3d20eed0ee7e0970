/*
 * Abstract SWT composite that builds and coordinates one timeline editor view: a ContentWrapper
 * holding the ruler, cross-section handle, charts and divider panels, plus a swappable bottom
 * detail area. Detail-area blocks are created lazily by the subclass per mode string and cached,
 * and the current mode picks which one sits in the wrapper. Filter regexes, bookmark visibility,
 * slot width and hover position live here, and changes go out to separate listener lists. The
 * whole state can be snapshotted into a TimelineConfig or a TemplateFile. The subclass must call
 * createStandardPanels, and getPositionReadout must run before updateCurrentPosition, because both
 * fields start null.
 */
package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.editortabs.timeline.TimelineMessages;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.BookmarkPopOver;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.cam.CustomActivityMapScrollableWrapper;
import com.belbelio.streamline.editortabs.timeline.common.cam.CustomActivityMapViewPanel;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartsPanel;
import com.belbelio.streamline.editortabs.timeline.common.csm.CrossSectionHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionReporter;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.HeatMapWrapper;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.IAnnotationFilterListener;
import com.belbelio.streamline.editortabs.timeline.common.heatmap.IHeatMapFilterListener;
import com.belbelio.streamline.editortabs.timeline.common.ruler.RulerPanel;
import com.belbelio.streamline.model.capture.CAMConfig;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplatePath;
import com.belbelio.streamline.utility.RunnableUIAction;
import com.belbelio.streamline.utility.text.TextFilter;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockLabel;
import com.belbelio.streamline.widget.lightweight.BlockRoot;
import com.belbelio.streamline.widget.lightweight.BlockToolbar;
import com.belbelio.streamline.widget.lightweight.ScrollingBlock;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.set.TIntSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Listens to the plugin preference store for theme changes and to its own disposal so it can
 * unregister from that store.
 */
public abstract class BaseTimelineContent extends Composite
		implements IPropertyChangeListener, DisposeListener, ITimelineConstants {
	/**
	 * Slot width is the pixel width of one slot: centerViewOn multiplies slot indexes by it to get
	 * pixel positions. The default equals the minimum, 6.
	 */
	public final static int MAX_SLOT_WIDTH = 100;
	public final static int MIN_SLOT_WIDTH = 6;
	public final static int DEFAULT_SLOT_WIDTH = MIN_SLOT_WIDTH;

	/**
	 * Created on first call to getBookmarkToggleAction; setShowBookmarks only syncs and notifies
	 * while this is non-null.
	 */
	private RunnableUIAction mBookmarkToggleAction;
	private ContentWrapper mContentWrapper;
	/**
	 * Created by getPositionReadout; updateCurrentPosition dereferences it directly.
	 */
	private TimeReadout mPositionReadout;
	private boolean mBookmarksVisible;
	/**
	 * Key into mDetailAreaMap for the block currently shown as the bottom panel.
	 */
	private String mDetailAreaMode;

	/**
	 * For example, title "Show" with hotkey 'b' becomes "Show [B]"; a hotkey of 0 leaves the title
	 * unchanged.
	 */
	public static final String adjustTitleForHotKey(String title, char hotkey) {
		if (hotkey != 0) {
			title = title + " [" + Character.toUpperCase(hotkey) + "]";
		}
		return title;
	}
	/**
	 * Cache of detail-area blocks by mode. An entry stays until refreshDetailArea removes it.
	 * createConfiguration scans it for "cam_" keys, and selection changes are pushed to every
	 * cached block.
	 */
	private Map<String, Block> mDetailAreaMap = new HashMap<>();
	/**
	 * Listener lists are guarded by synchronized on this; notify methods copy them under the lock
	 * and call out after releasing it.
	 */
	private List<IFocusChartListener> mFocusChartListeners = new ArrayList<>();
	private List<IBookmarkListener> mBookmarkListeners = new ArrayList<>();

	private List<IHeatMapFilterListener> mHeatMapFilterListeners = new ArrayList<>();

	private List<IAnnotationFilterListener> mAnnotationFilterListeners = new ArrayList<>();

	/**
	 * An empty or whitespace-only value means no filter, and getHeatMapFilterPattern then returns
	 * null.
	 */
	private String mHeatMapFilterRegex = "";

	private String mAnnotationFilterRegex = "";

	@NonNull
	private String mTemplateName = ""; //$NON-NLS-1$

	/**
	 * -1 means nothing is hovered.
	 */
	private long mCurrentHoverPosition = -1;

	/**
	 * Saved into TimelineConfig and changed through setHeatmapAveragePerCore, which fires heat map
	 * mode listeners.
	 */
	private boolean averageHeatmapPerCore = true;

	/**
	 * Range is enforced only by the assert in setSlotWidth.
	 */
	private int slotWidth =DEFAULT_SLOT_WIDTH;


	/**
	 * No child panels exist after construction; the subclass must call createStandardPanels before
	 * the panel getters are usable.
	 */
	public BaseTimelineContent(Composite parent, String defaultDetailMode) {
		super(parent, SWT.DOUBLE_BUFFERED);
		mDetailAreaMode = defaultDetailMode;

		StreamlinePlugin.getInstance().getPreferenceStore().addPropertyChangeListener(this);
		addDisposeListener(this);

		// Zero spacing and fill defaults let the content wrapper occupy the whole composite.
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);
	}

	/**
	 * Synchronized on this so the notify methods never copy a list while it is being changed.
	 */
	public final synchronized void addAnnotationFilterListener(IAnnotationFilterListener listener) {
		mAnnotationFilterListeners.add(listener);
	}

	public final synchronized void addBookmarkListener(IBookmarkListener listener) {
		mBookmarkListeners.add(listener);
	}

	public final synchronized void addFocusChartListener(IFocusChartListener listener) {
		mFocusChartListeners.add(listener);
	}

	public final synchronized void addHeatMapFilterListener(IHeatMapFilterListener listener) {
		mHeatMapFilterListeners.add(listener);
	}

	/**
	 * The bottom panel can widen the handle area only if it implements IAutoResizableHandle;
	 * otherwise 0 extra is requested. The charts panel computes the width and then applies it, and
	 * its handle-area listeners (ruler, cross-section, divider) follow.
	 */
	public void autoresizeHandlePanels() {
		@NonNull
		Block bottomPanel = NullChecking.neverNull(getBottomPanel());
		// Let the bottom panel ask for extra handle width if it supports it
		int extraPreferredWidth = (bottomPanel instanceof IAutoResizableHandle)
				? ((IAutoResizableHandle) bottomPanel).getPreferredHandlePanelsWidth()
				: 0;
		int defaultHandleAreaWidth = getChartsPanel().getDefaultHandleAreaWidth(extraPreferredWidth);
		getChartsPanel().setHandleAreaWidth(defaultHandleAreaWidth);
	}

	/**
	 * Requires mContentWrapper to exist. It installs the cached or newly created block for the
	 * current mode, together with a fresh toolbar from the subclass.
	 */
	protected final void createBottomPanels() {
		ContentWrapper contentWrapper = getContentWrapper();
		@NonNull
		Block block = lookupOrCreateDetailAreaMode(getDetailAreaMode());
		contentWrapper.setBottomPanel(block);
		contentWrapper.setBottomToolbar(createBottomToolbar());
	}

	/**
	 * May return null; lookupOrCreateDetailAreaMode then substitutes a placeholder label.
	 */
	protected abstract Block createDetailArea(String name);

	protected DividerPanel createDividerPanel() {
		return new DividerPanel(this);
	}

	protected abstract BlockToolbar createBottomToolbar();

	/**
	 * Builds the wrapper with the given handle width and installs the bottom panels before layout
	 * data is set. It then wires the panels so horizontal scrolling and handle-width changes stay
	 * in step.
	 */
	protected void createStandardPanels(int handleWidth) {
		mContentWrapper = new ContentWrapper(this, handleWidth);
		createBottomPanels();

		GridDataFactory.fillDefaults().grab(true, true).applyTo(mContentWrapper);

		BlockRoot root = mContentWrapper.getRoot();

		// Either case of B toggles bookmark visibility from the keyboard.
		root.addKeyHandler(this::toggleBookmarks, 'B', 'b');

		// Attach individual components
		RulerPanel rulerPanel = mContentWrapper.getRulerPanel();
		CrossSectionHandlePanel csmPanel = mContentWrapper.getCrossSectionHandlePanel();
		ChartsPanel chartsPanel = mContentWrapper.getChartsPanel();

		DividerPanel divider = mContentWrapper.getDividerPanel();
		// The divider panel carries the horizontal scroll position (centerViewOn sets it and
		// createConfiguration saves it as the scroll position), so these three panels scroll
		// together.
		divider.addPositionListener(rulerPanel);
		divider.addPositionListener(csmPanel);
		divider.addPositionListener(chartsPanel);

		// A handle-area width change in the charts panel is pushed to the ruler, cross-section
		// panel and divider, so their left edges stay aligned.
		chartsPanel.addHandleAreaListener(rulerPanel);
		chartsPanel.addHandleAreaListener(csmPanel);
		chartsPanel.addHandleAreaListener(divider);

		// Keyboard focus starts on the charts panel.
		mContentWrapper.setFocus(chartsPanel);
		mContentWrapper.forceFocus();
	}

	/**
	 * Scrolls so the slot range is centred in the visible width, which is the ruler width minus
	 * the handle area. Example: slot width 6, slots 100..150 become pixels 600..900; with a ruler
	 * width of 800 and a handle width of 200 the view is 600, so pos = 600 + (300 - 600) / 2 =
	 * 450. A negative result is clamped to 0.
	 */
	public final void centerViewOn(long leftSlot, long rightSlot) {
		// first, compute new position
		RulerPanel rulerPanel = getRulerPanel();
		Rectangle bounds = rulerPanel.getBounds();
		leftSlot *= getSlotWidth();
		rightSlot *= getSlotWidth();
		long pos = leftSlot + ((rightSlot - leftSlot) - (bounds.width - getChartsPanel().getHandleAreaWidth())) / 2;
		if (pos < 0) {
			pos = 0;
		}
		// then use it
		getDividerPanel().setPosition(pos);
	}

	/**
	 * Clears the readout only when the cursor is not over a control that reports timeline
	 * positions, so moving between reporters does not blank it.
	 */
	public final void clearPositionReadoutIfNeeded() {
		if (!(Display.getCurrent().getCursorControl() instanceof ITimelinePositionReporter)) {
			updateCurrentPosition(-1);
		}
	}

	// The hover position, or -1 if none is set
	public final long getCurrentHoverPosition() {
		return mCurrentHoverPosition;
	}

	/**
	 * Scale is the zoom level's bps times the slot width. The scroll position comes from the
	 * divider panel, and the divider position from the wrapper.
	 */
	public TimelineConfig createConfiguration() {
		TimelineConfig config = new TimelineConfig();
		config.setHandleWidth(getHandleAreaWidth());
		ICaptureDataProvider cdp = getCaptureDataProvider();
		ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();
		config.setScale(zoomLevel.getBps() * getSlotWidth());
		config.setScrollPosition(getDividerPanel().getLastPosition());
		config.setDividerPosition(getDividerPosition());

		// Every cached "cam_" block is cast to CustomActivityMapScrollableWrapper, and its CAMs
		// panel state becomes one CAMConfig named by the mode key.
		@NonNull
		List<@NonNull CAMConfig> allCamConfigs = mDetailAreaMap.keySet().stream().filter(key -> key.startsWith("cam_")).map(key -> { //$NON-NLS-1$
			return new Pair<>(key, mDetailAreaMap.get(key));
		}).map(pair -> {
			return new Pair<>(pair.first, ((CustomActivityMapScrollableWrapper) pair.second));
		}).map(pair -> {
			return new Pair<>(pair.first, pair.second.getCAMsPanel());
		}).map(pair -> {
			return new CAMConfig(pair.first, pair.second.showAllCAMConnections(), pair.second.getDisabledTracks());
		}).collect(Collectors.toList());
		
		config.setCamConfigs(allCamConfigs);
		config.setShowBookmarks(showBookmarks());

		// Calipers and cross-section marker write their own state into the same config.
		cdp.getCalipers().save(config);
		cdp.getCrossSectionMarker().save(config);

		config.setDetailAreaMode(getDetailAreaMode());

		// Each charts panel child is cast to ChartHandlePanel, so chart configs are saved in
		// on-screen order.
		for (Block block : getChartsPanel().getChildren()) {
			((ChartHandlePanel) block).fillInChartConfig(config.addNewChartConfiguration());
		}

		config.setFocusSource(cdp.getFocusSource());

		config.setTemplate(mTemplateName);
		config.setHeatMapFilter(mHeatMapFilterRegex);
		config.setAnnotationFilter(mAnnotationFilterRegex);
		config.setHeatmapAveragePerCore(averageHeatmapPerCore);
		return config;
	}

	/**
	 * Starts from the data provider's default configuration, where empty is passed through, and
	 * keeps every chart except visual annotations.
	 */
	public final TemplateFile createDefaultTemplate(boolean empty) {
		ICaptureDataProvider cdp = getCaptureDataProvider();
		TimelineConfig config = cdp.getDefaultTimelineConfiguration(empty);
		TemplateFile template = new TemplateFile();
		for (ChartAndSeriesConfig configChart : config.getCharts()) {
			// do not save visual annotations
			if (configChart.getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
				template.addChart(configChart);
			}
		}

		return template;
	}

	/**
	 * Rebuilds chart configs from the live charts panel. Visual annotation charts are dropped, as
	 * in the default template.
	 */
	public final TemplateFile createTemplateFromCurrent() {
		TemplateFile template = new TemplateFile();
		List<ChartAndSeriesConfig> charts = template.getCharts();
		for (Block block : getChartsPanel().getChildren()) {
			ChartAndSeriesConfig config = new ChartAndSeriesConfig();
			((ChartHandlePanel) block).fillInChartConfig(config);
			// do not save visual annotations
			if (config.getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
				charts.add(config);
			}
		}

		// A path is attached only when a template name is set; the flag passed is true when the
		// name is not permitted by TemplatePath.
		if (!mTemplateName.isEmpty()) {
			template.setPath(new TemplatePath(mTemplateName, !TemplatePath.isNamePermitted(mTemplateName)));
		}
		return template;
	}

	public final String getAnnotationFilter() {
		return mAnnotationFilterRegex;
	}

	/**
	 * Returns null for a blank filter or one that fails to compile, so callers must treat null as
	 * no filter. The regex is passed through TextFilter before compiling.
	 */
	public final Pattern getAnnotationFilterPattern() {
		if (mAnnotationFilterRegex.trim().isEmpty()) {
			return null;
		}
		String regex = TextFilter.enableCaseInsensitivityIfNoDirectivesPresent(mAnnotationFilterRegex);
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException exception) {
			return null;
		}
	}

	public final BookmarkPopOver getBookmarkPopOver() {
		return mContentWrapper.getBookmarkPopOver();
	}

	/**
	 * Created once and reused. Its checked state starts from the current bookmark visibility, and
	 * running it calls toggleBookmarks.
	 */
	public final RunnableUIAction getBookmarkToggleAction() {
		if (mBookmarkToggleAction == null) {
			mBookmarkToggleAction = new RunnableUIAction(adjustTitleForHotKey(TimelineMessages.BOOKMARK_TOGGLE, 'b'),
					StreamlinePlugin.getImageDescriptor("Bookmarks.png"), this::toggleBookmarks); //$NON-NLS-1$
			mBookmarkToggleAction.setChecked(mBookmarksVisible);
		}

		return mBookmarkToggleAction;
	}

	/**
	 * Like the other wrapper getters, this fails until createStandardPanels has built
	 * mContentWrapper.
	 */
	public Block getBottomPanel() {
		return mContentWrapper.getBottomPanel();
	}

	public BlockToolbar getBottomToolbar() {
		return mContentWrapper.getBottomToolbar();
	}

	public abstract ICaptureDataProvider getCaptureDataProvider();

	public final @NonNull ChartsPanel getChartsPanel() {
		return mContentWrapper.getChartsPanel();
	}

	public final ScrollingBlock getChartsScroller() {
		return mContentWrapper.getChartsScroller();
	}

	public final ContentWrapper getContentWrapper() {
		return mContentWrapper;
	}

	public final CrossSectionHandlePanel getCrossSectionHandlePanel() {
		return mContentWrapper.getCrossSectionHandlePanel();
	}

	public final String getDetailAreaMode() {
		return mDetailAreaMode;
	}

	public final DividerPanel getDividerPanel() {
		return mContentWrapper.getDividerPanel();
	}

	public final int getDividerPosition() {
		return mContentWrapper.getDividerPosition();
	}

	public final int getHandleAreaWidth() {
		return getChartsPanel().getHandleAreaWidth();
	}

	public final String getHeatMapFilter() {
		return mHeatMapFilterRegex;
	}

	public final boolean isHeatmapAveragePerCore() {
		return averageHeatmapPerCore;
	}

	/**
	 * Same rules as getAnnotationFilterPattern: null for a blank filter or an invalid regex.
	 */
	public final Pattern getHeatMapFilterPattern() {
		if (mHeatMapFilterRegex.trim().isEmpty()) {
			return null;
		}
		String regex = TextFilter.enableCaseInsensitivityIfNoDirectivesPresent(mHeatMapFilterRegex);
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException exception) {
			return null;
		}
	}

	/**
	 * The readout is attached to the subclass's top toolbar on first call.
	 */
	protected final TimeReadout getPositionReadout() {
		if (mPositionReadout == null) {
			mPositionReadout = new TimeReadout(getTopToolbar(), false);
		}
		return mPositionReadout;
	}

	// Updates the position readout to the given slot number, or -1 to clear the
	// readout.
	public final void updateCurrentPosition(long slot) {
		// The readout needs the current zoom level and time unit to turn the slot into a time; -1
		// clears it.
		ICaptureDataProvider cdp = getCaptureDataProvider();
		mPositionReadout.update(slot, cdp.getScales().getZoomLevel(), cdp.getTimeUnit());
		mCurrentHoverPosition = slot;
	}

	public final RulerPanel getRulerPanel() {
		return mContentWrapper.getRulerPanel();
	}

	/**
	 * In every mode but "heat_inverted", a bottom panel that is a process selection block answers
	 * directly, and that answer may be empty. Otherwise the "heat" block is looked up, and created
	 * if it is missing. Its selection is returned only if non-empty, else null.
	 */
	public final @Nullable TIntSet getSelectedProcessAndThreadIds() {
		// Unless in inverted heat map mode, use the bottom panel's selection
		if (!"heat_inverted".contentEquals(getDetailAreaMode())) { //$NON-NLS-1$
			if (getBottomPanel() instanceof IProcessSelectionBlock) {
				IProcessSelectionBlock processPanel = (IProcessSelectionBlock) getBottomPanel();
				return processPanel.getSelectedUIDs();
			}
		}
		// Otherwise fall back to the heat map selection
		if (lookupOrCreateDetailAreaMode("heat") instanceof HeatMapWrapper) { //$NON-NLS-1$
			HeatMapWrapper wrapper = (HeatMapWrapper) lookupOrCreateDetailAreaMode("heat"); //$NON-NLS-1$
			TIntSet selectedIds = wrapper.getSelectedUIDs();
			if (!selectedIds.isEmpty()) {
				return selectedIds;
			}
		}
		return null;
	}

	/**
	 * The capture data filter is updated first. Then each cached detail block that can hold a
	 * selection is updated, skipping the source block that raised the change. Blocks created later
	 * pick up the selection in setDetailAreaMode.
	 */
	public void setProcessAndThreadSelectionFromUIDs(@Nullable IProcessSelectionBlock source, @NonNull TIntSet selection) {
		ICaptureDataProvider cdp= getCaptureDataProvider();
		if (cdp == null) {
			return;
		}
		// Update the capture data filter (always)
		cdp.setFilterThreads(selection);

		// Update the other detail panes, except for the source pane...
		for (Block entry : mDetailAreaMap.values()) {
			if (entry == source) {
				continue;
			}
			if (entry instanceof IProcessSelectionBlock) {
				IProcessSelectionBlock block = (IProcessSelectionBlock) entry;
				block.selectUIDs(selection, false);
			}
		}
	}

	public final String getTemplateName() {
		return mTemplateName;
	}

	public abstract CustomToolbar getTopToolbar();

	public final boolean isClusterMapAvailable() {
		ICaptureDataProvider cdp = getCaptureDataProvider();
		return cdp.showClusterMap();
	}

	public final boolean isCoreMapAvailable() {
		ICaptureDataProvider cdp = getCaptureDataProvider();
		return cdp.showCoreMap();
	}

	public final boolean isCustomActivityMapAvailable() {
		ICaptureDataProvider cdp = getCaptureDataProvider();
		return !cdp.getCAMDataProviders().isEmpty();
	}

	public static final boolean isSamplesHudAvailable() {
		return true;
	}

	/**
	 * Returns null for a mode that was never created, without creating it.
	 */
	public final Block lookupDetailArea(String mode) {
		return mDetailAreaMap.get(mode);
	}

	/**
	 * A placeholder label is cached too, so createDetailArea is not called again for that mode
	 * until refreshDetailArea removes it.
	 */
	public final Block lookupOrCreateDetailAreaMode(String mode) {
		Block block = mDetailAreaMap.get(mode);
		if (block == null) {
			block = createDetailArea(mode);
			if (block == null) {
				block = new BlockLabel("Not implemented yet", SWT.CENTER); //$NON-NLS-1$
			}
			mDetailAreaMap.put(mode, block);
		}
		return block;
	}

	/**
	 * Calling from a copied array lets a listener add or remove listeners during the callback
	 * without a ConcurrentModificationException, and without holding the lock.
	 */
	public final void notifyAnnotationFilterListeners() {
		IAnnotationFilterListener[] listeners;
		synchronized (this) {
			listeners = mAnnotationFilterListeners.toArray(new IAnnotationFilterListener[mAnnotationFilterListeners.size()]);
		}

		for (IAnnotationFilterListener listener : listeners) {
			listener.annotationFilterChanged();
		}
	}

	public final void notifyBookmarkListeners() {
		IBookmarkListener[] listeners;
		synchronized (this) {
			listeners = mBookmarkListeners.toArray(new IBookmarkListener[mBookmarkListeners.size()]);
		}

		for (IBookmarkListener listener : listeners) {
			listener.bookmarkChanged();
		}
	}

	public final void notifyFocusChartListeners() {
		IFocusChartListener[] listeners;
		synchronized (this) {
			listeners = mFocusChartListeners.toArray(new IFocusChartListener[mFocusChartListeners.size()]);
		}

		for (IFocusChartListener listener : listeners) {
			listener.focusChartChanged();
		}
	}

	public final void notifyHeatMapFilterListeners() {
		IHeatMapFilterListener[] listeners;
		synchronized (this) {
			listeners = mHeatMapFilterListeners.toArray(new IHeatMapFilterListener[mHeatMapFilterListeners.size()]);
		}

		for (IHeatMapFilterListener listener : listeners) {
			listener.heatMapFilterChanged();
		}
	}

	/**
	 * Mode changes reuse the heat map filter listener list but call heatMapModeChanged instead.
	 */
	public final void notifyHeatMapModeListeners() {
		IHeatMapFilterListener[] listeners;
		synchronized (this) {
			listeners = mHeatMapFilterListeners.toArray(new IHeatMapFilterListener[mHeatMapFilterListeners.size()]);
		}

		for (IHeatMapFilterListener listener : listeners) {
			listener.heatMapModeChanged();
		}
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		// Only the theme preference triggers a redraw; all other preference changes are ignored.
		if ("com.belbelio.streamline.theme_id".equals(event.getProperty())) { //$NON-NLS-1$
			SafeUpdate.redraw(this);
		}
	}

	/**
	 * Drops the cached block for the mode, then re-applies the current mode. If the dropped mode
	 * is the current one, a new block is created and swapped in; otherwise it is rebuilt on its
	 * next lookup.
	 */
	public final void refreshDetailArea(String mode) {
		mDetailAreaMap.remove(mode);
		setDetailAreaMode(mDetailAreaMode);
	}

	public final synchronized void removeAnnotationFilterListener(IAnnotationFilterListener listener) {
		mAnnotationFilterListeners.remove(listener);
	}

	public final synchronized void removeBookmarkListener(IBookmarkListener listener) {
		mBookmarkListeners.remove(listener);
	}

	public final synchronized void removeFocusChartListener(IFocusChartListener listener) {
		mFocusChartListeners.remove(listener);
	}

	public final synchronized void removeHeatMapFilterListener(IHeatMapFilterListener listener) {
		mHeatMapFilterListeners.remove(listener);
	}

	public void saveConfiguration(@NonNull File captureDir, boolean isLive) {
		// Skipped when the panels were never built or the capture directory is missing. Any
		// failure is reported through CommonPlugin.error instead of propagating.
		if (mContentWrapper != null && captureDir.exists()) {
			try {
				// Write the chart configuration file
				TimelineConfig config = createConfiguration();
				config.save(new File(captureDir, "chart_configuration.xml"), isLive); //$NON-NLS-1$
			} catch (Exception exception) {
				CommonPlugin.error(exception);
			}
		}
	}

	public final void setAnnotationFilter(String regex) {
		// Listeners fire only when the value actually changes.
		if (!mAnnotationFilterRegex.equals(regex)) {
			mAnnotationFilterRegex = regex;
			notifyAnnotationFilterListeners();
		}
	}

	public final void setBookmarkPopOver(BookmarkPopOver bookmarkPopOver) {
		mContentWrapper.setBookmarkPopOver(bookmarkPopOver);
	}

	public void setDetailAreaMode(String detailAreaMode) {
		// The selection must be read before the mode field changes, because
		// getSelectedProcessAndThreadIds depends on the current mode and bottom panel.
		TIntSet selection = getSelectedProcessAndThreadIds();
		this.mDetailAreaMode = detailAreaMode;
		Block current = getBottomPanel();
		Block replacement = lookupOrCreateDetailAreaMode(detailAreaMode);
		// The swap, layout and selection transfer happen only when a different block results. The
		// heat and CAM steps below run even when the block is unchanged.
		if (current != replacement) {
			mContentWrapper.setBottomPanel(replacement);
			replacement.getParent().layout();
			if (selection != null) {
				if (replacement instanceof IProcessSelectionBlock) {
					IProcessSelectionBlock processSelectionBlock = (IProcessSelectionBlock)replacement;
					processSelectionBlock.selectUIDs(selection, false);
				}
			}
		}
		
		// The four heat map modes all cast the block to HeatMapWrapper and pass the mode name to
		// its heat maps panel. The return skips the CAM step.
		switch(mDetailAreaMode) {
			case "heat" : //$NON-NLS-1$
			case "heat_inverted": //$NON-NLS-1$
			case "cluster": //$NON-NLS-1$
			case "core": //$NON-NLS-1$
				((HeatMapWrapper)replacement).getHeatMapsPanel().setMode(mDetailAreaMode);
				return;
			default:
				// do nothing
		}
		
		// CAM modes refresh job info on their panel each time they are selected.
		if (mDetailAreaMode.startsWith("cam_")) { //$NON-NLS-1$
			((CustomActivityMapScrollableWrapper)replacement).getCAMsPanel().updateJobInfo();
		}
	}

	public final void setDividerPosition(int dividerPosition) {
		// After layout, the value is clamped to the space below the chart scroller. Example: root
		// height 500, scroller y 40 and divider height 8 give a range of 452, so 600 becomes 452
		// and -5 becomes 0. -1 passes through unclamped, and the wrapper is updated only on
		// change. Before layout the value is stored as given.
		if (mContentWrapper.hasBeenLaidOut()) {
			if (dividerPosition != -1) {
				int range = mContentWrapper.getRoot().getHeight() - getChartsScroller().getY() - getDividerPanel().getHeight();
				if (dividerPosition > range) {
					dividerPosition = range;
				}
				if (dividerPosition < 0) {
					dividerPosition = 0;
				}
			}

			if (dividerPosition != getDividerPosition()) {
				mContentWrapper.setDividerPosition(dividerPosition);
			}
		} else {
			mContentWrapper.setDividerPosition(dividerPosition);
		}
	}

	public final void setHeatmapAveragePerCore(boolean average) {
		// Fires mode listeners, not filter listeners, and only on an actual change.
		if (averageHeatmapPerCore != average) {
			averageHeatmapPerCore = average;
			notifyHeatMapModeListeners();
		}
	}

	public final void setHeatMapFilter(String regex) {
		if (!mHeatMapFilterRegex.equals(regex)) {
			mHeatMapFilterRegex = regex;
			notifyHeatMapFilterListeners();
		}
	}

	public final void setShowBookmarks(boolean show) {
		// Listeners are notified only once the toggle action exists; before
		// getBookmarkToggleAction is first called only the flag changes.
		if (mBookmarksVisible != show) {
			mBookmarksVisible = show;

			if (mBookmarkToggleAction != null) {
				mBookmarkToggleAction.setChecked(mBookmarksVisible);
				notifyBookmarkListeners();
			}
		}
	}

	public final void setTemplateName(String name) {
		// Maps null to an empty string so mTemplateName keeps its @NonNull contract.
		mTemplateName = (name == null) ? "" : name; //$NON-NLS-1$
	}

	public final boolean showBookmarks() {
		return mBookmarksVisible;
	}

	public final void toggleBookmarks() {
		setShowBookmarks(!showBookmarks());
	}

	@Override
	public void widgetDisposed(DisposeEvent event) {
		// Undoes the registration made in the constructor.
		StreamlinePlugin.getInstance().getPreferenceStore().removePropertyChangeListener(this);
	}

	public abstract boolean isLiveStopping();

	/**
	 * Exports heat map data; does nothing by default.
	 */
	public void exportHeatMapData() {

	}

	/**
	 * Used by centerViewOn to convert slots to pixels and by createConfiguration to compute the
	 * saved scale.
	 */
	public final int getSlotWidth() {
		return slotWidth;
	}

	public final void setSlotWidth(int width) {
		// The range check runs only when assertions are enabled; otherwise any value is stored.
		assert(MIN_SLOT_WIDTH <= width && width <= MAX_SLOT_WIDTH);
		this.slotWidth = width;
	}
}
