package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.Locale;

/**
 * The GPU the capture was made on, from the capture's description of its target.
 */
public class GpuTypeProvider extends Provider {

    private String gpuName = ""; //$NON-NLS-1$

    public GpuTypeProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        String name = captureData.getGPUPublicName();
        if (name == null || name.isBlank()) {
            gpuName = ""; //$NON-NLS-1$
            problems.addWarning("The GPU type could not be found in the capture.",
                    "GPU specific charts and counter names are not used.");
        } else {
            gpuName = name.trim();
        }
        return problems;
    }

    @Override
    public void execute() {
        // the GPU type is read in initialise
    }

    public String getGpuName() {
        return gpuName;
    }

    public boolean isKnown() {
        return !gpuName.isEmpty();
    }

    /** The GPU name made safe for use in a file name: lower case, runs of other characters as '_'. */
    public String getGpuFileName() {
        return gpuName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
