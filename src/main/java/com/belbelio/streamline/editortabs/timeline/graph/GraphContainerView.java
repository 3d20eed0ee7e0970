/*
 * Shows one counter chart on the timeline as stacked graph views: one aggregate graph, one graph
 * per cluster, or one graph per core. The generate methods rebuild mGraphViews and refresh the
 * chart's warning text. update turns chart data for the visible slot range into polygons for each
 * view and resizes the container when the graph height changes. The two disclose methods move
 * between levels with animations; flags record which animation is running, and animationComplete
 * commits the new disclosure state. An optional configuration view sits below the graphs, and its
 * height is added into every container height computed here.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.CoreAffinityColors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.CollectionControllerInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationView;
import com.belbelio.streamline.editortabs.timeline.graph.graphviews.GraphBarView;
import com.belbelio.streamline.editortabs.timeline.graph.graphviews.GraphFilledView;
import com.belbelio.streamline.editortabs.timeline.graph.graphviews.GraphView;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.CounterChart;
import com.belbelio.streamline.model.chart.CounterChartSource;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;

/**
 * Lays out a handle view on the left, handle-width wide. Graph views sit to its right, one
 * GRAPH_VIEW_GAP apart vertically, with the configuration view (if any) below the last graph.
 */
public class GraphContainerView extends ContainerView {
	/**
	 * Used both as the vertical spacing between stacked graph views and as the leftward shift of
	 * every graph view's x from the handle width.
	 */
	public final static double GRAPH_VIEW_GAP = 1;
	private final static double ALIGNMENT = 1;
	private final static ViColor BORDER_TOP_COLOR = new ViColor(71, 71, 71);
	private final static ViColor BG_COLOR_1 = new ViColor(0.09, 0.09, 0.09);
	private final static ViColor BG_COLOR_2 = new ViColor(0.15, 0.15, 0.15);
	/**
	 * Disclosure animation length is the larger of this and DISCLOSURE_PER_CHART_DURATION times
	 * the chart's core count (see disclosureDuration).
	 */
	private final static int DISCLOSURE_MIN_DURATION = 200;
	private final static int DISCLOSURE_PER_CHART_DURATION = 75;

	/**
	 * Owns the chart data shown here; it is disposed together with this container.
	 */
	private GraphModel mModel;
	/**
	 * Ordered top to bottom as generated; a view's index matches its stacking position once the
	 * graphs are disclosed.
	 */
	private ArrayList<GraphView> mGraphViews = new ArrayList<GraphView>();
	private GraphConfigurationView mConfigurationView;

	/**
	 * mConfigurationViewVisible is true only once the config view is fully shown. The Expanding
	 * and Collpasing flags mark an animation in progress; animationComplete turns them into the
	 * final visible state and clears them.
	 */
	private boolean mConfigurationViewVisible = false;
	private boolean mConfigurationViewExpanding = false;
	private boolean mConfigurationViewCollpasing = false;

	/**
	 * Height of each single graph view, shared by all of them. It is never set below
	 * mMinimumGraphHeight, which the constructor and updateFromModel raise to the handle view's
	 * minimum height.
	 */
	private double mGraphHeight = 59.0;
	private double mMinimumGraphHeight = 59.0;
	/**
	 * Set when an animated discloseAggregate or discloseClusterOrMulticore starts, and read by
	 * animationComplete, setFrame and draw.
	 */
	private boolean mAnimatingAggregateDisclosure = false;
	private boolean mAnimatingMulticoreDisclosure = false;
	/**
	 * setMulticoreIsDisclosed and setClustersDisclosed keep at most one of these two true; both
	 * false means the aggregate level.
	 */
	private boolean mMulticoreIsDisclosed = false;
	private boolean mClustersDisclosed = false;
	/**
	 * Chart offset copied into every graph view; getStartIndex and getEndIndex divide it by the
	 * zoom scale factor to shift the slot range.
	 */
	private int mAlignmentOffset = 0;
	/**
	 * Rebuilt by generateWarningMessage and pushed to each graph view; both stay null when the
	 * chart has no invalid expressions.
	 */
	private String mWarningMessage = null;
	private String mWarningTooltip = null;

	public GraphContainerView(TimelineScene scene, ScrollView2 parentView, ChartData chartData,
			CollectionControllerInterface controller) {
		super(scene, parentView, controller);
		mType = 1;
		// The model must hold the chart data before generateGraphs, because the generators and
		// update read it through getModel.
		mModel = new GraphModel();
		mModel.setChartData(chartData);
		// Graphs start at the aggregate level. They are built before the handle view below exists,
		// which is why the generators check mHandleView for null.
		generateGraphs(true);

		mHandleView = new GraphHandleView(this, new ViRect(0.0, 0.0, mScene.getHandleWidth(), getBounds().size.height), mScene, getModel().getTitle());
		// Both heights are raised together to the handle view's minimum. For example, a handle
		// minimum of 80 gives 80 for both, while 40 leaves 59.
		mGraphHeight = mMinimumGraphHeight = Math.max(mMinimumGraphHeight, ((GraphHandleView) mHandleView).getMinHeight());
		// Only non-soloable charts get a configuration view. It starts with zero height at the
		// bottom of the bounds, right of the handle, so getConfigurationViewHeight returns 0 until
		// showConfigUI expands it.
		if (!getModel().isSoloable()) {
			ViRect frame = new ViRect();

			frame.point.x = mScene.getHandleWidth();
			frame.point.y = ViRect.bottom(getBounds());
			frame.size.width = getBounds().size.width - mScene.getHandleWidth();
			frame.size.height = 0.0;

			mConfigurationView = new GraphConfigurationView(this, frame, this, mScene);
		}

	}

