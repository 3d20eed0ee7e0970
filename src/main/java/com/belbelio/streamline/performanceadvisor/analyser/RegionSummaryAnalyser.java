/*
 * Lists the user regions of the capture in one table, with start, end and length in seconds.
 * Regions at or past the maximum depth option are skipped. The region argument is ignored, so each
 * call builds the same list.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.InfoTable;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The "regionlist" section: the user regions of the capture with their times, down to the
 * maximum region depth when one was given. Empty when there are no user regions.
 */
class RegionSummaryAnalyser extends Analyser {

    RegionSummaryAnalyser(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        List<Region> regions = captureData.getUserRegionsProvider().getUserRegions();
        if (regions == null || regions.isEmpty()) {
            return new Section();
        }
        Optional<Integer> maxDepth = captureData.getOptions().getMaximumRegionDepth();
        InfoTable table = new InfoTable("Regions");
        for (Region region : regions) {
            // A region is dropped when its stack level is at least the maximum depth, so a depth
            // of 1 keeps only level-0 regions. With no option set, every region is listed.
            if (maxDepth.isPresent() && region.getStackLevel() >= maxDepth.get()) {
                continue;
            }
            // Times are milliseconds divided by 1000, shown with three decimals. Locale.ROOT keeps
            // the decimal point a dot in every locale, so 1500 ms prints as 1.500 s.
            table.add(region.getName(), String.format(Locale.ROOT, "%.3f s to %.3f s (%.3f s)", //$NON-NLS-1$
                    region.getStart() / 1000.0, region.getEnd() / 1000.0, region.getLength() / 1000.0));
        }
        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, "Regions", "")); //$NON-NLS-1$
        elements.add(table);
        return new Section("regionlist", elements); //$NON-NLS-1$
    }
}
