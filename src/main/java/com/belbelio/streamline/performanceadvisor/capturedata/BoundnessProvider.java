package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider.GpuProvider;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.EnumMap;
import java.util.Map;

/**
 * Classifies each bin by what limits the frame rate: a GPU queue or the CPU that is busy for
 * most of the bin, else vsync when frames keep to the target frame time, else unknown.
 */
public class BoundnessProvider extends Provider {

    /** Utilisation, from 0 to 1, above which a unit counts as the limit. */
    private static final double BOUND_THRESHOLD = 0.85;

    /** How close, as a fraction, a frame time must be to the target to count as vsync bound. */
    private static final double VSYNC_TOLERANCE = 0.1;

    private BoundnessType[] boundness = new BoundnessType[0];

    public BoundnessProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public void execute() {
        int binCount = captureData.getBinCount();
        GpuProvider gpu = captureData.getGpuProvider();
        double[] fragment = gpu.getFragmentUtilisation();
        double[] nonFragment = gpu.getNonFragmentUtilisation();
        double[] gpuActive = gpu.getGpuUtilisation();
        double[] cpu = captureData.getCpuProvider().getCriticalUtilisation();
        double targetMs = captureData.getTargetFrameRate().getTargetFrameTimeMs();
        double[] frameTime = new double[binCount];
        for (Frame frame : captureData.getFrameProvider().getFrames()) {
            for (int bin = Math.max(0, frame.getStart()); bin < Math.min(binCount, frame.getEnd()); bin++) {
                frameTime[bin] = frame.getScreenTime();
            }
        }

        boundness = new BoundnessType[binCount];
        for (int bin = 0; bin < binCount; bin++) {
            BoundnessType type = BoundnessType.UNKNOWN;
            if (value(fragment, bin) > BOUND_THRESHOLD) {
                type = BoundnessType.FRAGMENT;
            } else if (value(nonFragment, bin) > BOUND_THRESHOLD) {
                type = BoundnessType.NON_FRAGMENT;
            } else if (value(gpuActive, bin) > BOUND_THRESHOLD) {
                type = BoundnessType.GPU;
            } else if (value(cpu, bin) > BOUND_THRESHOLD) {
                type = BoundnessType.CPU;
            } else if (targetMs > 0 && frameTime[bin] > 0
                    && Math.abs(frameTime[bin] - targetMs) <= targetMs * VSYNC_TOLERANCE) {
                type = BoundnessType.VSYNC;
            }
            boundness[bin] = type;
        }
    }

    private static double value(double[] _data, int _bin) {
        return (_data != null && _bin < _data.length) ? _data[_bin] : 0.0;
    }

    public BoundnessType getBoundnessForBinIndex(int _bin) {
        if (_bin < 0 || _bin >= boundness.length) {
            return BoundnessType.UNKNOWN;
        }
        return boundness[_bin];
    }

    /** The share of the bins in [_start, _end) of each boundness type, in percent. */
    public Map<BoundnessType, Double> getBoundnessPercentages(int _start, int _end) {
        Map<BoundnessType, Double> result = new EnumMap<>(BoundnessType.class);
        for (BoundnessType type : BoundnessType.values()) {
            result.put(type, 0.0);
        }
        int length = _end - _start;
        if (length <= 0) {
            return result;
        }
        for (int bin = _start; bin < _end; bin++) {
            BoundnessType type = getBoundnessForBinIndex(bin);
            result.put(type, result.get(type) + 100.0 / length);
        }
        return result;
    }
}
