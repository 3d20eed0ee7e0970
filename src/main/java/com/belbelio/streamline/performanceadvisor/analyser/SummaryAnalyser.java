/*
 * Builds the summary section for one region. It clips the region, collects the screen time of each
 * frame lying wholly inside it, and turns them into gauges. The gauges cover duration, frame
 * count, average FPS, average, median, 90th percentile and longest frame time, and the share of
 * frames over the target frame time. The frame-based gauges are added only when the region holds
 * at least one frame, so an empty region shows just duration and count.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.GaugeChart;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;
import com.belbelio.streamline.performanceadvisor.section.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "summary" section of a region: its length, the frames in it, the frame rate and frame
 * times, and how many frames missed the target frame time.
 */
class SummaryAnalyser extends Analyser {

    SummaryAnalyser(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        Region region = captureData.getClippedRegionsProvider().getClippedRegion(_userRegion);
        // Only frames that both start and end inside the region count; a frame crossing either
        // edge is left out.
        double[] frameTimes = captureData.getFrameProvider().getFrames().stream()
                .filter(f -> f.getStart() >= region.getStart() && f.getEnd() <= region.getEnd())
                .mapToDouble(Frame::getScreenTime).toArray();
        double seconds = region.getLength() / 1000.0;
        double targetMs = captureData.getTargetFrameRate().getTargetFrameTimeMs();
        double[] sorted = frameTimes.clone();
        // The sorted copy feeds the percentile gauges and the longest-frame gauge, which takes its
        // last element.
        Arrays.sort(sorted);

        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, _userRegion == 0 ? "Summary" : "Region " + region.getName(), "")); //$NON-NLS-1$
        elements.add(new GaugeChart("Duration", seconds, seconds, Unit.SECONDS));
        elements.add(new GaugeChart("Frames", frameTimes.length, frameTimes.length, Unit.COUNT));
        if (frameTimes.length > 0) {
            int target = captureData.getTargetFrameRate().getTargetFps();
            double averageMs = Arrays.stream(frameTimes).average().orElse(0.0);
            // A frame exactly at the target is not over budget. With no positive target, no frame
            // is counted.
            long slow = targetMs > 0 ? Arrays.stream(frameTimes).filter(t -> t > targetMs).count() : 0;
            // FPS is the inverse of the mean frame time, so a 20 ms average gives 1000 / 20 = 50
            // FPS.
            elements.add(new GaugeChart("Average FPS", averageMs > 0 ? 1000.0 / averageMs : 0.0, target, Unit.FPS));
            elements.add(new GaugeChart("Average frame time", averageMs, targetMs, Unit.MILLISECONDS));
            elements.add(new GaugeChart("Median frame time", centile(sorted, 50), targetMs, Unit.MILLISECONDS));
            elements.add(new GaugeChart("Frame time 90th percentile", centile(sorted, 90), targetMs, Unit.MILLISECONDS));
            elements.add(new GaugeChart("Longest frame time", sorted[sorted.length - 1], targetMs, Unit.MILLISECONDS));
            // The share is in percent, so 3 slow frames out of 60 gives 5.
            elements.add(new GaugeChart("Frames over budget", 100.0 * slow / frameTimes.length, 100.0, Unit.PERCENT));
        }
        if (_userRegion == 0) {
            return new Section("summary", elements); //$NON-NLS-1$
        }
        return new Section("summary", elements, region.getName()); //$NON-NLS-1$
    }

    /** Nearest-rank percentile of sorted values. */
    private static double centile(double[] _sorted, int _centile) {
        // The one-based rank is ceil(p/100 * n), clamped into the array. For 4 values the median
        // is rank 2, the second smallest. The caller reaches this only with at least one frame.
        int index = (int) Math.ceil(_centile / 100.0 * _sorted.length);
        return _sorted[Math.max(0, Math.min(_sorted.length - 1, index - 1))];
    }
}
