/*
 * Serves chart, series, scale and warning data for a capture that is still running, and keeps the
 * live charts in step with the counter configuration. Dynamic sources reported by the bin data
 * provider become series or charts on the UI thread. A new source joins a chart matched through a
 * template wildcard, else a chart whose series all share its series hash, else a newly built
 * chart. Each change to the sources the charts use goes through providersBeingUsedChanged, which
 * trims and refills the configuration's non-dynamic counters. The inner listener reacts to
 * configuration edits by adding or removing series and recomputing invalid sources. Chart and
 * series listeners are called from snapshots taken under the object lock, and badge listeners run
 * when warnings are set or application tracing is first seen.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.gator.ILiveAgentCapabilities;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.IScaleChangeListener;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration;
import com.belbelio.streamline.counterconfig.model.Configurations;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.model.ISamplesCallback;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.AbstractSeriesConfig;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartAndSeriesListener;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.chart.SeriesRangeCalculator;
import com.belbelio.streamline.model.chart.VisualChartDataProvider;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.session.ICaptureInputSettings;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.OptionalUtils;
import com.belbelio.utils.StreamUtils;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

/**
 * Provide an access to capture data while the capture is running.
 */
public class LiveCaptureDataProvider implements ICaptureDataProvider, IScaleChangeListener {
    /** Listens to configuration changes and keeps the live charts and the configuration in step. */
    private class ConfigurationsListener implements Configurations.IListener {
        /**
         * Configuration set this listener is registered on by the constructor and removed from by
         * stop.
         */
        private @NonNull Configurations configurations;
        /** True while we iterate over added sources in order to prevent infinite recursion. */
        private boolean handlingAddSources;
        /** Convert source names to combinations. */
        private @NonNull Map<@NonNull String, StockCounter.@NonNull Combination> sourceToComboMap;

        /**
         * Reads the configurations and the source-to-combination map from the counter
         * configuration. It then gives the bin data provider a dummy counter source for every
         * non-dynamic combination that has no bin data source yet. It also marks unused
         * non-dynamic sources invalid, and only then registers itself. It uses mAllBinDataProvider
         * and mCharts, so the outer constructor must assign those before creating this listener.
         */
        public ConfigurationsListener(final @NonNull CounterConfiguration counterConfig) {
            this.configurations = counterConfig.getConfigurations();
            this.sourceToComboMap = counterConfig.getEvents().getSourceToComboMap();

            // The stream is collected into a list before any dummy source is added, so every
            // hasBinDataSource check runs before the first addDummyCounterSource call changes the
            // provider.
            sourceToComboMap.entrySet().stream().filter(e -> {
                StockCounter.Combination combination = e.getValue();
                return !combination.stockCounter.isDynamic() && !mAllBinDataProvider.hasBinDataSource(e.getKey());
            }) 
              .map(e -> createDummyCounterRecord(e.getValue())) 
              .collect(Collectors.toList()).forEach(mAllBinDataProvider::addDummyCounterSource);

            // Builds the initial invalid-source set. At this point mCharts is still empty, so the
            // refreshWarnings inside it touches no series.
            handleReload();

            // Registration is deferred to the UI thread, so configuration events can only start
            // arriving after the construction of the outer object has finished.
            Task.scheduleOnUIThread(() -> configurations.addListener(this));
        }

        @Override
        public void handleEbsChanged(final @Nullable TargetCounter ebsCounter) {
        }

        @Override
        public void handleEventsAdded(final @NonNull Collection<@NonNull SpeFilterConfiguration> addedFilterSources,
                final @NonNull Collection<@NonNull TargetCounter> addedSources) {
            // The set is changed in place, so sources that are added back stop being reported as
            // invalid before any series is created for them.
            final Set<@NonNull String> invalidSources = mAllBinDataProvider.getInvalidSources();
            addedSources.stream().map(TargetCounter::getUniqueSourceName).forEach(invalidSources::remove);

            // While the flag is set, handleProvidersBeingUsedChanged skips its configuration
            // edits. So the providersBeingUsedChanged call made by each addDynamicSeries does not
            // add or remove counters in the middle of this loop. If addCombinations reports
            // additions back here while its own flag is set, no series are added for them.
            if (!handlingAddSources) {
                try {
                    handlingAddSources = true;
                    // Add series for the newly added sources.
                    for (final TargetCounter addedSource : addedSources) {
                        final @NonNull String uniqueSourceName = addedSource.getUniqueSourceName();
                        // Only sources that already have bin data get a series; a source without
                        // bin data is left for the dynamic source listener to handle later.
                        NullChecking.consumeIfNonNull(mAllBinDataProvider.getBinData(uniqueSourceName), LiveCaptureDataProvider.this::addDynamicSeries);
                    }
                } finally {
                    handlingAddSources = false;
                }
            }

            // Runs after the series have been added, so the new series also refresh their
            // warnings.
            refreshWarnings();
        }

