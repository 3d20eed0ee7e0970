/*
 * Rebuilds the chart list of a TimelineConfig from the scene's graph containers, adding one
 * ChartConfig per graph in container order. A graph that is not soloable copies the settings of
 * its configuration view and stays editable. Such a graph is skipped when it has no configuration
 * view or its view is invalid. A soloable graph always gets a fixed, non-editable bar-chart entry
 * named after its thread chart's folder.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.model.chart.ThreadChart;
import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.model.timeline.TimelineConfig;

public class GraphConfigurationController {
    private TimelineScene mScene;

    public GraphConfigurationController(TimelineScene scene) {
        mScene = scene;
    }

    public void save(TimelineConfig config) {
        for (ContainerView c : mScene.getContainerCollectionController().getContainerViews()) {
            // type 1 is a graph container
            if (c.getType() == 1) {
                GraphContainerView gc = (GraphContainerView) c;
                if (!gc.getModel().isSoloable()) {
                    GraphConfigurationView configurationView = gc.getConfigurationView();
                    // The entry is added only after this check, so a missing or invalid view
                    // leaves no blank chart entry in the config.
                    if (configurationView != null && configurationView.isValid()) {
                        ChartConfig chartConfig = config.addNewChartConfiguration();
                        configurationView.save(chartConfig);
                        chartConfig.setEditable(true);
                    }
                } else {
                    ChartConfig chartConfig = config.addNewChartConfiguration();
                    // reset runs before the explicit setters, so the fixed values below replace
                    // whatever reset assigns.
                    chartConfig.reset();
                    // A soloable graph's chart must be a ThreadChart; any other chart type makes
                    // this cast throw a ClassCastException.
                    chartConfig.setName(((ThreadChart) gc.getModel().getChartData().getChart()).getFolder());
                    chartConfig.setType(ChartType.BAR);
                    chartConfig.setAverageCores(false);
                    chartConfig.setAverageSelection(false);
                    chartConfig.setPercentage(false);
                    chartConfig.setOffset(0);
                    chartConfig.setEditable(false);
                }
            }
        }
    }
}
