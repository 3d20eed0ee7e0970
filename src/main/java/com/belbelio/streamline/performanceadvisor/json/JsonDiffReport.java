package com.belbelio.streamline.performanceadvisor.json;

import java.util.List;

/**
 * The difference of two JSON reports: each section and region as current minus previous, and the
 * capture facts of both.
 */
public class JsonDiffReport {

    private final List<JsonSection> sections;
    private final List<JsonRegionSection> regions;
    private final CaptureInfoDiff captureInfo;

    public JsonDiffReport(List<JsonSection> _sections, List<JsonRegionSection> _regions, CaptureInfoDiff _captureInfo) {
        this.sections = _sections;
        this.regions = _regions;
        this.captureInfo = _captureInfo;
    }

    public List<JsonSection> getSections() {
        return sections;
    }

    /** Null when the reports have no regions. */
    public List<JsonRegionSection> getRegions() {
        return regions;
    }

    public CaptureInfoDiff getCaptureInfo() {
        return captureInfo;
    }
}
