package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.databrowser.CaptureControlView;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.live.CoreClusterDescription;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.ui.StreamlineUIConstants;
import com.belbelio.streamline.utility.ui.StreamlineUIUtils;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockScrollBar;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.ScrollingBlock;
import com.belbelio.utils.ListUtils;
import com.belbelio.utils.NullChecking;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Controller for a chart shown in the capture timeline. A chart contains any number of
 * {@link ChartPanel} sub-blocks arrayed vertically.
 */
public class ChartHandlePanel extends Block implements IBlockLayout {
	// All the magic numbers
	private static final int BEFORE_SERIES_TITLE_GAP = 4;

	public static final int CORE_BOX_H_MARGIN = 2;

	public static final int CORE_BOX_SIZE = 14;

	public static final int CORE_BOX_V_MARGIN = 4;

	public static final int DOT_SIZE = 8;

	public static final int H_MARGIN = 4;

	private static final int GRIP_SIZE = 8;

	public static final int V_MARGIN = 2;

	private static final int SERIES_TITLE_GAP = 2;

	private static void fillGradientBox(GC gc, int x, int y, int size, Color color) {
		gc.setBackground(color);
		gc.setForeground(Colors.darken(color, 25));
		gc.fillGradientRectangle(x, y, size, size, true);
	}

	private static @NonNull String makeNumericalLabel(IChartDataProvider.@NonNull IChartCoreInformationProvider provider, @NonNull ProcessingElementReference peReference) {
		// System-wide references are labelled with the VM UID only when there are several VMs.
		// Otherwise the label is empty.
		if (peReference.deviceType.isSystemWide())  {
			if (provider.hasMultipleVms()) {
				return Long.toString(peReference.vmUID);
			}

			return "";
		}
		@Nullable
		ProcessingElementTopology topology = provider.getTopology(peReference);
		// The OS ID from the topology is preferred. Without a topology, the raw device number is
		// used.
		if (topology != null) {
			return Integer.toString(topology.osID);
		}
		return Long.toString(peReference.deviceNumber);
	}

	private final @NonNull IChartDataProvider mChartProvider;

	private final @NonNull ChartsPanel mChartsPanel;

	private final int SERIES_TITLE_HEIGHT = FontInfo.get(StreamlineUIConstants.SERIES_TITLE_FONT).getHeight();

	private boolean mAutoScrollPending;

	private ChartConfigurationPanel mConfigurationPanel;

	private int mHeight;
	
	private int mSeriesDragDestinationIndex = -1;

	private boolean mTitleWasTruncated;

	private DragTracker mTracker;

	/**
	 * A set of counter source names that are being hovered over. Any series with counters that use one of these sources
	 * should be highlighted.
	 */
	private @NonNull Set<@NonNull String> mHighlightedSources = Collections.emptySet();

	private final @NonNull SharedLimitCalculator    limitCalculator;

	/**
	 * Creates a chart controller using an initial height from the chart, and using the given
	 * parent and data.
	 *
	 * @param parent parent panel
	 * @param chartProvider the data for this chart.
	 */
	public ChartHandlePanel(@NonNull ChartsPanel parent, @NonNull IChartDataProvider chartProvider) {
		mChartsPanel = parent;
		limitCalculator = new SharedLimitCalculator(getCaptureDataProvider());
		mChartProvider = chartProvider;
		final IChartDataProvider chart = getChart();
		// Initialize the height, but make sure it isn't too small
		mHeight = Math.max(chart.getHeight(), getMinimumHeight());
		setLayout(this);

		// A chart stored as open but with no disclosure is forced closed before its panels are
		// built.
		if (isOpen() && !hasDisclosure())  {
			chart.setOpen(false);// If there aren't any
			//disclosures the chart should be closed.
		}
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = chart.getCoreInformationProvider();
		@NonNull final
		ProcessingElementReference[] channels = coreInformationProvider.getChannelDescriptors();
		@Nullable
		final DeviceType deviceType = coreInformationProvider.getDeviceType();
		// In heat map mode there is one panel per series, each carrying the shared zoom factor,
		// instead of one per channel.
		if(chart.isHeatMapLineEnabled()) {
			int zoomFactor = calculateHeatmapZoomFactor();
			for(int i=0;i<chart.getSeries().size();i++){
				add(new ChartPanel(this, limitCalculator, null, "", i, chart.getSeries().get(i), zoomFactor), i);
			}

		} else {

			// There is one panel per channel only when the chart is open, has channels and has a
			// known device type. Otherwise there is a single panel.
			if (isOpen() && channels.length > 0 && deviceType != null) {
				// Create a panel for each channel
				for (int i = 0; i < channels.length; i++) {
					add(new ChartPanel(this, limitCalculator, channels[i], makeNumericalLabel(coreInformationProvider, channels[i]), coreInformationProvider.getCoreColourIndex(channels[i])), i);
				}
			} else {
				// If the chart is closed or we don't have multiple core provider data, make a single chart containing
				// system-level data
				int colour = selectClosedCoreColour(coreInformationProvider, channels);
				ChartPanel block = new ChartPanel(this, limitCalculator, null, "", colour);
				add(block);
			}
		}
	}

	private static int selectClosedCoreColour(
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider,
		@NonNull ProcessingElementReference @NonNull [] channels) {
		@Nullable
		DeviceType deviceType = coreInformationProvider.getDeviceType();
		boolean systemWide = deviceType == null || deviceType.isSystemWide();
		final int colour;
		// Several channels with a known device type give -2, system-wide or channel-less charts
		// give -1, and a single device channel uses its own colour index.
		if (channels.length > 1 && deviceType != null) {
			colour = -2;
		} else if (systemWide || channels.length == 0) {
			colour = -1;
		} else {
			colour = coreInformationProvider.getCoreColourIndex(channels[0]);
		}
		return colour;
	}

	/**
	 * Adds a series to this chart, optionally replacing the series configuration panel.
	 *
	 * @param series the new series data
	 * @param seriesConfig optional replacement panel; null to create a new one
	 */
	public void addSeries(@NonNull ISeriesDataProvider series, @Nullable SeriesConfigurationPanel seriesConfig) {
		int index = getChart().getSeries().indexOf(series);
		// A series that is not in this chart's list is ignored.
		if (index == -1) {
			return;
		}
		ChartConfigurationPanel configPanel = mConfigurationPanel;
		if (configPanel != null) {
			// A panel carried over from another chart is re-targeted and reused instead of
			// building a new one.
			if (seriesConfig != null) {
				seriesConfig.replaceSeries(configPanel, series);
				createSeriesConfigurationPanel(index, configPanel, seriesConfig);
			}
			else {
				if (series.getConfig().isExpandedSeries()) {
					WildcardSeriesConfigurationPanel wildCardSeriesPanel = configPanel.findWildCardSeriesPanel(series);
					if (wildCardSeriesPanel != null) {
						configPanel.createAndAddExpandedSeries(series, wildCardSeriesPanel);
					}
				} else {
					final SeriesConfigurationPanel toSeriesConfig = configPanel.createSeriesPanel(series);
					createSeriesConfigurationPanel(index, configPanel, toSeriesConfig);
				}
			}
		} else {
			// Without a configuration panel, seriesCountChanged(0) still clears the limit and
			// re-checks the height against the new minimum.
			seriesCountChanged(0);
		}
	}

	private void createSeriesConfigurationPanel(int index, ChartConfigurationPanel configPanel,
			final SeriesConfigurationPanel toSeriesConfig) {
		final int toSeriesConfigIndex = configPanel.getSeriesStartIndex() + index;
		configPanel.add(toSeriesConfig, toSeriesConfigIndex);
		// The chart grows by the new panel's preferred height at the current width.
		seriesCountChanged(toSeriesConfig.getPreferredSize(getWidth(), SWT.DEFAULT).y);
	}

	/**
	 * Adjusts the heights and sizes of placed widgets when the series expression is changed
	 */
	public final void adjustForSeriesExpressionChange() {
		adjustConfigurationControls();
		repaint();
	}

	/**
	 * Asks this chart to fill in the given configuration from the chart
	 *
	 * @param config          the configuration to fill in
	 */
	public final void fillInChartConfig(@NonNull ChartAndSeriesConfig config)
	{
		config.load(getChart());
	}

	/**
	 * Gets the data provider for this instance (more accurately for our parent)
	 * @return a {@link ICaptureDataProvider}
	 */
	public final ICaptureDataProvider getCaptureDataProvider() {
		return mChartsPanel.getCaptureDataProvider();
	}

	/**
	 * @return the data provider for this chart
	 */
	public @NonNull IChartDataProvider getChart() {
		return mChartProvider;
	}

	/**
	 * @return the top panel that contains this instance
	 */
	public final @NonNull ChartsPanel getChartsPanel() {
		return mChartsPanel;
	}

	/**
	 * @return this chart's open configuration panel, or null
	 */
	public final @Nullable ChartConfigurationPanel getConfigurationPanel() {
		return mConfigurationPanel;
	}

	/**
	 * @return our divider panel
	 */
	public final DividerPanel getDividerPanel() {
		return mChartsPanel.getBaseTimelineContent().getDividerPanel();
	}

