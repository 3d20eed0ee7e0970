package com.belbelio.streamline.performanceadvisor.common;

/**
 * The frame rate the application aims for, and whether frame rates are shown as frame times
 * (milliseconds per frame) instead of frames per second.
 */
public class TargetFrameRate {

    private final int targetFps;
    private final boolean displayAsFrameTime;

    public TargetFrameRate(int _targetFps, boolean _displayAsFrameTime) {
        this.targetFps = _targetFps;
        this.displayAsFrameTime = _displayAsFrameTime;
    }

    public int getTargetFps() {
        return targetFps;
    }

    /** The frame time budget in milliseconds that the target frame rate gives. */
    public double getTargetFrameTimeMs() {
        return targetFps > 0 ? 1000.0 / targetFps : 0.0;
    }

    public boolean getDisplayAsFrameTime() {
        return displayAsFrameTime;
    }
}
