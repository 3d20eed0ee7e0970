/*
 * Computes one chart series for a live capture: the series expression is turned into a set of
 * source names, a single user warning and per-zoom-level maximum values, and values are then
 * served for index ranges, either aggregated or for one core. The constructor registers this
 * object as a SeriesConfig listener and runs initializeDataDependentOnExpression, and
 * expressionOrDisplayModified reruns it. Each value comes from the capture's SeriesRangeCalculator
 * over densest-level bins, can raise the limit maps keyed by bins per second, and is scaled
 * against the chart limit in percentage mode. The core-information provider reads mSources through
 * a lambda, so it sees the set rebuilt by each re-initialization.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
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

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** This acts as one series provider. */
public class LiveSeriesDataProvider implements ISeriesDataProvider, SeriesConfig.IListener {

    /**
     * Built once in the constructor from lambdas that read this object's current sources, bin data
     * and cluster layout on every call, not at construction.
     */
    private final @NonNull SeriesCoreInformationProvider coreInformationProvider;
    private LiveChartDataProvider mChart;
    private @NonNull SeriesConfig mConfig;
    /**
     * Read once from the capture settings at construction and not refreshed afterwards.
     */
    private boolean mEfficientFtrace;
    /** We can have aggregate and per core limits, keyed by the bins per second of each zoom level. */
    private TIntDoubleHashMap mScaleToAggregateLimitMap = new TIntDoubleHashMap();
    /**
     * Per-core counterpart of the aggregate map, filled only when a series has more than one
     * channel; both maps answer Trove's no-entry value for a zoom level that was never filled.
     */
    private TIntDoubleHashMap mScaleToCoreLimitMap = new TIntDoubleHashMap();

    /**
     * Derived from the display type and whether the expression is complex, and recomputed whenever
     * the expression or display changes.
     */
    private boolean mIsAverageSelectionPossible;
    /**
     * Starts as an empty set so the sources lambda given to the core-information provider never
     * yields null before the first initialization.
     */
    private @NonNull Set<@NonNull String> mSources = Collections.emptySet();

    /** We can only have one warning to give to the user, so they have to fix it and then look again */
    private String mWarning;
    /**
     * Category of mWarning; calculateWarnings sets it to NONE exactly when mWarning is null.
     */
    private WarningSource mWarningSource;

    LiveSeriesDataProvider(LiveChartDataProvider chart, @NonNull SeriesConfig config,
            @NonNull ProcessingElementReferenceSet processingElementsReferenceSet) {
        mChart = chart;
        mConfig = config;
        // The listener is added before initialization; expressionOrDisplayModified is the callback
        // that re-derives all expression-dependent state.
        mConfig.addListener(this);
        mEfficientFtrace = getCaptureDataProvider().getCaptureSettings().isEfficientFtraceEnabled();
        // The three lambdas supply the current sources, the bin data for a source name, and the
        // processing elements for a cluster number.
        coreInformationProvider = new SeriesCoreInformationProvider(() -> mSources, s -> NullChecking.neverNull(getAllBinData().getBinData(s)),
                c -> {
                    final @Nullable TIntList coresInCluster = getCaptureDataProvider().getClustersInfo().getCores(c);
                    // A cluster with no known cores maps to an empty list rather than null.
                    if (coresInCluster == null || coresInCluster.isEmpty()) {
                        return Collections.emptyList();
                    }
                    List<@NonNull ProcessingElementReference> result = new ArrayList<>();
                    for (TIntIterator it = coresInCluster.iterator(); it.hasNext();) {
                        int core = it.next();
                        // Each core number becomes the CPU reference looked up with 0 as the
                        // middle argument.
                        result.add(processingElementsReferenceSet.get(DeviceType.CPU, 0, core));
                    }
                    return result;
                });
        // Must run after coreInformationProvider is assigned, because initializeLimits asks it for
        // channel descriptors.
        initializeDataDependentOnExpression();
        mSources = NullChecking.neverNull(mSources);
    }

    @Override
    public void expressionOrDisplayModified() {
        initializeDataDependentOnExpression();
        // After re-deriving sources, the capture provider is told that the set of providers in use
        // may have changed.
        mChart.getCaptureDataProvider().providersBeingUsedChanged();
    }

    @Override
    public double getAggregateLimit() {
        // Looks up the maximum recorded for the current zoom level's bins per second; the limits
        // are filled by initializeLimits and by later reads through getData.
        return mScaleToAggregateLimitMap.get(getChart().getCaptureDataProvider().getScales().getZoomLevel().getBps());
    }

