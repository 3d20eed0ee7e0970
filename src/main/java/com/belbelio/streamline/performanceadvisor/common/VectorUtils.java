package com.belbelio.streamline.performanceadvisor.common;

import java.util.Arrays;

/**
 * Element-wise arithmetic on double arrays. Binary operations use the length of the first
 * argument; every result is a new array.
 */
public final class VectorUtils {

    private VectorUtils() {
    }

    public static double[] add(double[] _a, double[] _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = _a[i] + _b[i];
        }
        return out;
    }

    public static double[] sub(double[] _a, double[] _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = _a[i] - _b[i];
        }
        return out;
    }

    public static double[] mul(double[] _a, double _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = _a[i] * _b;
        }
        return out;
    }

    public static double[] div(double[] _a, double _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = _a[i] / _b;
        }
        return out;
    }

    /** Divides by a scalar; a result that is NaN or infinite becomes 0. */
    public static double[] divZeroNan(double[] _a, double _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = finiteOrZero(_a[i] / _b);
        }
        return out;
    }

    /** Divides element by element; a result that is NaN or infinite becomes 0. */
    public static double[] divZeroNan(double[] _a, double[] _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = finiteOrZero(_a[i] / _b[i]);
        }
        return out;
    }

    public static double[] max(double[] _a, double[] _b) {
        double[] out = new double[_a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Math.max(_a[i], _b[i]);
        }
        return out;
    }

    /**
     * A centred moving average over _window values; near the ends the window shrinks to the
     * values that exist.
     */
    public static double[] slidingWindow(double[] _a, int _window) {
        double[] out = new double[_a.length];
        int half = Math.max(_window, 1) / 2;
        for (int i = 0; i < out.length; i++) {
            int from = Math.max(0, i - half);
            int to = Math.min(_a.length, i + half + 1);
            double sum = 0.0;
            for (int j = from; j < to; j++) {
                sum += _a[j];
            }
            out[i] = sum / (to - from);
        }
        return out;
    }

    /**
     * The nearest-rank percentile of the values that are not NaN. _percentile is clamped to
     * 0..100. Returns 0 when no value is left.
     */
    public static double percentile(double[] _a, double _percentile) {
        double[] sorted = Arrays.stream(_a).filter(v -> !Double.isNaN(v)).sorted().toArray();
        if (sorted.length == 0) {
            return 0.0;
        }
        double p = Math.max(0.0, Math.min(100.0, _percentile));
        int index = (int) Math.ceil(p / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    private static double finiteOrZero(double _value) {
        return (Double.isNaN(_value) || Double.isInfinite(_value)) ? 0.0 : _value;
    }
}
