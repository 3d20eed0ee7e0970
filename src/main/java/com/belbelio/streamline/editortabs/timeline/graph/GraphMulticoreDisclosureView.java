package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.AnimatedDisclosureControl;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.swt.SWT;

/**
 * Defines the disclosure view for a handle view
 */
public class GraphMulticoreDisclosureView extends AnimatedDisclosureControl {
	
	/** Defines the parent view */
	private GraphHandleView mHandleView;
	
	/** Defines the parent scene */
	private TimelineScene mScene;
	
	/**
	 * Constructor
	 * @param handleView	HandleView to create disclosure view for
	 * @param scene			Scene containing this view
	 * @param frame			Frame of this view
	 * @param initialState	Initial state of this view
	 */
	public GraphMulticoreDisclosureView(GraphHandleView handleView, TimelineScene scene, ViRect frame, int initialState) {
		// The initial tooltip depends on whether the analysis has more than one cluster.
		super(handleView, frame, initialState, (scene.getTimelineModelController().getAnalysis().getNumClusters() > 1) ? GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_CLUSTERS : GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_MULTICORE);
		mHandleView = handleView;
		mScene = scene;
	}
	
	/**
	 * Sets the mouse cursor to a pointing hand
	 */
	@Override
	protected void mouseMove(ViMouseEvent event) {
		// This only sets the hand cursor; the superclass mouseMove is not invoked.
		setMouseCursor(SWT.CURSOR_HAND);
	}
	
	/**
	 * Toggles the disclosure state when the view is clicked.
	 */
	@Override
	protected void mouseClick(ViMouseEvent event) {
        // Clicks are ignored in community edition mode and while an animation runs, so a second
        // click cannot start an overlapping transition.
        if (!mScene.isCommunityEditionMode(true)) {
            if (!isAnimating()) {
                // With clusters, clicks cycle aggregate → clusters (0.5) → cores (1) → aggregate
                // (0). Each tooltip names the state the next click leads to. The container's
                // disclosed flags decide whether discloseClusterOrMulticore shows clusters or
                // cores.
                if (mScene.getTimelineModelController().getAnalysis().getNumClusters() > 1) {
                    // There are clusters to disclose
                    if (!mHandleView.getGraphContainerView().isClustersDisclosed() && !mHandleView.getGraphContainerView().isMulticoreIsDisclosed()) {
                        // show clusters
                        animate(0.5);
                        setToolTip(GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_MULTICORE);
                        mHandleView.getGraphContainerView().discloseClusterOrMulticore(true);
                        AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_clusters", 1);
                    } else if (!mHandleView.getGraphContainerView().isMulticoreIsDisclosed()) {
                        // show cores
                        animate(1);
                        setToolTip(GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_AGGREGATE);
                        mHandleView.getGraphContainerView().discloseClusterOrMulticore(true);
                        AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_cores", 1);
                    } else {
                        // hide clusters
                        animate(0);
                        setToolTip(GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_CLUSTERS);
                        mHandleView.getGraphContainerView().discloseAggregate(true);
                        AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_aggregate", 1);
                    }
                } else {
                    // There are no clusters to disclose
                    if (!mHandleView.getGraphContainerView().isMulticoreIsDisclosed()) {
                        // show cores
                        animate(1);
                        setToolTip(GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_AGGREGATE);
                        mHandleView.getGraphContainerView().discloseClusterOrMulticore(true);
                        AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_cores", 1);
                    } else {
                        animate(0);
                        setToolTip(GraphMulticoreDisclosureView_LS.TOOLTIP_SHOW_MULTICORE);
                        mHandleView.getGraphContainerView().discloseAggregate(true);
                        AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_aggregate", 1);
                    }
                }

            }
        }
	}
}