    @Override
    public final double getAggregateValueOfRangeFromDensestLevel(int start, int end, TIntSet filteredUids) {
        // Passes false for adjustLimit, so reading a range here never grows the stored limits.
        return getValueOfRangeFromDensestLevel(null, start, end, getChart().getCaptureDataProvider().getScales().getZoomLevel(),
                getSeriesRangeInfo(filteredUids), false);
    }

    public final @NonNull ILiveAllBinDataProvider getAllBinData() {
        return getChart().getCaptureDataProvider().getAllBinData();
    }

    @Override
    public final @NonNull LiveBinDataProvider getBinData(@NonNull String source) {
        return NullChecking.neverNull(getAllBinData().getBinData(source));
    }

    public LiveCaptureDataProvider getCaptureDataProvider() {
        return mChart.getCaptureDataProvider();
    }

    @Override
    public final LiveChartDataProvider getChart() {
        return mChart;
    }

    @Override
    public final SeriesConfig getConfig() {
        return mConfig;
    }

    @Override
    public @NonNull ISeriesCoreInformationProvider getCoreInformationProvider() {
        return coreInformationProvider;
    }

    @Override
    public double getCoreLimit() {
        return mScaleToCoreLimitMap.get(getChart().getCaptureDataProvider().getScales().getZoomLevel().getBps());
    }

    @Override
    public final double getCoreValueOfRangeFromDensestLevel(@NonNull ProcessingElementReference peReference, int start, int end,
            TIntSet filteredUids) {
        return getValueOfRangeFromDensestLevel(peReference, start, end, getChart().getCaptureDataProvider().getScales().getZoomLevel(),
                getSeriesRangeInfo(filteredUids), false);
    }

    @Override
    public double[] getData(@Nullable ProcessingElementReference peReference, int start, int end, @Nullable TIntSet filteredUids) {
        // The range is inclusive: start 10 and end 12 give an array of three values.
        double[] data = new double[1 + end - start];
        SeriesRangeInfo info = getSeriesRangeInfo(filteredUids);
        for (int i = start; i <= end; i++) {
            // Each index is read at the current zoom level through getDataPointAtScale, which also
            // raises the stored limits if the value exceeds them.
            data[i - start] = getDataPointAtScale(getChart().getCaptureDataProvider().getScales().getZoomLevel(), peReference, i, info);
        }
        return data;
    }

    @Override
    public final double[] getData(int start, int end, @Nullable TIntSet filteredUids) {
        return getData(null, start, end, filteredUids);
    }

    @Override
    public String getDescription() {
        return getCaptureDataProvider().getVariableReplacer().replace(getConfig().getDescriptionFormat());
    }