        @Override
        public void handleEventsRemoved(final @NonNull Collection<@NonNull SpeFilterConfiguration> removedFilterSources,
                final @NonNull Collection<@NonNull TargetCounter> removedSources) {
            // Unique source names of the removed counters. They are marked invalid and then used
            // to drop every series that reads any of them.
            final Set<@NonNull String> sources =
                removedSources.stream().map(TargetCounter::getUniqueSourceName).collect(Collectors.toSet());
            mAllBinDataProvider.getInvalidSources().addAll(sources);
            // Also removes charts left without series and calls providersBeingUsedChanged, before
            // the warnings of the remaining series are refreshed.
            removeSeriesUsing(sources);
            refreshWarnings();
        }

        @Override
        public void handleListenersChanged() {
        }

        @Override
        public void handleReload() {
            // The invalid set is cleared and rebuilt from scratch, so sources invalidated by
            // earlier removals become valid again if the configuration now uses them.
            final Set<@NonNull String> invalidSources = mAllBinDataProvider.getInvalidSources();
            invalidSources.clear();

            // Invalidate non-dynamic sources which are not in use.
            sourceToComboMap.entrySet()
                            .stream()
                            .filter(e -> !e.getValue().stockCounter.isDynamic() && !configurations.isInUse(e.getValue()))
                            .map(Map.Entry::getKey)
                            .forEach(invalidSources::add);

            refreshWarnings();
        }

        @Override
        public boolean isSynchronized(final @NonNull Category category) {
            // Only non-dynamic categories are reported as synchronized; dynamic ones appear
            // through the bin data provider instead.
            return !category.isDynamic();
        }

        /**
         * Counterpart of the registration in the constructor; dispose schedules it on the UI
         * thread too.
         */
        public void stop() {
            configurations.removeListener(this);
        }

        /**
         * Collects the source names used by any series of any chart. It removes every non-dynamic
         * counter whose unique name is not among them, then adds the combinations for the used
         * names. Example: charts use {X, Y} and the configuration holds non-dynamic X and Z. Z is
         * removed, and the combinations for X and Y are passed to addCombinations.
         */
        void handleProvidersBeingUsedChanged() {
            // Keep the configuration limited to the non-dynamic sources that the charts actually use.
            final Set<@NonNull String> used =
                mCharts.stream().flatMap(c -> c.getSeries().stream()).flatMap(s -> s.getSources().stream()).collect(Collectors
                        .toSet());

            // Skipped while added sources are being handled, so series created from configuration
            // events do not edit the configuration again.
            if (!handlingAddSources) {
                // Remove unused sources
                final List<@NonNull TargetCounter> unneededTargetCounters = configurations
                        .getAllCounters()
                        .filter(t -> !t.getDerivedFrom().isDynamic() && !used.contains(t.getUniqueSourceName()))
                        .collect(Collectors.toList());
                // Only non-dynamic counters are removed; dynamic counters stay whether or not a
                // chart uses them.
                configurations.removeCounters(unneededTargetCounters);

                // Used names with no entry in the map are dropped, and so are dynamic
                // combinations. The stream is lazy, so it is consumed inside addCombinations while
                // the flag below is set.
                final Stream<StockCounter.@NonNull Combination> combos = StreamUtils.filterOutNull(used.stream().map(sourceToComboMap::get))
                        .filter(c -> !c.stockCounter.isDynamic());
                try {
                    // Set so that any handleEventsAdded or handleProvidersBeingUsedChanged reached
                    // during addCombinations does not add series or edit the configuration again.
                    handlingAddSources = true;
                    configurations.addCombinations(combos);
                } finally {
                    handlingAddSources = false;
                }
            }
        }
    }

    /**
     * Placeholder record for a non-dynamic combination with no real data source. It carries the
     * stock counter, the label "<dummy>", the qualified name built from the combination's option
     * and counter set, and zero as the last argument.
     */
    @NonNull
    private static CounterRecord createDummyCounterRecord(final StockCounter.@NonNull Combination combination) {
        return new CounterRecord(combination.stockCounter, "<dummy>", combination.stockCounter.getQualifiedName(
                combination.option, combination.counterSet), 0);
    }

    /**
     * Badge listeners. They are run by setWarnings and by the first switch to application tracing
     * mode. The list is synchronized because these runs may come from other threads than the UI
     * thread.
     */
    @NonNull
    private final Collection<@NonNull Runnable> mBadgesListener = Collections.synchronizedList(new ArrayList<>());

    /**
     * Every chart shown for the capture. Charts are appended by the add methods and removed by
     * removeChart and removeSeriesUsing, and the used-source set is computed from this list.
     */
    @NonNull
    private final List<@NonNull IChartDataProvider> mCharts = new ArrayList<>();

