/*
 * Computes the Pearson correlation between two sample series, with one series shifted by a given
 * lag, and passes the result and its time offset to the shared EnergyMeterCounters. Each instance
 * handles a single lag.
 */
package com.belbelio.streamline.analysis.gator.emeter;

/**
 * Runnable to perform the actual correlation
 */
public class EnergyMeterCorrelate implements Runnable {

    // Correlation fields
    private EnergyMeterCounters mCounters;
    private long[] mGatorData;
    private long[] mEnergyData;
    private long mOffset;
    private int mIndex;

    public EnergyMeterCorrelate(EnergyMeterCounters counters,
            long[] gatorData, long[] energyData, long offset, int index) {
        mCounters = counters;
        mGatorData = gatorData;
        mEnergyData = energyData;
        mOffset = offset;
        mIndex = index;
    }

    /**
     * delay shifts y against x: a positive delay skips the first delay samples of y, and a
     * negative one skips -delay samples of x. Example: x of length 10, y of length 8 and delay 3
     * give startX 0, startY 3 and length min(10, 5) = 5, so x[0..4] is compared with y[3..7].
     */
    private double crossCorrelate(long[] x, long[] y, int delay)
            throws ArrayIndexOutOfBoundsException {
        // Find starting indices
        int startX = Math.max(0, -delay);
        int startY = Math.max(0, delay);

        // The length for our calculation depends on the offset of the two
        // streams
        int length = Math.min(x.length - startX, y.length - startY);

        // Check if no calculation needs to be done
        if (length == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Find means
        double mx = 0;
        double my = 0;
        for (int i = 0; i < length; ++i) {
            mx += x[i + startX];
        }
        for (int i = 0; i < length; ++i) {
            my += y[i + startY];
        }
        mx /= length;
        my /= length;

        // Find sums of squared deviations
        double px = 0;
        double py = 0;
        for (int i = 0; i < length; ++i) {
            px += (x[i + startX] - mx) * (x[i + startX] - mx);
        }
        for (int i = 0; i < length; ++i) {
            py += (y[i + startY] - my) * (y[i + startY] - my);
        }
        // The covariance sum is divided by the square root of the product of the two variance
        // sums, which gives a value between -1 and 1.
        double rms = Math.sqrt(px * py);

        // Cross correlate
        double r = 0;
        for (int i = 0; i < length; ++i) {
            r += (x[i + startX] - mx) * (y[i + startY] - my);
        }
        r /= rms;
        return r;
    }

    @Override
    public void run() {
        double correlation = 0.0;

        // An empty overlap throws, and that lag is then left out of the parent's results without
        // any report.
        try {
            correlation = crossCorrelate(mGatorData, mEnergyData, mIndex);
            mCounters.updateCorrelation(correlation, mOffset);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }
}