	/**
	 * @return the common width to set aside in charts and event tracks for handles and labels (our
	 *         handle panel width)
	 */
	public final int getHandleAreaWidth() {
		return mChartsPanel.getHandleAreaWidth();
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.IBlockLayout#getMinimumSize */
	@Override
	public final Point getMinimumSize(Block target, int widthHint, int heightHint) {
		// Without a width hint, 200 is used as the minimum width.
		return new Point(widthHint == SWT.DEFAULT ? 200 : widthHint, getFixedHeight());
	}

	/**
	 * @return the divider position
	 */
	public final long getPosition() {
		return getDividerPanel().getPosition();
	}

	
	
	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.IBlockLayout#getPreferredSize */
	@Override
	public final Point getPreferredSize(Block target, int widthHint, int heightHint) {
		// Without a hint, the preferred width is the handle area plus one slot for each bin of the
		// last capture.
		return new Point(widthHint == SWT.DEFAULT ? getHandleAreaWidth() + getCaptureDataProvider().getLastBinCount() * mChartsPanel.getSlotWidth() : widthHint, getFixedHeight());
	}

	/**
	 * Computes our preferred width.
	 * 
	 * @return the preferred width
	 */
	public final int getPreferredWidth() {
		int width = FontInfo.get(StreamlineUIConstants.TITLE_FONT).getWidth(getTitle());
		IChartDataProvider chart = getChart();
		final FontInfo fontInfo = FontInfo.get(StreamlineUIConstants.SERIES_TITLE_FONT);
		
		for (ISeriesDataProvider series : chart.getSeries()) {
			String title = series.getName();
			// Each series line needs two dot widths plus its text.
			int seriesWidth = DOT_SIZE + DOT_SIZE + fontInfo.getWidth(title);
			if (width < seriesWidth) {
				width = seriesWidth;
			}						
		}
		
		if (isEditable()) {
			width += V_MARGIN + StreamlinePlugin.getImage(StreamlineImages.GEAR).getBounds().width + V_MARGIN;
		}
		// Add in the area reserved for the handle and add a margin
		return H_MARGIN + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + H_MARGIN + width + H_MARGIN + V_MARGIN + V_MARGIN + CORE_BOX_SIZE + V_MARGIN;
	}

	/**
	 * @return the display title for this chart
	 */
	public final @NonNull String getTitle() {
		return getChart().getTitle();
	}

	/**
	 * @return the current title format
	 */
	public final String getTitleFormat() {
		return getChart().getTitleFormat();
	}

	/**
	 * @return whether this chart can be edited by the user (can be deleted, moved, etc.)
	 */
	public final boolean isEditable() {
		return getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION;
	}

	/**
	 * @return whether the chart is open (individual core charts are shown)
	 */
	public final boolean isOpen() {
		return getChart().isOpen();
	}

	/* (non-Javadoc) @see
	 * com.belbelio.streamline.widget.lightweight.IBlockLayout#layout(com.belbelio.streamline.widget.lightweight.Block) */
	@Override
	public final void layout(Block target) {
		// Get number of charts
		int count = getChildCount();
		Point configSize = getConfigurationPanelSize();
		// The configuration panel is always the last child, because chart panels are inserted by
		// index ahead of it. So the first count children are chart panels.
		if (configSize.y != 0) {
			--count;
		}

		if (count > 0) {
			// Find out how much room we have to spread the charts across
			Rectangle bounds = getLocalBounds();
			int spaceForCharts = bounds.height - configSize.y;
			// Integer division leaves a remainder, which the loop below hands out one pixel at a
			// time to the first panels. For example, 100 pixels over 3 panels gives heights 34, 33
			// and 33.
			int height = spaceForCharts / count;
			int extra = spaceForCharts - height * count;
			int handleAreaWidth = getHandleAreaWidth();
			int left = bounds.x + handleAreaWidth;
			int width = bounds.width - handleAreaWidth;
			int y = bounds.y;

			for (int i = 0; i < count; ++i) {
				int actualHeight = height;
				if (extra > 0) {
					++actualHeight;
					--extra;
				}
				getChild(i).setBounds(left, y, width, actualHeight);
				y += actualHeight;
			}

			if (configSize.y != 0) {
				// The configuration panel is placed directly below the last chart panel, at its
				// preferred height.
				mConfigurationPanel.setBounds(left, y, width, configSize.y );
			}
		}
	}

	
	public final void moveSeries(@NonNull ISeriesDataProvider series, @NonNull ChartHandlePanel to, int toIndex) {
		IChartDataProvider fromChart = getChart();
		IChartDataProvider toChart = to.getChart();
		final int fromIndex = fromChart.getSeries().indexOf(series);

		if (to == this) {
			// Dropping a series back at its own index does nothing.
			if (fromIndex == toIndex) {
				return;
			}

			if (mConfigurationPanel != null) {
				final int seriesIndexStart = mConfigurationPanel.getSeriesStartIndex();
				// Configuration rows are offset by the series start index, so they are moved in
				// step with the data order below.
				mConfigurationPanel.move(seriesIndexStart + fromIndex, seriesIndexStart + toIndex);
				mConfigurationPanel.layout();
			}
			ListUtils.moveBefore(toChart.getSeries(), fromIndex, toIndex);
			getCaptureDataProvider().notifyChartsChanged();
			repaint();
		} else if (toChart.getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION && fromIndex > -1) {
			// For a move across charts, the series leaves the source list first. Its configuration
			// panel is detached so the destination can reuse it, and a copy of its config creates
			// the new series.
			fromChart.getSeries().remove(fromIndex);
			getCaptureDataProvider().notifyChartsChanged();
			final SeriesConfigurationPanel seriesConfig = removeSeries(series);
			SeriesConfig config = series.getConfig().clone();
			ISeriesDataProvider newSeries = toChart.createSeries(toIndex, config);
			to.addSeries(newSeries, seriesConfig);
		}
	}

	/**
	 * Removes this chart (possibly asking whether to)
	 */
	public final void removeChart() {
		// The dialog is skipped entirely when the preference says not to ask.
		boolean remove = ! StreamlinePreferences.showRemoveChartConfirmDialog();
		if (!remove) {
			MessageDialogWithToggle dialog = new MessageDialogWithToggle(getShell(), ChartMessages.REMOVE_CHART_TITLE,
				null, ChartMessages.REMOVE_CHART_QUESTION, MessageDialog.CONFIRM,
				new String[] { IDialogConstants.CANCEL_LABEL, ChartMessages.REMOVE_CHART_TITLE }, 1, ChartMessages.ALWAYS_REMOVE_WITHOUT_ASKING, false);
			int code = dialog.open();
			// Only return code 256 counts as confirmation. The "don't ask again" toggle is saved
			// only in that case.
			if (code == IDialogConstants.INTERNAL_ID)  {
				if (dialog.getToggleState()) {
					StreamlinePreferences.setShowRemoveChartConfirmDialog(false);
				}
				remove = true;
			}
		}

		if (remove) {
			// The block is detached from the UI before the chart is removed from the data
			// provider.
			removeFromParent();
			getCaptureDataProvider().removeChart(getChart());
		}
	}

	/**
	 * Removes a series
	 *
	 * @param series the series to remove
	 * @return the matching series configuration panel that is removed.
	 */
	public @Nullable SeriesConfigurationPanel removeSeries(@NonNull ISeriesDataProvider series) {
		if (mConfigurationPanel != null) {
			// Filter out matching series configuration panels and corresponding subclasses
			List<@NonNull Block> removed = mConfigurationPanel.removeMatching(b -> {
				if (b instanceof SeriesConfigurationPanel) {
					ISeriesDataProvider series2 = ((SeriesConfigurationPanel) b).getSeries();
					if (series2 != null && series2.equals(series)) {
						return true;
					}
				}
				return false;
			});

			// The height shrinks by each removed panel's height. If several panels match, only one
			// of them is returned for reuse.
			removed.forEach(b -> seriesCountChanged(- b.getHeight()));
			return (SeriesConfigurationPanel) removed.stream()
				.findAny()
				.orElse(null);
		} else {
			seriesCountChanged(0);
			return null;
		}
	}

	/**
	 * Clears the value limit, causing it to be recalculated next time around.
	 */
	public final void clearSharedLimit() {
		limitCalculator.clear();
	}

	/**
	 * Call this when the the number of series in this chart changes, where deltaH is the change in
	 * height that should be added to when a series is added or subtracted to a series config
	 * panel.
	 * @param delta Change in height to be added 
	 */
	public final void seriesCountChanged(int delta) {
		// clear the value limit
		limitCalculator.clear();

		// find out the current chart area height, irrespective of configuration panels
		int chartHeight = getFixedHeightWithoutConfiguration();
		// find out the current total configuration panel height
		int configHeight = getFixedHeight() - chartHeight;

		// adjust heights as specified
		configHeight += delta;
		// The configuration part cannot go negative when more height is removed than it had.
		if (configHeight < 0) {
			configHeight = 0;
		}

		// now set the adjusted height
		setFixedHeight(chartHeight + configHeight);

		adjustConfigurationControls();

		// repack the charts
		repack();
	}

	/**
	 * Sets the fixed height of this panel, including all sub-blocks and the configuration panel
	 *
	 * @param height the desired height
	 */
	public final void setFixedHeight(int height) {
		// Every height request is raised to the current minimum, which includes the configuration
		// panel.
		int min = getMinimumHeight();
		if (height < min) {
			height = min;
		}

		if (mHeight != height) {
			mHeight = height;
			repack();
			// Only the chart part of the height is stored in the chart, so it does not include the
			// configuration panel.
			getChart().setHeight(getFixedHeightWithoutConfiguration());
		}
	}

	public void setSeriesDragDestinationIndex(int seriesDragDestinationIndex) {
		mSeriesDragDestinationIndex = seriesDragDestinationIndex;
	}

	/**
	 * Sets the title format for this chart to the given new format.
	 *
	 * @param title the new title
	 */
	public final void setTitleFormat(String title) {
		getChart().setTitleFormat(title);
		repaint();
	}

	/**
	 * Toggle the configuration panel within this chart.
	 */
	public final void toggleConfigurationPanel() {
		@Nullable
		ChartConfigurationPanel currentConfigurationPanel = mConfigurationPanel;
		if (currentConfigurationPanel == null) {
			mConfigurationPanel = new ChartConfigurationPanel(this);
			add(mConfigurationPanel);
			// mConfigurationPanel is assigned first because getConfigurationPanelSize measures
			// that field.
			mHeight += getConfigurationPanelSize().y;
		} else {
			// The panel size must be measured before the panel is removed.
			mHeight -= getConfigurationPanelSize().y;
			remove(currentConfigurationPanel);
			mConfigurationPanel = null;
		}
		repack();

		// Make sure the divider goes far enough that the panel scrolls
		// far enough down that the whole control is visible
		if (mConfigurationPanel != null) {
			int height = getHeight();
			BaseTimelineContent content = getChartsPanel().getBaseTimelineContent();
			if (height > content.getChartsScroller().getHeight()) {
				content.setDividerPosition(height);
			}

			scrollIntoView();
		}
	}

	/**
	 * Opens all core/cluster charts in  heat map style.
	 */
	public final void openHeatMapLinesChart() {
		final IChartDataProvider chart = getChart();
		int chartSeriesCount = chart.getSeries().size();

		limitCalculator.clear();
		chart.setHeatMapLineEnabled(true);
		// Children are removed from the end so that the indices still to visit stay valid. Any
		// configuration panel is kept.
		for (int i = getChildCount() ; --i >= 0 ; )  {
			if (getChild(i) instanceof ChartPanel) {
				remove(i);
			}
		}

		final int zoomFactor = calculateHeatmapZoomFactor();
		for(int i=0;i<chartSeriesCount;i++){
			add(new ChartPanel(this, limitCalculator, null, "", i, chart.getSeries().get(i), zoomFactor), i);	
		}
		getRoot().layout();
		repack();
	}


	/**
	 * Toggles the disclosure state of this chart, which changes whether individual core charts are
	 * shown
	 */
	public final void toggleDisclosureState() {
		IChartDataProvider chart = getChart();
		// Disclosure has no effect in heat map mode.
		if(chart.isHeatMapLineEnabled()){
			return;
		}
		limitCalculator.clear();
		chart.setOpen(!isOpen());

		// Find number of children (excluding possible configuration panel)
		// Possibly open a box
		int originalCount = 0;
		// Chart panels are counted as they are removed, so the closing branch knows how many
		// panels shared the height.
		for (int i = getChildCount(); --i >= 0;) {
			if (getChild(i) instanceof ChartPanel) {
				originalCount++;
				remove(i);
			}
		}
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = chart.getCoreInformationProvider();
		@NonNull final ProcessingElementReference @NonNull [] channels = coreInformationProvider.getChannelDescriptors();
		@Nullable
		final DeviceType deviceType = coreInformationProvider.getDeviceType();
		if (isOpen() && channels.length > 0 && deviceType != null) {
			// The heights are read before the new panels are added, while mHeight still holds the
			// closed size.
			int chartHeight = getFixedHeightWithoutConfiguration();
			int configHeight = getFixedHeight() - chartHeight;
			// Create a panel for each channel
			for (int i = 0; i < channels.length; i++) {
				add(new ChartPanel(this, limitCalculator, channels[i], makeNumericalLabel(coreInformationProvider, channels[i]), coreInformationProvider.getCoreColourIndex(channels[i])), i);
			}
			// When opening, the per-chart height is repeated for each channel and the
			// configuration height is kept. For example, 120 over 4 channels becomes 480.
			setFixedHeight(chartHeight * channels.length + configHeight);
		} else {
			// If the chart is closed or we don't have multiple core provider data, make a single chart containing
			// system-level data
			int colour = selectClosedCoreColour(coreInformationProvider, channels);
			ChartPanel block = new ChartPanel(this, limitCalculator, null, "", colour);
			add(block, 0);
			if (originalCount > 1) {
				int chartHeight = getFixedHeightWithoutConfiguration();
				int configHeight = getFixedHeight() - chartHeight;
				// When closing, the combined height is divided back by the number of panels there
				// were. For example, 480 from 4 panels becomes 120. A single panel keeps its
				// height.
				setFixedHeight(chartHeight / originalCount + configHeight);
			}
		}

		// Force a repack and scroll into view
		repack();
		scrollIntoView();
	}

	/**
	 * @return the laid-out size of the configuration panel, or a (0, 0) point if there is none
	 */
	protected final Point getConfigurationPanelSize() {
		return mConfigurationPanel != null ? mConfigurationPanel.getPreferredSize(getBounds().width - getHandleAreaWidth(), SWT.DEFAULT) : new Point(0, 0);
	}

	/**
	 * @return the fixed height of this panel
	 */
	protected final int getFixedHeight() {
		return mHeight;
	}

	/**
	 * @param where a mouse position
	 * @return whether the position is over the gear button hit region
	 */
	protected final boolean isOverGearHitArea(Point where) {
		return isEditable() && getConfigHitArea().contains(where);
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.Block#mouseDown */
	@Override
	protected final void mouseDown(Point where, int button, int stateMask, int count) {
		if (button == 1) {
			if (count == 2) {
				// Double-click functionality 
				if (isOverHorizontalResizeGrip(where)) {
					getChartsPanel().getBaseTimelineContent().autoresizeHandlePanels();
				} else if (isOverVerticalResizeGrip(where)) {
					setFixedHeight(getMinimumHeight());
					if(getChart().isHeatMapLineEnabled()){
						updateHeatmapZoomingFactor();
					}
				}
			} else {
				// Single-click functionality
				adjustCursorAndToolTip(where);
				if (isOverDisclosure(where)) {
					mTracker = new DisclosureTracker();
				} else if (isOverGearHitArea(where)) {
					mTracker = new GearTracker();
				} else if (isOverVerticalResizeGrip(where)) {
					mTracker = new VerticalResizeTracker(where.y);
				} else if (isOverHorizontalResizeGrip(where)) {
					mTracker = new HorizontalResizeTracker(where.x);
				} else if (!isOverCoreBox(where)) {
					int i = getOverSeriesTitle(where);
					if (i != -1) {
						if (! getChart().getWildcardSeries().isEmpty()) {
							// Series can't be dragged out of a chart with wildcard series
							return;
						}
						mTracker = new SeriesMoveTracker(i);
					} else {
						mTracker = new MoveTracker(where);
					}
				}
			}
		} else if (button == 3 && count == 1) {
			// Context menu
			Menu menu = new Menu(getOwner());
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(ChartMessages.MOVE_CHART_TO_TOP);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public final void widgetSelected(SelectionEvent event) {
					ChartsPanel chartsPanel = getChartsPanel();
					// Moving before the first child puts this chart at the top. A null target,
					// used below, moves it to the end.
					chartsPanel.move(ChartHandlePanel.this, chartsPanel.getChild(0));
					chartsPanel.layout();
				}
			});
			item = new MenuItem(menu, SWT.PUSH);
			item.setText(ChartMessages.MOVE_CHART_TO_BOTTOM);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public final void widgetSelected(SelectionEvent event) {
					ChartsPanel chartsPanel = getChartsPanel();
					chartsPanel.move(ChartHandlePanel.this, null);
					chartsPanel.layout();
				}
			});
			if(getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {// Annotation charts can't be removed
				ContextMenu.createSeparator(menu);
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(ChartMessages.REMOVE_CHART_TITLE);
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public final void widgetSelected(SelectionEvent event) {
						removeChart();
					}
				});
			}
			showContextMenu(menu, where);
		}
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.Block#mouseDrag */
	@Override
	protected final void mouseDrag(Point where, int button, int stateMask) {
		if (mTracker != null) {
			setToolTip(null);
			mTracker.mouseDrag(where, stateMask);
		}
	}

	private final @Nullable ChartPanel getChartPanel(Point where) {
		if(getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
			for (int i = getChildCount(); --i >= 0; ) {
				Block child = getChild(i);
				// Core box positions follow the child indices, so this has to be a chart panel's
				// index.
				if(child instanceof ChartPanel && getCoreBox(i).contains(where)) {
					return (ChartPanel) child;
				}
			}
		}
		return null;
	}

	@Override
	protected void mouseExit() {
		CaptureControlView.getCounterDropTarget()
			.ifPresent(countersOutline -> countersOutline.setHighlightedSources(Collections.emptySet()));
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.Block#mouseMove */
	@Override
	protected final void mouseMove(Point where, int stateMask) {
		getChartsPanel().getBaseTimelineContent().setBookmarkPopOver(null);
		adjustCursorAndToolTip(where);
		CaptureControlView.getCounterDropTarget().ifPresent(countersOutline -> {
			int i = getOverSeriesTitle(where);
			@NonNull Set<@NonNull String> sources;
			if (i != -1) {
				sources = getChart().getSeries()
					.get(i)
					.getSources();
			} else {
				sources = getChart().getSeries()
					.stream()
					.flatMap(s -> s.getSources().stream())
					.collect(Collectors.toSet());
			}
			countersOutline.setHighlightedSources(sources);
		});
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.Block#mouseUp */
	@Override
	protected final void mouseUp(Point where, int button, int stateMask, int count) {
		if (mTracker != null) {
			mTracker.mouseUp(where, button, stateMask, count);
			mTracker = null;
		}
		adjustCursorAndToolTip(where);
	}

	/* (non-Javadoc) @see com.belbelio.streamline.widget.lightweight.Block#paintSelf */
	@Override
	protected final void paintSelf(GC gc) {
		drawBackground(gc);
		drawVerticalResizeGrip(gc);
		drawDisclosure(gc);
		drawTitle(gc);
		drawSeriesTitles(gc);
		drawCoreBoxes(gc);
		drawConfigButton(gc);
		if (mTracker instanceof MoveTracker) {
			((MoveTracker) mTracker).redraw();
		}
	}

	/**
	 * Adjusts the heights and sizes of placed widgets when the series expression is changed
	 */
	private final void adjustConfigurationControls() {
		// Close the chart if it can no longer be disclosed
		if (isOpen() && !hasDisclosure()) {
			// The chart is closed once it can no longer be disclosed. This rebuilds its panels.
			toggleDisclosureState();
		}
		@NonNull final IChartDataProvider chart = getChart();
		// The heat map rendering type switches between heat map lines and default panels,
		// depending on whether the chart can be shown as a heat map.
		if(chart.getRenderingType() == GraphRenderingType.HEATMAP)
		{
			if (ChartUtility.canBeRespresentedAsAHeatMapChart(chart))
			{
				openHeatMapLinesChart();
			}
			else
			{
				openDefaultChart();
			}
		}

		for (Block block : mChartsPanel.getChildren())
		{
			// The open configuration panel of every chart in the parent is refreshed, not only
			// this one's.
			ChartConfigurationPanel configPanel = ((ChartHandlePanel) block).mConfigurationPanel;
			if(configPanel != null)
			{
				configPanel.adjustForSeriesExpressionChange();
				configPanel.enableOrDisableHeatMapButton(ChartUtility.canBeRespresentedAsAHeatMapChart(((ChartHandlePanel) block).getChart()));
			}
		}
	}

	/**
	 * Adjusts the cursor depending on the mouse location, and possibly sets a new tool tip
	 *
	 * @param where location (in the local coordinate system)
	 */
	private final void adjustCursorAndToolTip(Point where) {
		String tooltip = null;
		int cursorID = 0;
		Cursor cursor = null;
		// Custom cursors and tool tips apply only inside the handle area. Elsewhere cursorID stays
		// 0 (SWT.CURSOR_ARROW).
		if (where.x < getLocalBounds().x + getHandleAreaWidth()) {
			if (isOverDisclosure(where)) {
				cursorID = SWT.CURSOR_HAND;
				tooltip = isOpen() ? ChartMessages.DISCLOSURE_CLOSED_TOOLTIP : ChartMessages.DISCLOSURE_OPEN_TOOLTIP;
			} else if (isOverGearHitArea(where)) {
				cursorID = SWT.CURSOR_HAND;
				tooltip = ChartMessages.CHART_CONFIGURATION_TOOLTIP;
			} else if (isOverVerticalResizeGrip(where)) {
				cursorID = SWT.CURSOR_SIZENS;
			} else if (isOverHorizontalResizeGrip(where)) {
				cursorID = SWT.CURSOR_SIZEWE;
			} else if (isOverCoreBox(where)) {
				if (!getChart().isHeatMapLineEnabled()) {
					tooltip = getToolTipForCoreBox(getOverCoreBox(where));
				} else { //Heatmap lines
					final ChartPanel chartPanel = getChartPanel(where);
					if (chartPanel != null) {
						tooltip = chartPanel.getSeriesDataprovider().getName();
					}
				}
			} else {
				int i = getOverSeriesFilter(where);
				if (i != -1) {
					tooltip = ChartMessages.SERIES_IS_FILTERED;
				} else {
					i = getOverSeriesTitle(where);
					if (i != -1) {
						ISeriesDataProvider series = getChart().getSeries().get(i);
						String warning = series.getWarning();
						if (warning != null) {
							tooltip = String.format(ChartMessages.SERIES_WARNING, warning);
						} else {
							tooltip = series.getDescription();
						}
					} else if (mTitleWasTruncated && isOverTitle(where)) {
						tooltip = getTitle();
					}
				}
				// Every remaining spot in the handle area shows the open hand, which signals the
				// chart can be dragged.
				cursor = StreamlinePlugin.getOpenHandCursor();
			}
		}

		// Fall back to a system cursor if no custom cursor was chosen
		if (cursor == null) {
			Display display = getDisplay();
			if (display != null) {
				cursor = display.getSystemCursor(cursorID);
			}
		}
		setCursor(cursor);

		// Set the tool tip
		setToolTip(tooltip);
	}

	/**
	 * Perform an auto-scroll step
	 *
	 * @param amount the number of pixels to scroll (negative or positive depending on direction)
	 */
	private final void autoScroll(int amount) {
		// The flag is cleared before the early returns, so a cancelled step does not block future
		// scheduling.
		mAutoScrollPending = false;
		ScrollingBlock scroller = getContainingScrollingBlock();
		if (scroller != null) {
			int y = fromDisplay(getDisplay().getCursorLocation()).y;
			//This check is necessary to prevent a scheduled autoscroll from firing after the 
			//event  that scheduled it.
			if(getScrollAmount(scroller, y) == 0){
				return;
			}
			BlockScrollBar scrollbar = scroller.getVerticalBar();
			if (scrollbar != null) {
				scrollbar.setValue(scrollbar.getValue() + amount);
				if (mTracker != null) {
					// The drag is replayed at the new scroll offset so the active tracker follows
					// the content. Only y is meaningful here, and the state mask is 0.
					mTracker.mouseDrag(new Point(0, y), 0);
				}
			}
		}
	}

	/**
	 * Draws the background of the left part of the panel
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawBackground(GC gc) {
		Rectangle bounds = getLocalBounds();
		Color color = getAdjustedBackgroundColor();
		gc.setBackground(color);
		gc.fillRectangle(bounds.x, bounds.y, getHandleAreaWidth(), bounds.height);

		// Pick darker foreground color
		int savedAA = gc.getAntialias();
		gc.setAntialias(SWT.OFF);
		int bottom = bounds.y + bounds.height - 1;
		gc.setForeground(Colors.getWidgetNormalShadow());

		// Draw bottom line
		Block[] children = mChartsPanel.getChildren();
		// The bottom separator is skipped for the last chart in the list.
		if (children.length > 0 && children[children.length - 1] != this) {
			gc.drawLine(bounds.x, bottom, bounds.x + bounds.width - 1, bottom);
		}

		// Draw right-side outer dividing line
		int x = bounds.x + getHandleAreaWidth() - 1;
		gc.drawLine(x, bounds.y, x, bottom);

		// Draw little grip
		Rectangle grip = getHorizontalResizeGripHitArea();
		// The grip line is drawn at the left edge of the horizontal resize hit area.
		x = grip.x;
		gc.setForeground(Colors.darken(color, 20));
		gc.drawLine(x, bounds.y, x, bottom);
		gc.setAntialias(savedAA);
	}

	/**
	 * Draws the gear configuration button
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawConfigButton(GC gc) {
		if (isEditable()) {
			Rectangle bounds = getConfigHitArea();
			Image configImage = StreamlinePlugin.getImage(StreamlineImages.GEAR);
			gc.drawImage(configImage, bounds.x, bounds.y);
		}
	}

	/**
	 * Draw the core color boxes for this chart.
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawCoreBoxes(GC gc) {
		if (getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
			int savedAA = gc.getAntialias();
			gc.setAntialias(SWT.OFF);
			for (int i = getChildCount(); --i >= 0;) {
				Block child = getChild(i);
				if(child instanceof ChartPanel){
					Rectangle bounds = getCoreBox(i);
					// The box is inset by one pixel on the left and shrunk by 2 in both directions
					// before the two outlines are drawn.
					bounds.x++;
					bounds.width -= 2;
					bounds.height -= 2;
					gc.setForeground(Colors.darken(getAdjustedBackgroundColor(), 20));
					gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
					gc.setForeground(Colors.darken(Colors.getWhite(), 5));
					gc.drawRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
					ChartPanel chartPanel = ((ChartPanel) child);
					Color color = chartPanel.getCoreColor();
					final int interiorBoxSize = bounds.width - 4;
					int x = bounds.x + 2;
					int y = bounds.y + 2;
					// With no core colour, the interior is split into four quadrants filled with
					// core colours 0 to 3.
					if (color == null) {
						int half = interiorBoxSize / 2;
						fillGradientBox(gc, x, y, half, Colors.getCoreColor(0));
						fillGradientBox(gc, x + half, y, half, Colors.getCoreColor(1));
						fillGradientBox(gc, x, y + half, half, Colors.getCoreColor(2));
						fillGradientBox(gc, x + half, y + half, half, Colors.getCoreColor(3));
					} else {
						fillGradientBox(gc, x, y, interiorBoxSize, color);
						@Nullable
						ProcessingElementReference channelDescriptor = chartPanel.getChannelDescriptor();
						if (channelDescriptor != null) {
							gc.setForeground(Colors.getBlack());
							gc.setFont(Fonts.getSmall());
							// The channel label is centred just below the box and is slightly
							// wider than the box.
							TextDrawing.drawString(gc, chartPanel.getChannelLabel(), bounds.x, bounds.y + bounds.height, bounds.width + 4, SWT.CENTER);
						}
					}
				}
			}
			gc.setAntialias(savedAA);
		}
	}

	/**
	 * Draw the disclosure triangle for this chart (if it has one)
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawDisclosure(GC gc) {
		if (hasDisclosure() && !getChart().isHeatMapLineEnabled()) {
			Rectangle bounds = getDisclosureHitArea();
			gc.drawImage(StreamlinePlugin.getImage(isOpen() ? StreamlineImages.DISCLOSURE_DOWN : StreamlineImages.DISCLOSURE_UP), bounds.x + H_MARGIN, bounds.y + V_MARGIN);
		}
	}

	/**
	 * Draws all series titles
	 *
	 * @param gc
	 *            the graphics context to use
	 */
	private final void drawSeriesTitles(GC gc) {
		final IChartDataProvider chart = getChart();
		final Rectangle bounds = getLocalBounds();
		final int x = bounds.x + H_MARGIN + DOT_SIZE + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width;
		final int width = getHandleAreaWidth() - (DOT_SIZE + DOT_SIZE + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + CORE_BOX_SIZE + H_MARGIN);
		final int initialY = bounds.y + BEFORE_SERIES_TITLE_GAP + StreamlineUIConstants.TITLE_HEIGHT;
		int y = initialY;
		
		gc.setFont(StreamlineUIConstants.SERIES_TITLE_FONT);
		gc.setForeground(Colors.getWidgetForeground());

		boolean isFiltered = getChartsPanel().isFilteringActive();
		for (int i = 0; i < chart.getSeries().size(); i++) {
			final ISeriesDataProvider series = chart.getSeries().get(i);
			// Series that share a source with the hovered counters get a yellow background behind
			// their title.
			if(!Collections.disjoint(series.getSources(), mHighlightedSources)) {
				gc.setBackground(Colors.lighten(Colors.getYellow(), 75));
				gc.fillRectangle(new Rectangle(x, y, width, SERIES_TITLE_HEIGHT));
			}
			
			final SeriesConfig config = series.getConfig();
			if (chart.isHeatMapLineEnabled()) {
                StreamlineTheme theme = StreamlinePreferences.getTheme();
                RGB heatMapColor = theme.getHeatMapColor(i);
                if (theme == StreamlineTheme.DARK) {
                    Color c1 = Colors.lighten(heatMapColor, 45);
                    gc.setBackground(c1);
                } else if (theme == StreamlineTheme.LIGHT) {
                    Color c1 = Colors.adjust(heatMapColor, 0f, 0f, 100f);
                    gc.setBackground(c1);
                }
            } else {
                gc.setBackground(Colors.create(config.getColor()));
            }
			
			// The dot is vertically centred within the title row.
			int dotTop = y + (SERIES_TITLE_HEIGHT - DOT_SIZE) / 2;
			gc.fillOval(x, dotTop, DOT_SIZE, DOT_SIZE);
			int savedAA = gc.getAntialias();
			gc.setAntialias(SWT.ON); //draws much nicer circles when AntiAlias is on
			gc.setForeground(Colors.getMarker());
			gc.drawOval(x, dotTop, DOT_SIZE, DOT_SIZE);
			gc.setAntialias(savedAA);

			if (isFiltered && series.isFilterable()) {
				Image image = StreamlinePlugin.getImage("Filtered.png");
				Rectangle imgBounds = image.getBounds();
				// The filter icon sits just left of the dot, in the gap after the disclosure area.
				gc.drawImage(image, x - (imgBounds.width + 1), y + (SERIES_TITLE_HEIGHT - imgBounds.height) / 2);
			}

			int xx = x + DOT_SIZE + H_MARGIN;
			int ww = width - (DOT_SIZE + H_MARGIN);
			if (series.getWarning() != null) {
				Image image;
				switch (series.getWarningSource()) {
				case DUMMY_COUNTER:
					image = StreamlinePlugin.getImage("WarningLow.png");
					break;
				case INVALID_COUNTER:
					image = StreamlinePlugin.getImage("WarningHigh.png");
					break;
				default:
					image = StreamlinePlugin.getImage("Warning.png");
					break;
				}

				Rectangle imgBounds = image.getBounds();
				int newImgWidth = imgBounds.width;
				int newImgHeight = imgBounds.height;
				// Warning images taller than a title row are scaled down with their aspect kept.
				// For example, a 16x16 image in a 12-pixel row becomes 12x12.
				if (newImgHeight > SERIES_TITLE_HEIGHT) {
					newImgWidth = newImgWidth * SERIES_TITLE_HEIGHT / newImgHeight;
					newImgHeight = SERIES_TITLE_HEIGHT;
				}
				gc.drawImage(image, 0, 0, imgBounds.width, imgBounds.height, xx, y, newImgWidth, newImgHeight);
				int space = newImgWidth + H_MARGIN;
				xx += space;
				ww -= space;
			}
			gc.setForeground(Colors.getWidgetForeground());
			TextDrawing.drawString(gc, series.getName(), xx, y, ww, SWT.LEFT);
			y += SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP;
		}
		
		if (mSeriesDragDestinationIndex != -1) {
			// The insertion marker sits one pixel above the row at the destination index. An index
			// equal to the series count draws it below the last title.
			final int lineY = initialY + mSeriesDragDestinationIndex * (SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP) - 1;
			gc.drawLine(x, lineY, x + width, lineY);
		}
	}

	/**
	 * Draws the chart title in the left part of the panel
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawTitle(GC gc) {
		Rectangle bounds = getLocalBounds();
		gc.setFont(StreamlineUIConstants.TITLE_FONT);
		gc.setForeground(Colors.getWidgetForeground());

		int disclosureArea = 2 * H_MARGIN + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width;
		Rectangle configHitArea = getConfigHitArea();
		int width = configHitArea.x - (bounds.x + disclosureArea + H_MARGIN);
		// A chart that cannot be edited has no gear, so its title can use the gear's space.
		if (!isEditable()) {
			width += configHitArea.width;
		}
		String title = getTitle();
		String trimmedTitle = TextDrawing.truncateString(gc, title, width, SWT.RIGHT);
		// This flag decides whether hovering the title shows it in full as a tool tip.
		mTitleWasTruncated = !title.equals(trimmedTitle);
		TextDrawing.drawString(gc, trimmedTitle, bounds.x + disclosureArea, bounds.y + V_MARGIN, SWT.LEFT);
	}

	/**
	 * Draws the vertical resize grip that allows the user to reset the height of the timeline 
	 * chart by dragging from the bottom of the header
	 *
	 * @param gc the graphics context to use
	 */
	private final void drawVerticalResizeGrip(GC gc) {
		if (getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
			int savedAA = gc.getAntialias();
			gc.setAntialias(SWT.OFF);
			// The grip is two dark lines at low alpha, each with a lighter line one pixel below.
			// Alpha is reset to opaque afterwards.
			gc.setAlpha(64);
			Rectangle bounds = getVerticalResizeGripHitArea();
			int y = bounds.y + 2;
			int left = bounds.x;
			int right = left + bounds.width - 1;
			gc.setForeground(Colors.getBlack());
			gc.drawLine(left, y, right, y);
			y += 2;
			gc.drawLine(left, y, right, y);
			gc.setAlpha(96);
			gc.setForeground(Colors.getWhite());
			--y;
			gc.drawLine(left, y, right, y);
			y += 2;
			gc.drawLine(left, y, right, y);
			gc.setAlpha(255);
			gc.setAntialias(savedAA);
		}
	}

	/**
	 * @return the background color to use given series highlighting
	 */
	private final Color getAdjustedBackgroundColor() {
		Color color = Colors.getWidgetBackground();
		// The handle is darkened while the chart itself is being dragged.
		if (mTracker instanceof MoveTracker) {
			color = Colors.darken(color, 10);
		}

		boolean isFiltered = getChartsPanel().isFilteringActive();
		if (isFiltered) {
			isFiltered = false;
			// The blue tint shows only when filtering is active and at least one series can be
			// filtered.
			for (ISeriesDataProvider series : getChart().getSeries()) {
				if (series.isFilterable()) {
					isFiltered = true;
					break;
				}
			}

			if (isFiltered) {
				color = Colors.blend(color, Colors.getBlue(), 5);
			}
		}
		return color;
	}

	/**
	 * @param peReference
	 *            the specified processing element reference
	 * @return the cluster/device name for the provided reference
	 */
	private final String getCluster(@NonNull ProcessingElementReference peReference) {
		// A channel without a name is shown as unknown.
		String clusterName = getChart().getCoreInformationProvider().getChannelName(peReference);
		if (clusterName == null) {
			clusterName = ChartMessages.UNKNOWN;
		}
		return clusterName;
	}

	/**
	 * @return the configuration button hit region
	 */
	private final Rectangle getConfigHitArea() {
		Rectangle bounds = getLocalBounds();
		Rectangle imgBounds = StreamlinePlugin.getImage(StreamlineImages.GEAR).getBounds();
		// The gear sits just left of the core box column.
		int left = bounds.x + getHandleAreaWidth() - (imgBounds.width + CORE_BOX_SIZE + H_MARGIN + V_MARGIN);
		return new Rectangle(left, bounds.y + 2 * V_MARGIN,
			imgBounds.width, imgBounds.height);
	}

	/**
	 * Get a core box rectangle
	 *
	 * @param index the core index
	 * @return the core box rectangle (in the local coordinate system)
	 */
	private final Rectangle getCoreBox(int index) {
		// Each core box is in the right-hand column, aligned to the top of the child at the same
		// index.
		int left = getLocalBounds().x + getHandleAreaWidth() - (V_MARGIN + CORE_BOX_SIZE);
		return new Rectangle(left, getChild(index).getBounds().y + CORE_BOX_V_MARGIN,
			CORE_BOX_SIZE, CORE_BOX_SIZE);
	}

	/**
	 * @return the bounds of the disclosure click hit region
	 */
	private final Rectangle getDisclosureHitArea() {
		Rectangle bounds = getLocalBounds();
		// The disclosure hit area is vertically centred in the title row and includes its margins.
		bounds.y += (StreamlineUIConstants.TITLE_HEIGHT - StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.height) / 2;
		bounds.width = StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + 2 * H_MARGIN;
		bounds.height = StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.height + 2 * V_MARGIN;
		return bounds;
	}

	/**
	 * @return our fixed height, without regard to any configuration panels
	 */
	private final int getFixedHeightWithoutConfiguration() {
		// The laid-out height of the configuration panel is used here, not its preferred size. It
		// has to be read while the panel is still a laid-out child.
		int height = mHeight;
		if (mConfigurationPanel != null) {
			height -= mConfigurationPanel.getBounds().height;
		}
		return height;
	}

	/**
	 * @return the bounds of the horizontal resize grip hit region (in local coordinates)
	 */
	private final Rectangle getHorizontalResizeGripHitArea() {
		Rectangle bounds = getLocalBounds();
		bounds.width = V_MARGIN + CORE_BOX_SIZE + V_MARGIN;
		bounds.x += getHandleAreaWidth() - bounds.width;
		return bounds;
	}

	/**
	 * @return the minimum height for this instance, taking the series configuration panel into account
	 */
	private final int getMinimumHeight() {
		final IChartDataProvider chart = getChart();
		int height;
		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION) {
			// This is just the title area
			height = StreamlineUIUtils.getAnnotationBlankImageHeight() + 2 * H_MARGIN;
		} else {
			// Account for title and series lines
			int count = Math.max(chart.getSeries().size(), 2);
			height = 2 * H_MARGIN + StreamlineUIConstants.TITLE_HEIGHT + BEFORE_SERIES_TITLE_GAP + (SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP) * count;

			// If the chart is open, multiply by number of channels anywhere from one upward
			if (isOpen() && !isHeatMapEnabled()) {
				// In normal mode, an open chart needs the title-and-series block once for each
				// channel. A channel count of 0 still counts as one.
				height *= Math.max(chart.getCoreInformationProvider().getChannelCount(), 1);
			}
		}

		// Add in configuration panel size
		return height + getConfigurationPanelSize().y;
	}

	/**
	 * @param where a position in the control
	 * @return the core descriptor for the point, or null if the point is not over a core descriptor
	 */
	private final @Nullable ProcessingElementReference getOverCoreBox(Point where) {
		ChartPanel chartPanel = getChartPanel(where);
		if (chartPanel != null) {
			return chartPanel.getChannelDescriptor();
		}
		return null;
	}

	/**
	 * @param where a position in the control
	 * @return the index path over which the position lies, or -1 if none
	 */
	private final int getOverSeriesFilter(Point where) {
		// Filter icons are only hit-tested while a process or thread selection exists.
		if (getChartsPanel().getBaseTimelineContent().getSelectedProcessAndThreadIds() != null) {
			final List<ISeriesDataProvider> series = getChart().getSeries();
			for (int i = series.size(); --i >= 0;) {
				if (series.get(i).isFilterable() && getSeriesFilterHitArea(i).contains(where)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @param where a position in the control
	 * @return the index path over which the position lies, or -1 if none
	 */
	private final int getOverSeriesTitle(Point where) {
		// The search runs from the last series down, so the highest matching index wins.
		for (int i = getChart().getSeries().size(); --i >= 0;) {
			if (getSeriesTitleHitArea(i).contains(where)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param scroller a scrolling block
	 * @param y a Y screen coordinate to test
	 * @return the amount to scroll in the specified direction if the coordinate is within some user-friendly distance
	 *         of the scroller edges, or zero if the position is not close to any edge
	 */
	private final int getScrollAmount(ScrollingBlock scroller, int y) {
		int amount = 0;
		if (scroller != null) {
			int top = scroller.toRootY(0);
			int bottom = top + scroller.getHeight() - 1;
			int pos = toRootY(y);
			// A 5-pixel band at each edge of the scroller triggers scrolling, in steps of 20
			// pixels.
			if (pos < top + 5) {
				amount = -20;
			} else if (pos > bottom - 5) {
				amount = 20;
			}
		}
		return amount;
	}

	/**
	 * Get the Series Index' filter region in the lightweight window system (in the local coordinate system).
	 *
	 * @param index
	 *            the index of the series
	 * @return the series filter hit region
	 */
	private final Rectangle getSeriesFilterHitArea(int index) {
		Rectangle bounds = getLocalBounds();
		int width = StreamlinePlugin.getImage("Filtered.png").getBounds().width;
		bounds.x += H_MARGIN + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width - (width + 1);
		bounds.y += BEFORE_SERIES_TITLE_GAP + StreamlineUIConstants.TITLE_HEIGHT;
		bounds.width = width + 2 * H_MARGIN;
		bounds.height = SERIES_TITLE_HEIGHT;
		bounds.y += (SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP) * index;
		return bounds;
	}
	
	/**
	 * Get the series title index before which a dropped series should be inserted.
	 * When dragging over this panel, the controlling {@link ChartsPanel} has already ensured
	 * that the Y position passed in lies withing range.
	 * 
	 * @param yThis the Y position in the local coordinate system
	 * @return the series title index before which the dropped series would be inserted (may be
	 *         beyond the last index)
	 */
	private final int getSeriesTitleDropIndex(int yThis) {
		final int seriesDelta = SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP;
		final int ySeriesTitles = yThis - (StreamlineUIConstants.TITLE_HEIGHT + BEFORE_SERIES_TITLE_GAP);
		// Adding half a row before dividing rounds to the nearest gap between titles. For example,
		// with a title height of 14 (a row of 16), an offset of 20 gives (20 + 8) / 16 = 1, so the
		// drop goes before the second series.
		final int index = (ySeriesTitles + seriesDelta / 2) / seriesDelta;
		// Clamped to 0..size, so a drop below the last title appends.
		return Math.min(getChart().getSeries().size(), Math.max(0, index));
	}

	/**
	 * Get the Series Index' title region in the lightweight window system (in the local coordinate system).
	 *
	 * @param index
	 *            the index of the series
	 * @return the series title hit region
	 */
	private final Rectangle getSeriesTitleHitArea(int index) {
		IChartDataProvider chart = getChart();
		ISeriesDataProvider series = chart.getSeries().get(index);
		Rectangle bounds = getLocalBounds();
		bounds.x += 2 * H_MARGIN + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width;
		bounds.y += BEFORE_SERIES_TITLE_GAP + StreamlineUIConstants.TITLE_HEIGHT;

		FontInfo fontInfo = FontInfo.get(StreamlineUIConstants.SERIES_TITLE_FONT);
		// The hit area starts three dots wide to cover the dot and its gap, and then adds the
		// clipped text width.
		bounds.width = 3 * DOT_SIZE;
		bounds.height = SERIES_TITLE_HEIGHT;
		int maxTextWidth = getHandleAreaWidth()
			- (2 * DOT_SIZE + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + 2 * H_MARGIN + CORE_BOX_SIZE + H_MARGIN);
		if (series.getWarning() != null) {
			Image image = StreamlinePlugin.getImage("Warning.png");
			Rectangle imgBounds = image.getBounds();
			int newImgWidth = imgBounds.width;
			int newImgHeight = imgBounds.height;
			if (newImgHeight > SERIES_TITLE_HEIGHT) {
				newImgWidth = newImgWidth * SERIES_TITLE_HEIGHT / newImgHeight;
			}
			int space = newImgWidth + H_MARGIN;
			bounds.width += space;
			maxTextWidth -= space;
		}
		int width = fontInfo.getWidth(series.getName());
		if (width > maxTextWidth) {
			width = maxTextWidth;
		}
		bounds.width += width;
		bounds.y += (SERIES_TITLE_HEIGHT + SERIES_TITLE_GAP) * index;
		return bounds;
	}

	/**
	 * Computes the core box tool tip for the provided core descriptor
	 *
	 * @param peReference
	 *            the descriptor or null
	 * @return the tool tip for the provided cpu
	 */
	private final String getToolTipForCoreBox(@Nullable ProcessingElementReference peReference) {
		final IChartDataProvider chart = getChart();
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = chart.getCoreInformationProvider();
		@Nullable
		final DeviceType deviceType = coreInformationProvider.getDeviceType();
		final boolean systemWide = deviceType == null || deviceType.isSystemWide();
		// Full per-element details are shown only for an open chart with a channel under the
		// mouse.
		if (peReference != null && isOpen()) {
			// Full display
			if(systemWide) {
				return CoreClusterDescription.generateVmTooltip(coreInformationProvider.getVmName(peReference), peReference);
			}
			return CoreClusterDescription.generateTooltip(coreInformationProvider.getVmName(peReference),
			                                              getCluster(peReference), peReference,
			                                              coreInformationProvider.getChannelName(peReference),
			                                              coreInformationProvider.getTopology(peReference),
			                                              coreInformationProvider.getRelativeCoreID(peReference));
		}

		// System-wide
		if (hasDisclosure()) {
			// Show appropriate sub-category--multi-cluster, multi-core, etc
			if (deviceType == null || systemWide) {
				if (coreInformationProvider.hasMultipleVms())
					return CoreClusterDescription.getMultiVMTooltip();
				else
					return CoreClusterDescription.getSystemWideTooltip();
			} else if (deviceType.isCPU()) {
				return CoreClusterDescription.getMultiCoreTooltip();
			} else { 
				return ClusterNameUtils.getPrettyNameForNonCpu(deviceType.getName());
			}
		}
		
		// If we have multiple core channels or there is a channel for a device, don't just have a generic
		// comment to avoid confusion. Otherwise go with the generic core information.
		@NonNull
		final
		ProcessingElementReference @NonNull [] channels = coreInformationProvider.getChannelDescriptors();
		// Detailed text is shown for channels that are not system-wide, or when there are several
		// VMs. A single non-system-wide channel gets its full details.
		if (channels.length > 0 && (!systemWide || coreInformationProvider.hasMultipleVms())) {
			if (deviceType == null || deviceType.isCPU() || deviceType.isSystemWide()) {
				// If we have only one in the system-wide, full information is expected. 
				if (channels.length == 1 && !systemWide) {
					return CoreClusterDescription.generateTooltip(coreInformationProvider.getVmName(channels[0]),
					                                              getCluster(channels[0]), channels[0],
					                                              coreInformationProvider.getChannelName(channels[0]),
					                                              coreInformationProvider.getTopology(channels[0]),
					                                              coreInformationProvider.getRelativeCoreID(channels[0]));
				}

			} else {
				return ClusterNameUtils.getPrettyNameForNonCpu(deviceType.getName());
			}
		}
		return CoreClusterDescription.getSystemWideTooltip();
	}

	/**
	 * @return the bounds of the vertical resize grip hit region (in local coordinates)
	 */
	private final Rectangle getVerticalResizeGripHitArea() {
		Rectangle bounds = getLocalBounds();
		// The vertical grip covers the middle third of the handle width, in the bottom GRIP_SIZE
		// pixels.
		bounds.width = getHandleAreaWidth() / 3;
		bounds.x += bounds.width;
		bounds.y += bounds.height - GRIP_SIZE;
		bounds.height = GRIP_SIZE;
		return bounds;
	}

	/**
	 * @return whether this chart should have a disclosure triangle and respond to a click in the
	 *         disclosure hit region
	 */
	private final boolean hasDisclosure() {
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = getChart().getCoreInformationProvider();
		// A disclosure needs a known device type and more than one channel.
		if (coreInformationProvider.getDeviceType() != null && coreInformationProvider.getChannelCount() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * @param where a position in the control
	 * @return whether the point is over a core box that can be selected
	 */
	private final boolean isOverCoreBox(Point where) {
		if (getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
			for (int i = getChildCount(); --i >= 0;) {
				Block child = getChild(i);
				if (child instanceof ChartPanel && getCoreBox(i).contains(where)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param where a mouse position
	 * @return whether the point is over the resize grip hit region
	 */
	private final boolean isOverHorizontalResizeGrip(Point where) {
		// Core boxes overlap the grip column and take precedence over it.
		return getHorizontalResizeGripHitArea().contains(where) && ! isOverCoreBox(where);
	}

	/**
	 * @param where a mouse position
	 * @return whether the position is over the title text
	 */
	private final boolean isOverTitle(Point where) {
		Rectangle bounds = getLocalBounds();
		bounds.x += 2 * H_MARGIN + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width;
		Rectangle configHitArea = getConfigHitArea();
		bounds.width = configHitArea.x - (bounds.x + H_MARGIN);
		if (!isEditable()) {
			bounds.width += configHitArea.width;
		}
		return bounds.contains(where);
	}

	/**
	 * @param where a mouse position
	 * @return whether the point is over the resize grip hit region
	 */
	private final boolean isOverVerticalResizeGrip(Point where) {
		if (getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION) {
			return getVerticalResizeGripHitArea().contains(where);
		}
		return false;
	}

	/**
	 * Packs the owning container (which will adjust a scrolled block to its new size) and then
	 * calls layout again at the divider panel level
	 */
	private final void repack() {
		getChartsPanel().pack();
		// The root block is laid out only if this panel is still attached to one.
		NullChecking.consumeIfNonNull(getRoot(), Block::layout);
	}

	/**
	 * @param where a mouse position
	 * @return whether the position is over the disclosure hit region
	 */
	final boolean isOverDisclosure(Point where) {
		if (hasDisclosure()) {
			return getDisclosureHitArea().contains(where);
		}
		return false;
	}

	/**
	 * Handles requested auto-scrolling
	 *
	 * @param y a Y mouse coordinate
	 */
	final void setupAutoScroll(int y) {
		// If there isn't already one pending, schedule it
		if (!mAutoScrollPending) {
			ScrollingBlock scroller = getContainingScrollingBlock();
			if (scroller != null) {
				int amount = getScrollAmount(scroller, y);
				if (amount != 0) {
					// Only one auto-scroll is queued at a time. It runs on the UI thread 150 ms
					// later, and autoScroll clears the flag so the next drag can queue another.
					mAutoScrollPending = true;
					int scroll = amount;
					Task.scheduleOnUIThread(() -> autoScroll(scroll), null, 150L, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * @return true if chart is in heatmap line mode
	 */
	public boolean isHeatMapEnabled() {
		return getChart().isHeatMapLineEnabled();
	}


	/**
	 * Opens all core/cluster charts in default style.
	 */
	public void openDefaultChart() {
		limitCalculator.clear();
		IChartDataProvider chart = getChart();
		chart.setHeatMapLineEnabled(false);
		for (int i = getChildCount(); --i >= 0; ) {
			if (getChild(i) instanceof ChartPanel) {
				remove(i);
			}
		}
		// Possibly open a box
		IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = chart.getCoreInformationProvider();
		@NonNull
		final ProcessingElementReference @NonNull [] channels = coreInformationProvider.getChannelDescriptors();
		if (isOpen() && channels.length > 0) {
			// Create a panel for each channel
			for (int i = 0; i < channels.length; i++) {
				add(new ChartPanel(this,
				                   limitCalculator,
				                   channels[i],
				                   makeNumericalLabel(coreInformationProvider, channels[i]),
				                   coreInformationProvider.getCoreColourIndex(channels[i])), i);
			}
		} else {
			// If the chart is closed or we don't have multiple core provider data, make a single chart containing
			// system-level data
			int colour = selectClosedCoreColour(coreInformationProvider, channels);
			ChartPanel block = new ChartPanel(this, limitCalculator, null, "", colour);
			add(block, 0);
		}

		// The current height is reapplied so the minimum for the new panel layout takes effect.
		setFixedHeight(mHeight);
		getRoot().layout();
		repack();
	}

	/**
	 * Recalculates the heatmap zoom factor and applies it to each chart panel.
	 */
	void updateHeatmapZoomingFactor() {
		int heatmapZoomFactor = calculateHeatmapZoomFactor();
		IChartDataProvider chart = getChart();
		// Annotation charts have no chart panels to update.
		if(chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION) {
			return;
		}
		for (int i = getChildCount(); --i >= 0; ) {
			final Block child = getChild(i);
			if (child instanceof ChartPanel) {
				((ChartPanel) child).setHeatmapZoomingFactor(heatmapZoomFactor);
			}
		}
	}

	/**
	 * Computes the height of each heatmap block and updates the panel height to fit it if necessary.
	 *
	 * @return the height per heatmap block
	 */
	private int calculateHeatmapZoomFactor()
	{
		final int totalHeight =  getFixedHeight();
		final int chartHeight = getFixedHeightWithoutConfiguration();
		final int configHeight = totalHeight - chartHeight;

		final int seriesCount = getChart().getSeries().size();
		final int channelCount = getChart().getCoreInformationProvider().getChannelCount();

		// With no series or no channels there is nothing to divide by, so a factor of 1 is
		// returned and the height is left untouched.
		if ((seriesCount < 1) || (channelCount < 1))
		{
			return 1;
		}

		final int BORDER_WIDTH = 1;
		final int heightRequiredForLinesBetweenSeries = BORDER_WIDTH * (seriesCount - 1);
		// One pixel separates each pair of series; this never goes negative, even for very small
		// charts.
		final int heightAvailableForSeriesContents = Math.max(chartHeight - heightRequiredForLinesBetweenSeries, 0);
		final int effectiveHeight = Math.max((heightAvailableForSeriesContents / seriesCount) - 1, 0);
		final int heightRequiredForSpacing = 2 * (channelCount - 1);

		// Block height is the space each series gets, minus the spacing rows, split over the
		// channels, then clamped to between ChartPanel.HEATMAPLINE_MIN_BLOCK_HEIGHT and 50. For
		// example, take a chart height of 200, 2 series and 4 channels. One border line leaves
		// 199, and 199 / 2 - 1 gives 98. Spacing is 2 * 3 = 6, so (98 - 6) / 4 = 23, assuming the
		// minimum is not larger.
		final int heightPerBlock = Math.min(Math.max((effectiveHeight - heightRequiredForSpacing) / channelCount, ChartPanel.HEATMAPLINE_MIN_BLOCK_HEIGHT), 50);

		//Update panel's height if necessary, height is determined by the items it contains
		final int minimumHeightRequired = (heightPerBlock * channelCount + heightRequiredForSpacing) * seriesCount + heightRequiredForLinesBetweenSeries + configHeight;
		// The panel only grows when the blocks do not fit. It only shrinks when blocks hit the 50
		// cap, so extra height is not left empty below them. With the numbers above, 200 against
		// (23 * 4 + 6) * 2 + 1 = 197 leaves the height as it is.
		if ((totalHeight < minimumHeightRequired) || ((heightPerBlock == 50) && (totalHeight > minimumHeightRequired)))
		{
			setFixedHeight(minimumHeightRequired);
		}

		return heightPerBlock;
	}

	public void setHighlightedSources(@NonNull Set<@NonNull String> sources) {
		mHighlightedSources = sources;
		repaint();
	}

	/**
	 * A tracker that allows the user to move a chart with the mouse.
	 */
	private class MoveTracker extends TimelineDragTracker implements PaintListener {
		private int   mPosition;
		private Shell mShell;
		private Point mStartPosition;
		private int   mStartY;

		/**
		 * Constructor; starts tracking a move.
		 *
		 * @param where starting position
		 */
		MoveTracker(Point where) {
			super(ChartHandlePanel.this);
			// Start positions are in display coordinates, because the floating shell is positioned
			// on screen.
			mStartY = toDisplay(where).y;
			mStartPosition      = toDisplay(0, 0);
			mPosition           = mStartPosition.y;
			getOwner().applyCursor(StreamlinePlugin.getClosedHandCursor());
			repaint();
			// This is a separate top-level shell that shows a translucent copy of the panel while
			// it is dragged. It is disposed in mouseUp.
			mShell = new Shell(getShell(), 537133064);
			mShell.setAlpha(192);
			mShell.addPaintListener(this);
			Rectangle bounds = getLocalBounds();
			mShell.setBounds(mStartPosition.x, mStartPosition.y, bounds.width, bounds.height);
			mShell.setCursor(StreamlinePlugin.getClosedHandCursor());
			mShell.setVisible(true);
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			getOwner().applyCursor(StreamlinePlugin.getClosedHandCursor());
			setupAutoScroll(where.y);
			Point whereDisplay = toDisplay(where);
			CaptureControlView.getCounterDropTarget()
				.ifPresent(outline -> outline.setDropHighlight(outline.getBounds().contains(outline.toControl(whereDisplay))));
			// The floating shell follows only vertical movement. Its x stays where the chart
			// started.
			mPosition = mStartPosition.y + whereDisplay.y - mStartY;
			mShell.setLocation(mStartPosition.x, mPosition);
			ChartsPanel chartsPanel = getChartsPanel();
			Point whereCharts = chartsPanel.fromDisplay(whereDisplay);
			for (Block child : chartsPanel.getChildren()) {
				Rectangle bounds = child.getBounds();
				// The chart is moved before the first chart whose vertical midpoint is below the
				// cursor. Past all midpoints, it moves to the end (null).
				if (whereCharts.y < bounds.y + bounds.height / 2) {
					if (chartsPanel.move(ChartHandlePanel.this, child)) {
						chartsPanel.layout();
					}
					return;
				}
			}
			if (chartsPanel.move(ChartHandlePanel.this, null)) {
				chartsPanel.layout();
			}
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			repaint();
			getOwner().applyCursor(null);
			mShell.dispose();
			CaptureControlView.getCounterDropTarget()
				.ifPresent(outline -> {
					outline.setDropHighlight(false);
					// Releasing a chart over the counters outline removes it, possibly after the
					// confirmation dialog.
					if (outline.getBounds().contains(outline.toControl(toDisplay(where)))) {
						removeChart();
					}
				});
		}

		@Override
		public final void paintControl(PaintEvent event) {
			// The event GC is wrapped so the whole panel can paint itself into the shell.
			// paintSelf calls redraw on the active move tracker each time it paints.
			GC gc = new GC(event.gc);
			paintAsRoot(gc);
		}

		final void redraw() {
			SafeUpdate.redraw(mShell);
		}
	}

	/**
	 * A drag tracker that manages moving a series to another position within this chart
	 * or to another chart.
	 */
	private class SeriesMoveTracker extends DragTracker {
		private final @NonNull Cursor cursor;
		private final @NonNull Image cursorImage;

		/** when non-null, the handle panel that should receive any dropped series */
		private @Nullable ChartHandlePanel destinationPanel;

		/**
		 * For the {@link #destinationPanel} chart, the index of the series within the chart's series list before which
		 * the dragged series will be dropped
		 */
		private int destinationIndex;

		private final @NonNull ISeriesDataProvider series;
		private final @NonNull Image               textImage;

		SeriesMoveTracker(int series) {
			// No source block is passed, unlike the other trackers that pass this panel.
			super(null);
			this.series = getChart().getSeries().get(series);
			Display display = getDisplay();
			final ImageData handImageData = StreamlinePlugin.getImage("ClosedHand.gif").getImageData();
			final int hotSpotX = handImageData.width / 2;
			final int hotsoptY = handImageData.height / 2;
			textImage = TextDrawing.createTextImage(NullChecking.neverNull(this.series.getName()), display);
			final ImageData textImageData = textImage.getImageData();
			ImageDescriptor cursorImageDescriptor = new CompositeImageDescriptor() {
				@Override
				protected void drawCompositeImage(int width, int height) {
					// The text is drawn offset by the hot spot, and the hand over it at the
					// origin, so the hand sits at the top-left of the label.
					drawImage(textImageData, hotSpotX, hotsoptY);
					drawImage(handImageData, 0, 0);
				}

				@Override
				protected Point getSize() {
					return new Point(textImageData.width + hotSpotX, textImageData.height + hotsoptY);
				}
			};
			cursorImage = NullChecking.neverNull(cursorImageDescriptor.createImage());
			// The cursor and both images belong to this tracker and are disposed only in mouseUp.
			cursor = new Cursor(display, cursorImage.getImageData(), hotSpotX, hotsoptY);
			getOwner().applyCursor(cursor);
			repaint();
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			getOwner().applyCursor(cursor);
			setupAutoScroll(where.y);
			Point whereDisplay = toDisplay(where);
			CaptureControlView.getCounterDropTarget().ifPresent(outline -> outline.setDropHighlight(outline.getBounds().contains(outline.toControl(whereDisplay))));
			// The previous marker is cleared on every move, so only the chart under the cursor
			// shows one.
			clearDestination();
			ChartsPanel chartsPanel = getChartsPanel();
			// The display point is converted into the charts panel's coordinates to find the chart
			// under the cursor.
			Point whereCharts = chartsPanel.fromDisplay(new Point(whereDisplay.x, whereDisplay.y));
			for (Block child : chartsPanel.getChildren()) {
				if (child instanceof ChartHandlePanel && child.getBounds().contains(whereCharts)) {
					ChartHandlePanel destinationPanel = (ChartHandlePanel) child;
					if (! destinationPanel.getChart().getWildcardSeries().isEmpty()) {
						// Series can't be dropped onto a chart with wildcard series
						return;
					}
					Point whereDestinationPanel = destinationPanel.fromDisplay(whereDisplay);
					// The index is computed in the destination panel's own coordinates.
					destinationIndex = destinationPanel.getSeriesTitleDropIndex(whereDestinationPanel.y);
					destinationPanel.setSeriesDragDestinationIndex(destinationIndex);
					destinationPanel.repaint();
					this.destinationPanel = destinationPanel;
					return;
				}
			}
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			ChartHandlePanel destinationPanel = this.destinationPanel;
			if (destinationPanel != null) {
				// The move happens before the marker is cleared. The destination index was fixed
				// during the last drag event.
				moveSeries(series, destinationPanel, destinationIndex);
			}
			clearDestination();
			repaint();
			getOwner().applyCursor(null);
			cursor.dispose();
			cursorImage.dispose();
			textImage.dispose();
			CaptureControlView.getCounterDropTarget()
				.ifPresent(outline -> {
					outline.setDropHighlight(false);
					// Dropping a series on the counters outline removes it from this chart, but
					// only for a live capture.
					if (outline.getBounds().contains(outline.toControl(toDisplay(where))) && getCaptureDataProvider().isLive()) {
						ChartHandlePanel.this.getChart().remove(series);
					}
				});
		}

		private void clearDestination() {
			ChartHandlePanel destinationPanel = this.destinationPanel;
			if (destinationPanel != null) {
				destinationPanel.setSeriesDragDestinationIndex(-1);
				destinationPanel.repaint();
			}
			this.destinationPanel = null;
		}
	}

	/**
	 * A tracker that allows the user to resize a chart horizontally
	 */
	private class HorizontalResizeTracker extends TimelineDragTracker {
		private int mStartWidth;
		private int mStartX;

		/**
		 * @param x starting X position
		 */
		HorizontalResizeTracker(int x) {
			super(ChartHandlePanel.this);
			mStartX      = x;
			mStartWidth = getHandleAreaWidth();
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			// The new width is the starting width plus the horizontal drag distance.
			getChartsPanel().setHandleAreaWidth(mStartWidth + where.x - mStartX);
		}
	}

	/**
	 * A tracker that investigates a gear hit when the drag ends
	 */
	private class GearTracker extends TimelineDragTracker {
		GearTracker() {
			super(ChartHandlePanel.this);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			if (isOverGearHitArea(where)) {
				toggleConfigurationPanel();
			}
			// The configuration panel toggles only if the button is released still over the gear.
			super.mouseUp(where, button, stateMask, count);
		}
	}

	/**
	 * A tracker that toggles the disclosure state when the drag ends
	 */
	private class DisclosureTracker extends TimelineDragTracker {
		DisclosureTracker() {
			super(ChartHandlePanel.this);
		}

		@Override
		public final void mouseUp(Point where, int button, int stateMask, int count) {
			// The chart is disclosed only if the button is released still over the triangle.
			if (isOverDisclosure(where)) {
				toggleDisclosureState();
			}
			super.mouseUp(where, button, stateMask, count);
		}
	}

	/**
	 * A tracker that changes the height of a chart as an extended drag is performed
	 */
	private class VerticalResizeTracker extends TimelineDragTracker {
		private int mStartHeight;
		private int mStartY;

		/**
		 * @param y starting Y position
		 */
		VerticalResizeTracker(int y) {
			super(ChartHandlePanel.this);
			mStartY      = y;
			mStartHeight = getFixedHeight();
		}

		@Override
		public final void mouseDrag(Point where, int stateMask) {
			super.mouseDrag(where, stateMask);
			int y = where.y;
			int amount = y - mStartY;

			// See whether we need to scroll
			boolean needScroll = false;
			ScrollingBlock scroller = getContainingScrollingBlock();
			if (scroller != null) {
				int top = scroller.toRootY(0);
				int bottom = top + scroller.getHeight() - 1;
				int pos = toRootY(y);
				// Once the mouse leaves the scroller, the resized edge is scrolled into view after
				// the height is applied.
				if (pos < top || pos > bottom) {
					needScroll = true;
					// The drag is clamped to at most 20 pixels beyond the scroller edge. For
					// example, with top 100 and the mouse at 50, delta is 30, so the resize acts
					// as if the mouse were at 80.
					if (pos < top - 20) {
						int delta = top - 20 - pos;
						y += delta;
						amount += delta;
					} else if (pos > bottom + 20) {
						int delta = pos - (bottom + 20);
						y -= delta;
						amount -= delta;
					}
				}
			}
			setFixedHeight(mStartHeight + amount);
			// Heat map blocks are resized to match the new height.
			if (getChart().isHeatMapLineEnabled()) {
				updateHeatmapZoomingFactor();
			}
			if (needScroll) {
				scrollIntoView(0, y, 1, 1);
			}
			setupAutoScroll(y);
		}
	}
}
