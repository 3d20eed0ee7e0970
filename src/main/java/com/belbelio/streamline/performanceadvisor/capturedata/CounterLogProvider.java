/*
 * Writes each chart title in the capture to the application log at FINE, with the names of that
 * chart's series indented beneath it. All of this happens in initialise, which reports no
 * problems.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

/**
 * Logs every chart and series in the capture at FINE.
 */
public class CounterLogProvider extends Provider {

    public CounterLogProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        for (IChartDataProvider chart : captureData.getChartList()) {
            Application.LOG.fine("Chart: " + chart.getTitle()); //$NON-NLS-1$
            // Series lines follow their chart line directly, so each indented name belongs to the
            // chart logged just above it.
            for (ISeriesDataProvider series : chart.getSeries()) {
                Application.LOG.fine("    Series: " + series.getName()); //$NON-NLS-1$
            }
        }
        return new ProblemList();
    }

    @Override
    public void execute() {
        // everything is logged in initialise
    }
}
