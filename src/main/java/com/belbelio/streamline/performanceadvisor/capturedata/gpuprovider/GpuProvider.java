package com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.Provider;

/**
 * GPU utilisation per bin, each from 0 to 1: the GPU as a whole and its fragment and non-fragment
 * queues. A utilisation the capture has no data for is all zeros.
 */
public abstract class GpuProvider extends Provider {

    protected GpuProvider(CaptureData _captureData) {
        super(_captureData);
    }

    public abstract double[] getGpuUtilisation();

    public abstract double[] getFragmentUtilisation();

    public abstract double[] getNonFragmentUtilisation();
}