    @Override
    public String getName() {
        return getCaptureDataProvider().getVariableReplacer().replace(getConfig().getName());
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

    @Override
    public void initializeLimits() {
        // Collects the indexes reported by each source's getLimits, merged so that an index
        // reported by several sources is evaluated once.
        TLongHashSet limits = new TLongHashSet();
        Set<@NonNull String> sources = getSources();
        for (String source : sources) {
            IBinDataProvider provider = getBinData(source);
            limits.addAll(provider.getLimits());
        }
        if (limits.size() == 0) {
            // With no reported indexes, index 0 is still evaluated so every zoom level gets an
            // entry.
            limits.add(0L);
        }
        // Cleared first, because the adjust methods only ever raise a stored maximum and would
        // otherwise keep stale values.
        mScaleToAggregateLimitMap.clear();
        mScaleToCoreLimitMap.clear();
        SeriesRangeInfo info = getSeriesRangeInfo(null);
        for (@NonNull
        ZoomLevel zoomLevel : getChart().getCaptureDataProvider().getScales().getAvailableZoomLevels()) {
            for (long limitIndex : limits.toArray()) {
                // The returned value is discarded; the call is made for its side effect of
                // recording the aggregate maximum for this zoom level.
                getDataPointAtScale(zoomLevel, null, (int) limitIndex, info);
                @NonNull
                Set<@NonNull ProcessingElementReference> channels = coreInformationProvider.getChannelDescriptors();
                // Per-core limits are only gathered when the series has more than one channel.
                if (channels.size() > 1) {
                    for (ProcessingElementReference channel : channels) {
                        getDataPointAtScale(zoomLevel, channel, (int) limitIndex, info);
                    }
                }
            }
        }
    }

    @Override
    public final boolean isAverageSelectionPossible() {
        return mIsAverageSelectionPossible;
    }

    @Override
    public boolean isDataHiddenDueToEfficientFtrace() {
        // True only when efficient ftrace is on and at least one source's counter record comes
        // from ftrace.
        if (mEfficientFtrace) {
            for (String source : getSources()) {
                if (getBinData(source).getCounterRecord().isFromFtrace()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    private void adjustAggregateLimit(@NonNull ZoomLevel zoomLevel, double value) {
        // Keeps the running maximum; a value equal to the stored one leaves the map unchanged.
        if (value > mScaleToAggregateLimitMap.get(zoomLevel.getBps())) {
            mScaleToAggregateLimitMap.put(zoomLevel.getBps(), value);
        }
    }

    private void adjustCoreLimit(@NonNull ZoomLevel zoomLevel, double value) {
        if (value > mScaleToCoreLimitMap.get(zoomLevel.getBps())) {
            mScaleToCoreLimitMap.put(zoomLevel.getBps(), value);
        }
    }

    private void calculateWarnings() {
        @NonNull
        Set<@NonNull String> vars = new HashSet<>();
        try {
            // Extracts the variable names the expression refers to; a parse failure gives an
            // invalid-expression warning and skips every other check.
            ChartUtility.getVariableSetFromExpression(mConfig.getExpression(), vars);
        } catch (ExpressionException e) {
            mWarningSource = WarningSource.EXPRESSION;
            mWarning = ChartModelMessages.INVALID_EXPRESSION;
            return;
        }
        int indexForMissingSources = 0;
        int indexForInvalidSources = 0;
        int indexForDummySources = 0;
        int indexForIncompatibleDisplay = 0;
        @NonNull
        ILiveAllBinDataProvider binData = getAllBinData();
        String missingSources = null;
        String invalidSources = null;
        String dummySources = null;
        String incompatibleDisplay = null;

        // Each variable falls into the first matching category only: missing, then invalid, then
        // dummy, then incompatible with the display; names are joined in the HashSet's iteration
        // order.
        for (String v : vars) {
            if (!binData.isValidSource(v, c -> true)) {
                // The post-increment makes the first name in each category start the string, with
                // its prefix where there is one, and later names get appended after a comma.
                if (indexForMissingSources++ == 0) {
                    missingSources = ChartModelMessages.MISSING_SOURCES + "$" + v;
                } else {
                    missingSources += ", $" + v;
                }
            } else if (binData.getInvalidSources().contains(v)) {
                if (indexForInvalidSources++ == 0) {
                    invalidSources = "$" + v;
                } else {
                    invalidSources += ", $" + v;
                }
            } else if (binData.isDummySource(v)) {
                if (indexForDummySources++ == 0) {
                    dummySources = "$" + v;
                } else {
                    dummySources += ", $" + v;
                }
            } else if (!ChartUtility.isCompatible(mConfig.getDisplay(), NullChecking.neverNull(binData.getBinData(v))
                    .getCounterRecord().getCounterClass())) {
                if (indexForIncompatibleDisplay++ == 0) {
                    incompatibleDisplay = "'" + mConfig.getDisplay().toString() + "' " + ChartModelMessages.INCOMPATIBLE_DISPLAY + " $" + v;
                } else {
                    incompatibleDisplay += ", $" + v;
                }
            }
        }

        // Only one warning is kept, chosen in the same priority order as the classification, so a
        // missing source hides every other problem until it is resolved.
        if (missingSources != null) {
            mWarningSource = WarningSource.EXPRESSION;
            mWarning = missingSources;
        } else if (invalidSources != null) {
            mWarningSource = WarningSource.INVALID_COUNTER;
            mWarning = MessageFormat.format(ChartModelMessages.NO_COUNTER_AVAILABLE_SOURCES, invalidSources);
        } else if (dummySources != null) {
            mWarningSource = WarningSource.DUMMY_COUNTER;
            mWarning = MessageFormat.format(ChartModelMessages.DUMMY_SOURCES, dummySources);
        } else if (incompatibleDisplay != null) {
            mWarningSource = WarningSource.COUNTER_DISPLAY;
            mWarning = incompatibleDisplay;
        } else {
            mWarningSource = WarningSource.NONE;
            mWarning = null;
        }
    }

    /**
     * Turns an index at any zoom level into the inclusive index range it spans at the densest
     * level.
     */
    private final double getDataPointAtScale(@NonNull ZoomLevel zoomLevel, @Nullable ProcessingElementReference peReference, int offset,
            SeriesRangeInfo info) {
        @NonNull
        ZoomLevel densestZoomLevel = getChart().getCaptureDataProvider().getScales().getDensestZoomLevel();
        // With a densest level of 1000 bins per second and a zoom level of 100, offset 3 gives
        // start 30 and end 39; integer division truncates when the rates do not divide evenly.
        int start = (offset * densestZoomLevel.getBps()) / zoomLevel.getBps();
        int end = start + (densestZoomLevel.getBps() / zoomLevel.getBps()) - 1;
        return getValueOfRangeFromDensestLevel(peReference, start, end, zoomLevel, info, true);
    }

    private SeriesRangeInfo getSeriesRangeInfo(@Nullable TIntSet filteredUids) {
        // Filtered UIDs are converted to thread UIDs before the range calculator sees them.
        TIntHashSet filteredThreadUids = getChart().getCaptureDataProvider().convertToThreadUIDs(filteredUids);
        @NonNull
        Set<@NonNull ProcessingElementReference> channels = coreInformationProvider.getChannelDescriptors();
        ExpressionData expression = mConfig.getExpression();
        // Bundles the display, expression, averaging flags, filters, channels, variable set and
        // complexity into one value object used for every range computed with it.
        SeriesRangeInfo info = new SeriesRangeInfo(mConfig.getDisplay(), expression, getChart().isAverageCores(),
                getChart().isAverageSelection(), filteredThreadUids, channels.toArray(new ProcessingElementReference[channels.size()]),
                ChartUtility.getVariableSetFromExpression(expression), ChartUtility.isExpressionComplex(expression));
        return info;
    }

    private final double getValueOfRangeFromDensestLevel(@Nullable ProcessingElementReference peReference, int start, int end,
            @NonNull ZoomLevel zoomLevel, SeriesRangeInfo info, boolean adjustLimit) {
        // A null element means the aggregate over all channels; otherwise the value is for that
        // one element.
        boolean perCore = (peReference != null);
        SeriesRangeCalculator calculator = getChart().getCaptureDataProvider().getSeriesRangeCalculator();
        double value = (peReference == null ? calculator.getAggregateRange(info, start, end)
                : calculator.getCoreRange(info, start, end, peReference));
        // Only the getDataPointAtScale path passes true, so limits grow from getData and
        // initializeLimits but not from the densest-level range getters.
        if (adjustLimit) {
            if (perCore) {
                adjustCoreLimit(zoomLevel, value);
            } else {
                adjustAggregateLimit(zoomLevel, value);
            }
        }

        // The chart's limit, chosen by whether the value is per core, is the divisor used in
        // percentage mode.
        double limit = getChart().getNonPercentageLimit(perCore);
        return handlePercentageAndRound(limit, value);
    }

    private double handlePercentageAndRound(double limit, double value) {
        if (mChart.isPercentage()) {
            // A zero limit yields 0 rather than dividing by zero.
            if (limit == 0.0) {
                value = 0.0;
            } else {
                // scale limits below 1 would cause values above 100%
                if (limit < 1.0) {
                    limit = 1.0;
                }
                // For example, a limit of 200 and a value of 50 give 0.25; with a limit of 0.4 the
                // divisor becomes 1, so a value of 0.3 stays 0.3 instead of 0.75.
                value /= limit;
                // Rounds to 4 decimal places
                value = Math.round(value * 10000.0) / 10000.0;
            }
        }
        // Outside percentage mode the value is returned unscaled and unrounded.
        return value;
    }

    private void initializeDataDependentOnExpression() {
        ExpressionData expression = mConfig.getExpression();
        mIsAverageSelectionPossible = ChartUtility.isAverageSelectionPossible(mConfig.getDisplay(),
                ChartUtility.isExpressionComplex(expression));
        Set<String> sourceSet = ChartUtility.getVariableSetFromExpression(expression);
        // Sources are set before warnings and limits, because initializeLimits iterates getSources
        // and reads each source's bin data.
        mSources = getAllBinData().filterAndNormalizeSourceNames(sourceSet);
        calculateWarnings();
        initializeLimits();
    }

    @Override
    public void refreshWarnings() {
        // Recomputes only the warning; sources and limits stay as they are until the expression or
        // display changes.
        calculateWarnings();
    }
}
