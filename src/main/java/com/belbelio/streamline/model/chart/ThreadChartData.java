/*
 * Computes per-sample thread activity for one scale of a ThreadChart and formats it as text. For a
 * sample index, getValue computes the value of every source at once from that source's Threads
 * data. It sums the packed percentages whose core matches and whose call path the source accepts.
 * The result is cached in an LRU per core, plus one more for the all-core average. Range queries
 * walk a ladder of bucket widths, reading aligned coarse buckets from the chart's other scales and
 * finer ones at the edges. The text methods then divide by the sample count and by
 * STORE_AS_INTEGER_MULTIPLIER.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.utils.collections.LRUCache;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Threads;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ThreadChartData implements ChartData, Comparable<ThreadChartData> {
    private Chart mChart;
    private int mScale;
    private int mCoreCount;
    /**
     * Width of one sample of this scale in units of the finest scale, which is 1000000/mScale; at
     * scale 1000 it is 1000, so sample 5 starts at unit 5000.
     */
    private long mMicroMultiplier;
    private ThreadChartSource[] mSources;
    private Threads[] mThreads;
    /**
     * Positions 0 to mCoreCount-1 cache single cores, and position mCoreCount caches the all-cores
     * average. Each maps up to 1000 sample indexes to an array holding one value per source.
     */
    private ArrayList<LRUCache<Integer, int[]>> mValueLRU = new ArrayList<LRUCache<Integer, int[]>>();
    /**
     * At ladder step i, a bucket is mLadder[i] finest units wide and is one sample of scale
     * mReverse[i], so the two always multiply to 1000000. Widths rise to 1000000 and then fall
     * back to 1.
     */
    private int[] mLadder;
    private int[] mScales;
    private int[] mReverse;
    private Analysis mAnalysis;
    /**
     * Passed to Threads.getData; prepareRange sets it to false while it walks a range.
     */
    private boolean mCleanup = true;

    /**
     * Values are divided by this before they are formatted.
     */
    private static final int STORE_AS_INTEGER_MULTIPLIER = 10000;

    public ThreadChartData(Analysis analysis, ThreadChart chart, int scale, ArrayList<ChartSource> sources)
            throws IOException {
        mAnalysis = analysis;
        mChart = chart;
        mScale = scale;
        mCoreCount = chart.getCoreCount();
        mScales = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000 };
        mLadder = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 100000, 10000, 1000, 100, 10, 1 };
        mReverse = new int[] { 1000000, 100000, 10000, 1000, 100, 10, 1, 10, 100, 1000, 10000, 100000, 1000000 };
        // Long division; a scale of 0 would throw ArithmeticException.
        mMicroMultiplier = 1000000 / (long) mScale;

        int size = sources.size();
        mSources = new ThreadChartSource[size];
        mThreads = new Threads[size];

        // Each source gets its own Threads built from the same analysis, source name and scale,
        // and the arrays stay index-aligned with the sources list.
        for (int s = 0; s < size; s++) {
            mSources[s] = (ThreadChartSource) sources.get(s);
            mThreads[s] = new Threads(analysis, chart.getSource(), scale);
        }

        // Uses <= so there is one cache more than the core count; the extra one serves core < 0.
        for (int i = 0; i <= mCoreCount; i++) {
            mValueLRU.add(new LRUCache<Integer, int[]>(1000));
        }
    }

    @Override
    public Chart getChart() {
        return mChart;
    }

    @Override
    public int getScale() {
        return mScale;
    }

    /**
     * Return the lower chart value limit
     * 
     * @return The lower value limit
     */
    @Override
    public double getLower() {
        return 0;
    }

    /**
     * Return the upper graph limit
     * 
     * @return The graph limit
     */
    @Override
    public double getLimit() {
        return 10000;
    }

    /**
     * Return the upper split limit
     * 
     * @return The split limit
     */
    @Override
    public double getSplitLimit() {
        return 10000;
    }

    /**
     * Return the column limit
     * 
     * @return The column limit
     */
    @Override
    public int getColumnLimit() {
        return 7;
    }

    /**
     * Return count of samples in the chart.
     * 
     * @return The largest sample count among the sources
     */
    @Override
    public int getCount() {
        int count = 0;

        for (Threads thread : mThreads) {
            int c = thread.getSize();

            if (c > count) {
                count = c;
            }
        }

        return count;
    }

    @Override
    public int getCoreCount() {
        return mCoreCount;
    }

    /**
     * Sources are matched by identity; a source not in this data yields 0.
     */
    @Override
    public double getValue(int index, ChartSource source, int core) {
        int length = mSources.length;

        int sourceIndex = -1;

        for (int s = 0; s < length; s++) {
            if (mSources[s] == source) {
                sourceIndex = s;
                break;
            }
        }

        if (sourceIndex < 0) {
            return 0f;
        }

        Integer idx = index;
        LRUCache<Integer, int[]> lru = mValueLRU.get(core < 0 ? mCoreCount : core);

        int[] values = lru.get(idx);

        if (values != null) {
            return values[sourceIndex];
        }

        // The array goes into the cache before it is filled and is then filled in place, so a
        // later hit sees the completed values.
        values = new int[length];
        lru.put(idx, values);

        for (int s = 0; s < length; s++) {
            HashMap<CallPath, TIntArrayList> data = mThreads[s].getData(index, mCleanup);

            // No data at this index leaves the value for this source at 0.
            if (data == null) {
                continue;
            }

            CallPath keys[] = data.keySet().toArray(new CallPath[0]);
            int result = 0;

            for (CallPath cp : keys) {
                TIntArrayList theValues = data.get(cp);

                for (int theValue : theValues.toNativeArray()) {
                    // The top 8 bits hold the core and the low 16 bits the percentage; for
                    // example, 0x02001388 gives core 2 and 5000.
                    int theCore = theValue >>> 24;
                    int thePercentage = theValue & 0xFFFF;

                    if ((theCore == core || core < 0) && mSources[s].isValid(cp.getID())) {
                        result += thePercentage;
                    }
                }
            }

            // The average uses integer division by mCoreCount; for example, 5000 and 3000 on two
            // cores give 4000.
            if (core < 0) {
                result /= mCoreCount;
            }

            values[s] = result;
        }

        return values[sourceIndex];
    }

    /**
     * Converts [start, end] into finest units [start*m, (end+1)*m) and covers it greedily. On
     * rising steps it stops once the position aligns to the next larger width. Example at scale
     * 1000 with start 3 and end 12: width-1000 buckets cover indexes 3 to 9 up to 10000, and
     * nothing larger fits. On the falling side, width 1000 covers indexes 10 to 12.
     */
    private double getValue(int start, int end, ChartSource source, int core, boolean isDataStoredAsAnAverage) {
        double value = 0.0;

        if (start < 0 || end < 0) {
            return 0;
        }

        long position = ((long) start) * mMicroMultiplier;
        long uend = ((long) (end + 1)) * mMicroMultiplier;

        for (int i = 0; i < mLadder.length; i++) {
            int ladder = mLadder[i];
            double sum = 0.0;

            while ((position + (long) ladder) <= uend) {
                if (i < mScales.length - 1) {
                    if ((position % (ladder * 10L)) == 0) {
                        break;
                    }
                }

                // Each bucket is read as one sample of the scale whose sample equals the bucket
                // width, at index position/ladder.
                ChartData cd = mChart.getDataAtScale(mReverse[i]);
                sum += cd.getValue((int) (position / (long) ladder), source, core);

                position += ladder;
            }

            // Rescales into this chart's samples: at mScale 1000, a scale-10000 bucket is a tenth
            // of a sample, so it is divided by 10, and a scale-100 bucket spans 10 samples, so it
            // is multiplied by 10.
            if (isDataStoredAsAnAverage) {
                if (mReverse[i] > mScale) {
                    sum /= (double) (mReverse[i] / mScale);
                } else if (mScale > mReverse[i]) {
                    sum *= (double) (mScale / mReverse[i]);
                }
            }

            value += sum;
        }

        return value;
    }

    /**
     * Averages the per-core values over the cluster's cores; an empty cluster gives 0/0, which is
     * NaN.
     */
    @Override
    public double getValue(int index, ChartSource source, String cluster) {
        double value = 0;

        TIntArrayList cores = mAnalysis.getCores(cluster);
        int count = cores.size();

        for (int i = 0; i < count; i++) {
            value += this.getValue(index, source, cores.get(i));
        }

        return value / count;
    }

    /**
     * Example: start 3 and end 12 divide the rescaled sum by 10 samples and then by
     * STORE_AS_INTEGER_MULTIPLIER.
     */
    private double getValueText(int start, int end, ChartSource source, int core) {
        if (start < 0 || end < 0) {
            return 0;
        }

        double value = this.getValue(start, end, source, core, true);

        value /= (double) ((end - start) + 1);
        value /= STORE_AS_INTEGER_MULTIPLIER;

        return value;
    }

    @Override
    public String getText(int start, int end, ChartSource source, int core, int uiZoomLevelFactor, int uiZoomLevel) {
        // A negative start or end gives null instead of text.
        if (start < 0 || end < 0) {
            return null;
        }

        double value = this.getValueText(start, end, source, core);

        return Formatter.format(value, true, false, true);
    }

    @Override
    public String getText(int start, int end, ChartSource source, String cluster, int uiZoomLevelFactor,
            int uiZoomLevel) {
        if (start < 0 || end < 0) {
            return null;
        }

        double value = 0;

        // Averages the per-core text values over the cluster's cores.
        TIntArrayList cores = mAnalysis.getCores(cluster);
        int count = cores.size();

        for (int i = 0; i < count; i++) {
            value += this.getValueText(start, end, source, cores.get(i));
        }

        return Formatter.format(value / count, true, false, true);
    }

    /**
     * Formats a single sample, as the range text does with start equal to end.
     */
    @Override
    public String getCmdlineText(int index, ChartSource source, int core) {
        if (index < 0) {
            return null;
        }

        double value = this.getValueText(index, index, source, core);

        return Formatter.format(value, true, false, false);
    }

    @Override
    public String getCmdlineText(int index, ChartSource source, String cluster) {
        if (index < 0) {
            return null;
        }

        double value = 0;

        TIntArrayList cores = mAnalysis.getCores(cluster);
        int count = cores.size();

        for (int i = 0; i < count; i++) {
            value += this.getValueText(index, index, source, cores.get(i));
        }

        return Formatter.format(value / count, true, false, false);
    }

    @Override
    public String formatValue(double value, int core, String units) {
        return Formatter.format(value / STORE_AS_INTEGER_MULTIPLIER, true, true, false, units);
    }

    @Override
    public void generateLimits() {

    }

    /**
     * Fills the all-cores cache for every index in the range while Threads cleanup is deferred,
     * then cleans each Threads explicitly. The first source's pass computes and caches every
     * source's value at each index, so later passes mostly read the cache.
     */
    @Override
    public void prepareRange(int start, int end) {
        mCleanup = false;

        int length = mSources.length;

        for (int s = 0; s < length; s++) {
            for (int index = start; index <= end; index++) {
                this.getValue(index, mSources[s], -1);
            }

            if (mThreads[s] != null) {
                mThreads[s].cleanup();
            }
        }

        mCleanup = true;
    }

    /**
     * ThreadChart calls this after a selection or filter change, because the cached sums depend on
     * each source's isValid.
     */
    public void clearLRU() {
        for (LRUCache<Integer, int[]> lru : mValueLRU) {
            lru.clear();
        }
    }

    /**
     * Orders by descending scale, so larger scales sort first.
     */
    @Override
    public int compareTo(ThreadChartData other) {
        if (mScale < other.mScale) {
            return 1;
        }

        if (mScale > other.mScale) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean canCoresBeAveraged() {
        return false;
    }
}