    /**
     * Guarded by this object's lock: add and remove are synchronized, and each notify method
     * copies it under the same lock.
     */
    private final @NonNull List<IChartAndSeriesListener> mListeners = new ArrayList<>();

    /**
     * Copy of the configuration's templates taken at construction; later template changes in the
     * configuration are not seen here.
     */
    @NonNull
    private final List<@NonNull TemplateFile> mTemplates;

    @NonNull
    public List<@NonNull TemplateFile> getTemplatesApplied() {
        // Read-only view, so callers cannot change which templates drive chart creation.
        return Collections.unmodifiableList(mTemplates);
    }

    @NonNull
    private final ILiveAgentCapabilities mAgentCapabilities;

    private @NonNull final ICaptureInputSettings mCaptureSettings;

    /**
     * Rebuilt from all selected providers after each dynamic series. It is extended by
     * addVisualChart and used by addDefaultCharts and the template diff.
     */
    private @NonNull TimelineConfig mDefaultTimelineConfiguration;

    private final @NonNull VariableReplacer mVariableReplacer;
    private final @NonNull IClustersInfo mClustersInfo;
    private final @NonNull ProcessingElementReferenceSet processingElementsReferenceSet;

    /**
     * Holds the warnings passed to setWarnings, readable from any thread.
     */
    @NonNull
    private final AtomicReference<@Nullable IWarnings> mWarnings = new AtomicReference<>();

    /**
     * Only ever moves from false to true, in notifyApplicationTracingMode.
     */
    private final @NonNull AtomicBoolean mIsApplicationTracingMode = new AtomicBoolean(false);

    private @NonNull ICaptureDetails mCaptureDetails;
    private final LiveAllBinDataProvider.@NonNull IDynamicSourceListener mDynamicSourceListener;
    private final @NonNull ILiveProcessDataProvider mLiveModelProcessMonitor;
    private final @NonNull ILiveAllBinDataProvider mAllBinDataProvider;
    private final @NonNull Scales mScales;
    private final @NonNull Calipers mCalipers;
    private final @NonNull SeriesRangeCalculator mSeriesRangeCalculator;
    private final @NonNull List<@NonNull Bookmark> mBookmarks = new ArrayList<>();
    private final @NonNull CrossSectionMarker mCrossSectionMarker;
    /**
     * Bin count captured by the last updateLastBinCount call.
     */
    private int mLastBinCount;
    private final ICaptureDataProvider.@NonNull IFocusedEventSource focusedEventSource;
    private final @NonNull ConfigurationsListener mConfigurationsListener;
    /**
     * Set by addVisualChart and not cleared again in this class.
     */
    private boolean mVisualAnnotationsPresent;