	@Override
	public void dispose() {
		mModel.dispose();
		super.dispose();
	}

	/**
	 * Clears the current views, then builds either the single aggregate graph or one graph per
	 * core, and applies polygons without animation. Cluster-level graphs are not built on this
	 * path.
	 */
	private void generateGraphs(boolean aggregateCores) {
		removeAllGraphViews();
		if (aggregateCores) {
			generateAggregateGraph();
			update(false);
		} else {
			generateCoreGraphs();
			update(false);
		}
	}

	/**
	 * Picks the coreId passed to GraphPolygon and the graph colour. With one core in the model and
	 * one CPU core, it uses core 0 and core 0's colour. With one model core but several CPU cores,
	 * or several CPU cores and zero model cores, it uses -2 and mid grey. Every other case keeps
	 * -1 with a null colour. Nothing is added when the model has no chart data.
	 */
	private void generateAggregateGraph() { // A single graph combining all cores
		boolean offsetHasBeenSet = false;

		ChartData chartData = getModel().getChartData();
		if (chartData != null) {
			int coreId = -1;

			ChartType chartType = chartData.getChart().getType();
			// The flag is local and starts false, so the chart's offset is applied on every call.
			if (!offsetHasBeenSet) {
				this.setAlignmentOffset(chartData.getChart().getOffset());
				offsetHasBeenSet = true;
			}
			generateWarningMessage();
			ViColor idColor = null;
			if (getModel().getCoreCount() == 1) {
				if (mScene.getTimelineModelController().getCPUCoreCount() == 1) {
					coreId = 0;
					idColor = CoreAffinityColors.getCoreColor(0);
				} else {
					coreId = -2;
					idColor = ViColor.midGrayColor();
				}
			} else if (mScene.getTimelineModelController().getCPUCoreCount() > 1 && getModel().getCoreCount() == 0) {
				coreId = -2;
				idColor = ViColor.midGrayColor();
			}
			GraphView graphView;
			if (chartType == ChartType.BAR)
				graphView = new GraphBarView(mScene, this, chartType, idColor, 0);
			else
				graphView = new GraphFilledView(mScene, this, chartType, idColor, 0);
			graphView.setCoreId(coreId);
			graphView.setClusterId(coreId);
			graphView.setOffset(getAlignmentOffset());
			graphView.setWarningMessage(mWarningMessage);
			graphView.setWarningTooltip(mWarningTooltip);
			// The graph fills the width right of the handle and starts one gap left of it, at y 0.
			graphView.setFrame(new ViRect(mScene.getHandleWidth() - GRAPH_VIEW_GAP, 0.0, getBounds().size.width - mScene.getHandleWidth(),
					mGraphHeight));

			mGraphViews.add(graphView);

			if (mHandleView != null)
				mHandleView.setZOrder(0);
		}
	}

	/**
	 * One graph per cluster name, coloured by the cluster's index. coreId stays -1 so each polygon
	 * covers the whole named cluster. Views are stacked downward only when clusters are already
	 * disclosed; otherwise they all sit at y 0 until discloseClusterOrMulticore lays them out.
	 */
	private void generateClusterGraphs() { // When there are more than 1 cluster generate a graph for each cluster
		boolean offsetHasBeenSet = false;
		ChartData chartData = getModel().getChartData();
		int i = 0;
		double y = 0.0;
		if (chartData != null) {
			generateWarningMessage();
			for (String cluster : mScene.getTimelineModelController().getAnalysis().getClusterNames()) {
				ChartType chartType = chartData.getChart().getType();
				if (!offsetHasBeenSet) {
					this.setAlignmentOffset(chartData.getChart().getOffset());
					offsetHasBeenSet = true;
				}
				GraphView graphView;
				if (chartType == ChartType.BAR)
					graphView = new GraphBarView(mScene, this, chartType, CoreAffinityColors.getClusterColor(i), 0);
				else
					graphView = new GraphFilledView(mScene, this, chartType, CoreAffinityColors.getClusterColor(i), 0);
				graphView.setCoreId(-1);
				graphView.setClusterId(-1);
				graphView.setCluster(cluster);
				// The cluster index replaces the -1 set two lines above; the index follows the
				// order of getClusterNames.
				graphView.setClusterId(i);
				graphView.setOffset(getAlignmentOffset());
				graphView.setWarningMessage(mWarningMessage);
				graphView.setWarningTooltip(mWarningTooltip);
				graphView.setFrame(new ViRect(mScene.getHandleWidth() - GRAPH_VIEW_GAP, y, getBounds().size.width - mScene.getHandleWidth(),
						mGraphHeight));
				mGraphViews.add(graphView);
				i++;
				if(mClustersDisclosed)
					y += mGraphHeight + GRAPH_VIEW_GAP;
			}
			if (mHandleView != null)
				mHandleView.setZOrder(0);
		}
	}

