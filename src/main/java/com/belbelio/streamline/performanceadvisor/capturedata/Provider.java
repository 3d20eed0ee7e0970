package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.ProblemList;

/**
 * One source of derived capture data. {@link #initialise()} checks what the provider needs and
 * reports problems; {@link #execute()} then computes the data.
 */
public abstract class Provider {

    protected CaptureData captureData;

    protected Provider(CaptureData _captureData) {
        this.captureData = _captureData;
    }

    public abstract ProblemList initialise();

    public abstract void execute();

    /** The name used in logs and profiles. */
    public String name() {
        return getClass().getSimpleName();
    }
}