    /**
     * Creates an instance of the {@link LiveCaptureDataProvider}
     */
    public LiveCaptureDataProvider(final @NonNull ICaptureInputSettings captureInputSettings,
            final @NonNull ILiveAllBinDataProvider allBinDataProvider,
            final @NonNull ILiveProcessDataProvider liveModelProc,
            final @NonNull ICaptureDetails captureDetails,
            final @NonNull ILiveAgentCapabilities liveAgentCapabilities, final @NonNull VariableReplacer variableReplacer,
            final @NonNull IClustersInfo clustersInfo, final @NonNull CounterConfiguration counterConfig,
            final @NonNull ProcessingElementReferenceSet processingElementsReferenceSet) {
        // Templates are copied before anything else so that chart creation uses a fixed list.
        this.mTemplates = new ArrayList<>(counterConfig.getConfigurations().getTemplates());
        mCaptureSettings = captureInputSettings;
        mAgentCapabilities = liveAgentCapabilities;
        mLiveModelProcessMonitor = liveModelProc;
        mAllBinDataProvider = allBinDataProvider;
        // Live captures have a single zoom level.
        mScales = new Scales(this, Scales.LIVE_CAPTURE_ZOOM_LEVEL, new ZoomLevel[] { Scales.LIVE_CAPTURE_ZOOM_LEVEL });
        // The range calculator and the default timeline are built from the bin data provider, so
        // that field must be assigned first.
        mSeriesRangeCalculator = new SeriesRangeCalculator(this, mAllBinDataProvider, false);

        // Initial default layout covering every selected provider; the predicate accepts all of
        // them.
        mDefaultTimelineConfiguration = ChartUtility.createTimelineConfig(mAllBinDataProvider
                .getAllSelectedProviders(), p -> true);

        mCaptureDetails = captureDetails;
        mVariableReplacer = variableReplacer;
        mClustersInfo = clustersInfo;

        mCrossSectionMarker = new CrossSectionMarker(this);
        mCalipers = new Calipers(this);
        this.processingElementsReferenceSet = processingElementsReferenceSet;

        // Built after all fields it reads through the outer instance are set, because its
        // constructor already uses the bin data provider and calls refreshWarnings.
        mConfigurationsListener = new ConfigurationsListener(counterConfig);

        // Adds series and visual charts for dynamic sources on the UI thread.
        mDynamicSourceListener = new LiveAllBinDataProvider.IDynamicSourceListener() {
            @Override
            public void handleBinDataProvider(@NonNull LiveBinDataProvider source) {
                Task.scheduleOnUIThread(() -> addDynamicSeries(source));
            }

            @Override
            public void handleVisualSource(@NonNull IUniqueThread source) {
                Task.scheduleOnUIThread(() -> addVisualChart(source));
            }
        };
        // Registered last, so a dynamic source cannot be handled before the configuration listener
        // and the other fields exist.
        allBinDataProvider.addDynamicSourceListener(mDynamicSourceListener);

        // Focus description for live captures. The focus is fixed to CPU Activity, and any attempt
        // to change it is ignored.
        this.focusedEventSource = new ICaptureDataProvider.IFocusedEventSource() {
            @NonNull
            final String CPU_ACTIVITY = "CPU Activity";
            @NonNull
            final String UNKNOWN_SOURCE = "";

            @Override
            public String getFocusSource() {
                return CPU_ACTIVITY;
            }

            @Override
            @NonNull
            public String getUnknownEventSource() {
                return UNKNOWN_SOURCE;
            }

            @Override
            @NonNull
            public List<String> getFocusSources() {
                // The list starts with CPU Activity and is followed by the overview names of the
                // offline counters supported by AMS processing elements that are not valid.
                // Example: one invalid element with two supported counters gives three entries.
                final List<@NonNull String> sourceStrings = new ArrayList<>();

                sourceStrings.add(CPU_ACTIVITY);

                sourceStrings.addAll(processingElementsReferenceSet
                        .getAMSProcessingElementsWithInvalidWarnings()
                        .filter(pe -> !pe.isValid())
                        .flatMap(pe -> pe.getSupportedOfflineCounters().stream().map(f -> f.overview))
                        .collect(Collectors.toList()));

                return sourceStrings;
            }

            @Override
            public void setFocusSource(final String newFocusSourceOrEmpty) {
                // not supported for live captures.
            }
        };
    }

    /**
     * Synchronized with the snapshots in the notify methods, so a listener added during a
     * notification is first called on the next event.
     */
    @Override
    public synchronized void addDynamicChartListener(final IChartAndSeriesListener manager) {
        mListeners.add(manager);
    }

    /**
     * We've been notified that a dynamic series was added.
     *
     * @param source this series's dynamic source.
     */
    public void addDynamicSeries(final @NonNull IBinDataProvider source) {
        // Matching is done in order. First it looks for a chart reached through the first template
        // wildcard config that applies to the source's names. If none is found, it uses the
        // hash-matched chart found below. Otherwise it builds a new chart. Afterwards the default
        // timeline is rebuilt and the used-source set is recomputed.
        final Object sourceHash = source.getSeriesHash();
        // A chart matches only if every bin data of every series has the same series hash as the
        // source. A chart with no series never matches.
        Optional<@NonNull IChartDataProvider> existingChart =
            mCharts.stream().filter(c -> !c.getSeries().isEmpty() && c.getSeries().stream().flatMap(
                    s -> s.getSources().stream().map(s::getBinData)).allMatch(d -> d.getSeriesHash().equals(
                        sourceHash))).findAny();

        // Only logs; with no templates the wildcard lookup finds nothing, and the hash match or a
        // new chart is used.
        if (mTemplates.isEmpty()) {
            CommonPlugin.info("Using default template while adding dynamic series.");
        }
        // handle series wildcard
        final Optional<ChartAndSeriesConfig> csWithwildCardTemplateMatched =
            mTemplates.stream().flatMap(t -> TemplateUtils.getChartAndSeriesConfigsToBeApplied(t, false, true,
                    new ArrayList<>(source.getAllUniqueSourceNames())).stream()).findFirst();
        // The wildcard chart takes precedence over the hash-matched chart when both exist.
        final Optional<@NonNull IChartDataProvider> existingChartWithWildCardMatched = ChartUtility
                .findExisitingChartForWildCardSeries(csWithwildCardTemplateMatched, mCharts, mTemplates);

        // The first lambda gets the chosen chart; the second runs only when neither lookup found
        // one.
        OptionalUtils.ifPresentOrElse(OptionalUtils.or(existingChartWithWildCardMatched, () -> existingChart),
                (chart) -> {
                    // Wildcard case: every series the wildcard expands to over all bin data is
                    // handed to ChartUtility, which adds them to the matched chart and reports
                    // each added series through the last callback.
                    if (existingChartWithWildCardMatched.isPresent()) {
                        final List<@NonNull SeriesConfig> allExpandedSeries = csWithwildCardTemplateMatched.get()
                                .getAllExpandedSeries(getAllBinData(), i -> true);
                        ChartUtility.addWildCardSeriesToExistingChart(csWithwildCardTemplateMatched,
                                existingChartWithWildCardMatched.get(), allExpandedSeries, wildCardSeries -> {
                                    return wildCardSeries.createSeriesFromSources(getAllBinData());
                                }, expandedSeries -> {
                                    notifySeriesAdded(existingChartWithWildCardMatched
                                            .get(), expandedSeries);
                                });
                    } else {

                        // Hash match case: the current series configs are passed so the new series
                        // config is built with them in view, then one series is created and
                        // reported.
                        List<@NonNull AbstractSeriesConfig> existingConfigs = chart.getSeries().stream().map(
                            ISeriesDataProvider::getConfig).collect(Collectors.toList());
                        SeriesConfig seriesConfig = ChartUtility.createSeriesConfig(source, existingConfigs);
                        ISeriesDataProvider series = chart.createSeries(seriesConfig);

                        notifySeriesAdded(chart, series);
                    }
                }, () -> {
                    // No chart found: the layout comes from the wildcard config when one matched,
                    // otherwise from the single source. Each chart in that layout becomes a live
                    // chart and is announced to listeners.
                    TimelineConfig timelineConfig;
                    if (csWithwildCardTemplateMatched.isEmpty() == false) {
                        timelineConfig = ChartUtility.createChartForWildCard(
                            csWithwildCardTemplateMatched.get());
                    } else {
                        timelineConfig = ChartUtility.createChartFromSingleSource(source);
                    }

                    for (ChartAndSeriesConfig chartAndSeriesConfig : timelineConfig.getCharts()) {
                        LiveChartDataProvider liveChart = new LiveChartDataProvider(this, chartAndSeriesConfig
                                .getChart(), processingElementsReferenceSet);
                        final IChartDataProvider chart = ChartUtility.addNewChartToChartDataProvider(
                                chartAndSeriesConfig, liveChart, this);
                        mCharts.add(chart);

                        notifyChartAdded(chart);
                    }
                });

        // Recomputed so that the default layout includes the newly seen provider.
        mDefaultTimelineConfiguration = ChartUtility.createTimelineConfig(mAllBinDataProvider
                .getAllSelectedProviders(), p -> true);

        // Lets the configuration listener add counters for sources that the new series use.
        providersBeingUsedChanged();
    }