	/**
	 * Walks every cluster and each core listed for it, giving each core its own graph tagged with
	 * its cluster name and cluster id. Frames move down only when the core level is already
	 * disclosed; otherwise they overlap at y 0 until the caller positions them.
	 */
	private void generateCoreGraphs() { // Generate a graph for each core of every cluster
		double y = 0.0;
		boolean offsetHasBeenSet = false;
		ChartData chartData = getModel().getChartData();
		if (chartData != null) {
			generateWarningMessage();
			for (String clusterName : mScene.getTimelineModelController().getAnalysis().getClusterNames()) {
				for (int i = 0; i < mScene.getTimelineModelController().getAnalysis().getCores(clusterName).size(); i++) {
					ChartType chartType = chartData.getChart().getType();
					// Every graph in this container shares the chart's single offset, so it is
					// applied once before the first view is created.
					if (!offsetHasBeenSet) { // all offsets should be the same!
						this.setAlignmentOffset(chartData.getChart().getOffset());
						offsetHasBeenSet = true;
					}
					int coreId = mScene.getTimelineModelController().getAnalysis().getCores(clusterName).get(i);
					GraphView graphView;
					if (chartType == ChartType.BAR)
						graphView = new GraphBarView(mScene, this, chartType, CoreAffinityColors.getCoreColor(coreId), coreId);
					else
						graphView = new GraphFilledView(mScene, this, chartType, CoreAffinityColors.getCoreColor(coreId), coreId);
					graphView.setCluster(clusterName);
					graphView.setClusterId(mScene.getTimelineModelController().getAnalysis().getClusterID(coreId));
					graphView.setClusterId(mScene.getTimelineModelController().getAnalysis().getClusterID(coreId));
					graphView.setOffset(getAlignmentOffset());
					graphView.setWarningMessage(mWarningMessage);
					graphView.setWarningTooltip(mWarningTooltip);
					graphView.setFrame(new ViRect(mScene.getHandleWidth() - GRAPH_VIEW_GAP, y, getBounds().size.width
							- mScene.getHandleWidth(), mGraphHeight));
					mGraphViews.add(graphView);
					coreId++;
					if(isMulticoreIsDisclosed() == true)
						y += mGraphHeight + GRAPH_VIEW_GAP;
				}
			}
			if (mHandleView != null)
				mHandleView.setZOrder(0);
		}
	}
	
	/**
	 * Iterates from the end so that removing by index never shifts entries still to be visited.
	 * Each view is detached as a subview as well as dropped from the list.
	 */
	private void removeAllGraphViews() {
		for (int i = mGraphViews.size() - 1; i >= 0; i--) {
			GraphView graphView = mGraphViews.get(i);

			removeSubview(graphView);
			mGraphViews.remove(i);
		}
	}

	/**
	 * Rebuilds the warning text from scratch. Any earlier WarningItem is first removed from the
	 * analysis, so repeated calls never leave duplicate entries.
	 */
	private void generateWarningMessage() {
		mWarningMessage = null;
		mWarningTooltip = null;

		if (mWarningItem != null) {
			mScene.getTimelineModelController().getAnalysis().getWarnings().removeWarningItem(mWarningItem);
			mWarningItem = null;
		}

		// Only non-soloable charts are checked. They are treated as CounterChart, and each source
		// with an expression is validated by the analysis's chart list.
		if (!getModel().isSoloable() && getModel().getChartData() != null) {
			CounterChart cc = (CounterChart) getModel().getChartData().getChart();
			// Sources are walked from last to first. For example, invalid sources A then B give
			// the tooltip "[B] : ..." followed by a blank line and "[A] : ...", while the message
			// stays the single localized text.
			for (int i = cc.getSources().size() - 1; i >= 0; i--) {
				CounterChartSource source = (CounterChartSource) cc.getSources().get(i);
				if (source.getExpression() != null) {
					String warning = mScene.getTimelineModelController().getAnalysis().getCharts().isExpressionValid(source.getExpression());
					if (warning != null) {
						warning = new StringBuilder("[").append(source.getName()).append("] : ").append(warning).toString();
						if (mWarningMessage == null)
							mWarningMessage = GraphContainerView_LS.WARNING_MESSAGE;

						if (mWarningTooltip == null)
							mWarningTooltip = warning;
						else
							mWarningTooltip = new StringBuilder(mWarningTooltip).append("\n\n").append(warning).toString();
					}
				}
			}
		}

		// Both strings are set together, so this registers one low-severity warning item for the
		// whole chart and refreshes the warnings display.
		if (mWarningTooltip != null && mWarningMessage != null) {
			mWarningItem = new WarningItem(Warnings.WarningType.INCOMPATIBLE_CHART, Warnings.WarningSeverity.LOW, getModel().getTitle(),
					mWarningTooltip);
			mScene.getTimelineModelController().getAnalysis().getWarnings().addWarningItem(mWarningItem);
			mScene.updateWarningsUI();
		}
	}

