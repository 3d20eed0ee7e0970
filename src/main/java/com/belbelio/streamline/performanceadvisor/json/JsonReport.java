/*
 * Holds a report's sections, region sections and capture info as Gson reads them from JSON. It
 * builds a JsonDiffReport by diffing each part against the same part of another report. Sections
 * and regions are paired by list position, so both reports must list them in the same order.
 * Equality and hashing use only sections and regions, so two reports that differ only in capture
 * info are equal.
 */
package com.belbelio.streamline.performanceadvisor.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Object generated from json from gson.
 */
public class JsonReport implements Diffable<JsonDiffReport, JsonReport> {

    private List<JsonSection> sections;
    private List<JsonRegionSection> regions;
    private CaptureInfo captureInfo;

    public JsonReport(List<JsonSection> sections, List<JsonRegionSection> regions, CaptureInfo captureInfo) {
        this.sections = sections;
        this.regions = regions;
        this.captureInfo = captureInfo;
    }

    public List<JsonSection> getSections() {
        return sections;
    }

    public List<JsonRegionSection> getRegions() {
        return regions;
    }

    @Override
    public JsonDiffReport diff(JsonReport other) {
        List<JsonSection> sectionsDiff = new ArrayList<>();
        // Pairing is by index over this report's sections. A shorter list in other throws
        // IndexOutOfBoundsException, and extra entries in other are ignored.
        for (int i = 0; i < sections.size(); i++) {
            JsonSection thisSection = sections.get(i);
            JsonSection otherSection = other.sections.get(i);

            JsonSection diffSection = thisSection.diff(otherSection);
            sectionsDiff.add(diffSection);
        }

        List<JsonRegionSection> regionsDiff = null;
        // A null regions list stays null in the result instead of becoming an empty list.
        // other.regions is read only when this list is non-null.
        if (regions != null) {
            regionsDiff = new ArrayList<>();
            for (int i = 0; i < regions.size(); i++) {
                JsonRegionSection thisRegionSection = regions.get(i);
                JsonRegionSection otherRegionSection = other.regions.get(i);

                JsonRegionSection diffSection = thisRegionSection.diff(otherRegionSection);
                regionsDiff.add(diffSection);
            }
        }

        CaptureInfoDiff captureInfoDiff = captureInfo.diff(other.captureInfo);

        if (regionsDiff == null) {
            return new JsonDiffReport(sectionsDiff, null, captureInfoDiff);
        }
        else {
            return new JsonDiffReport(sectionsDiff, regionsDiff, captureInfoDiff);
        }
    }

    /**
     * captureInfo is left out here as it is in equals, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((regions == null) ? 0 : regions.hashCode());
        result = prime * result + ((sections == null) ? 0 : sections.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JsonReport other = (JsonReport) obj;
        if (regions == null) {
            if (other.regions != null)
                return false;
        }
        else if (!regions.equals(other.regions))
            return false;
        if (sections == null) {
            if (other.sections != null)
                return false;
        }
        else if (!sections.equals(other.sections))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "JsonReport [sections=" + sections + ", regions=" + regions + "]";
    }

}
