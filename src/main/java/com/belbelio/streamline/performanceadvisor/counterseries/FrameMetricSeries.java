package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Frames per second, per frame or per bin, shown either as frames per second or, when frame
 * times were asked for, as milliseconds per frame.
 */
public class FrameMetricSeries extends BasicSeries {

    private static final double MS_PER_SECOND = 1000.0;

    private final double @NonNull [] fps;
    private final boolean displayMspf;

    public FrameMetricSeries(@NonNull String _name, double @NonNull [] _fps) {
        this(_name, _fps, false);
    }

    public FrameMetricSeries(@NonNull String _name, double @NonNull [] _fps, boolean _displayMspf) {
        super(_name);
        this.fps = _fps;
        this.displayMspf = _displayMspf;
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        return new ProblemList();
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public int getLength() {
        return fps.length;
    }

    @Override
    public double @NonNull [] toArray() {
        return fps;
    }

    @Override
    public boolean isPerFrame() {
        return true;
    }

    /** The frame rate at _index; past the end, the last value, and 0 when there is none. */
    public double getFpsAt(int _index) {
        if (fps.length == 0) {
            return 0.0;
        }
        return fps[Math.max(0, Math.min(_index, fps.length - 1))];
    }

    public boolean getDisplayMspf() {
        return displayMspf;
    }

    /** The frames per second. */
    public @NonNull CounterSeries getFps() {
        return this;
    }

    /** The series to draw: frames per second, or milliseconds per frame (0 where no frame is shown). */
    public @NonNull CounterSeries getSeriesToDisplay() {
        if (!displayMspf) {
            return this;
        }
        double[] mspf = new double[fps.length];
        for (int i = 0; i < fps.length; i++) {
            mspf[i] = fps[i] > 0 ? MS_PER_SECOND / fps[i] : 0.0;
        }
        return new ArraySeries("Frame time", mspf, true); //$NON-NLS-1$
    }

    /** The short axis label of the displayed series. */
    public @NonNull String getNameToDisplayShort() {
        return displayMspf ? "ms/frame" : "FPS"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