    @Override
    public void addListener(final @NonNull Runnable listener) {
        mBadgesListener.add(listener);
    }

    @Override
    public IChartDataProvider addNewChart(final @NonNull ChartAndSeriesConfig chartAndSeriesConfig) {
        // Visual annotation charts get no series from the config; all other compositions become
        // live charts filled by ChartUtility. No chart listener is notified here; the caller
        // receives the chart.
        IChartDataProvider chart;
        final ChartConfig chartConfig = chartAndSeriesConfig.getChart();

        if (chartConfig.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION) {
            chart = new VisualChartDataProvider(this, chartConfig);

        } else {
            final LiveChartDataProvider liveChart = new LiveChartDataProvider(this, chartConfig,
                    processingElementsReferenceSet);
            chart = ChartUtility.addNewChartToChartDataProvider(chartAndSeriesConfig, liveChart, this);
        }

        mCharts.add(chart);

        // Called after adding, so the new chart's sources count as used.
        providersBeingUsedChanged();

        return chart;
    }

    @Override
    public boolean isDuplicateChart(final @NonNull ChartAndSeriesConfig chartAndSeriesConfig) {
        return ChartUtility.isDuplicateChart(chartAndSeriesConfig, mAllBinDataProvider, mCharts);
    }

    /**
     * Creates the charts shown when the capture view opens. Captured templates are used when there
     * are any, otherwise the given or default layout is used. The used-source set is recomputed
     * once after all charts are added.
     */
    public void addStaticCharts(final @Nullable TimelineConfig startingConfiguration) {
        if (!mTemplates.isEmpty()) {
            addCapturedTemplatesCharts(startingConfiguration);
        } else {
            addDefaultCharts(startingConfiguration);
        }

        providersBeingUsedChanged();
    }

    private void addDefaultCharts(final @Nullable TimelineConfig startingConfiguration) {
        // A null starting configuration falls back to the default timeline built from the selected
        // providers.
        final TimelineConfig timelineConfiguration = NullChecking.neverNullOr(startingConfiguration,
                mDefaultTimelineConfiguration);
        addCharts(timelineConfiguration.getCharts());
    }

