/*
 * Computes per-index series values for a counter chart at one time scale from counter files and
 * per-series expressions. The constructor loads the available counters, finds which ones the
 * expressions reference by evaluating them with a recording resolver, and binds those counters by
 * index. getValues evaluates every series for every core slot at an index, caches the results per
 * slot and raises the chart limits as it goes; the value, text and command-line getters read
 * through it, and range queries also read the instances at other scales. Evaluation depends on
 * shared fields (mResolveIndex, mCore, mCleanup) that must be set before the evaluator calls back
 * into resolveVariable.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.utils.collections.LRUCache;
import com.belbelio.eclipse.toolkit.expression.EvaluationException;
import com.belbelio.eclipse.toolkit.expression.Evaluator;
import com.belbelio.eclipse.toolkit.expression.VariableResolver;
import com.belbelio.streamline.analysis.model.CounterDisplay;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.timeline.ChartType;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongIterator;
import gnu.trove.TObjectIntHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Temporal data associated with cpu cores.
 */
public class CounterChartData implements ChartData, Comparable<CounterChartData>, VariableResolver {

    /**
     * Variable resolver for searching for variables inside an expression.
     */
    public class Variables implements VariableResolver {
        
        /**
         * Names recorded during a discovery evaluation; because this is a set, a variable used
         * twice is kept once.
         */
        private Set<String> mVariables = new HashSet<String>();
        
        /**
         * Returns the recorded names in the set's iteration order, which need not match their
         * order in the expression.
         */
        public String[] get() {
            return mVariables.toArray(new String[0]);
        }
        
        /**
         * Records each variable the evaluator asks for and answers "0", so evaluation can go on
         * without any counter data.
         */
        @Override public String resolveVariable(String variable) {
            mVariables.add(variable);
            return "0";
        }
    }
    
    private CounterChart mChart;
    private int mScale;

    /**
     * Series in chart order; every per-index values array is parallel to this array.
     */
    private CounterChartSource[] mSources;
    /**
     * Parallel to mSources: the counter a series reads directly when its expression, minus its
     * first character, names a used counter; otherwise null, and the series goes through the
     * evaluator.
     */
    private Counter[] mCounterValues;
    
    /**
     * Available counters by alias.
     */
    private Map<String, Counter> mAvailableCounters = new HashMap<String, Counter>();
    
    /**
     * Used index/counter name map.
     */
    private List<Counter> mUsedCounters = new ArrayList<Counter>();
    /**
     * Maps each discovered variable name to its position in mUsedCounters; positions are assigned
     * 0, 1, 2 and so on as names are added.
     */
    private TObjectIntHashMap<String> mCounterNames = new TObjectIntHashMap<String>();
    
    /**
     * Cached maximum value.
     */
    private double mLimit = 1.0;
    
    /**
     * Cached maximum split value.
     */
    private double mSplitLimit = 1.0;

    /**
     * LRU for caching values against indices.
     */
    private List<LRUCache<Integer, double[]>> mValueLRU = new ArrayList<LRUCache<Integer, double[]>>();
    
    /**
     * Core count as indicated by datasources.
     */
    private int mCoreCount;
    
    /**
     * Maximum core (ie when expression is deemed "global" i.e. no core specifier)
     */
    private int mCoreCountMax;
    
    /**
     * Current core.
     */
    private int mCore;

    /**
     * True only while getText formats its result, so the text carries the averaged marker.
     */
    private boolean mResolveAveraged;
    
    /**
     * Index being evaluated; getValues sets it before the evaluator calls back into
     * resolveVariable, which reads it.
     */
    private int mResolveIndex;
    
    /**
     * Makes generateLimits run its scan once per instance.
     */
    private boolean mScannedLimits;
    
    /**
     * Evaluator bound to this object, so variables in series expressions resolve through
     * resolveVariable(String).
     */
    private Evaluator mEvaluator;
    