	@Override
	public void update(boolean animated) {
		int start;
		int end;
		GraphPolygon polygon;
		double newHeight = 0;
		for (GraphView graphView : mGraphViews) {
			start = getStartIndex(graphView.getOffset());
			end = getEndIndex(graphView.getOffset(), start);
			graphView.updateScrollPosition();
			polygon = new GraphPolygon(getModel().getChartData(), Math.max(0, start - 1), end, graphView.getCoreId(), graphView.getCluster(),
					mScene.getSlotWidth());
			if (start > -1 && end > start) {
				if (!animated) {
					graphView.setVertices(polygon.getVertices());
					graphView.setPlateau(polygon.getPlateau());
					graphView.setPlateauLower(polygon.getPlateauLower());
					graphView.setScalePlateau(polygon.getScalePlateau());
				} else if (isValid()) {
					graphView.animator().setVertices(polygon.getVertices());
					graphView.animator().setPlateau(polygon.getPlateau());
					graphView.animator().setPlateauLower(polygon.getPlateauLower());
					graphView.animator().setScalePlateau(polygon.getScalePlateau());
				}
			}
			// Only views whose height differs from mGraphHeight are resized. newHeight sums those
			// views' heights plus one gap each, and the container is resized only when that sum is
			// positive.
			if (graphView.getFrame().size.height != mGraphHeight) {
				ViRect frame = graphView.getFrame().clone();
				frame.size.height = mGraphHeight;
				if (animated) {
					graphView.animator().setFrame(frame);
				} else {
					graphView.setFrame(frame);
				}

				newHeight += frame.size.height + GRAPH_VIEW_GAP;
			}
			// Source colours are applied even when the range was empty and the vertices were left
			// unchanged.
			graphView.setSourceColors(polygon.getSourceColors());
		}
		updateCSMContents();
		updateCSM();
		if (newHeight > 0) {
			ViRect frame = getFrame().clone();
			frame.size.height = newHeight + getConfigurationViewHeight();
			if (animated) {
				animator().setFrame(frame);
			} else {
				setFrame(frame);
			}
			// Passing -1 here, as elsewhere in this file, makes the collection controller
			// reposition the containers after this one changed height.
			mScene.getContainerCollectionController().setContainerPositions(-1, animated);
		}
	}

	@Override
	public double updateCSMContents() {
		double maxWidth = 0;
		for (GraphView graphView : mGraphViews) {
			maxWidth = Math.max(maxWidth, graphView.getCSMValuesView().updateContents());
		}
		return maxWidth;
	}

	@Override
	public void updateCSM() {
		for (GraphView graphView : mGraphViews) {
			graphView.updateCSM();
		}
	}

	@Override
	public void animationComplete() {
		if (mAnimatingAggregateDisclosure) {
			setMulticoreIsDisclosed(false);
			setClustersDisclosed(false);
			generateGraphs(true);
			updateCSMContents();
			updateCSM();
			setNeedsRedraw(true);
			mScene.redraw();
		} else if (mAnimatingMulticoreDisclosure) {
			if (!mClustersDisclosed && mScene.getTimelineModelController().getAnalysis().getNumClusters() > 1)
				setClustersDisclosed(true);
			else
				setMulticoreIsDisclosed(true);
			updateCSMContents();
			updateCSM();
		} else if (mConfigurationViewExpanding) {
			mConfigurationViewVisible = true;
		} else if (mConfigurationViewCollpasing) {
			mConfigurationViewVisible = false;
		}

		// Clears every animation flag, plus the margin, auto-resize, anchor and stick settings
		// that the disclosure and config methods turned on at the start.
		mAnimatingAggregateDisclosure = false;
		mAnimatingMulticoreDisclosure = false;
		mConfigurationViewExpanding = false;
		mConfigurationViewCollpasing = false;
		setMarginBottom(0.0);
		setAutoResizing(false);
		mScene.getMidView().setAnchorView(null);
		mScene.getMidView().setStickPosition(false);
		super.animationComplete();
	}
	
	public void discloseClusterOrMulticore(boolean animated) {
		int start;
		int end;
		GraphPolygon initialPolygon;
		GraphPolygon targetPolygon;		
		mScene.getMidView().setAnchorView(this);
		removeAllGraphViews();
		double y = 0.0; // vertical position of the next graph view
		if (mClustersDisclosed || mScene.getTimelineModelController().getAnalysis().getNumClusters() <= 1) // clusters already shown, or only one cluster: disclose to core level
			generateCoreGraphs();
			
		else 
			generateClusterGraphs(); // several clusters: disclose to cluster level first
		for (GraphView graphView : mGraphViews) {
			start = getStartIndex(graphView.getOffset());
			end = getEndIndex(graphView.getOffset(), start);

			ViRect frame = graphView.getFrame().clone();
			frame.size.height = mGraphHeight;
			frame.point.y = y;

			if (animated) {
				// Once clusters are shown, each core graph starts from its cluster's polygon
				// (coreId -1 with the cluster name); otherwise every graph starts from the
				// aggregate polygon (-1, null).
				if(mClustersDisclosed){ // core graphs start from their cluster's graph
					initialPolygon = new GraphPolygon(getModel().getChartData(), start, end, -1, graphView.getCluster(), mScene.getSlotWidth());
				}else{  // graphs start from the aggregate graph
					initialPolygon = new GraphPolygon(getModel().getChartData(), start, end, -1, null, mScene.getSlotWidth());
				}
				targetPolygon = new GraphPolygon(getModel().getChartData(), start, end, graphView.getCoreId(), graphView.getCluster(),
						mScene.getSlotWidth());
				graphView.updateScrollPosition();
				graphView.setVertices(initialPolygon.getVertices());
				graphView.animator().setVertices(targetPolygon.getVertices());
				graphView.setPlateau(initialPolygon.getPlateau());
				graphView.animator().setPlateau(targetPolygon.getPlateau());

				graphView.setPlateauLower(initialPolygon.getPlateauLower());
				graphView.animator().setPlateauLower(targetPolygon.getPlateauLower());

				// The scale plateau jumps straight to the target value, while vertices, plateau
				// and lower plateau animate.
				graphView.setScalePlateau(targetPolygon.getScalePlateau());

				graphView.setSourceColors(initialPolygon.getSourceColors());

				graphView.animator().setFrame(frame);
			} else {
				GraphPolygon polygon = new GraphPolygon(getModel().getChartData(), start,
						end, graphView.getCoreId(), graphView.getCluster(), mScene.getSlotWidth());
				graphView.updateScrollPosition();
				graphView.setVertices(polygon.getVertices());
				graphView.setPlateau(polygon.getPlateau());

				graphView.setPlateauLower(polygon.getPlateauLower());

				graphView.setScalePlateau(polygon.getScalePlateau());

				graphView.setSourceColors(polygon.getSourceColors());
				graphView.setFrame(frame);
			}
			y += mGraphHeight + GRAPH_VIEW_GAP;
		}
		if (mConfigurationView != null) {
			ViRect configRect = mConfigurationView.getFrame().clone();
			// Places the config view right under the last graph. For example, 4 graphs of height
			// 59 give 4*59 + 3*1 = 239.
			configRect.point.y = mGraphHeight * mGraphViews.size() + GRAPH_VIEW_GAP * (mGraphViews.size() - 1);
			mConfigurationView.animator().setFrame(configRect);
		}

		ViRect frame = getFrame().clone();
		// y is now graphs times (height + gap). For example, 4 * 60 = 240, plus the config view's
		// height.
		frame.size.height = y + getConfigurationViewHeight();
		if (animated) {
			animator().setFrame(frame);
			mAnimatingMulticoreDisclosure = true;
		} else {
			setFrame(frame);
			if (!mClustersDisclosed && mScene.getTimelineModelController().getAnalysis().getNumClusters() > 1)
				setClustersDisclosed(true);
			else
				setMulticoreIsDisclosed(true);
		}

		updateMargin();
		setAutoResizing(true);
		mScene.setAutoHeightLayout(false);
		mScene.getMidView().setStickPosition(true);

		// The duration grows with the core count; see disclosureDuration.
		mScene.animate(disclosureDuration());
	}
	