    private void addCapturedTemplatesCharts(final @Nullable TimelineConfig startingConfiguration) {
        // Each template is filtered through its own cluster predicate before its chart configs are
        // collected.
        final @NonNull List<@NonNull ChartAndSeriesConfig> templateCharts = mTemplates.stream().flatMap(t -> {
            final IntPredicate clusterFilter =
                TemplateUtils.makeClusterFilterPredicate(t, getClustersInfo());
            return TemplateUtils.getChartAndSeriesConfigsToBeApplied(t, false, getAllBinData(), clusterFilter)
                    .stream();
        }).collect(Collectors.toList());
        // Templates that yield no charts for the current data fall back to the default charts.
        if (templateCharts.isEmpty()) {
            addDefaultCharts(startingConfiguration);
        } else {
            // The result of diffing the template charts with the default charts is appended, so
            // the default layout adds to the template charts rather than replacing them.
            templateCharts.addAll(ChartUtility.diffChartsAndSeries(templateCharts, mDefaultTimelineConfiguration
                    .getCharts(), this));
            addCharts(templateCharts);
        }
    }

    /**
     * Adds one live chart per config without notifying listeners or recomputing used sources; both
     * callers handle recomputation in addStaticCharts.
     */
    private void addCharts(final @NonNull Collection<@NonNull ChartAndSeriesConfig> charts) {
        for (final ChartAndSeriesConfig chartAndSeriesConfig : charts) {
            final LiveChartDataProvider chart = new LiveChartDataProvider(
                    this,
                    chartAndSeriesConfig.getChart(),
                    processingElementsReferenceSet
            );
            ChartUtility.addNewChartToChartDataProvider(chartAndSeriesConfig, chart, this);

            mCharts.add(chart);
        }
    }

    /**
     * Adds a visual annotation chart named after the thread and keyed by its VM and original ID,
     * then announces it.
     */
    public void addVisualChart(@NonNull IUniqueThread uniqueThread) {
        final ChartConfig chartConfig = new ChartConfig();
        chartConfig.setTitle(uniqueThread.getNameOrUnknown());
        chartConfig.setID(new AbstractPerVmId.PerVmNonUniquePid(uniqueThread.getVmUID(), uniqueThread.getOriginalID()));

        final VisualChartDataProvider chart = new VisualChartDataProvider(this, chartConfig);
        mCharts.add(chart);

        // A clone of the chart config is stored in the default timeline, so later default layouts
        // include this chart without sharing the live chart's config object.
        mDefaultTimelineConfiguration.addNewChartConfiguration(new ChartAndSeriesConfig(chartConfig.clone()));
        mVisualAnnotationsPresent = true;

        notifyChartAdded(chart);
        providersBeingUsedChanged();
    }

    public void adjustToNewScale(final ZoomLevel oldZoomLevel, final ZoomLevel newZoomLevel) {
        // Live captures have one zoom level, so only the calipers follow scale changes.
        getCalipers().adjustToNewScale(oldZoomLevel, newZoomLevel);
    }

    @Override
    public TIntHashSet convertToThreadUIDs(final @Nullable TIntSet uids) {
        // A null input yields null; any other set, empty or not, yields a new empty set.
        if (uids == null) {
            return null;
        } else {
            return new TIntHashSet();
        }
    }

    /**
     * Stop listening for configuration and dynamic source changes.
     */
    public void dispose() {
        // Removal is scheduled on the UI thread, like the registration in the listener's
        // constructor.
        Task.scheduleOnUIThread(mConfigurationsListener::stop);
        // Stops dynamic source callbacks, so no more series or visual charts are scheduled after
        // disposal.
        mAllBinDataProvider.removeDynamicSourceListener(mDynamicSourceListener);
    }

    @Override
    @NonNull
    public ILiveAllBinDataProvider getAllBinData() {
        return mAllBinDataProvider;
    }

    @Override
    public int getBinCount() {
        return mAllBinDataProvider.getBinCount();
    }

    @Override
    public int getBinCountForDensestScale() {
        // Equivalent to getBinCount since live captures have a single zoom level.
        return getBinCount();
    }

    @Override
    @NonNull
    public List<@NonNull Bookmark> getBookmarks() {
        return mBookmarks;
    }

    @Override
    public Calipers getCalipers() {
        return mCalipers;
    }

    @Override
    @NonNull
    public List<@NonNull ICAMDataProvider> getCAMDataProviders() {
        return Collections.emptyList();
    }

    public ICaptureInputSettings getCaptureSettings() {
        return mCaptureSettings;
    }

    @Override
    @NonNull
    public CaptureSubType getCaptureSubType() {
        return mCaptureDetails.getCaptureSubType();
    }

    @Override
    public List<@NonNull IChartDataProvider> getChartList() {
        return Collections.unmodifiableList(mCharts);
    }

    @Override
    public @NonNull IClustersInfo getClustersInfo() {
        return mClustersInfo;
    }

    @Override
    @NonNull
    public List<@NonNull ContentProposal> getContentProposals() {
        return mAllBinDataProvider.getContentProposals();
    }