    /**
     * The fixed ladder of 1,10,100,1000 etc. scale.
     */
    private int[] mLadder;
    
    /**
     * The fixed scales 1,10,100,1000 etc.
     */
    private int[] mScales;
    
    /**
     * The fixed ladder of 100,10,1,10,100 etc. scale.
     */
    private int[] mReverse;
    
    /**
     * Micro-units per index at this scale: 1000000 / mScale in integer division, so scale 1000
     * gives 1000.
     */
    private long mMicroMultiplier;
    
    /**
     * Clean counters after use. Resets internal state.
     */
    private boolean mCleanup = true;

    /**
     * Builds its tables in a fixed order: available counters, variable discovery, the
     * name-to-counter map, direct series bindings, core counts, and finally the caches, which are
     * sized by the core count computed just before them.
     */
    public CounterChartData(CounterChart chart, int scale, File countersDir, List<ChartSource> sources) {
        Analysis analysis = chart.getCharts().getAnalysis();
        mEvaluator = analysis.createEvaluator(this);
        
        mChart = chart;
        mScale = scale;
        
        mScales = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000 };
        mLadder = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 100000, 10000, 1000, 100, 10, 1 };
        mReverse = new int[] { 1000000, 100000, 10000, 1000, 100, 10, 1, 10, 100, 1000, 10000, 100000, 1000000 };
        
        mMicroMultiplier = 1000000 / mScale;
        // build select list
        for(String path : countersDir.list()) {
            // Files that fail to load as counters are skipped silently; they are absent from the
            // alias map, and names that refer to them later get the missing-source placeholder.
            try {
                Counter counter = new Counter(new File(countersDir, path).getCanonicalPath(), CounterDisplay.accumulate, 1);
                String alias = counter.getAlias();
                mAvailableCounters.put(alias, counter);
            }
            catch (Exception ex) {
            }
        }
        
        int sourceCount = sources.size();
        mSources = new CounterChartSource[sourceCount];
        // populate expressions, discover variables
        Variables variables = new Variables();
        // Uses a separate evaluator over the recording resolver: evaluating each expression once
        // collects every variable name it references, with each variable read as 0.
        Evaluator localEvaluator = analysis.createEvaluator(variables);
        for(int index = 0; index < sourceCount; index++) {
            mSources[index] = (CounterChartSource)sources.get(index);
            try {
                String expression = mSources[index].getExpression();
                localEvaluator.evaluateToNumber(expression);
            } catch(EvaluationException ex) {
                // ignore. values set later
            }
        }
        
        // populate counter names map
        for(String name : variables.get()) {
            try {
                // Guards against a name being mapped twice, so each name gets exactly one counter
                // slot.
                if(!mCounterNames.containsKey(name)) {
                    // The lookup key is the name without its extension, but the display type comes
                    // from the full name. Names that differ only in extension share a counter file
                    // but get separate counter instances.
                    String counter = CounterDisplay.getCounterNoExt(name);
                    CounterDisplay type = CounterDisplay.getCounterType(name);
                    Counter key = mAvailableCounters.get(counter);
                    Counter value2;
                    if(key == null) {
                        // An unknown counter still gets an entry, built from a missing-source
                        // message, so that positions stay aligned with the name map.
                        value2 = new Counter("Missing source data: " + counter);
                    } else {
                        try {
                            // Loads at the requested scale; if that throws, the data is loaded at
                            // scale 1000 and then rescaled to the requested scale.
                            value2 = new Counter(key.getPath(), type, scale);
                        } catch(Exception ex) {
                            value2 = new Counter(key.getPath(), type, 1000);
                            value2.rescale(scale);
                        }
                    }
                    mUsedCounters.add(value2);
                    // The index is the map size before insertion, which equals this counter's
                    // position in mUsedCounters because the add and the put happen as a pair; an
                    // exception before the add leaves both untouched.
                    mCounterNames.put(name, mCounterNames.size());
                }
            } catch(Exception ex) {
            }
        }
        
        // only ever getting alignment from first counter
        for (Counter counter: mUsedCounters) {
            // With no used counters the loop body never runs and the chart alignment is not set.
            chart.setAlignment(counter.getAlignment());
            break;
        }
        
        // store counters used by each chart source directly in an array for faster access
        mCounterValues = new Counter[mSources.length];
        for(int i = 0; i < mSources.length; ++i)
        {
            String sourceExpr = mSources[i].getExpression();
            // Drops the first character of the expression; a series whose remaining text is
            // exactly a used variable name is bound directly, and anything else stays null.
            String counterName = sourceExpr.substring(1);
            if (mCounterNames.containsKey(counterName))
            {
                mCounterValues[i] = mUsedCounters.get(mCounterNames.get(counterName));
            }
        }
        
        // compute core count and max number of cores.
        if(mUsedCounters.size() > 0) {
            // mCoreCount is the shared core count when all used counters agree, 1 when any of them
            // disagree, and 0 when there are none; for example, counters with 4, 4 and 8 cores
            // give 1.
            mCoreCount = mUsedCounters.get(0).getCoreCount();
            for (Counter counter: mUsedCounters) {
                if (counter.getCoreCount() != mCoreCount) {
                    mCoreCount = 1;
                }    
            }
        }
        // mCoreCountMax is the largest core count of any used counter, and at least 1; with 4, 4
        // and 8 cores it is 8, and the global slot sums over all of those cores.
        mCoreCountMax = 1;
        for(Counter counter : mUsedCounters) {
            int cc = counter.getCoreCount();
            if(cc > mCoreCountMax) {
                mCoreCountMax = cc;
            }
        }
        
        // prepare lru's
        for(int i = 0; i <= mCoreCount; ++i) {
            // Creates one cache for each core slot 0..mCoreCount-1 plus one at index mCoreCount
            // for the global value, each holding up to 1000 indices; with no used counters only
            // the global cache exists.
            mValueLRU.add(new LRUCache<Integer, double[]>(1000));
        }
    }
    
    /**
     * Rescales each used counter; mScale, the limits and the cached values keep their current
     * contents.
     */
    public void rescale(int scale) {
        for (Counter counter: mUsedCounters)
        {
            counter.rescale(scale);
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
    
    @Override
    public double getLower() {
        return 0.0;
    }
    
    @Override
    public double getLimit() {
        // Percentage values are already divided by the limit, so the limit reported here is 1.
        if (mChart.isPercentage())
            return 1.0;
        return mLimit;
    }
    
    @Override
    public double getSplitLimit() {
        if (mChart.isPercentage())
            return 1.0;
        return mSplitLimit;
    }

    @Override
    public int getColumnLimit() {
        // Returns the character length of the raw maximum as Formatter renders it, even when
        // percentage mode reports a limit of 1.
        String value = Formatter.format(mLimit, mChart.isPercentage(), false, false);
        return value.length();
    }
    
    @Override
    public int getCount() {
        // Returns the longest count among the used counters, or 0 when there are none.
        int count = 0;
        for (Counter counter: mUsedCounters) {
            int newCount = counter.getCount();
            count = newCount > count ? newCount : count;
        }
        return count;
    }
    
    @Override
    public int getCoreCount() {
        return mCoreCount;
    }
    
    public List<String> getUsedCounterNames() {
        List<String> usedCountersList = new ArrayList<String>();
        for (Counter counter: mUsedCounters) {
            usedCountersList.add(counter.getCounterName());
        }
        return usedCountersList;
    }
    
    public List<String> getUnusedCounterNames()
    {
        List<String> unusedCounterList = new ArrayList<String>();
        
        // Used counters are separate instances built from the available ones, so membership here
        // depends on Counter's equals.
        Collection<Counter> availableCounters = mAvailableCounters.values();
        for (Counter counter: availableCounters) {
            if (mUsedCounters.contains(counter) == false) {
                unusedCounterList.add(counter.getCounterName());
            }
        }
        
        return unusedCounterList;
    }
    
    /**
     * Returns the cached per-series values for an index at a core slot; a negative core means the
     * global slot. On a miss it evaluates the index for every slot at once, so one miss fills all
     * mCoreCount+1 caches and later lookups for other cores hit.
     */
    private double[] getValues(int index, int core) {
        // try to fetch from cache.
        Integer intIndex = index;
        LRUCache<Integer, double[]> lru = mValueLRU.get(core < 0 ? mCoreCount : core);
        double[] values = lru.get(intIndex);
        if (null != values) {
            return values;
        }
        
        // prepare context
        mResolveIndex = index;
        
        // prepare n+1 cores, summed value version is last
        for (int core2 = 0; core2 <= mCoreCount; ++core2) {
            lru = mValueLRU.get(core2);

            // populate values for set of series
            values = new double[mSources.length];
            for (int i = 0; i < mSources.length; ++i) {
                String expression = mSources[i].getExpression();
                double value = 0.0;
                try {
                    // The global slot (core2 == mCoreCount) sums cores 0..mCoreCountMax-1, while
                    // any other slot covers only its own core. With mCoreCount 1 and mCoreCountMax
                    // 8, slot 0 reads core 0 and slot 1 sums cores 0 to 7.
                    int coreMin = core2 == mCoreCount ? 0 : core2;
                    int coreMax = core2 == mCoreCount ? mCoreCountMax : coreMin + 1;
                    for (int core3 = coreMin; core3 < coreMax; ++core3) {
                        // populate current core
                        mCore = core3;
                        double v;
                        // Directly bound series read their counter without parsing the expression.
                        if (null != mCounterValues[i])
                        {
                            v = resolveVariable(mCounterValues[i]);
                        }
                        else
                        {
                            v = mEvaluator.evaluateToNumber(expression);
                        }
                        
                        // note that counters can contain negative values for certain deltas
                        // but this is not valid when we do aggregate (except for measures)
                        if (v < 0.0 && mCoreCount == mCoreCountMax) {
                            v = 0.0;
                        }
                        
                        value += v;
                    }
                } catch(EvaluationException ex) {
                    // ignore
                }
                // After an evaluation error the partial sum from earlier cores is kept; in every
                // case a negative total becomes 0.
                if (value < 0.0) {
                    value = 0.0;
                }
                
                // The global value is divided by mCoreCount when the chart averages cores; for
                // example, per-core values 1, 2, 3 and 4 sum to 10 and average to 2.5.
                if (core2 == mCoreCount && mChart.isCoreAveraged() && mCoreCount != 0) {
                    value /= (double)mCoreCount;
                }
                
                values[i] = value;
            }
            
            // cache values
            lru.put(intIndex, values);
            
            // update limit(s)
            double total = 0.0;
            // Overlay charts take the largest series as the total, and other chart types take the
            // sum of all series.
            if(mChart.getType() == ChartType.OVERLAY) {
                for(double v : values) {
                    if(v > total) {
                        total = v;
                    }
                }
            } else {
                for(double v : values) {
                    total += v;
                }
            }
            // global drives limit, per core drives split limit
            if (core2 < mCoreCount) {
                // Limits only grow from their initial 1.0, so each holds the largest total seen so
                // far across all evaluated indices.
                if (total > mSplitLimit) {
                    mSplitLimit = total;
                }
            } else if (total > mLimit) {
                mLimit = total;
            }
        }
        
        // Re-reads from the cache of the requested slot, which the loop above filled.
        lru = mValueLRU.get(core < 0 ? mCoreCount : core);
        return lru.get(intIndex);
    }
    
    /**
     * For overlay charts, turns cumulative values into increments over the earlier series: [5, 8,
     * 3] becomes [5, 3, 0], with each value clamped at 0 and the running total built from the
     * clamped results. The array is cloned so the cached copy stays intact; other chart types get
     * the cached array itself, which callers must not modify.
     */
    private double[] adjustValues(double[] values) {
        double[] v = values;
        switch (mChart.getType()) {
            case OVERLAY:
                v = values.clone();
                double accum = 0.0;
                for (int i = 0; i < v.length; ++i) {
                    v[i] -= accum;
                    if (v[i] < 0.0) {
                        v[i] = 0.0;
                    }
                    accum += v[i];
                }
                break;
        }
        return v;
    }
    
    @Override
    public double getValue(int index, ChartSource source, int core) {
        // The value is fetched before the divisor is read, so the limits already include any rise
        // caused by this index; per-core values are divided by the split limit and global ones by
        // the overall limit.
        if (mChart.isPercentage()) {
            return getValue(index, source, core, true) / (core >= 0 ? mSplitLimit : mLimit);
        }
        else {
            return getValue(index, source, core, true);
        }
    }
    
    /**
     * Picks the source's column by identity; a source that is not in this chart yields 0.
     */
    private double getValue(int index, ChartSource source, int core, boolean stacked) {
        double[] values = getValues(index, core);
        if (stacked) {
            values = adjustValues(values);
        }
        double value = 0.0;
        for(int i = 0; i < mSources.length; ++i) {
            CounterChartSource iSource = mSources[i];
            if(iSource == source) {
                value = values[i];
                break;
            }
        }
        return value;
    }
    
    /**
     * Returns the display type of a series: from its directly bound counter when one is set,
     * otherwise from the first name a fresh discovery pass records for its expression. It falls
     * back to accumulate when no name is recorded or the source is not found.
     */
    private CounterDisplay getType(ChartSource source) {
        CounterDisplay defaultType = CounterDisplay.accumulate;
        for(int i = 0; i < mSources.length; ++i) {
            CounterChartSource iSource = mSources[i];
            if(iSource == source) {
                if (mCounterValues[i] != null && 
                                mCounterValues[i].getCounterDisplay() != null)
                {
                    return mCounterValues[i].getCounterDisplay();
                }
                else
                {
                    Variables variables = new Variables();
                    Evaluator localEvaluator = mChart.getCharts().getAnalysis().createEvaluator(variables);
                    try {
                        String expression = mSources[i].getExpression();
                        localEvaluator.evaluateToNumber(expression);
                    } catch(EvaluationException ex) {
                        // ignore. values set later
                    }
                    // we're only interested in the first element in this array anyway.
                    if(variables.get().length > 0){
                        return CounterDisplay.getCounterType(variables.get()[0]);            
                    }
                    return defaultType;
                }
            }
        }
        return defaultType;
    }
    
    /**
     * Sums a range [index1, index2] at this scale by turning it into a micro-unit window and
     * covering that window with the coarsest buckets available from the instances at other scales.
     * For example, at scale 1000 the range 5..1003 becomes indices 5..9 at scale 1000, 1..9 at
     * scale 100, 1..9 at scale 10, then 1000..1003 at scale 1000. Negative indices yield 0, and a
     * one-index range is read from this scale directly.
     */
    private double getValue(int index1, int index2, ChartSource source, int core, boolean stacked) {
        double value = 0.0;
        if(index1 < 0 || index2 < 0) {
            return value;
        }
        if(index1 != index2) {
            // prepare variable window
            long uindex1 = index1*mMicroMultiplier;
            // The end is exclusive: index2 + 1, converted to micro-units.
            long uindex2 = (index2+1)*mMicroMultiplier;
            // drill down
            for (int s = 0; s < mLadder.length; ++s) {
                // The ladder climbs from step 1 to step 1000000 and back down; at each step,
                // mReverse gives the scale whose index spans exactly that many micro-units, since
                // the step times that scale is always 1000000.
                int step = mLadder[s];
                double value2 = 0.0;
                
                while(uindex1+step <= uindex2) {
                    // While climbing, the walk stops as soon as the window start lines up with the
                    // next larger step, so the rest is taken in coarser buckets; at the top and on
                    // the way down, steps are taken until the next one no longer fits.
                    if(s < mScales.length-1 && uindex1%(step*10) == 0) {
                        // close to top step, abandon drill
                        break;
                    }
                    // populate value at scale
                    @SuppressWarnings("unchecked")
                    CounterChartData cd = (CounterChartData)mChart.getDataAtScale(mReverse[s]);
                    value2 += cd.getValue((int)(uindex1/step), source, core, stacked);
                    uindex1+=step;
                }
                
                // Accumulate types add bucket values as they are; other types are converted from
                // the bucket's scale to this one, dividing for finer scales and multiplying for
                // coarser ones, using integer ratios of the scales.
                if (!getType(source).isAccumulate()) {
                    if(mReverse[s] > mScale) {
                        value2 /= (mReverse[s]/mScale);
                    }
                    else {
                        value2 *= (mScale/mReverse[s]);
                    }
                }
                value += value2;
            }
        } else {
            value = getValue(index1, source, core, stacked);
        }
        return value;
    }
    
    /**
     * Sums the stacked value over the cluster's cores, then averages by the core count and divides
     * by mLimit when the chart asks for it; an empty cluster with core averaging divides 0 by 0
     * and yields NaN.
     */
    @Override
    public double getValue(int index1, ChartSource source, String cluster) {
        double value = 0.0;
        TIntArrayList cores = mChart.getCharts().getAnalysis().getCores(cluster);
        int coreGroupSize = cores.size();
        for(int j = 0; j < coreGroupSize; ++j) {
            value += getValue(index1, source, cores.get(j), true);
        }
        if(mChart.isCoreAveraged()) {
            value /= coreGroupSize;
        }
        if(mChart.isPercentage()) {
            value /= mLimit;
        }
        return value;
    }
    
    /**
     * Formats the value of a selection for one core slot. When an instance at another overview
     * scale exists and the type is a value type, the range is mapped into overview indices and
     * summed there; otherwise it is summed through the scale drill-down. Averaging then divides by
     * the range length, and percentage mode divides by the chosen limit.
     */
    @Override
    public String getText(int index1, int index2, ChartSource source, int core, int overviewScaleFactor, int overviewScale) {
        CounterChartSource src = (CounterChartSource)source;
        mResolveAveraged = mChart.isSelectionAveraged();
        CounterDisplay type = getType(source);
        double limit = core >= 0 ? mSplitLimit : mLimit;
        
        double value = 0.0;
        // fetch value at overview scale if available
        @SuppressWarnings("unchecked")
        CounterChartData od = mScale == overviewScale ? null : (CounterChartData)mChart.getDataAtScale(overviewScale);
        // Whenever the scales differ, the limit comes from the overview instance, even when the
        // value is later computed by drill-down.
        if (mScale != overviewScale)
            limit = core >= 0 ? od.mSplitLimit : od.mLimit;
        
        if(od == null || !type.isTypeValue()) {
            value = getValue(index1, index2, source, core, false);
        } else {
            // Maps indices with integer division by the scale ratio; for example, at scale 1000
            // with overview scale 10, the range 250..799 becomes 2..7, which is six overview
            // buckets.
            index1 /= (mScale/overviewScale);
            index2 /= (mScale/overviewScale);
            
            int iIndex2 = index2;
            int iIndex1 = index1;
            // Reassigned so the branch below treats the result as same-scale and averages over the
            // overview bucket count.
            overviewScale = mScale;
            for(int i = iIndex1; i <= iIndex2; ++i) {
                value += od.getValue(i, source, core, false);
            }
        }
        
        // Same-scale results, including those mapped to the overview, are averaged by the number
        // of indices in the range.
        if(mScale == overviewScale) {
            if(mChart.isSelectionAveraged()) {
                value /= index2-index1+1;
            }
        } else {
            // At another scale, accumulate averages are multiplied by overviewScaleFactor
            // before dividing by the index count. Unaveraged non-accumulate values are scaled by
            // overviewScale/mScale.
            if (type.isAccumulate()) {
                if(mChart.isSelectionAveraged()) {
                    value *= overviewScaleFactor;
                    value /= (index2-index1+1);
                }
            } else {
                if(mChart.isSelectionAveraged()) {
                    value /= (index2-index1+1);
                } else {
                    value *= overviewScale;
                    value /= mScale;
                }
            }
        }
        
        // Divides by the limit chosen above: the split limit for a single core, or the overall
        // limit for the global slot.
        if(mChart.isPercentage()) {
            value /= limit;
        }
        String text = Formatter.format(value, mChart.isPercentage(), false, mResolveAveraged, source != null ? src.getUnits() : null);
        // Reset after formatting so that the averaged marker applies to this call only.
        mResolveAveraged = false;
        return text;
    }
    
    /**
     * Cluster form of getText: it sums every core in the cluster over the range in the same way as
     * the single-core form, then applies core averaging before selection averaging. Percentage
     * mode always divides by an overall limit, taken from the overview instance when the scales
     * differ.
     */
    @Override
    public String getText(int index1, int index2, ChartSource source, String cluster, int overviewScaleFactor, int overviewScale) {
        double value = 0.0;
        TIntArrayList cores = mChart.getCharts().getAnalysis().getCores(cluster);
        int coreGroupSize = cores.size();
        // fetch value at overview scale if available
        CounterDisplay type = getType(source);
        @SuppressWarnings("unchecked")
        CounterChartData od = mScale == overviewScale ? null : (CounterChartData)mChart.getDataAtScale(overviewScale);
        double limit = mLimit;
        if (mScale != overviewScale)
            limit = od.mLimit;
        if(od == null || !type.isTypeValue()) {
            for(int i = 0; i < coreGroupSize; ++i) {
                value += getValue(index1, index2, source, cores.get(i), false);
            }
        } else {
            index1 /= (mScale/overviewScale);
            index2 /= (mScale/overviewScale);
            
            int iIndex2 = index2;
            int iIndex1 = index1;
            overviewScale = mScale;
            for(int i = 0; i < coreGroupSize; ++i) {
                for(int j = iIndex1; j <= iIndex2; ++j) {
                    value += od.getValue(j, source, cores.get(i), false);
                }
            }
        }
        if(mChart.isCoreAveraged()) {
            value /= coreGroupSize;
        }
        
        if(mScale == overviewScale) {
            if(mChart.isSelectionAveraged()) {
                value /= index2-index1+1;
            }
        } else {
            if(type.isAccumulate()) {
                if(mChart.isSelectionAveraged()) {
                    value *= overviewScaleFactor;
                    value /= (index2-index1+1);
                }
            } else {
                if(mChart.isSelectionAveraged()) {
                    value /= (index2-index1+1);
                } else {
                    value *= overviewScale;
                    value /= mScale;
                }
            }
        }
        
        if(mChart.isPercentage()) {
            value /= limit;
        }
        CounterChartSource src = (CounterChartSource)source;
        mResolveAveraged = mChart.isSelectionAveraged();
        String result = Formatter.format(value, mChart.isPercentage(), false, mResolveAveraged, source != null ? src.getUnits() : null);
        mResolveAveraged = false;
        return result;
        
    }
    
    /**
     * Uses the unstacked value at one index, so overlay series show their own values rather than
     * increments; percentage mode divides by the split or overall limit.
     */
    @Override
    public String getCmdlineText(int index1, ChartSource source, int core) {
        double value = getValue(index1, source, core, false);
        if(mChart.isPercentage()) {
            value /= core >= 0 ? mSplitLimit : mLimit;
        }
        return Formatter.format(value, mChart.isPercentage(), false, false);
    }

    /**
     * Sums the unstacked values over the cluster, then averages by cluster size and divides by
     * mLimit when the chart asks for it.
     */
    @Override
    public String getCmdlineText(int index1, ChartSource source, String cluster) {
        double value = 0.0;
        TIntArrayList cores = mChart.getCharts().getAnalysis().getCores(cluster);
        int coreGroupSize = cores.size();
        for(int i = 0; i < coreGroupSize; ++i) {
            value += getValue(index1, source, cores.get(i), false);
        }
        if(mChart.isCoreAveraged()) {
            value /= coreGroupSize;
        }
        if(mChart.isPercentage()) {
            value /= mLimit;
        }
        return Formatter.format(value, mChart.isPercentage(), false, false);
    }
    
    /**
     * Formats in the unsigned form, so percentages are truncated to whole numbers.
     */
    @Override
    public String formatValue(double value, int core, String units)
    {
        return Formatter.format(value, mChart.isPercentage(), true, false, units);
    }
    
    /**
     * Runs once per instance. It evaluates the global slot at every index that any used counter
     * reports in getLimits, with duplicates across counters removed; each evaluation also fills
     * every core slot and raises both limits. Indices are narrowed from long to int.
     */
    @Override
    public void generateLimits() {
        if (!mScannedLimits) {
            mScannedLimits = true;
        } else {
            return;
        }
        TLongHashSet limits = new TLongHashSet();
        for (Counter counter: mUsedCounters) {
            limits.addAll(counter.getLimits());
        }
        TLongIterator iterator = limits.iterator();
        for ( ; iterator.hasNext(); ) {
            int index = (int)iterator.next();
            getValues(index, -1);
        }
    }
    
    /**
     * Evaluates every index in [start, end], plus the limit indices, while counter cleanup is off,
     * so counters keep their state between reads; afterwards cleanup is switched back on and each
     * used counter is cleaned once.
     */
    @Override
    public void prepareRange(int start, int end) {
        mCleanup = false;
        
        for(int i = start; i <= end; ++i) {
            getValues(i, -1);
        }
        generateLimits();
        
        mCleanup = true;
        for (int counterIndex: mCounterNames.getValues()) {
            Counter counter = mUsedCounters.get(counterIndex);
            counter.cleanup();
        }
    }

    /**
     * Empties every slot's cache; the limits are not reset.
     */
    public void clearLRU() {
        for (LRUCache<Integer, double[]> lru: mValueLRU) {
            lru.clear();
        }
    }
    
    /**
     * Orders by descending scale, so instances with larger scales sort first.
     */
    @Override
    public int compareTo(CounterChartData cd)
    {
        if(mScale < cd.mScale) {
            return +1;
        } else if(mScale > cd.mScale) {
            return -1;
        } else {
            return 0;
        }
    }
    
    /**
     * Reads a counter at the index and core that getValues has set, filtered by the chart's
     * current selection; mCleanup is passed through unchanged.
     */
    private double resolveVariable(Counter counter)
    {
        double value = 0.0;
        
        TIntHashSet selection = mChart.getSelection();
        value = counter.getValue(mResolveIndex, mCore, selection, mCleanup);

        return value;
    }
    
    /**
     * Evaluator callback: names not mapped to a used counter read as 0, and every result is
     * returned as Double.toString text.
     */
    @Override
    public String resolveVariable(String variable) {
        double value = 0.0;
        if(mCounterNames.containsKey(variable)) {
            Counter counter = mUsedCounters.get(mCounterNames.get(variable));
            value = resolveVariable(counter);
        }
        return Double.toString(value);
    }
    
    /**
     * Returns true when any used counter is filterable, and false when there are none.
     */
    @Override
    public boolean isFilterable() {
        for(Counter c : mUsedCounters)
        {
            if(c.isFilterable()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Cores can be averaged only when all used counters agree on more than one core.
     */
    @Override
    public boolean canCoresBeAveraged() {
        if (mCoreCount > 1)
            return true;
        else
            return false;
    }
}
