/*
 * CounterChart builds a chart from a ChartConfig and a counters directory. Each series becomes a
 * CounterChartSource, and for each scale from Charts.getReversedScales a CounterChartData is built
 * over those sources. Used and unused counter names are collected across all scales. Selection
 * state is two optional id sets, the current selection and the filter, and createSelection
 * rebuilds their intersection after every change to either. Most display flags are read from the
 * ChartConfig or the first kept data.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.model.timeline.SeriesConfig;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CounterChart implements Chart
{
    private String mTitle;
    private ChartType mType;
    private String mAlignment;
    private List<ChartSource> mSources;
    private List<ChartData> mData;
    private ChartConfig mChart;
    private File mCountersPath;
    private TIntHashSet mSelectionFiltered;
    private TIntHashSet mSelectionCurrent;
    private TIntHashSet mSelection;
    private Set<String> mUsedCounterNames;
    private Set<String> mUnusedCounterNames;

    private Charts mCharts;

    public CounterChart(Charts charts, ChartConfig chart, File path)
    {
        mCountersPath = path;
        mCharts = charts;
        update(charts, chart);
    }

    /**
     * Rebuilds sources, data and counter-name sets, and drops any selection or filter set earlier;
     * mAlignment and mCountersPath are left as they were.
     */
    public void update(Charts charts, ChartConfig chart)
    {
        mChart = chart;
        mCharts = charts;
        mType = chart.getType();
        mSources = new ArrayList<ChartSource>();
        mData = new ArrayList<ChartData>();
        mSelectionFiltered = null;
        mSelectionCurrent = null;
        mSelection = null;
        mUsedCounterNames = new HashSet<String>();
        mUnusedCounterNames = new HashSet<String>();

        mTitle = chart.getName();

        List<ChartSource> reverse = new ArrayList<ChartSource>();
        for (SeriesConfig series : chart.getSeries()) {
            reverse.add(new CounterChartSource(series));
        }

        // Sources are kept in reverse of config order, so series a, b, c give sources c, b, a.
        for (int c = reverse.size() - 1; c >= 0; c--) {
            mSources.add(reverse.get(c));
        }

        // Counter names from a scale are collected even when that scale's data is then dropped for
        // using no counters.
        for (int scale : charts.getReversedScales()) {
            try {
                CounterChartData data = new CounterChartData(this, scale, mCountersPath, mSources);
                List<String> used = data.getUsedCounterNames();
                List<String> unused = data.getUnusedCounterNames();
                mUsedCounterNames.addAll(used);
                mUnusedCounterNames.addAll(unused);
                if (used.size() > 0) {
                    mData.add(data);
                }
            } catch (Exception e) {
                // scales whose data can't be created are skipped
            }
        }
    }

    public Set<String> getUsedCounters()
    {
        return mUsedCounterNames;
    }

    public Set<String> getUnusedCounters()
    {
        return mUnusedCounterNames;
    }

    public boolean isSelectionAveraged()
    {
        return mChart.isSelectionAveraged();
    }

    public boolean isCoreAveraged()
    {
        // Core averaging is reported only when the first kept data allows it, whatever the config
        // says.
        if (canCoresBeAveraged()) {
            return mChart.isCoreAveraged();
        } else {
            return false;
        }
    }

    @Override
    public int getOffset()
    {
        return mChart.getOffset();
    }

    @Override
    public Charts getCharts()
    {
        return mCharts;
    }

    @Override
    public boolean isPercentage()
    {
        return mChart.isPercentage();
    }

    @Override
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public ChartType getType()
    {
        return mType;
    }

    @Override
    public List<ChartSource> getSources()
    {
        return mSources;
    }

    @Override
    public List<ChartData> getData()
    {
        return mData;
    }

    /**
     * An exact scale match among the kept data is returned first. Otherwise new data is built at
     * scale 1000 and rescaled to the requested scale. It is not stored in mData, so each miss
     * rebuilds it.
     */
    @Override
    public ChartData getDataAtScale(int scale)
    {
        for (ChartData data : mData) {
            if (data.getScale() == scale) {
                return data;
            }
        }

        CounterChartData data = null;
        try {
            data = new CounterChartData(this, 1000, mCountersPath, mSources);
            data.rescale(scale);
        } catch (Exception e) {
            // on failure null is returned
        }

        return data;
    }

    @Override
    public String getSource()
    {
        return mTitle;
    }

    @Override
    public boolean allowAlignment()
    {
        // Alignment is allowed only after setAlignment has been given a non-null value.
        if (mAlignment != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getAlignment()
    {
        return mAlignment;
    }

    @Override
    public void setAlignment(String alignment)
    {
        mAlignment = alignment;
    }

    @Override
    public boolean isSoloable()
    {
        return false;
    }

    @Override
    public File getBaseDir()
    {
        // Returns an empty-path File, not mCountersPath.
        return new File("");
    }

    /**
     * Computes the intersection of the non-null sets into mSelection. If both sets are null,
     * mSelection stays null. Because the setters always add id 0, a non-null result always holds
     * at least 0.
     */
    private void createSelection()
    {
        for (ChartData data : mData) {
            CounterChartData counterData = (CounterChartData) data;
            // The LRU of each kept data is cleared before the selection changes.
            counterData.clearLRU();
        }

        TIntArrayList t = new TIntArrayList();
        if (mSelectionCurrent != null) {
            t.add(mSelectionCurrent.toArray());
        }
        if (mSelectionFiltered != null) {
            t.add(mSelectionFiltered.toArray());
        }

        mSelection = null;
        if (t.size() == 0) {
            return;
        }

        // t may hold an id twice when it is in both sets; adding it to the hash set again is
        // harmless. For example, current {0, 5, 7} and filtered {0, 7, 9} give {0, 7}.
        for (int i : t.toNativeArray()) {
            if ((mSelectionCurrent == null || mSelectionCurrent.contains(i))
                    && (mSelectionFiltered == null || mSelectionFiltered.contains(i))) {
                if (mSelection == null) {
                    mSelection = new TIntHashSet();
                }
                mSelection.add(i);
            }
        }
    }

    protected TIntHashSet getSelection()
    {
        return mSelection;
    }

    @Override
    public void setSelection(int[] ids)
    {
        // A process id is replaced by its thread uids, and the process id itself is not added; any
        // other id is added as it is.
        mSelectionCurrent = new TIntHashSet();
        for (int id : ids) {
            if (mCharts.isProcessUID(id)) {
                mSelectionCurrent.addAll(mCharts.getThreadUIDs(id));
            } else {
                mSelectionCurrent.add(id);
            }
        }
        mSelectionCurrent.add(0); // always include id 0
        createSelection();

    }

    @Override
    public void clearSelection()
    {
        // Only the current selection is cleared, so the filter alone, if set, becomes mSelection.
        mSelectionCurrent = null;
        createSelection();
    }

    @Override
    public void setFiltered(int[] ids)
    {
        // Uses the same expansion as setSelection, but stores into the filter set, which persists
        // across selection changes.
        mSelectionFiltered = new TIntHashSet();
        for (int id : ids) {
            if (mCharts.isProcessUID(id)) {
                mSelectionFiltered.addAll(mCharts.getThreadUIDs(id));
            } else {
                mSelectionFiltered.add(id);
            }
        }
        mSelectionFiltered.add(0); // always include id 0
        createSelection();
    }

    @Override
    public void clearFiltered()
    {
        mSelectionFiltered = null;
        createSelection();
    }

    public ChartConfig getChartConfig()
    {
        return mChart;
    }

    @Override
    public boolean isFilterable()
    {
        // Depends on the first kept data, which is the first scale in reversed order that had used
        // counters; false when no scale was kept.
        if (mData.size() == 0) {
            return false;
        }
        return mData.get(0).isFilterable();
    }

    @Override
    public boolean canCoresBeAveraged()
    {
        // Returns false when no data was kept, so isCoreAveraged then also returns false.
        if (mData.size() == 0) {
            return false;
        }
        return mData.get(0).canCoresBeAveraged();
    }

    @Override
    public boolean isAutoGenerated()
    {
        return mChart.isAutoGenerated();
    }

    @Override
    public boolean isVisible()
    {
        return mChart.isVisible();
    }

    @Override
    public void setVisibility(boolean visible)
    {
        // Writes through to the ChartConfig itself, so other holders of that config see the
        // change.
        mChart.setVisibility(visible);
    }
}
