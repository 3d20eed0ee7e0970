/*
 * Buffers live counter samples by counter key and by core, then serves them to charts by source
 * index. Sources registered through the add*Source methods pass through addSource, which rejects
 * key 0 and duplicate keys and records each accepted key in mIndexKeyMap in registration order.
 * addData appends samples. Energy samples that arrive before any non-energy sample are only
 * counted into mEnergyDelta, and once data flows the energy series are padded with zero bins to
 * line up with the other series. Readers look up the key for an index, and key 0 stands for an
 * unknown index, which yields default values.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.analysis.model.RenderingType;
import com.belbelio.streamline.analysis.model.SeriesComposition;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;

import org.eclipse.swt.graphics.RGB;

public class PreLiveData
{
    /**
     * Samples for one source, one list per core keyed 0 to cores - 1, plus its display settings.
     */
    private class SeriesData
    {
        TIntObjectHashMap<TLongArrayList> mValues = new TIntObjectHashMap<TLongArrayList>();

        public String mTitle;
        public String mName;
        public String mDescription;
        public String mUnit;
        public int mModifier;
        public RGB mColor;
        public boolean mIsEnergy = false;
        public boolean mAverageCores;
        public boolean mPercentage;
        public int mNumCoresInSeries;
        public SeriesComposition mSeriesComposition;
        public RenderingType mRenderingType;

        public SeriesData(String title, String name, String description, String unit, RGB color, int modifier,
                int cores, boolean averageCores, boolean percentage, SeriesComposition sc, RenderingType rt)
        {
            mTitle = title;
            mName = name;
            mDescription = description;
            mUnit = unit;
            mModifier = modifier;
            mColor = color;
            mAverageCores = averageCores;
            mNumCoresInSeries = cores;
            mPercentage = percentage;
            mSeriesComposition = sc;
            mRenderingType = rt;

            // Lists are created up front so get(core) finds a list for any core below cores.
            for (int i = 0; i < cores; ++i) {
                mValues.put(i, new TLongArrayList());
            }
        }
    }

    /**
     * Counter key to series.
     */
    TIntObjectHashMap<SeriesData> mSeriesData = new TIntObjectHashMap<SeriesData>();

    /**
     * Source index to counter key; Trove returns 0 for an absent index, which the getters treat as
     * invalid.
     */
    TIntIntHashMap mIndexKeyMap = new TIntIntHashMap();

    private static final String INVALID = "Invalid";

    /**
     * Caps getNumberOfBins at 10 bins per unit, so a value of 30 allows at most 300 bins.
     */
    private int mDuration;

    public int mNumCores;

    private boolean mUseOldWaitCharts;

    /**
     * Set by the first sample from a non-energy series.
     */
    private boolean mGatorDataReceived = false;

    /**
     * Set by the first energy sample that arrives after non-energy data.
     */
    private boolean mEnergyDataReceived = false;

    private boolean mEnergySourcesExist = false;

    /**
     * Counts early samples of one energy key, then is overwritten with minus the padded bin count;
     * getEnergyDelta scales it by 100.
     */
    private int mEnergyDelta;

    /**
     * -1 until the first energy key is seen; only that key's early samples are counted.
     */
    private int mEnergyDeltaKey = -1;

    private long mCaimanSize;

    /**
     * Number of zero bins already added to each energy series.
     */
    private int mBlankEnergyBins;

    private KeepOptions mKeep;

    public PreLiveData(int duration, int cores, boolean useOldWaitCharts, KeepOptions keep)
    {
        mDuration = duration;
        mNumCores = cores;
        mUseOldWaitCharts = useOldWaitCharts;
        mKeep = keep;
    }

    private SeriesData addSource(String title, String name, String description, String unit, RGB color, int key,
            int modifier, boolean isPerCPU, boolean averageCores, boolean percentage, SeriesComposition sc,
            RenderingType rt)
    {
        // Key 0 is rejected because the index lookups treat 0 as an unknown index.
        if (key == 0) {
            StreamlinePlugin
                    .warning("Invalid Live counter key. Not all charts will be displayed in the Live view.");
            return null;
        }
        if (mSeriesData.get(key) != null) {
            StreamlinePlugin
                    .warning("Conflicting Live counter keys. Not all charts will be displayed in the Live view.");
            return null;
        }

        // A series that is not per-CPU keeps a single list at core 0.
        int cores = isPerCPU ? mNumCores : 1;
        SeriesData series = new SeriesData(title, name, description, unit, color, modifier, cores, averageCores,
                percentage, sc, rt);
        mSeriesData.put(key, series);
        // The index is the map size before the insert, so accepted sources get 0, 1, 2 and so on
        // with no gaps.
        mIndexKeyMap.put(mIndexKeyMap.size(), key);
        return series;
    }

    public void addCounterSource(String title, String name, String description, String unit, RGB color, int key,
            int modifier, boolean isPerCPU, boolean percentage, boolean averageCores, SeriesComposition sc,
            RenderingType rt)
    {
        // With the old wait charts, clock cycle and frequency counters are averaged across cores
        if (mUseOldWaitCharts && ("Clock".equals(title) && ("Cycles".equals(name) || name.contains("Cycles (") || "Frequency"
                .equals(name)))) {
            averageCores = true;
        }

        // Rejected keys are only warned about; the source is simply skipped.
        addSource(title, name, description, unit, color, key, modifier, isPerCPU, averageCores, percentage, sc, rt);
    }

    public void addEnergySource(String title, String name, String description, String unit, RGB color, int key,
            int modifier)
    {
        final boolean isPerCPU = false;
        final boolean averageCores = false;
        final boolean percentage = false;
        final SeriesComposition sc = SeriesComposition.overlay;
        final RenderingType rt = RenderingType.fill;

        SeriesData series = addSource(title, name, description, unit, color, key, modifier, isPerCPU, averageCores,
                percentage, sc, rt);
        // A rejected key leaves mEnergySourcesExist unchanged.
        if (series == null) {
            return;
        }
        series.mIsEnergy = true;
        mEnergySourcesExist = true;
    }

    public void addActivitySource(String title, String name, String description, RGB color, int key, int modifier)
    {
        // Activity is always a PERCENTAGE type so the percentage value is true
        final boolean isPerCPU = true;
        // getTrailingData sums these across cores and then divides by the core count.
        final boolean averageCores = true;
        final boolean percentage = true;

        final String unit = "";
        final SeriesComposition sc = SeriesComposition.stacked;
        final RenderingType rt = RenderingType.bar;

        addSource(title, name, description, unit, color, key, modifier, isPerCPU, averageCores, percentage, sc, rt);
    }

    public void addData(int key, long value)
    {
        // Core 0 is the only list of a series that is not per-CPU.
        addData(0, key, value);
    }

    public void addData(int core, int key, long value)
    {
        SeriesData series = mSeriesData.get(key);
        // Unknown keys and core indexes at or past the series' core count are silently dropped.
        if (series == null || core >= series.mNumCoresInSeries) {
            return;
        }
        // Until non-energy data starts, energy samples are counted but not stored.
        if (!mGatorDataReceived) {
            if (series.mIsEnergy) {
                if (mEnergyDeltaKey == -1) {
                    mEnergyDeltaKey = key;
                }
                if (key == mEnergyDeltaKey) {
                    mEnergyDelta++;
                }
                return;
            }
            mGatorDataReceived = true;
        }
        // Runs on every sample until an energy sample arrives. Example: other series at 5 bins
        // with 3 already padded adds 2 zeros to each energy series and sets mEnergyDelta to -5.
        if (!mEnergyDataReceived) {
            if (series.mIsEnergy) {
                mEnergyDataReceived = true;
            }
            // Pad energy series with zeros up to the number of gator bins received so far
            int bins = getNumberOfGatorBins();
            if (bins > mBlankEnergyBins) {
                for (int k : mSeriesData.keys()) {
                    SeriesData energySeries = mSeriesData.get(k);
                    if (energySeries.mIsEnergy) {
                        for (int bin = mBlankEnergyBins; bin < bins; bin++) {
                            energySeries.mValues.get(0).add(0);
                        }
                    }
                }
                mEnergyDelta = bins * -1;
                mBlankEnergyBins = bins;
            }
        }
        series.mValues.get(core).add(value);
    }

    public int getNumSources()
    {
        return mSeriesData.size();
    }

    /**
     * Returns the smallest number of bins across all non-energy series.
     */
    private int getNumberOfGatorBins()
    {
        // Stays Integer.MAX_VALUE when there are no non-energy series.
        int smallest = Integer.MAX_VALUE;
        for (int key : mSeriesData.keys()) {
            SeriesData series = mSeriesData.get(key);
            if (series.mIsEnergy) {
                continue;
            }
            for (int core = 0; core < series.mNumCoresInSeries; ++core) {
                int size = series.mValues.get(core).size();
                if (size < smallest) {
                    smallest = size;
                }
            }
        }
        return smallest;
    }

    public int getNumberOfBins()
    {
        int smallest = Integer.MAX_VALUE;
        // Until an energy sample arrives, the empty energy lists are left out so they don't pin
        // the count at 0.
        if (!mEnergySourcesExist || mEnergyDataReceived) {
            for (int key : mSeriesData.keys()) {
                SeriesData series = mSeriesData.get(key);
                for (int core = 0; core < series.mNumCoresInSeries; ++core) {
                    int size = series.mValues.get(core).size();
                    if (size < smallest) {
                        smallest = size;
                    }
                }
            }
        }
        else {
            smallest = getNumberOfGatorBins();
        }
        int numBinsPerSecond = 10;
        // With no series, smallest remains Integer.MAX_VALUE and is returned unless a positive
        // duration caps it.
        if (mDuration > 0 && smallest > (numBinsPerSecond * mDuration)) {
            return (numBinsPerSecond * mDuration);
        }
        return smallest;
    }

    public KeepOptions getKeep()
    {
        return mKeep;
    }

    public String getTitle(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        // Index not registered.
        if (key == 0) {
            return INVALID;
        }
        return mSeriesData.get(key).mTitle;
    }

    public String getName(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return INVALID;
        }
        return mSeriesData.get(key).mName;
    }

    public int getNumberOfCores(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return 1;
        }
        return mSeriesData.get(key).mNumCoresInSeries;
    }

    public String getTooltip(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return INVALID;
        }
        return mSeriesData.get(key).mDescription;
    }

    public String getUnit(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return INVALID;
        }
        return mSeriesData.get(key).mUnit;
    }

    public RGB getColor(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return new RGB(0, 0, 0);
        }
        return mSeriesData.get(key).mColor;
    }

    public int getValueModifier(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return 1;
        }
        int modifier = mSeriesData.get(key).mModifier;
        // A zero modifier is reported as 1.
        return modifier == 0 ? 1 : modifier;
    }

    public boolean isPercentage(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return false;
        }
        return mSeriesData.get(key).mPercentage;
    }

    public SeriesComposition getSeriesComposition(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return SeriesComposition.stacked;
        }
        return mSeriesData.get(key).mSeriesComposition;
    }

    public RenderingType getRenderingType(int sourceIndex)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return RenderingType.fill;
        }
        return mSeriesData.get(key).mRenderingType;
    }

    public void setCaimanSize(long caimanSize)
    {
        mCaimanSize = caimanSize;
    }

    public Integer getEnergyDelta()
    {
        int gatorSize = getNumberOfGatorBins();
        // Treats each bin as 100 ms: 60 seconds gives 600 bins.
        long keepBins = mKeep.getDurationInSeconds() * 1000 / 100L;
        // With NONE or ALL, or when both sizes fit the window, the delta is scaled by 100, so -5
        // becomes -500; when both exceed it the result is 500, and a mixed case gives null.
        if ((mKeep == KeepOptions.NONE || mKeep == KeepOptions.ALL)
                || (gatorSize <= keepBins && mCaimanSize <= keepBins)) {
            return (int)(mEnergyDelta * 100L);
        }
        if (gatorSize > keepBins && mCaimanSize > keepBins) {
            return 500;
        }
        return null;
    }

    public long getDataPoint(int sourceIndex, int core, int offset)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        // An offset past the end reads as 0.
        if (key == 0 || offset >= mSeriesData.get(key).mValues.get(core).size()) {
            return 0;
        }

        return mSeriesData.get(key).mValues.get(core).get(offset);
    }

    public TLongArrayList getTrailingData(int sourceIndex, int core, int offset)
    {
        // A core index equal to mNumCores asks for the combined series of all cores.
        if (core == mNumCores) {
            return getTrailingData(sourceIndex, offset);
        }
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0 || offset >= mSeriesData.get(key).mValues.get(core).size()) {
            return new TLongArrayList();
        }

        int length = mSeriesData.get(key).mValues.get(core).size();
        // Copies from offset to the end: size 10 and offset 4 give 6 values.
        return new TLongArrayList(mSeriesData.get(key).mValues.get(core).toNativeArray(offset, length - offset));
    }

    public TLongArrayList getTrailingData(int sourceIndex, int offset)
    {
        int key = mIndexKeyMap.get(sourceIndex);
        if (key == 0) {
            return new TLongArrayList();
        }

        int numCores = mSeriesData.get(key).mNumCoresInSeries;
        if (numCores == 1) {
            // A single-core series has nothing to combine.
            return getTrailingData(sourceIndex, 0, offset);
        }

        // Find shortest length
        int minLength = Integer.MAX_VALUE;
        for (int core = 0; core < numCores; ++core) {
            int length = mSeriesData.get(key).mValues.get(core).size();
            if (length < minLength) {
                minLength = length;
            }
        }

        // Sum values
        TLongArrayList systemWideList = new TLongArrayList();
        // Only bins that every core has are combined: lengths 8 and 6 with offset 2 give 4 values,
        // and an offset at or past the shortest length gives an empty list.
        for (int index = 0, trailingSize = minLength - offset; index < trailingSize; ++index) {
            long value = 0;
            for (int core = 0; core < numCores; ++core) {
                value += getDataPoint(sourceIndex, core, offset + index);
            }
            if (mSeriesData.get(key).mAverageCores) {
                // Integer division truncates: a sum of 7 over 2 cores gives 3.
                value = value / numCores;
            }
            systemWideList.add(value);
        }

        return systemWideList;
    }
}