	/**
	 * Does nothing unless more than one graph is shown. Every view moves to y 0 and toward the
	 * aggregate polygon (-1, null). In the animated case, animationComplete then replaces them
	 * with a single aggregate graph. The non-animated branch clears the disclosure flags at once.
	 */
	public void discloseAggregate(boolean animated) {
		int start;
		int end;
		if(mGraphViews.size() > 1) {
			// TODO use closed form solution instead of calculating for each graph (all will have the same values)
			for (GraphView graphView : mGraphViews) {
				ViRect frame = graphView.getFrame().clone();
				frame.point.y = 0.0;
				GraphPolygon polygon;
				start = getStartIndex(graphView.getOffset());
				end = getEndIndex(graphView.getOffset(), start);
				if (animated) {
					GraphPolygon initialPolygon = new GraphPolygon(getModel().getChartData(), start, end, graphView.getCoreId(),
							graphView.getCluster(), mScene.getSlotWidth());
					GraphPolygon targetPolygon = new GraphPolygon(getModel().getChartData(), start, end, -1, null, mScene.getSlotWidth());
					graphView.setVertices(initialPolygon.getVertices());
					graphView.animator().setVertices(targetPolygon.getVertices());
					graphView.animator().setPlateau(targetPolygon.getPlateau());
					graphView.animator().setPlateauLower(targetPolygon.getPlateauLower());
					graphView.animator().setScalePlateau(targetPolygon.getScalePlateau());
					graphView.animator().setFrame(frame);
				} else {
					polygon = new GraphPolygon(getModel().getChartData(), start, end, -1, null, mScene.getSlotWidth());
					graphView.setVertices(polygon.getVertices());
					graphView.setPlateau(polygon.getPlateau());
					graphView.setPlateauLower(polygon.getPlateauLower());
					graphView.setScalePlateau(polygon.getScalePlateau());
					graphView.setFrame(frame);
				}
			}

			if (mConfigurationView != null) {
				ViRect configRect = mConfigurationView.getFrame().clone();
				configRect.point.y = mGraphHeight;
				mConfigurationView.animator().setFrame(configRect);
			}

			ViRect frame = getFrame().clone();
			// Height for one graph plus its gap and the config view.
			frame.size.height = mGraphHeight + GRAPH_VIEW_GAP + getConfigurationViewHeight();
			if (animated) {
				animator().setFrame(frame);
				mAnimatingAggregateDisclosure = true;
			} else {
				setFrame(frame);
				setMulticoreIsDisclosed(false);
				setClustersDisclosed(false);
			}

			updateMargin();
			setAutoResizing(true);
			mScene.getMidView().setAnchorView(this);
			mScene.setAutoHeightLayout(false);
			mScene.getMidView().setStickPosition(true);

			mScene.animate(disclosureDuration());
		}
	}

	/**
	 * For example, 2 cores give max(200, 150) = 200, and 4 cores give max(200, 300) = 300.
	 */
	private int disclosureDuration() {
		return Math.max(DISCLOSURE_MIN_DURATION, DISCLOSURE_PER_CHART_DURATION * getModel().getChartData().getCoreCount());
	}

