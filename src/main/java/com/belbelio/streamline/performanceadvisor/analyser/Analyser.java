package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.Section;

/**
 * Makes one section of a report from the capture data. {@link #initialise()} checks the data and
 * may disable the analyser; {@link #execute(int)} then makes the section for a region, an empty
 * one when disabled.
 */
public abstract class Analyser {

    protected final CaptureData captureData;
    private boolean enabled = true;

    protected Analyser(CaptureData _captureData) {
        this.captureData = _captureData;
    }

    public abstract ProblemList initialise();

    /** The section for the clipped region with the given index; 0 is the whole analysed capture. */
    public abstract Section execute(int _userRegion);

    /** Stops the analyser producing a section, as its data is missing. */
    protected void disableExecute() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The name used in logs and profiles. */
    public String name() {
        return getClass().getSimpleName();
    }
}
