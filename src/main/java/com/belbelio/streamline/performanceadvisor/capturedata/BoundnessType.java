/*
 * Six boundness kinds, each with a display label that toString returns. Each also has a flag that
 * is true only for the non-fragment, fragment and GPU kinds.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

/**
 * What limits the frame rate during one bin.
 */
public enum BoundnessType {
    CPU("CPU bound", false), //$NON-NLS-1$
    NON_FRAGMENT("Non-fragment bound", true), //$NON-NLS-1$
    FRAGMENT("Fragment bound", true), //$NON-NLS-1$
    GPU("GPU bound", true), //$NON-NLS-1$
    VSYNC("Vsync bound", false), //$NON-NLS-1$
    UNKNOWN("Unknown", false); //$NON-NLS-1$

    private final String label;
    private final boolean gpuBound;

    BoundnessType(String _label, boolean _gpuBound) {
        this.label = _label;
        this.gpuBound = _gpuBound;
    }

    /**
     * Plain identity comparison, the same as ==.
     */
    public boolean isBoundnessType(BoundnessType _type) {
        return this == _type;
    }

    public boolean isGpuBound() {
        return gpuBound;
    }

    @Override
    public String toString() {
        return label;
    }
}
