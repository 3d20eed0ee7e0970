package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;

/**
 * One section of a report, as planned: which analyser makes it, and for which region.
 */
public abstract class SectionSpec
{
    private final int region;

    protected SectionSpec(int _region)
    {
        this.region = _region;
    }

    /** The index of the clipped region the section covers; 0 is the whole analysed capture. */
    public int getRegion()
    {
        return region;
    }

    public abstract Analyser createAnalyser(CaptureData _captureData, AnalyserLibrary _library);
}
