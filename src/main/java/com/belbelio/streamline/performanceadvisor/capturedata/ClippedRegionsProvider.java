package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions the report covers, cut to the clip region: region 0 is the whole clip region, then
 * each user region that overlaps it, in the user regions' order.
 */
public class ClippedRegionsProvider extends Provider {

    private static final String WHOLE_CAPTURE = "Capture"; //$NON-NLS-1$

    private List<Region> clippedRegions = new ArrayList<>();

    public ClippedRegionsProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        Region clip = captureData.getClipRegionProvider().getClipRegion();
        clippedRegions = new ArrayList<>();
        clippedRegions.add(new Region(WHOLE_CAPTURE, clip.getStart(), clip.getEnd()));
        for (Region region : captureData.getUserRegionsProvider().getUserRegions()) {
            int start = Math.max(region.getStart(), clip.getStart());
            int end = Math.min(region.getEnd(), clip.getEnd());
            if (start < end) {
                clippedRegions.add(new Region(region.getName(), start, end,
                        region.isStartWildcard(), region.isEndWildcard()));
            } else {
                problems.addWarning("Region '" + region.getName() + "' lies outside the analysed part of the capture.",
                        "It is left out of the report.");
            }
        }
        return problems;
    }

    @Override
    public void execute() {
        // the regions are fixed in initialise
    }

    public Region getClippedRegion(int _index) {
        return clippedRegions.get(_index);
    }

    public List<Region> getClippedRegions() {
        return clippedRegions;
    }
}
