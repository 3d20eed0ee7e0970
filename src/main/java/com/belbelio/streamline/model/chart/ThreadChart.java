/*
 * Loads a thread chart definition from an XML file and presents it as a percentage Chart. The
 * constructor hands each chart element to load. load reads the version, title and core count, and
 * builds one ThreadChartSource per source element. It requires the sources' thread id sets to be
 * disjoint and appends an inverse source over their union. It then builds one ThreadChartData per
 * scale whose data directory exists, all sharing mSources. Selection and filter changes are pushed
 * to every source, and then each scale's value cache is cleared so values are recomputed.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.model.timeline.ChartType;

import gnu.trove.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ThreadChart implements Chart {
    /**
     * Accepted file versions run from MINIMUM_VERSION to CURRENT_VERSION inclusive, so with both
     * at 1 only version 1 loads.
     */
    private static final int CURRENT_VERSION = 1;
    private final static int MINIMUM_VERSION = 1;
    private static final String TAG_CHART = "chart"; //$NON-NLS-1$
    private static final String ATTR_CORES = "cores"; //$NON-NLS-1$
    private static final String ATTR_TITLE = "title"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    /**
     * Parent directory of the chart file; the data_<scale>.bin directories are looked up under it,
     * and its name is reported by getSource and getFolder.
     */
    private File mBaseDir;
    private String mTitle;
    private int mCores;
    /**
     * Assigned only here, so getType returns BAR.
     */
    private ChartType mType = ChartType.BAR;
    /**
     * Filled by load: the parsed sources in reverse file order, then the inverse source last; the
     * same list is handed to every ThreadChartData.
     */
    private ArrayList<ChartSource> mSources = new ArrayList<ChartSource>();
    /**
     * The inverse source created by load; it stays null if the file held no chart element.
     */
    private ThreadChartSource mInverse;
    /**
     * One entry per scale that had a data directory, in the order returned by
     * charts.getReversedScales().
     */
    private ArrayList<ChartData> mData = new ArrayList<ChartData>();
    private Charts mCharts;

    /**
     * The parser is closed in the finally block even when load throws. If the file has no chart
     * element, nothing is loaded and no exception is raised.
     */
    public ThreadChart(Analysis analysis, Charts charts, File file) throws IOException {
        mBaseDir = file.getParentFile();
        mCharts = charts;
        XMLParser in = null;

        try {
            in = XMLParser.create(file);

            for (String tag; null != (tag = in.nextTag());) {
                if (ThreadChart.TAG_CHART.equals(tag)) {
                    this.load(analysis, charts, in);
                } else {
                    in.skip();
                }
            }
        } finally {
            FileUtils.ignoredClose(in);
        }
    }

    /**
     * Expects the parser to be positioned on a chart element; the marker taken here bounds the
     * child scan to that element.
     */
    private void load(Analysis analysis, Charts charts, XMLParser in) throws IOException {
        ArrayList<ChartSource> sources = new ArrayList<ChartSource>();
        String marker = in.getMarker();

        // A missing version attribute reads as 0, which is below MINIMUM_VERSION and is rejected
        // as too old.
        int version = in.getIntegerAttribute(ThreadChart.ATTR_VERSION, 0);

        if (version > ThreadChart.CURRENT_VERSION) {
            throw InvalidVersionException.createVersionTooNewException();
        } else if (version < ThreadChart.MINIMUM_VERSION) {
            throw InvalidVersionException.createVersionTooOldException();
        }

        // Keeps the current title as the default, which is null on a first load.
        mTitle = in.getAttribute(ThreadChart.ATTR_TITLE, mTitle);
        mCores = in.getIntegerAttribute(ThreadChart.ATTR_CORES, 1);

        // Gathers the ids of the children of every root call path; sources in exclude mode start
        // from this set.
        TIntHashSet threadids = new TIntHashSet();
        for (CallPath path : analysis.getCallChainsFile().getRootCallChainLinks()) {
            if (path.hasChildren()) {
                for (CallPath child : path.getChildren()) {
                    threadids.add(child.getID());
                }
            }
        }

        for (String tag; null != (tag = in.nextTag(marker));) {
            if (ThreadChartSource.TAG_SOURCE.equals(tag)) {
                ThreadChartSource source = new ThreadChartSource(in, threadids, charts);
                sources.add(source);
            } else {
                in.skip();
            }
        }

        TIntHashSet loaded = new TIntHashSet();

        for (ChartSource source : sources) {
            ThreadChartSource tcs = (ThreadChartSource) source;
            TIntHashSet check = tcs.getLoaded();

            // Example: if sources {3,4} and {4,7} appear in that order, 4 is already in loaded
            // when the second is checked, so loading fails.
            for (int id : check.toArray()) {
                if (loaded.contains(id)) {
                    throw new IOException(String.format("Threads chart source %s must have mutually exclusive sources.", mBaseDir));
                }
            }

            loaded.addAll(check.toArray());
        }

        // Reverses the parsed order, so sources A, B, C are stored as C, B, A.
        for (int i = sources.size() - 1; i >= 0; i--) {
            mSources.add(sources.get(i));
        }

        // The inverse source gets no name or description; its constructor splits the packed colour
        // into alpha and RGB, and it covers the union of all sources' ids.
        ThreadChartSource source = new ThreadChartSource(null, null, -2142483380, loaded, charts);
        mSources.add(source);
        mInverse = source;

        // A scale is used only if its directory exists and ThreadChartData builds without an
        // exception; a failing scale is skipped silently.
        for (int s : charts.getReversedScales()) {
            ThreadChartData data = null;

            try {
                File sourceDir = new File(mBaseDir, "data_" + s + ".bin"); //$NON-NLS-1$ //$NON-NLS-2$

                if (sourceDir.isDirectory()) {
                    data = new ThreadChartData(analysis, this, s, mSources);
                }
            } catch (Exception e) {
                data = null;
            }

            if (data != null) {
                mData.add(data);
            }
        }

        // At least one scale must have loaded, or the whole chart fails to load.
        if (mData.isEmpty()) {
            throw new IOException(String.format("Unable to find data sources for \"%s\"", mBaseDir.getCanonicalPath())); //$NON-NLS-1$
        }
    }

    @Override
    public Charts getCharts() {
        return mCharts;
    }

    /**
     * Return the type of the Chart.
     */
    @Override
    public ChartType getType() {
        return mType;
    }

    /**
     * Return whether the Chart values are percentages.
     */
    @Override
    public boolean isPercentage() {
        return true;
    }

    /**
     * Return the source of the Chart.
     */
    @Override
    public String getSource() {
        // Also passed by ThreadChartData to Threads as the chart source name.
        return mBaseDir.getName();
    }

    /**
     * Return the core count.
     */
    public int getCoreCount() {
        return mCores;
    }

    public String getFolder() {
        return mBaseDir.getName();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Return the sources of the Chart.
     */
    @Override
    public ArrayList<ChartSource> getSources() {
        return mSources;
    }

    /**
     * Return the data of the Chart.
     */
    @Override
    public ArrayList<ChartData> getData() {
        return mData;
    }

    /**
     * Linear search; returns null when no loaded data has that scale. ThreadChartData uses this to
     * read values at other scales.
     */
    @Override
    public ChartData getDataAtScale(int scale) {
        for (ChartData one : mData) {
            if (one.getScale() == scale) {
                return one;
            }
        }

        return null;
    }

    @Override
    public boolean allowAlignment() {
        return false;
    }

    @Override
    public String getAlignment() {
        return null;
    }

    @Override
    public void setAlignment(String alignment) {

    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public boolean isSoloable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void setVisibility(boolean visible) {

    }

    @Override
    public File getBaseDir() {
        return new File(""); //$NON-NLS-1$
    }

    /**
     * The casts hold because load adds only ThreadChartData to mData.
     */
    private void clearLRU() {
        for (ChartData data : mData) {
            ThreadChartData threadData = (ThreadChartData) data;
            threadData.clearLRU();
        }
    }

    @Override
    public void setSelection(int[] ids) {
        // Clearing first discards the previous selection on every source, the inverse included,
        // and empties the value caches.
        this.clearSelection();

        ThreadChartSource inv = mInverse;

        for (int i = 0; i < mSources.size(); i++) {
            ThreadChartSource tcs = (ThreadChartSource) mSources.get(i);

            // The inverse source is skipped here and receives the ids through mInverse instead.
            // With no ordinary sources, it keeps the cleared selection.
            if (tcs.isInverse()) {
                continue;
            }

            tcs.setSelection(ids);

            if (inv != null) {
                inv.setSelection(ids);
            }
        }
    }

    @Override
    public void clearSelection() {
        for (int i = 0; i < mSources.size(); i++) {
            ThreadChartSource tcs = (ThreadChartSource) mSources.get(i);
            tcs.clearSelection();
        }

        this.clearLRU();
    }

    @Override
    public void setFiltered(int[] ids) {
        // Same order as setSelection: reset every source and every cache, then apply the ids to
        // the ordinary sources and the inverse.
        this.clearFiltered();

        ThreadChartSource inv = mInverse;

        for (int i = 0; i < mSources.size(); i++) {
            ThreadChartSource tcs = (ThreadChartSource) mSources.get(i);

            if (tcs.isInverse()) {
                continue;
            }

            tcs.setFiltered(ids);

            if (inv != null) {
                inv.setFiltered(ids);
            }
        }
    }

    @Override
    public void clearFiltered() {
        for (int i = 0; i < mSources.size(); i++) {
            ThreadChartSource tcs = (ThreadChartSource) mSources.get(i);
            tcs.clearFiltered();
        }

        this.clearLRU();
    }

    /**
     * Decided by the first data entry; false when no data loaded.
     */
    @Override
    public boolean isFilterable() {
        if (mData.size() == 0) {
            return false;
        }

        return mData.get(0).isFilterable();
    }

    @Override
    public boolean canCoresBeAveraged() {
        // Decided by the first data entry; false when no data loaded.
        if (mData.size() == 0) {
            return false;
        }

        return mData.get(0).canCoresBeAveraged();
    }

    @Override
    public boolean isAutoGenerated() {
        return true;
    }
}