    /**
     * @return the cross-section marker
     */
    @Override
    public CrossSectionMarker getCrossSectionMarker() {
        return mCrossSectionMarker;
    }

    @NonNull
    @Override
    public TimelineConfig getDefaultTimelineConfiguration(final boolean unused) {
        // A clone is returned, so callers can edit the layout without changing the stored default.
        return NullChecking.neverNull(mDefaultTimelineConfiguration.clone());
    }

    @Override
    public EventBasedSampleInfo getEventBasedSampleInfo() {
        return mCaptureDetails.getEBSInfo();
    }

    @NonNull
    @Override
    public IFocusedEventSource getFocusedEventSource() {
        return focusedEventSource;
    }

    @Override
    public String getFocusSource() {
        // Fixed name, the same as the focus source of focusedEventSource.
        return "CPU Activity";
    }

    @Override
    @NonNull
    public List<@NonNull String> getFocusSources() {
        // A new empty list on each call; the fuller list of focus sources comes from
        // getFocusedEventSource.
        return new ArrayList<>();
    }

    @Override
    public int getLastBinCount() {
        // Used together with updateLastBinCount to compare the current bin count with an earlier
        // one.
        return mLastBinCount;
    }

    /**
     * Always throws AssertionError, so this must not be called on a live provider.
     */
    @Override
    @NonNull
    public ITimelineMapProvider getMapProvider() {
        // Not supported for live captures.
        throw new AssertionError();
    }

    @Override
    @NonNull
    public ILiveProcessDataProvider getProcessDataProvider() {
        return mLiveModelProcessMonitor;
    }

    @Override
    public @NonNull ProtocolType getProtocolType() {
        // Read through the capture details on each call.
        return mCaptureDetails.getProtocolInfo().getType();
    }

    @Override
    public Scales getScales() {
        return mScales;
    }

    @Override
    public SeriesRangeCalculator getSeriesRangeCalculator() {
        return mSeriesRangeCalculator;
    }

    @NonNull
    @Override
    public TimeUnit getTimeUnit() {
        return mCaptureDetails.getTimeUnit();
    }

    @Override
    public VariableReplacer getVariableReplacer() {
        return mVariableReplacer;
    }

    @Override
    @NonNull
    public IWarnings getWarnings() {
        // Returns the warnings last passed to setWarnings.
        return NullChecking.neverNull(mWarnings.get());
    }

    @Override
    public boolean isApplicationTracingMode() {
        return mIsApplicationTracingMode.get();
    }

    @Override
    public boolean isLive() {
        return true;
    }

    /**
     * compareAndSet makes the badge listeners run only on the first false-to-true switch; later
     * reports, and reports with updated false, do nothing.
     */
    public void notifyApplicationTracingMode(final long vmUID, final boolean updated) {
        // Once we've discovered an agent is tracing, we can't go back.
        if (updated && mIsApplicationTracingMode.compareAndSet(false, true)) {
            mBadgesListener.forEach(Runnable::run);
        }
    }

    /**
     * Recompute the set of sources being used by charts and guide the configuration listener's reaction to this.
     */
    public void providersBeingUsedChanged() {
        // Every path that adds or removes charts or series ends here, so the configuration can
        // follow what the charts use.
        mConfigurationsListener.handleProvidersBeingUsedChanged();
    }

    /**
     * Request all series of all charts to refresh their warnings.
     */
    public void refreshWarnings() {
        // Visits every series of every chart; with no charts this does nothing.
        for (final IChartDataProvider chart : mCharts) {
            for (final ISeriesDataProvider series : chart.getSeries()) {
                series.refreshWarnings();
            }
        }
    }

    @Override
    public void removeChart(final @NonNull IChartDataProvider chart) {
        // Removing a chart can leave some non-dynamic counters unused, so the configuration is
        // trimmed right after.
        mCharts.remove(chart);

        providersBeingUsedChanged();
    }

    @Override
    public synchronized void removeDynamicChartListener(final IChartAndSeriesListener manager) {
        mListeners.remove(manager);
    }

    @Override
    public void removeListener(final @NonNull Runnable listener) {
        mBadgesListener.remove(listener);
    }

    /**
     * Remove every series that uses any of these sources, and every chart left without series.
     *
     * @param sources sources to remove series for.
     */
    public void removeSeriesUsing(final @NonNull Collection<@NonNull String> sources) {
        // Iterators are used so series and charts can be removed while looping.
        final Iterator<IChartDataProvider> i = mCharts.iterator();
        while (i.hasNext()) {
            final IChartDataProvider chart = i.next();

            final Iterator<ISeriesDataProvider> j = chart.getSeries().iterator();
            while (j.hasNext()) {
                final ISeriesDataProvider series = j.next();

                // This series uses at least one of the removed sources.
                if (!Collections.disjoint(series.getSources(), sources)) {
                    // Removed through the series list's iterator; listeners hear about each series
                    // before hearing about its chart.
                    j.remove();

                    notifySeriesRemoved(chart, series);
                }
            }

            // Applies to any chart that ends up empty, including one that had no series before
            // this call. Example: a chart whose only series reads {A, B} is removed when the
            // sources contain B.
            if (chart.getSeries().isEmpty()) {
                i.remove();

                notifyChartRemoved(chart);
            }
        }

        // Runs once after all removals rather than once per series.
        providersBeingUsedChanged();
    }

