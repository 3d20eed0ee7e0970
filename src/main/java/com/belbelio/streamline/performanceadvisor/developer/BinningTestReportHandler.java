/*
 * Builds one developer report section per region, comparing the capture's per-bin frame rate with
 * the same values after BinnedData groups them into the capture's per-frame bin size. The handler
 * supplies only a type, a description and a constructor for its analyser. DeveloperReportHandler
 * makes an analyser for each valid region, and each execute call draws a raw and a binned line
 * chart under a heading.
 */
package com.belbelio.streamline.performanceadvisor.developer;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.BinnedData;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.LineChart;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer report that shows the per-bin frame rate of each region before and after binning, to
 * check the binning.
 */
public class BinningTestReportHandler extends DeveloperReportHandler {

    public BinningTestReportHandler() {
        super("binning-test", "Developer test of per-frame binning", BinningTestAnalyser::new); //$NON-NLS-1$
    }

    private static final class BinningTestAnalyser extends Analyser {

        BinningTestAnalyser(CaptureData _captureData) {
            super(_captureData);
        }

        @Override
        public ProblemList initialise() {
            return new ProblemList();
        }

        @Override
        public Section execute(int _userRegion) {
            Region region = captureData.getClippedRegionsProvider().getClippedRegion(_userRegion);
            // Slices the per-bin frame rates to the region's bins [start, end); the same array
            // feeds both the raw and the binned chart.
            double[] fps = captureData.getFpsProvider().getPerBin().toArray(region.getStart(), region.getEnd());
            BinnedData binned = new BinnedData(captureData.getPerFrameBinSizeMs(), captureData.getSamplesPerSecond(),
                    region.getStart());
            // The same values are added twice, the second call with an extra flag and a maximum
            // label, so the binned chart shows both results from one input.
            binned.addSeries(fps, "Binned FPS", true); //$NON-NLS-1$
            binned.addSeries(fps, "Binned maximum FPS", true, true); //$NON-NLS-1$

            // Starts at the region's first bin and steps by 1.0, one point per 1 ms bin.
            LineChart raw = new LineChart("FPS per 1 ms bin", "Time (ms)", "FPS", region.getStart(), 1.0); //$NON-NLS-3$
            raw.addSeries("FPS", fps); //$NON-NLS-1$
            // Starts at the first binned time and steps by the bin duration, so at least one bin
            // is needed. With a 16 ms bin size, the title reads "FPS per 16 ms bin".
            LineChart chart = new LineChart("FPS per " + captureData.getPerFrameBinSizeMs() + " ms bin", "Time (ms)", "FPS", //$NON-NLS-4$
                    binned.getTimes()[0], binned.getBinDurationMs());
            for (int i = 0; i < binned.getNumSeries(); i++) {
                chart.addSeries(binned.getName(i), binned.getSeries(i));
            }
            List<Element> elements = new ArrayList<>();
            elements.add(new TextBlock(TextStyle.H2, "Binning test: " + region.getName(), "")); //$NON-NLS-2$
            elements.add(raw);
            elements.add(chart);
            // Region 0 gets no region name on its section; every other region is labelled with its
            // name.
            return new Section("binningtest", elements, _userRegion == 0 ? null : region.getName()); //$NON-NLS-1$
        }
    }
}
