/*
 * Builds the boundness section for one user region. The region index is turned into a clipped
 * region. The boundness provider gives the percentage of that region's bins spent in each
 * boundness type, and those percentages become one bar chart under a heading. It needs no setup,
 * so initialise reports no problems.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.BoundnessType;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.BarChart;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;
import com.belbelio.streamline.performanceadvisor.section.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "boundness" section: the share of the analysed time spent bound by each unit.
 */
class FpsBoundnessAnalyser extends Analyser {

    FpsBoundnessAnalyser(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        // The clipped region's start and end are the bin range passed on, so bins outside the clip
        // never count.
        Region region = captureData.getClippedRegionsProvider().getClippedRegion(_userRegion);
        Map<BoundnessType, Double> percentages =
                captureData.getBoundnessProvider().getBoundnessPercentages(region.getStart(), region.getEnd());
        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, "Boundness",
                "What limited the frame rate, as a share of the analysed time."));
        // The provider fills in every type, at zero when absent. Over a non-empty region the bars
        // sum to 100, and 100.0 is given as the chart's full scale.
        elements.add(BarChart.create(percentages, 100.0, Unit.PERCENT, "Boundness", "Boundness", region.getName()));
        return new Section("boundness", elements); //$NON-NLS-1$
    }
}
