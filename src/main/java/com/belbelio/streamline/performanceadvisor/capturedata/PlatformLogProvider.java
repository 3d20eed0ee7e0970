/*
 * Logs the capture directory, target machine name, duration in seconds, processor list, GPU name
 * and bin count, at the level the caller passed in. All of it is done in initialise, which reports
 * no problems; execute does nothing.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.logging.Level;

/**
 * Logs what the capture says about the target platform.
 */
public class PlatformLogProvider extends Provider {

    private final Level level;

    public PlatformLogProvider(CaptureData _captureData, Level _level) {
        super(_captureData);
        this.level = _level;
    }

    @Override
    public ProblemList initialise() {
        // Each message is a supplier, so the value is fetched and the string built only if the
        // logger accepts this level.
        Application.LOG.log(level, () -> "Capture: " + captureData.getCaptureDir()); //$NON-NLS-1$
        Application.LOG.log(level, () -> "Target: " + captureData.getMachineName()); //$NON-NLS-1$
        Application.LOG.log(level, () -> "Duration: " + captureData.getDuration() + " s"); //$NON-NLS-1$ //$NON-NLS-2$
        Application.LOG.log(level, () -> "Processors: " + String.join(", ", captureData.getProcessors())); //$NON-NLS-1$ //$NON-NLS-2$
        Application.LOG.log(level, () -> "GPU: " + captureData.getGPUPublicName()); //$NON-NLS-1$
        Application.LOG.log(level, () -> "Bins: " + captureData.getBinCount()); //$NON-NLS-1$
        return new ProblemList();
    }

    @Override
    public void execute() {
        // everything is logged in initialise
    }
}
