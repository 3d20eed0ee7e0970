/*
 * Supplies the per-bin values of one timeline counter chart series, computed from its configured
 * expression. Values are read at the densest zoom level through the capture's
 * SeriesRangeCalculator, either aggregated or for a single channel, and may be turned into a
 * fraction of the chart's limit. The provider registers itself as a listener on its SeriesConfig.
 * Each expression or display change recomputes the source set, the warning text and the
 * per-zoom-level maximum limits, in that order. getData holds the Analysis monitor while it
 * prepares the bin range and fills one value per bin inside a bulk transaction.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.bindata.TimelineAllBinData;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.SeriesCoreInformationProvider;
import com.belbelio.streamline.model.chart.ChartModelMessages;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.chart.SeriesRangeCalculator;
import com.belbelio.streamline.model.chart.SeriesRangeInfo;
import com.belbelio.streamline.utility.expression2.ExpressionData;
import com.belbelio.streamline.utility.expression2.ExpressionException;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TimelineSeriesDataProvider implements ISeriesDataProvider, SeriesConfig.IListener {
    private final @NonNull SeriesCoreInformationProvider coreInformationProvider;
    private Analysis mAnalysis;
    private TimelineChartDataProvider mChart;
    private final @NonNull SeriesConfig mConfig;
    /**
     * Set by initializeDataDependentOnExpression from the display and from whether the expression
     * is complex.
     */
    private boolean mIsAverageSelectionPossible;
    // Map to hold the aggregate limits calculated for various scales (based on bps)
    private TIntDoubleHashMap mScaleToAggregateLimitMap = new TIntDoubleHashMap();
    // Map to hold the core limits calculated for visited various zoom levels (bps)
    private TIntDoubleHashMap mScaleToCoreLimitMap = new TIntDoubleHashMap();
    /**
     * Empty until initializeDataDependentOnExpression replaces it with the normalized source names
     * the expression uses.
     */
    private @NonNull Set<@NonNull String> mSources = Collections.emptySet();
    /**
     * Null when calculateWarnings found no problem; mWarningSource then holds NONE.
     */
    private String mWarning;
    private WarningSource mWarningSource;

    public TimelineSeriesDataProvider(Analysis analysis, TimelineChartDataProvider chart,
            @NonNull SeriesConfig config) {
        mAnalysis = analysis;
        mChart = chart;
        mConfig = config;
        // The listener is registered before the expression-dependent state is computed;
        // expressionOrDisplayModified repeats that computation on later changes.
        mConfig.addListener(this);
        // The lambdas read mSources and mAnalysis when they are called, so the core information
        // provider sees later source changes without being rebuilt.
        coreInformationProvider = new SeriesCoreInformationProvider(() -> mSources,
                (String s) -> NullChecking.neverNull(getAllBinData().getBinData(s)),
                c -> Arrays.asList(mAnalysis.getCores(c)));
        // Runs last because it reads mAnalysis, mChart and coreInformationProvider, all of which
        // must already be assigned.
        initializeDataDependentOnExpression();
    }

    @Override
    public void expressionOrDisplayModified() {
        initializeDataDependentOnExpression();
    }

    @Override
    public double getAggregateLimit() {
        // A zoom level that initializeLimits has not visited yields the map's no-entry value.
        return mScaleToAggregateLimitMap.get(mAnalysis.getScales().getZoomLevel().getBps());
    }

    @Override
    public final double getAggregateValueOfRangeFromDensestLevel(int start, int end, TIntSet filteredUids) {
        // adjustLimit is false, so selection queries read values without raising the stored
        // limits.
        return getValueOfRangeFromDensestLevel(null, start, end, mAnalysis.getScales().getZoomLevel(),
                getSeriesRangeInfo(filteredUids), false);
    }

    /** Returns the associated {@link TimelineAllBinData} instance. */
    public TimelineAllBinData getAllBinData() {
        return mAnalysis.getAllBinData();
    }

    public SeriesRangeCalculator getCalculator() {
        return getChart().getCaptureDataProvider().getSeriesRangeCalculator();
    }

    public ICaptureDataProvider getCaptureDataProvider() {
        return mAnalysis;
    }

    @Override
    public TimelineChartDataProvider getChart() {
        return mChart;
    }

    @Override
    public final @NonNull SeriesConfig getConfig() {
        return mConfig;
    }

    @Override
    public @NonNull ISeriesCoreInformationProvider getCoreInformationProvider() {
        return coreInformationProvider;
    }

    @Override
    public double getCoreLimit() {
        return mScaleToCoreLimitMap.get(mAnalysis.getScales().getZoomLevel().getBps());
    }

    @Override
    public final double getCoreValueOfRangeFromDensestLevel(@NonNull ProcessingElementReference channelDescriptor,
            int start, int end, TIntSet filteredUids) {
        return getValueOfRangeFromDensestLevel(channelDescriptor, start, end, mAnalysis.getScales().getZoomLevel(),
                getSeriesRangeInfo(filteredUids), false);
    }

    @Override
    public final double[] getData(int start, int end, @Nullable TIntSet filteredUids) {
        return getData(null, start, end, filteredUids);
    }

    public final double getDataPointAtScale(@NonNull ZoomLevel scale,
            @Nullable ProcessingElementReference channelDescriptor, int bin, SeriesRangeInfo rangeInfo) {
        @NonNull
        ZoomLevel densestZoomLevel = mAnalysis.getScales().getDensestZoomLevel();
        // Calculate the range representing the new scale
        int startBin = bin * (densestZoomLevel.getBps() / scale.getBps());
        // calculate endBin
        int endBin = startBin + densestZoomLevel.getBps() / scale.getBps() - 1;
        // Passing true lets every sampled point raise the stored limit for this zoom level.
        return getValueOfRangeFromDensestLevel(channelDescriptor, startBin, endBin, scale, rangeInfo, true);
    }

    @Override
    public String getDescription() {
        return mAnalysis.getVariableReplacer().replace(getConfig().getDescriptionFormat());
    }

    @Override
    public String getName() {
        // Use variables to replace names
        return mAnalysis.getVariableReplacer().replace(getConfig().getName());
    }

    @Override
    public @NonNull Set<@NonNull String> getSources() {
        return mSources;
    }

    @Override
    public String getWarning() {
        return mWarning;
    }

    @Override
    public WarningSource getWarningSource() {
        return mWarningSource;
    }

    /** {@inheritDoc} */
    @Override
    public void initializeLimits() {
        // A set keeps limit bin indices that several sources report only once.
        TLongHashSet limits = new TLongHashSet();
        Set<@NonNull String> sources = getSources();
        for (String source : sources) {
            @NonNull
            IBinDataProvider provider = NullChecking.neverNull(getAllBinData().getBinData(source));
            limits.addAll(provider.getLimits());
        }

        // With no reported indices, bin 0 is still sampled so each zoom level gets an entry.
        if (limits.size() == 0) {
            // Add 0 since other wise limits can't be calculated.
            limits.add(0);
        }

        // Clear any old limits
        mScaleToAggregateLimitMap.clear();
        // After clearing, a value must exceed the map's no-entry value before adjustAggregateLimit
        // or adjustCoreLimit stores it.
        mScaleToCoreLimitMap.clear();

        SeriesRangeInfo info = getSeriesRangeInfo(null);

        ZoomLevel[] availableZoomLevels = mChart.getCaptureDataProvider().getScales().getAvailableZoomLevels();
        for (@NonNull
        ZoomLevel zoomLevel : availableZoomLevels) {
            for (long limitIndex : limits.toArray()) {
                // calculate series point at each limit index for each of the existing zoom levels
                // this will internally adjust the limits (within getDataPointAtScale(...))
                info.setUIZoomLevelOverride(zoomLevel);
                // The returned value is discarded; the call matters only for its side effect of
                // raising the aggregate limit.
                getDataPointAtScale(zoomLevel, null, (int) limitIndex, info);
                @NonNull
                Set<@NonNull ProcessingElementReference> channels = coreInformationProvider.getChannelDescriptors();
                // With one channel or none, only the aggregate limit is filled and the core limits
                // keep their no-entry value.
                if (channels.size() > 1) {
                    for (ProcessingElementReference channel : channels) {
                        getDataPointAtScale(zoomLevel, channel, (int) limitIndex, info);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAverageSelectionPossible() {
        return mIsAverageSelectionPossible;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataHiddenDueToEfficientFtrace() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFilterable() {
        // Any warning disables filtering; otherwise the series is filterable if at least one
        // source's bin data is, and never if there are no sources.
        if (getWarning() != null) {
            return false;
        }
        for (String source : getSources()) {
            @NonNull
            IBinDataProvider provider = NullChecking.neverNull(getAllBinData().getBinData(source));
            if (provider.isFilterable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Counter Chart Series: " + getName();
    }

    private void adjustAggregateLimit(@NonNull ZoomLevel zoomLevel, double value) {
        // Limits only ever rise; a value no larger than the stored one leaves it unchanged.
        if (value > mScaleToAggregateLimitMap.get(zoomLevel.getBps())) {
            mScaleToAggregateLimitMap.put(zoomLevel.getBps(), value);
        }
    }

    private void adjustCoreLimit(@NonNull ZoomLevel zoomLevel, double value) {
        if (value > mScaleToCoreLimitMap.get(zoomLevel.getBps())) {
            mScaleToCoreLimitMap.put(zoomLevel.getBps(), value);
        }
    }

    /**
     * Reports the first category of problem found: a parse failure, then missing sources, then
     * display-incompatible sources.
     */
    private void calculateWarnings() {
        @NonNull
        Set<@NonNull String> vars = new HashSet<>();
        try {
            ChartUtility.getVariableSetFromExpression(mConfig.getExpression(), vars);
        } catch (ExpressionException e) {
            mWarningSource = WarningSource.EXPRESSION;
            mWarning = ChartModelMessages.INVALID_EXPRESSION;
            // Returning early leaves the source checks unrun, since no variable set was obtained.
            return;
        }
        int indexForMissingSources = 0;
        int indexForIncompatibleDisplay = 0;
        IAllBinDataProvider binData = mAnalysis.getAllBinData();
        String missingSources = null;
        String incompatibleDisplay = null;
        for (String v : vars) {
            if (SeriesRangeCalculator.isPredefinedVariable(v)) {
                continue;
            }
            // A missing source skips the compatibility check below, which would otherwise fetch
            // bin data for a name with none.
            if (!binData.isValidSource(v, c -> true)) {
                // The first name opens the message and later ones append, giving for example
                // MISSING_SOURCES followed by "$a, $b". Names follow HashSet iteration order.
                if (indexForMissingSources++ == 0) {
                    missingSources = ChartModelMessages.MISSING_SOURCES + "$" + v; //$NON-NLS-1$
                } else {
                    missingSources = missingSources + (", $" + v); //$NON-NLS-1$
                }
                continue;
            }
            if (!ChartUtility.isCompatible(mConfig.getDisplay(),
                    NullChecking.neverNull(binData.getBinData(v)).getCounterRecord().getCounterClass())) {
                if (indexForIncompatibleDisplay++ == 0) {
                    incompatibleDisplay = "'" + mConfig.getDisplay().toString() + "' " //$NON-NLS-1$ //$NON-NLS-2$
                            + ChartModelMessages.INCOMPATIBLE_DISPLAY + " $" + v; //$NON-NLS-1$
                } else {
                    incompatibleDisplay = incompatibleDisplay + (", $" + v); //$NON-NLS-1$
                }
            }
        }
        // Missing sources take precedence over incompatible display, so only one message is kept
        // at a time.
        if (missingSources != null) {
            mWarningSource = WarningSource.EXPRESSION;
            mWarning = missingSources;
        } else if (incompatibleDisplay != null) {
            mWarningSource = WarningSource.COUNTER_DISPLAY;
            mWarning = incompatibleDisplay;
        } else {
            mWarningSource = WarningSource.NONE;
            mWarning = null;
        }
    }

    @Override
    public final @NonNull IBinDataProvider getBinData(String source) {
        return NullChecking.neverNull(getAllBinData().getBinData(source));
    }

    @Override
    public final double[] getData(@Nullable ProcessingElementReference channelDescriptor, int start, int end,
            @Nullable TIntSet filteredUids) {
        // Locking the Analysis serializes this read with other code that synchronizes on the same
        // object while the bin range is prepared and read.
        synchronized (mAnalysis) {
            final @NonNull
            ZoomLevel zoomLevel = mAnalysis.getScales().getZoomLevel();
            // During report generation the range is prepared explicitly for this series' own
            // sources rather than through the default call.
            if (mAnalysis.isReportGenerationActive()) {
                // Since we are dealing with multiple channels prepare range for all channels
                getAllBinData().prepareRange(zoomLevel, start, end, getSources());
            } else {
                getAllBinData().prepareRange(zoomLevel, start, end);
            }
            // One slot per bin including both ends, for example start 5 and end 9 give 5 values,
            // with pos - start as the index.
            final double[] data = new double[1 + end - start];
            getAllBinData().withBulkTransaction(() -> {
                // Built once per call so every bin shares the same filter and expression
                // variables.
                SeriesRangeInfo info = getSeriesRangeInfo(filteredUids);
                // For every bin
                // TODO: See if the handling of percentage should be done at this level.
                for (int pos = start; pos <= end; pos++) {
                    // Reading the visible range also raises this zoom level's limits, because
                    // getDataPointAtScale passes adjustLimit true.
                    data[pos - start] = getDataPointAtScale(zoomLevel, channelDescriptor, pos, info);
                }
            });
            return data;
        }
    }

    private SeriesRangeInfo getSeriesRangeInfo(@Nullable TIntSet filteredUids) {
        // The chart's capture provider maps the given UIDs, possibly null, to thread UIDs before
        // they reach the range calculator.
        TIntHashSet filteredThreadUids = getChart().getCaptureDataProvider().convertToThreadUIDs(filteredUids);
        ExpressionData expression = mConfig.getExpression();
        return new SeriesRangeInfo(this, filteredThreadUids, ChartUtility.getVariableSetFromExpression(expression),
                ChartUtility.isExpressionComplex(expression));
    }

    private double getValueOfRangeFromDensestLevel(@Nullable ProcessingElementReference channelDescriptor, int start,
            int end, @NonNull ZoomLevel zoomLevel, SeriesRangeInfo info, boolean adjustLimit) {
        // A null channel means the aggregate over all channels; a non-null one selects the
        // per-core range and the core limit.
        boolean perCore = channelDescriptor != null;
        double value = (channelDescriptor != null) ? getCalculator().getCoreRange(info, start, end, channelDescriptor)
                : getCalculator().getAggregateRange(info, start, end);

        // keep track of the max value calculated
        // and adjust the limit
        if (adjustLimit && perCore) {
            adjustCoreLimit(zoomLevel, value);
        } else if (adjustLimit) {
            adjustAggregateLimit(zoomLevel, value);
        }

        // The divisor comes from the chart, not from this series' limit maps.
        double limit = mChart.getNonPercentageLimit(perCore);
        value = handlePercentageAndRound(limit, value);
        return value;
    }

    private double handlePercentageAndRound(double limit, double value) {
        // Percentage mode returns a fraction of the limit, not a value scaled to 100.
        if (mChart.isPercentage()) {
            // A zero limit maps every value to 0 instead of dividing by zero.
            if (limit == 0) {
                value = 0;
            } else {
                // must account for values being too small
                if (limit < 1) {
                    // For example a limit of 0.5 becomes 1, so a value of 0.2 stays 0.2 instead of
                    // growing to 0.4.
                    limit = 1;
                }
                // convert to a fraction of the limit
                value = value / limit;
                // restrict the decimal precision
                value = (Math.round(value * 10000.0)) / 10000.0;
            }
        }
        return value;
    }

    private void initializeDataDependentOnExpression() {
        ExpressionData expression = mConfig.getExpression();
        mIsAverageSelectionPossible = ChartUtility.isAverageSelectionPossible(mConfig.getDisplay(),
                ChartUtility.isExpressionComplex(expression));
        // mSources must be set before initializeLimits, which samples each source's limit indices.
        mSources = getAllBinData().filterAndNormalizeSourceNames(ChartUtility.getVariableSetFromExpression(expression));

        calculateWarnings();
        initializeLimits();
    }

    @Override
    public void refreshWarnings() {
        // Only the warning is recomputed; sources and limits stay as they were.
        calculateWarnings();
    }
}