	/**
	 * Refreshes the handle, heights and graphs after the model changed.
	 */
	public void updateFromModel(boolean animated) {
		boolean csmUpdated = false;
		getHandleView().updateTitle();
		getHandleView().updateDimensions();
		getHandleView().updateCoreDisclosure();

		// When the model drops to one core while several graphs are shown, the level resets to
		// aggregate and all views are removed; the empty list then sends control to the rebuild
		// branch at the end.
		if (getModel().getCoreCount() <= 1 && mGraphViews.size() > 1) {
			// Collapse multicore view
			setClustersDisclosed(false);
			setMulticoreIsDisclosed(false);
			removeAllGraphViews();
		}

		mMinimumGraphHeight = Math.max(getHandleView().getMinHeight(), 59.0);

		// Without a manual resize, the content shrinks to the handle's minimum plus the config
		// view. After a manual resize, the current bounds height is kept whenever it is larger.
		if (!getHandleView().isManuallyResized())
			updateContentHeight(getHandleView().getMinHeight() + getConfigurationViewHeight());
		else
			updateContentHeight(Math.max(getHandleView().getMinHeight() + getConfigurationViewHeight(), getBounds().size.height));

		if (mGraphViews.size() > 0) {
			// If the chart type is unchanged, the existing views are updated in place and given
			// fresh warning strings. Otherwise they are rebuilt at the current disclosure level,
			// because the view class depends on the chart type.
			if (mGraphViews.get(0).getChartType() == getModel().getChartType()) {
				update(animated);

				generateWarningMessage();
				for (GraphView graphView : mGraphViews) {
					graphView.setWarningMessage(mWarningMessage);
					graphView.setWarningTooltip(mWarningTooltip);
				}

				csmUpdated = true;
			} else {
				removeAllGraphViews();
				if (isClustersDisclosed())
					generateClusterGraphs();
				else if (isMulticoreIsDisclosed())
					generateCoreGraphs();
				else
					generateAggregateGraph();
				update(false);
			}

			if (!csmUpdated) {
				this.updateCSMContents();
				this.updateCSM();
			}

			getHandleView().updateChartConfigurationDisclosure();

			getHandleView().setZOrder(0);
			setNeedsRedraw(true);

			if (!animated) {
				mScene.redraw();
			}
		} else {
			// No views exist, so they are built at the current disclosure level and the method
			// calls itself again to take the branch above for the new views.
			removeAllGraphViews();
			if (isClustersDisclosed())
				generateClusterGraphs();
			else if (isMulticoreIsDisclosed())
				generateCoreGraphs();
			else
				generateAggregateGraph();
			updateFromModel(animated);
		}
	}

	/**
	 * The offset is converted to slots by integer division and the result is clamped at 0. For
	 * example, start 100, offset 8 and factor 4 give 102.
	 */
	private int getStartIndex(int offset) {
		return Math.max(
				mScene.getDataRange().getStartIndex() + offset / mScene.getZoomController().getScaleFactor(),
				0);
	}

	/**
	 * The end index is shifted by the same slot offset, capped at the slot count, and never below
	 * startIndex, so end minus start is never negative. For example, end 300, offset 8, factor 4
	 * and slot count 301 give min(302, 301) = 301.
	 */
	private int getEndIndex(int offset, int startIndex) {
		return Math.max(
				Math.min(mScene.getDataRange().getEndIndex() + offset / mScene.getZoomController().getScaleFactor(),
						mScene.getTimelineModelController().getSlotCount()), startIndex);
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		setDrawingOpacity(1.0, gc);
		drawBackground(gc);
		if (!mAnimatingAggregateDisclosure && !mAnimatingMulticoreDisclosure)
			drawBorders(gc);
	}

	/**
	 * Fills one gradient band per graph, or one band when there are none. Each band takes the full
	 * container frame height. Black lines are then drawn every 2 units from the bottom up; with no
	 * graphs the bottom equals the top and no lines are drawn.
	 */
	public void drawBackground(GC gc) {
		int count = Math.max(1, mGraphViews.size());
		double graphHeight = getFrame().size.height;
		double left = mScene.getHandleWidth();
		double right = left + getBounds().size.width;
		double top = getBounds().point.y;
		double bottom = top + (mGraphViews.size() * graphHeight);

		setBackgroundColor(BG_COLOR_1, gc);
		setForegroundColor(BG_COLOR_2, gc);
		for (int i = 0; i < count; i++) {
			fillRectangleWithGradient(new ViRect(left, graphHeight * i, getBounds().size.width, graphHeight), gc, true);
		}

		setForegroundColor(ViColor.blackColor(), gc);
		for (int y = (int) bottom - 1; y > top; y -= 2) {
			drawLine(left, y, right, y, gc);
		}
	}

	/**
	 * Draws a one-unit strip in BORDER_TOP_COLOR at the bottom edge of each graph view, which
	 * falls in the gap before the next graph.
	 */
	public void drawBorders(GC gc) {
		double x = mScene.getHandleWidth();
		double width = getBounds().size.width - 1;
		double height = 1;
		double y;

		setBackgroundColor(BORDER_TOP_COLOR, gc);

		for (GraphView v : mGraphViews) {
			y = ViRect.bottom(v.getFrame());
			fillRectangle(new ViRect(x, y, width, height), gc);
		}
	}

