/*
 * Builds one developer report section per region that draws the CPU cycles counter twice with
 * PerFrameChartData: once scaled by the per-bin frame rate and once not. initialise turns
 * execution off when the capture lacks the cycles series, and execute then returns an empty
 * section. The check in execute therefore relies on initialise having run first.
 */
package com.belbelio.streamline.performanceadvisor.developer;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.PerFrameChartData;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer report that charts the CPU cycles of each region with and without scaling by the
 * frame rate, to check the per-frame scaling.
 */
public class PerFrameScalingTestReportHandler extends DeveloperReportHandler {

    public PerFrameScalingTestReportHandler() {
        super("per-frame-scaling-test", "Developer test of per-frame scaling", ScalingTestAnalyser::new); //$NON-NLS-1$
    }

    private static final class ScalingTestAnalyser extends Analyser {

        ScalingTestAnalyser(CaptureData _captureData) {
            super(_captureData);
        }

        @Override
        public ProblemList initialise() {
            if (!captureData.getCpuProvider().getCyclesSeries().isPresent()) {
                disableExecute();
            }
            return new ProblemList();
        }

        @Override
        public Section execute(int _userRegion) {
            if (!isEnabled()) {
                return new Section();
            }
            Region region = captureData.getClippedRegionsProvider().getClippedRegion(_userRegion);
            CounterSeries cycles = captureData.getCpuProvider().getCyclesSeries();
            List<Element> elements = new ArrayList<>();
            elements.add(new TextBlock(TextStyle.H2, "Per-frame scaling test: " + region.getName(), "")); //$NON-NLS-2$
            // The scaled chart comes first. Each pass builds its own chart data over the region
            // from the same frame rates, and the passes differ only in the scaling flag, the units
            // label and the heading.
            for (boolean scaled : new boolean[] {true, false}) {
                PerFrameChartData data = new PerFrameChartData(captureData.getPerFrameBinSizeMs(),
                        captureData.getSamplesPerSecond(), captureData.getFpsProvider().getPerBin(), region.getStart(),
                        region.getEnd(), scaled, region.getName(), 0);
                data.setUnitsName(scaled ? "cycles / frame" : "cycles"); //$NON-NLS-2$
                // The cycles are sliced to the region's bins [start, end), the same range given to
                // the chart data.
                data.addSeries(cycles.toArray(region.getStart(), region.getEnd()), cycles.getName(), true);
                elements.add(new TextBlock(TextStyle.H3, scaled ? "Scaled by frame rate" : "Not scaled", "")); //$NON-NLS-3$
                elements.add(data.getChart());
            }
            // Region 0 gets no region name on its section.
            return new Section("scalingtest", elements, _userRegion == 0 ? null : region.getName()); //$NON-NLS-1$
        }
    }
}