    @Override
    public void saveBookmarks() {
        // Writes the bookmarks to bookmarks.xml in the capture's directory.
        Bookmark.save(new File(mCaptureDetails.getPath(), "bookmarks.xml"), mBookmarks);
    }

    @Override
    public void setFilterRange(final @NonNull ZoomLevel zoomLevel, final long from, final long to) {
        // Charts in the live model do not support filtering.
    }

    @Override
    public void setFocusSource(String fileName) {
        // ignored - we can't support this.
    }

    @Override
    public void setSamplesRange(@NonNull ZoomLevel zoomLevel, long from, long to,
            @NonNull IProgressMonitorFactory progressMonitorFactory, ISamplesCallback callback) {
    }

    public void setWarnings(final @NonNull IWarnings warnings) {
        mWarnings.set(warnings);
        // The warnings are stored before the listeners run, so listeners that call getWarnings see
        // the new value.
        mBadgesListener.forEach(Runnable::run);
    }

    @Override
    public boolean showClusterMap() {
        // Not shown for live captures.
        return false;
    }

    @Override
    public boolean showCoreMap() {
        // Not shown for live captures.
        return false;
    }

    @Override
    public void showPathSubstitutionDialog() {
        // Unavailable in liveview.
        assert false;
    }

    /**
     * @param id the target address of a gator daemon
     * @return true if the daemon supports retrieving images
     */
    public boolean supportsRetrieveImage(final @NonNull TargetAddressString id) {
        return mAgentCapabilities.supportsRetrieveImage(id);
    }

    @Override
    public void updateLastBinCount() {
        // Snapshot of the provider's current count, returned by getLastBinCount until the next
        // call.
        mLastBinCount = getBinCount();
    }

    @Override
    public boolean visualAnnotationsPresent() {
        // Becomes true after the first call to addVisualChart.
        return mVisualAnnotationsPresent;
    }

    private void notifyChartAdded(final @NonNull IChartDataProvider chart) {
        // The listener list is copied under the lock and the listeners are called outside it, so a
        // listener may add or remove listeners during the callback.
        final IChartAndSeriesListener[] snapshot;

        synchronized (this) {
            snapshot = mListeners.toArray(new IChartAndSeriesListener[mListeners.size()]);
        }

        for (final IChartAndSeriesListener listener : snapshot) {
            listener.chartWasAdded(chart);
        }
    }

    private void notifyChartRemoved(final @NonNull IChartDataProvider chart) {
        final IChartAndSeriesListener[] snapshot;

        synchronized (this) {
            snapshot = mListeners.toArray(new IChartAndSeriesListener[mListeners.size()]);
        }

        for (final IChartAndSeriesListener listener : snapshot) {
            listener.chartWasRemoved(chart);
        }
    }

    private void notifySeriesAdded(final @NonNull IChartDataProvider chart,
            final @NonNull ISeriesDataProvider series) {
        final IChartAndSeriesListener[] snapshot;

        synchronized (this) {
            snapshot = mListeners.toArray(new IChartAndSeriesListener[mListeners.size()]);
        }

        for (final IChartAndSeriesListener listener : snapshot) {
            listener.seriesWasAdded(chart, series);
        }
    }

    /**
     * Inform all listeners that this series has been removed.
     *
     * @param chart the chart the series has just been removed from.
     * @param series the series which has just been removed.
     */
    private void notifySeriesRemoved(final @NonNull IChartDataProvider chart,
            final @NonNull ISeriesDataProvider series) {
        final IChartAndSeriesListener[] snapshot;

        synchronized (this) {
            snapshot = mListeners.toArray(new IChartAndSeriesListener[mListeners.size()]);
        }

        for (final IChartAndSeriesListener listener : snapshot) {
            listener.seriesWasRemoved(chart, series);
        }
    }

    @Override
    public @NonNull String computeFullPath(@NonNull SourceFile f) {
        // Returns the file's stored path unchanged.
        return f.filePath;
    }

    @Override
    public void setFilterThreads(@NonNull TIntSet threadUIds) {
        // not supported for live
    }

    @Override
    public void notifyChartsChanged() {
        // Forwards the chart change notification to the live process data provider when one is
        // set.
        ILiveProcessDataProvider pdp = NullChecking.nullable(mLiveModelProcessMonitor);
        if (pdp != null) {
            pdp.notifyChartsChanged();
        }
    }
}
