/*
 * Each call returns a new CounterGpuProvider, so GPU utilisation always comes from the GPU counter
 * series that the capture names.
 */
package com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;

/**
 * Creates the GPU provider for a capture.
 */
public final class GpuProviderFactory {

    private GpuProviderFactory() {
    }

    public static GpuProvider create(CaptureData _captureData) {
        return new CounterGpuProvider(_captureData);
    }
}