	@Override
	public void setFrame(ViRect frame) {
		frame.point.y = Math.round(frame.point.y);
		if (!isAnimating())
			frame.size.height = Math.max(frame.size.height, minimumHeight());

		super.setFrame(frame);

		setBounds(frame.clone(true, true, false, false));

		// The handle and config views are resized only when the scene's handle width differs from
		// the handle's current width.
		if (mHandleView.getFrame().size.width != mScene.getHandleWidth()) {
			mHandleView.setFrame(new ViRect(0, 0, mScene.getHandleWidth(), getBounds().size.height));
			if (mConfigurationView != null) {
				ViRect configRect = mConfigurationView.getFrame().clone();
				configRect.point.x = ViRect.right(mHandleView.getFrame());
				configRect.size.width = getBounds().size.width - mHandleView.getFrame().size.width;
				mConfigurationView.setFrame(configRect);
			}
		}

		
		// During disclosure and config animations, the other containers are repositioned on every
		// frame step so they follow this container's changing height.
		if (mAnimatingAggregateDisclosure || mAnimatingMulticoreDisclosure || mConfigurationViewExpanding || mConfigurationViewCollpasing)
			mScene.getContainerCollectionController().setContainerPositions(-1, false);

		if (mAnimatingMulticoreDisclosure || mAnimatingAggregateDisclosure) {
			this.updateCSMContents();
			this.updateCSM();
		}
	}

	@Override
	public void setBounds(ViRect bounds) {
		boolean requiresUpdate = ((bounds.size.width != getBounds().size.width) || (bounds.point.x != getBounds().point.x));
		boolean heightChanged = bounds.size.height != getBounds().size.height;

		super.setBounds(bounds);

		double y = 0;

		for (GraphView graphView : mGraphViews) {
			if (!graphView.isAnimating()) {
				ViRect frame = graphView.getFrame().clone();
				frame.point.x = mScene.getHandleWidth() - GRAPH_VIEW_GAP;
				frame.size.width = getBounds().size.width - mScene.getHandleWidth();
				frame.size.height = mGraphHeight;
				frame.point.y = y;

				y += mGraphHeight + GRAPH_VIEW_GAP;
				graphView.setFrame(frame);
			}
		}

		if (mConfigurationView != null) {
			ViRect configRect = mConfigurationView.getFrame().clone();
			configRect.size.width = getBounds().size.width - mScene.getHandleWidth();
			mConfigurationView.setFrame(configRect);
		}

		if (heightChanged) {
			ViRect frame = mHandleView.getFrame().clone();
			frame.size.height = getBounds().size.height;
			mHandleView.setFrame(frame);

			if (mConfigurationView != null && !mConfigurationView.isAnimating()) {
				ViRect configRect = mConfigurationView.getFrame().clone();
				// The config view goes under the last graph. The max keeps it at least one graph
				// height down; for example, with no graphs, max(-1, 59) = 59.
				configRect.point.y = Math.max(mGraphHeight * mGraphViews.size() + GRAPH_VIEW_GAP * (mGraphViews.size() - 1), mGraphHeight);
				mConfigurationView.setFrame(configRect);
			}
		}

		// A change of width or x makes update(false) recompute the polygons for the new geometry.
		if (requiresUpdate)
			update(false);
	}

	/**
	 * Resizes the container to hold a single graph, its gap and the config view.
	 */
	public void updateFrame() {
		ViRect frame = getFrame().clone();
		frame.size.height = mGraphHeight + GRAPH_VIEW_GAP + getConfigurationViewHeight();
		setFrame(frame);
	}

	/**
	 * The bottom margin is the distance from this container's bottom (passed through translateY)
	 * to the divider's y. animationComplete resets it to 0.
	 */
	private void updateMargin() {
		setMarginBottom(mScene.getDividerView().getFrame().point.y - translateY(ViRect.bottom(getBounds())));
	}

	@Override
	public void updateContentHeight(double height) {
		mGraphHeight = Math.round(Math.max((height - getConfigurationViewHeight() - (mGraphViews.size() * GRAPH_VIEW_GAP)) / Math.max(1, mGraphViews.size()),
				mMinimumGraphHeight));
	}

	/**
	 * For example, 3 graphs with minimum 59 and no config view give 177 + 0 + 3 = 180.
	 */
	public double minimumHeight() {
		return mMinimumGraphHeight * mGraphViews.size() + getConfigurationViewHeight() + (GRAPH_VIEW_GAP * mGraphViews.size());
	}

	/**
	 * Ignored while a config expand or collapse animation is still running. Otherwise it shows or
	 * hides the config view according to the visible flag and records an analytics count.
	 */
	public void toggleConfigUI(boolean animated) {
		if (!mConfigurationViewCollpasing && !mConfigurationViewExpanding) {
			mScene.getMidView().setStickPosition(true);
			if (!mConfigurationViewVisible) {
				showConfigUI(animated);
				AnalyticsCollector.addToCount("streamline", "timeline_chart_config_show", 1L);
			} else {
				hideConfigUI(animated);
				AnalyticsCollector.addToCount("streamline", "timeline_chart_config_hide", 1L);
			}

			if (animated) {
				mScene.animate(DISCLOSURE_MIN_DURATION);
			} else {
				mScene.redraw();
			}
		}

	}

