/*
 * Builds one developer report section per region that plots each frame's screen time against its
 * frame rate on a DualAxisLineChart, one point per frame. execute keeps only the frames lying
 * wholly inside the clipped region and derives each frame's rate from its time. It then sets both
 * axis limits from the data and the capture's target frame time, and adds a budget line.
 * DeveloperReportHandler creates one analyser per valid region.
 */
package com.belbelio.streamline.performanceadvisor.developer;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer report that draws each region's frame times against its frame rate on a dual-axis
 * chart, one point per frame, to check the chart's scaling and budget line.
 */
public class DualAxisTestReportHandler extends DeveloperReportHandler {

    public DualAxisTestReportHandler() {
        super("dual-axis-test", "Developer test of dual-axis charts", DualAxisTestAnalyser::new); //$NON-NLS-1$
    }

    private static final class DualAxisTestAnalyser extends Analyser {

        DualAxisTestAnalyser(CaptureData _captureData) {
            super(_captureData);
        }

        @Override
        public ProblemList initialise() {
            return new ProblemList();
        }

        @Override
        public Section execute(int _userRegion) {
            Region region = captureData.getClippedRegionsProvider().getClippedRegion(_userRegion);
            List<Frame> frames = captureData.getFrameProvider().getFrames().stream()
                    .filter(f -> f.getStart() >= region.getStart() && f.getEnd() <= region.getEnd()).toList();
            if (frames.isEmpty()) {
                // A region with no whole frame gives an empty section instead of a chart.
                return new Section();
            }
            double[] frameTimes = frames.stream().mapToDouble(Frame::getScreenTime).toArray();
            double[] fps = new double[frameTimes.length];
            double maxTime = 0;
            for (int i = 0; i < fps.length; i++) {
                // Converts milliseconds per frame to frames per second: a 16 ms frame gives 62.5
                // FPS.
                fps[i] = 1000.0 / frameTimes[i];
                maxTime = Math.max(maxTime, frameTimes[i]);
            }
            DualAxisLineChart chart = new DualAxisLineChart("Frame", 1, frameTimes.length, 1, "FPS", fps, region.getName()); //$NON-NLS-1$
            List<double[]> perFrame = new ArrayList<>();
            for (double t : frameTimes) {
                // Each frame's per-point values are just its own time, as a one-element array.
                perFrame.add(new double[] {t});
            }
            chart.addSeries("Frame time", frameTimes, perFrame); //$NON-NLS-1$
            chart.setYAxisLabel("ms"); //$NON-NLS-1$
            double budget = captureData.getTargetFrameRate().getTargetFrameTimeMs();
            // The left axis limit is the larger of the slowest frame and 1.25 times the budget,
            // rounded up to a multiple of 10. A 33.4 ms worst frame with a 16.7 ms budget gives
            // max(33.4, 20.9) = 33.4, so the limit is 40.
            chart.setYAxisLimit(10 * Math.ceil(Math.max(maxTime, budget * 1.25) / 10));
            // The right axis limit is the highest frame rate rounded up to a multiple of 10, and
            // never below 10 because of the floor of 1. A peak of 62.5 FPS gives 70.
            chart.setY2AxisLimit(10 * Math.ceil(Math.max(1, java.util.Arrays.stream(fps).max().orElse(0)) / 10));
            chart.setY2TickCount(10);
            // No budget line is drawn unless the target frame time is positive.
            if (budget > 0) {
                chart.setThreshold(budget, "Frame time budget");
            }
            chart.scaleForSiPrefix();
            chart.setColours();
            List<Element> elements = new ArrayList<>();
            elements.add(new TextBlock(TextStyle.H2, "Dual-axis test: " + region.getName(), "")); //$NON-NLS-2$
            elements.add(chart);
            return new Section("dualaxistest", elements, _userRegion == 0 ? null : region.getName()); //$NON-NLS-1$
        }
    }
}
