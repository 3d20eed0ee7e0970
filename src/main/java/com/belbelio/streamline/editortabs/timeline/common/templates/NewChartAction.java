/*
 * Builds a chart config titled NEW_CHART_TITLE and asks the capture data provider to add it. When
 * a chart comes back, a ChartHandlePanel for it joins the charts panel, the panels are packed and
 * laid out, and the new panel is scrolled into view.
 */
package com.belbelio.streamline.editortabs.timeline.common.templates;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.TimelineMessages;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartsPanel;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.IChartDataProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action that adds an empty chart at the bottom of the timeline, ready to be given series.
 */
public class NewChartAction extends Action
{
    private final @NonNull BaseTimelineContent mContent;

    public NewChartAction(final @NonNull BaseTimelineContent _content)
    {
        super(TimelineMessages.NEW_CHART, StreamlinePlugin.getImageDescriptor("NewChart.png")); //$NON-NLS-1$
        setToolTipText(TimelineMessages.NEW_CHART);
        mContent = _content;
    }

    @Override
    public void run()
    {
        final ChartAndSeriesConfig config = new ChartAndSeriesConfig();
        config.getChart().setTitle(TimelineMessages.NEW_CHART_TITLE);
        final IChartDataProvider chart = mContent.getCaptureDataProvider().addNewChart(config);
        // A null return means no chart was added, and the timeline is left as it was.
        if (chart != null)
        {
            final ChartsPanel chartsPanel = mContent.getChartsPanel();
            final ChartHandlePanel panel = new ChartHandlePanel(chartsPanel, chart);
            chartsPanel.add(panel);
            // Pack and root layout come before scrollIntoView so the new panel has its size and
            // place when it is scrolled to.
            chartsPanel.pack();
            chartsPanel.getRoot().layout();
            panel.scrollIntoView();
        }
    }
}