	/**
	 * Dereferences mConfigurationView directly, so it applies only to non-soloable charts. The
	 * config view is placed at the bottom of the last graph (or at mGraphHeight when there are
	 * none) and grows to its preferred height. The visible flag becomes true at once without
	 * animation, or in animationComplete with it.
	 */
	public void showConfigUI(boolean animated) {
		double preferredHeight = mConfigurationView.getPreferredHeight();

		double bottom = mGraphHeight;
		mScene.getMidView().setAnchorView(this);

		if (mGraphViews.size() > 0) {
			bottom = ViRect.bottom(mGraphViews.get(mGraphViews.size() - 1).getFrame());
		}

		ViRect frame = getFrame().clone();
		frame.size.height = bottom + preferredHeight;

		ViRect configFrame = new ViRect();
		configFrame.point.x = mScene.getHandleWidth();
		configFrame.point.y = bottom;
		configFrame.size.width = getBounds().size.width - mScene.getHandleWidth();
		configFrame.size.height = preferredHeight;

		if (animated) {
			// The config view is first snapped to the start position so the animation grows it
			// downward from the last graph's bottom.
			ViRect currentFrame = mConfigurationView.getFrame().clone();
			currentFrame.point.x = mScene.getHandleWidth();
			currentFrame.point.y = bottom;
			if (!currentFrame.equals(mConfigurationView.getFrame())) {
				mConfigurationView.setFrame(currentFrame);
			}

			animator().setFrame(frame);
			mConfigurationView.animator().setFrame(configFrame);

			mConfigurationViewVisible = false;
			mConfigurationViewCollpasing = false;
			mConfigurationViewExpanding = true;
		} else {
			setFrame(frame);
			mConfigurationView.setFrame(configFrame);

			mConfigurationViewVisible = true;
			mConfigurationViewCollpasing = false;
			mConfigurationViewExpanding = false;
		}

		mConfigurationView.setZOrder(0);
		// Tab indexes are set on every show, whether or not it is animated.
		mConfigurationView.setUpTabIndexes();
		updateMargin();
		setAutoResizing(true);
		mScene.setAutoHeightLayout(false);
	}

	/**
	 * Collapses the config view to zero height and shrinks the container to the bottom of the last
	 * graph. While the collapse animates, the visible flag stays true; animationComplete clears
	 * it.
	 */
	private void hideConfigUI(boolean animated) {
		double bottom = mGraphHeight;
		mScene.getMidView().setAnchorView(this);
		mScene.getMidView().setUpdateWithSubviewChanges(true);

		if (mGraphViews.size() > 0) {
			bottom = ViRect.bottom(mGraphViews.get(mGraphViews.size() - 1).getFrame());
		}

		ViRect frame = getFrame().clone();
		frame.size.height = bottom;

		ViRect configFrame = mConfigurationView.getFrame().clone();
		configFrame.size.height = (double) 0;

		if (animated) {
			mConfigurationView.animator().setFrame(configFrame);
			animator().setFrame(frame);
			mConfigurationViewCollpasing = true;
			mConfigurationViewExpanding = false;
			mConfigurationViewVisible = true;
			mScene.animate(DISCLOSURE_MIN_DURATION);
		} else {
			mConfigurationView.setFrame(configFrame);
			setFrame(frame);
			mConfigurationViewExpanding = false;
			mConfigurationViewCollpasing = false;
			mConfigurationViewVisible = false;
		}

		updateMargin();
		setAutoResizing(true);
		mScene.setAutoHeightLayout(false);

	}

	/**
	 * Returns 0 for charts without a configuration view; a collapsed config view also gives 0.
	 */
	public double getConfigurationViewHeight() {
		if (mConfigurationView != null) {
			return mConfigurationView.getFrame().size.height;
		}
		return 0;
	}

	public GraphConfigurationView getConfigurationView() {
		return mConfigurationView;
	}

	public GraphModel getModel() {
		return mModel;
	}

	public boolean isClustersDisclosed() {
		return mClustersDisclosed;
	}

	/**
	 * Setting clusters true clears multicore; setting it false leaves multicore untouched.
	 */
	public void setClustersDisclosed(boolean value) {
		mClustersDisclosed = value;
		if (mClustersDisclosed)
			mMulticoreIsDisclosed = false;
	}
	
	public boolean isMulticoreIsDisclosed() {
		return mMulticoreIsDisclosed;
	}

	/**
	 * Setting multicore true clears clusters; setting it false leaves clusters untouched.
	 */
	public void setMulticoreIsDisclosed(boolean multicoreIsDisclosed) {
		mMulticoreIsDisclosed = multicoreIsDisclosed;
		if (mMulticoreIsDisclosed)
			mClustersDisclosed = false;
	}

	/**
	 * Uses the config view's own validity when one exists; without one, it returns true only for
	 * soloable charts. update relies on this to decide whether animated vertex changes are
	 * applied.
	 */
	public boolean isValid() {
		if (getConfigurationView() != null) {
			return getConfigurationView().isValid();
		} else {
			if (getModel().isSoloable()) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<GraphView> getGraphViews() {
		return mGraphViews;
	}

	public int getAlignmentOffset() {
		return mAlignmentOffset;
	}

	/**
	 * Pushes the new offset into every existing graph view. The generators call this before adding
	 * each new view and then set the offset on that view separately.
	 */
	public void setAlignmentOffset(int alignmentOffset) {
		mAlignmentOffset = alignmentOffset;
		for (GraphView view : mGraphViews) {
			view.setOffset(mAlignmentOffset);
		}
	}

	public void setFilterHighlight(boolean value) {
		getHandleView().setSelected(value);
	}

	public boolean getFilterHighlight() {
		return getHandleView().isSelected();
	}
	
	@Override
	public GraphHandleView getHandleView() {
		return (GraphHandleView) mHandleView;
	}
}
