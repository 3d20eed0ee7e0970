/*
 * Builds the frames section. All screenshots are copied, ordered by frame number and thinned by
 * even sampling to at most the configured count. They are then handed, with the provider's path
 * list, to a screenshot strip. The config value is read on each execute call, not stored.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.screenshot.Screenshot;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.config.ConfigItem;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.ScreenshotStrip;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The "frames" section: screenshots of frames, spread evenly over the capture, at most as many
 * as the max-screenshots setting allows. Empty without screenshots.
 */
class FrameDisplayAnalyser extends Analyser {

    private final ConfigItem<Integer> maxScreenshots;

    FrameDisplayAnalyser(CaptureData _captureData, ConfigItem<Integer> _maxScreenshots) {
        super(_captureData);
        this.maxScreenshots = _maxScreenshots;
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        // Sorting happens on this copy, so the provider's list keeps its own order.
        List<Screenshot> all = new ArrayList<>(captureData.getScreenshotProvider().getScreenshots());
        if (all.isEmpty()) {
            return new Section();
        }
        all.sort(Comparator.comparingInt(Screenshot::getFrame));
        // A setting of zero or less still shows one screenshot.
        int limit = Math.max(1, maxScreenshots.getValue());
        List<Screenshot> shown = new ArrayList<>();
        if (all.size() <= limit) {
            shown.addAll(all);
        } else {
            for (int i = 0; i < limit; i++) {
                // Picks evenly spaced indices i * size / limit, rounded down: for 10 screenshots
                // and a limit of 4 that gives 0, 2, 5 and 7. The long product keeps large counts
                // from overflowing int.
                shown.add(all.get((int) ((long) i * all.size() / limit)));
            }
        }
        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, "Frames", "")); //$NON-NLS-1$
        elements.add(new ScreenshotStrip(shown, captureData.getScreenshotProvider().getScreenshotPathList()));
        return new Section("frames", elements); //$NON-NLS-1$
    }
}
