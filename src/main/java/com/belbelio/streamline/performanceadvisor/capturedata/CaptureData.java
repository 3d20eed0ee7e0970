/*
 * Opens a profiling capture directory through a StreamlineApi and gives the rest of the advisor
 * one place to reach its analysis, its capture metadata and a fixed set of data providers. The
 * constructor builds the API and a data repository sized to the analysis bin count. initialise()
 * then reads captured.xml, builds the resource providers and the ordered provider list, and runs
 * each provider's initialise while collecting the problems they report. execute() then runs every
 * provider in that same order. Chart and series lookups match exact chart titles in the analysis
 * chart list, and named series lookups are wrapped in caching sources that share one repository.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Focus;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.pa.StreamlineApi;
import com.belbelio.streamline.pa.StreamlineDataRepository;
import com.belbelio.streamline.pa.StreamlineGaData;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.Options;
import com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider.GpuProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider.GpuProviderFactory;
import com.belbelio.streamline.performanceadvisor.capturedata.screenshot.ScreenshotProvider;
import com.belbelio.streamline.performanceadvisor.capturesource.CaptureSource;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.LogUtils;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.Profiler;
import com.belbelio.streamline.performanceadvisor.common.TargetFrameRate;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.StreamlineSeries;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.report.ReportDefinition;
import com.belbelio.streamline.performanceadvisor.report.ReportDefinitionFileReader;
import com.belbelio.streamline.performanceadvisor.report.SectionDefinition;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gateway into the capture data repository to query its containing providers.
 */
public class CaptureData {
    /**
     * Indicates if and how a series data should be binned.
     */
    public enum BinType { NONE, AVG, MIN, MAX }

    /**
     * Set once in the constructor; almost every query below goes through its analysis object, so
     * it must exist before anything else is read.
     */
    private StreamlineApi streamlineApi;

    /**
     * Each entry is a CheckedProvider wrapper made by add; insertion order is the order both
     * initialise() and execute() run providers in.
     */
    private List<Provider> providers = new ArrayList<>();
    private Options options;
    private StreamlineDataRepository streamlineDataRepository;

    private FrameProvider frameProvider;
    private UserRegionsProvider userRegionsProvider;
    private ClipRegionProvider clipRegionProvider;
    private ClippedRegionsProvider clippedRegionsProvider;
    private ProcessProvider processProvider;
    private CpuProvider cpuProvider;
    private GpuProvider gpuProvider;
    private GpuTypeProvider gpuTypeProvider;
    private FpsProvider fpsProvider;
    private BoundnessProvider boundnessProvider;
    private BinFrameProvider binFrameProvider;
    private ScreenshotProvider screenshotProvider;
    private CustomChartListProvider customChartListProvider;
    private CounterNamesProvider counterNamesProvider;
    /**
     * Built with the GPU type provider and initialised straight away, but never added to the
     * provider list, so execute() does not run it.
     */
    private ReportConfigProvider reportTemplateProvider;

    /**
     * Null until initialise() parses captured.xml; the package, activity and GPU name getters read
     * it and so need initialise() first.
     */
    private GatorCapturedRawXML gatorCapturedRawXML;
    private File captureDir;
    /**
     * Reset to an empty list at the end of initialise(); setReportsPathList replaces the reference
     * as a whole.
     */
    private List<Path> reportsPathList;

    /**
     * Read only by the assertions in getRegionCount and getTargetFrameRate, so it guards those
     * getters only when assertions are enabled.
     */
    private boolean initialised;
    /**
     * Taken after every add call, so it counts the optional logging providers when they were
     * added.
     */
    private Integer providersSize;

    /**
     * Fixed bin width for per-frame statistics, exposed through getPerFrameBinSizeMs.
     */
    private static final int PER_FRAME_BIN_SIZE_MS = 150;
    private static final int SAMPLES_PER_SECOND = 1000;


    /**
     * Any failure other than an interrupt while building the API becomes a FatalError with the
     * same message; InterruptedException passes through untouched so callers can still see the
     * interrupt.
     */
    public CaptureData(CaptureSource captureSource, Options options) throws IOException, InterruptedException {
        Application.LOG.info("Create CaptureData");

        this.options = options;

        // Must be set before makeStreamlineApi runs, because the factory reads captureDir.
        captureDir = captureSource.toFile();

        try {
            Instant startTime = Instant.now();
            // Timed so that the profiler reports API setup under the name StreamlineApi in the
            // INIT phase.
            streamlineApi = makeStreamlineApi();
            Application.PROFILER.record("StreamlineApi", Profiler.Phase.INIT, "Setup",
                    Duration.between(startTime, Instant.now()));

        } catch (InterruptedException e) {
            // re-throw InterruptedException unchanged
            throw e;
        } catch (Exception e) {
            throw new FatalError(e.getMessage());
        }

        // getBinCount asks the API, so the repository can only be built after it exists; the
        // repository gets the bin count as it stands at construction time.
        streamlineDataRepository = new StreamlineDataRepository(getBinCount());
        this.initialised = false;
    }


    /**
     * Overridable factory; it is called from the constructor after options and captureDir are set,
     * so an override runs before any subclass field initialisers.
     */
    protected StreamlineApi makeStreamlineApi() throws IOException, InterruptedException {
        return new StreamlineApi(captureDir, options.getShowProgress());
    }

    /**
     * Call once before execute(). It throws FatalError if captured.xml cannot be read; otherwise
     * it returns the problems gathered from the resource providers followed by those from each
     * listed provider, in list order.
     */
    public ProblemList initialise() {
        Application.LOG.info("Creating data providers");

        // logging providers first
        if (Application.LOG.isLoggable(Level.CONFIG)) {
            // Logging providers are added only when their log level is enabled, and because they
            // are added first they initialise and execute before all the others.
            add(new PlatformLogProvider(this, Level.CONFIG));
        }

        if (Application.LOG.isLoggable(Level.FINE)) {
            add(new CounterLogProvider(this));
        }

        // Read captured.xml file into GatorCapturedRawXML object.
        try (var in = new XMLParser(new FileInputStream(new File(captureDir, "captured.xml")))) {
            gatorCapturedRawXML = GatorCapturedRawXML.read(in);
        } catch (Exception e) {
            // Can't do anything without capture info file, so exit immediately.
            throw new FatalError(e.getMessage());
        }

        ProblemList resourceProblems = new ProblemList();

        // These three are created and initialised on the spot rather than listed, so the GPU type
        // provider is ready before the counter-names and report-config providers are built with
        // it, and their problems come first in the result.
        gpuTypeProvider = new GpuTypeProvider(this);
        resourceProblems.addAll(gpuTypeProvider.initialise());
        counterNamesProvider = new CounterNamesProvider(
            this, gpuTypeProvider, options.getCustomCounterAliasesDirPath());
        resourceProblems.addAll(counterNamesProvider.initialise());

        reportTemplateProvider = new ReportConfigProvider(this, gpuTypeProvider);
        resourceProblems.addAll(reportTemplateProvider.initialise());
        // From here each provider is only constructed and appended; its initialise() runs later in
        // the loop, in this order, so a provider that reads another through this object's getters
        // must sit after it.
        frameProvider = new FrameProvider(this, options.getEglContext());
        add(frameProvider);
        userRegionsProvider = new UserRegionsProvider(this, options.getRegionsFilePath(), options.getMinimumRegionLength());
        add(userRegionsProvider);
        clipRegionProvider = new ClipRegionProvider(this, options.getStartClipIndicator(), options.getEndClipIndicator());
        add(clipRegionProvider);
        clippedRegionsProvider = new ClippedRegionsProvider(this);
        add(clippedRegionsProvider);
        // The supplier defers reading the CAM model process until the provider calls it, instead
        // of reading it while the list is being built.
        processProvider = new ProcessProvider(this, options.getProcessName(), () -> streamlineApi.getStreamlineGaData().getCamModelProcess());
        add(processProvider);
        cpuProvider = new CpuProvider(this, options.getMainThread(), options.getForceCycles());
        add(cpuProvider);
        // The factory picks the concrete GPU provider from this object, so the field's runtime
        // type depends on the capture.
        gpuProvider = GpuProviderFactory.create(this);
        add(gpuProvider);
        fpsProvider = new FpsProvider(this, options.getTargetFrameRate());
        add(fpsProvider);
        boundnessProvider = new BoundnessProvider(this);
        add(boundnessProvider);
        binFrameProvider = new BinFrameProvider(this);
        add(binFrameProvider);
        screenshotProvider = new ScreenshotProvider(this, options.getValidatedLwiPath(), options.getEglContext());
        add(screenshotProvider);
        customChartListProvider = new CustomChartListProvider(this);
        add(customChartListProvider);


        providersSize = providers.size();
        Application.LOG.info(() -> String.format("CaptureData contains %s providers", providersSize));

        // Printed even when progress display is off; only the progress bar and its closing newline
        // depend on getShowProgress.
        System.out.println("Fetching data...");
        int count = 0;
        for (Provider p : providers) {
            if (options.getShowProgress()) {
                // renderProgress takes the running count and the total and returns the new count,
                // which feeds the next call.
                count = LogUtils.renderProgress(count, providers.size());
            }
            Application.LOG.info(() -> String.format("Initialise CaptureData provider %s", p.name()));

            Instant startTime = Instant.now();
            // Problems returned by a provider are collected and the loop carries on; only an
            // exception stops the remaining providers.
            resourceProblems.addAll(p.initialise());
            Instant endTime = Instant.now();
            Application.PROFILER.record(p, Profiler.Phase.INIT, Duration.between(startTime, endTime));
        }
        if (options.getShowProgress()) {
            System.out.println();
        }

        // Reached only when every provider initialised without throwing, so initialised stays
        // false after any failure above.
        reportsPathList = new ArrayList<>();
        initialised = true;
        return resourceProblems;
    }

    // Checked provider used for runtime checking of provider type correctness
    private void add(Provider provider) {
        // The loops and the profiler see the wrapper, not the raw provider.
        this.providers.add(new CheckedProvider(provider));
    }

    /**
     * Execute the initialised providers
     */
    public void execute() {
        // Runs providers in add order. Before initialise() the list is empty, so this only prints
        // the banner.
        Application.LOG.info("Calculating provider data");
        System.out.println("Processing data...");

        int count = 0;
        for (Provider provider: providers) {
            if (options.getShowProgress()) {
                count = LogUtils.renderProgress(count, providers.size());
            }
            Instant startTime = Instant.now();
            provider.execute();
            Instant endTime = Instant.now();
            Application.PROFILER.record(provider, Profiler.Phase.EXEC, Duration.between(startTime, endTime));
        }
        if (options.getShowProgress()) {
            System.out.println();
        }
    }

    public File getCaptureDir() {
        return captureDir;
    }

    /**
     * This getter and the provider getters below return null until initialise() has built the
     * providers.
     */
    public FrameProvider getFrameProvider() {
        return frameProvider;
    }

    public UserRegionsProvider getUserRegionsProvider() {
        return userRegionsProvider;
    }

    public ClipRegionProvider getClipRegionProvider() {
        return clipRegionProvider;
    }

    public ClippedRegionsProvider getClippedRegionsProvider() {
        return clippedRegionsProvider;
    }

    public ProcessProvider getProcessProvider() {
        return processProvider;
    }

    public CpuProvider getCpuProvider() {
        return cpuProvider;
    }

    public GpuProvider getGpuProvider() {
        return gpuProvider;
    }

    public GpuTypeProvider getGpuTypeProvider() {
        return gpuTypeProvider;
    }

    public FpsProvider getFpsProvider() {
        return fpsProvider;
    }

    public BoundnessProvider getBoundnessProvider() {
        return boundnessProvider;
    }

    public BinFrameProvider getBinFrameProvider() {
        return binFrameProvider;
    }

    public ScreenshotProvider getScreenshotProvider() {
        return screenshotProvider;
    }

    public CustomChartListProvider getCustomChartListProvider() {
        return customChartListProvider;
    }

    /**
     * Annotated non-null, but the field is null until initialise() runs.
     */
    public @NonNull CounterNamesProvider getCounterNamesProvider() {
        return counterNamesProvider;
    }

    public ReportConfigProvider getReportTemplateProvider() {
        return reportTemplateProvider;
    }

    /**
     * Reads captured.xml data, so initialise() must have run or this throws a
     * NullPointerException.
     */
    public String getPackageName() {
        return gatorCapturedRawXML.getAndroidPackage();
    }

    public String getActivityName() {
        return gatorCapturedRawXML.getAndroidActivity();
    }

    public String getActivityArguments() {
        return gatorCapturedRawXML.getAndroidActivityFlags();
    }

    public String getGPUPublicName() {
        return gatorCapturedRawXML.getGPUPublicName();
    }

    public int getBinCount() {
        // Read live from the analysis each call, unlike the repository, which kept the value seen
        // at construction.
        return streamlineApi.getStreamlineAnalysis().getBinCount();
    }

    public String getDuration() {
        // The state file duration is divided by 1e9 and printed with two decimals, for example
        // 2500000000 gives "2.50"; String.format uses the default locale, so the decimal separator
        // can vary.
        long captureDuration = streamlineApi.getStreamlineAnalysis().getStateFile().getDuration();
        return String.format("%.2f", (float)captureDuration / 1000000000.0f);
    }

    public String getMachineName() {
        return streamlineApi.getStreamlineAnalysis().getStateFile().getTargetName();
    }

    public Stream<Bookmark> getBookmarks(String start) {
        // Case-sensitive prefix match on bookmark titles.
        return streamlineApi.getStreamlineAnalysis().getBookmarks().stream()
                .filter(b -> b.getTitle().startsWith(start))
                .filter(Objects::nonNull).map(Checks::requireNonNull);
    }

    /**
     * One entry per cluster, built from the cluster name of its first core and the core count: a
     * cluster of four cores named X gives "X MP4", and an empty cluster gives "Unknown MP0".
     */
    public List<String> getProcessors() {
        List<String> processors = new ArrayList<>();
        int clusterCount = streamlineApi.getStreamlineAnalysis().getClusterCount();

        for (int clusterIndex = 0; clusterIndex < clusterCount; clusterIndex++) {
            ProcessingElementReference[] cpusInCluster = streamlineApi.getStreamlineAnalysis().getCores(clusterIndex);
            String coreName = "Unknown";
            if (cpusInCluster.length > 0) {
                ProcessingElementReference peReference = Checks.requireNonNull(cpusInCluster[0]);
                coreName = Checks.requireNonNull(streamlineApi.getStreamlineAnalysis().getClusterNameFromProcessingElementReference(peReference));
            }
            processors.add(coreName + " MP" + cpusInCluster.length);
        }
        return processors;
    }


    /**
     * True only for an exact, case-sensitive title match.
     */
    public boolean chartIsPresent(String chartName) {
        return getChartProvider(chartName).isPresent();
    }

    /**
     * Builds one StreamlineSeries per series of the named chart, or an empty list when no chart
     * has that title. The per-frame flag is worked out once for the whole chart.
     */
    public List<CounterSeries> seriesForChart(String chartName) {
        List<CounterSeries> seriesList = new ArrayList<>();
        Optional<IChartDataProvider> chart = getChartProvider(chartName);
        if (chart.isPresent()) {
            List<ISeriesDataProvider> chartSeries = chart.get().getSeries();
            boolean isPerFrame = isPerFrameChart(chart.get());
            for (ISeriesDataProvider series : chartSeries) {
                BinType type;
                // The checks run in the order MAX, MIN, AVG, so a series that matches several gets
                // the first that applies and NONE is the fallback.
                if (isMaximumSeries(series)) {
                    type = BinType.MAX;
                } else if (isMinimumSeries(series)) {
                    type = BinType.MIN;
                } else if (isAverageSeries(series)) {
                    type = BinType.AVG;
                } else {
                    type = BinType.NONE;
                }
                String seriesName = series.getName();
                String seriesDescription = seriesName;
                String searchStr = "EGLContext";
                // Context-named series get a readable description: in chart "Draw Calls / Frame",
                // a lone series "EGLContext 1" is described as "Draw Calls", while with several
                // series it becomes "Draw Calls 1".
                if (seriesName.contains(searchStr)) {
                    String nameFromChart = chartName.replace(" / Frame", "");
                    if (chartSeries.size() == 1) {
                        seriesDescription = nameFromChart;
                    } else {
                        seriesDescription = seriesName.replace(searchStr, nameFromChart);
                    }
                }
                // Series built here are never optional.
                boolean isOptional = false;
                seriesList.add(new StreamlineSeries(chartName, seriesName, seriesDescription
                    , isOptional, type, isPerFrame));
            }
        }
        return seriesList;
    }

    /**
     * Average when the display is AVERAGE, or when a counter-display warning says the ACCUMULATE
     * display type is not compatible; the warning text is read only when a warning exists.
     */
    private static boolean isAverageSeries(ISeriesDataProvider series) {
        boolean isAverage = series.getWarning() != null &&
                series.getWarningSource().equals(ISeriesDataProvider.WarningSource.COUNTER_DISPLAY) &&
                series.getWarning().contains("'ACCUMULATE' display type is not compatible");

        SeriesConfig config = series.getConfig();
        if (config.getDisplay().equals(CounterDisplay.AVERAGE)) {
            isAverage = true;
        }
        return isAverage;
    }

    /**
     * Same test as isAverageSeries, for the MAXIMUM display type and its warning text.
     */
    private static boolean isMaximumSeries(ISeriesDataProvider series) {
        boolean isMaximum = series.getWarning() != null &&
                series.getWarningSource().equals(ISeriesDataProvider.WarningSource.COUNTER_DISPLAY) &&
                series.getWarning().contains("'MAXIMUM' display type is not compatible");

        SeriesConfig config = series.getConfig();
        if (config.getDisplay().equals(CounterDisplay.MAXIMUM)) {
            isMaximum = true;
        }
        return isMaximum;
    }

    /**
     * Same test as isAverageSeries, for the MINIMUM display type and its warning text.
     */
    private static boolean isMinimumSeries(ISeriesDataProvider series) {
        boolean isMinimum = series.getWarning() != null &&
                series.getWarningSource().equals(ISeriesDataProvider.WarningSource.COUNTER_DISPLAY) &&
                series.getWarning().contains("'MINIMUM' display type is not compatible");

        SeriesConfig config = series.getConfig();
        if (config.getDisplay().equals(CounterDisplay.MINIMUM)) {
            isMinimum = true;
        }
        return isMinimum;
    }

    /**
     * A chart counts as per-frame if any one holds: its title contains "/ Frame", its lowercased
     * title contains "thermal", any series displays AVERAGE, the chart is a percentage chart, or
     * any series has units "%".
     */
    private static boolean isPerFrameChart(IChartDataProvider chart) {
        boolean containsAverageSeries = false;
        for (ISeriesDataProvider series : chart.getSeries()) {
            if (series.getConfig().getDisplay().equals(CounterDisplay.AVERAGE)) {
                containsAverageSeries = true;
                break;
            }
        }
        boolean containsPercentageSeries = false;
        for (ISeriesDataProvider series : chart.getSeries()) {
            if (series.getConfig().getUnits().equals("%")) {
                    containsPercentageSeries = true;
                    break;
            }
        }
        return chart.getTitle().contains("/ Frame") ||
                chart.getTitle().toLowerCase().contains("thermal") ||
                containsAverageSeries || chart.isPercentage() || containsPercentageSeries;
    }

    /**
     * Returns the chart units with the first letter upper-cased, so "bytes" gives "Bytes". A chart
     * without units falls back to the lowercased text before " / Frame", so "Draw Calls / Frame"
     * gives "draw calls". A missing chart, or a suffix at index 0 or absent, gives "".
     */
    public String unitsForChart(String chartName) {
        Optional<IChartDataProvider> chart = getChartProvider(chartName);
        String units = "";
        if (chart.isPresent()) {
            units = chart.get().getUnits();
            if (units == null || units.isEmpty()) {
                // no chart units, so use LWI chart names
                // suffix for LWI charts is " / Frame"
                var lwiChartSuffix = " / Frame";
                int index = chartName.indexOf(lwiChartSuffix);
                if (index > 0) {
                    units = chartName.substring(0, index).toLowerCase();
                }
            } else {
                units = units.substring(0, 1).toUpperCase() + units.substring(1);
            }
        }

        return units;
    }

    /**
     * When several charts share a title, only the first in analysis order is returned.
     */
    private Optional<IChartDataProvider> getChartProvider(String chartName) {
        return streamlineApi.getStreamlineAnalysis().getChartList()
                .stream()
                .filter(c -> c.getTitle().equals(chartName))
                .findFirst();
    }

    /** Returns the named series from the named chart. If seriesName is undefined, gets the first provider instead. */
    public Optional<ISeriesDataProvider> getSeriesForName(String chartName, @Nullable String seriesName) {
        // Wrapping puts reads through the shared repository; an absent or data-less series stays
        // empty.
        Optional<ISeriesDataProvider> provider = getSeriesForNameUncached(chartName, seriesName);
        if (provider.isPresent()) {
            provider = Optional.of(new CachedDataSource(provider.get(), streamlineDataRepository));
        }
        return provider;
    }

    /**
     * Registers a one-series chart holding the expression with the analysis on every call, and
     * returns its first series wrapped in a cache keyed by the expression. It is empty when no
     * chart or no series comes back, and any exception becomes a FatalError that keeps the cause.
     */
    public Optional<ISeriesDataProvider> getSeriesForExpression(@NonNull String expression, String units) {
        Optional<ISeriesDataProvider> seriesProvider;
        var chartConfig = new ChartConfig();
        var chartAndSeriesConfig = new ChartAndSeriesConfig(chartConfig);
        var seriesConfig = new SeriesConfig();
        seriesConfig.setExpression(expression);
        seriesConfig.setUnits(units);
        chartAndSeriesConfig.addSeries(seriesConfig);
        Analysis streamlineAnalysis = streamlineApi.getStreamlineAnalysis();
        try {
            IChartDataProvider provider = streamlineAnalysis.addNewChart(chartAndSeriesConfig);
            seriesProvider = Optional.empty();
            if (provider != null && !provider.getSeries().isEmpty()) {
                ISeriesDataProvider seriesDataProvider = provider.getSeries().get(0);
                String seriesWarning = provider.getSeries().get(0).getWarning();
                // A non-empty warning from the expression is logged but does not stop the series
                // being returned.
                if (seriesWarning != null && !seriesWarning.isEmpty()) {
                    // report expression warnings
                    Application.LOG.warning(seriesWarning);
                }

                // data is cached
                seriesProvider = Optional.of(new CachedExpressionDataSource(seriesDataProvider, streamlineDataRepository, expression));
            }
        } catch (Exception e) {
            throw new FatalError(String.format("Problem getting series data for expression: %s ", expression), e);
        }
        return seriesProvider;
    }

    /**
     * Like getSeriesForExpression but with a wildcard match, so it can yield many series; these
     * are returned unwrapped, and the result is an empty list when nothing matches.
     */
    public @NonNull List<@NonNull ISeriesDataProvider> getSeriesForWildcardExpression(@NonNull String expression, String units) {
        var chartConfig = new ChartConfig();
        var chartAndSeriesConfig = new ChartAndSeriesConfig(chartConfig);
        WildcardSeriesConfig wildcardSeriesConfig = new WildcardSeriesConfig();
        wildcardSeriesConfig.setMatchWith(expression);
        wildcardSeriesConfig.setUnits(units);
        chartAndSeriesConfig.addSeries(wildcardSeriesConfig);
        Analysis streamlineAnalysis = streamlineApi.getStreamlineAnalysis();
        try {

            IChartDataProvider provider = streamlineAnalysis.addNewChart(chartAndSeriesConfig);

            if (provider != null && !provider.getSeries().isEmpty()) {
                return provider.getSeries();
            }
        } catch (Exception e) {

            throw new FatalError(String.format("Problem getting series data for expression: %s ", expression), e);
        }
        return Collections.emptyList();
    }

    // Returns the named series from the named chart. If seriesName is undefined, gets the first provider instead.
    // No series caching.
    public Optional<ISeriesDataProvider> getSeriesForNameUncached(String chartName, @Nullable String seriesName) {
        // Only a named series is checked for data; with a null name the first series is returned
        // even if it is empty, and a chart with no series gives empty.
        return streamlineApi.getStreamlineAnalysis().getChartList()
            .stream()
            .filter(c -> c.getTitle().equals(chartName))
            .findFirst()
            .flatMap(c -> {
                if (seriesName == null) {
                    if (!c.getSeries().isEmpty()) {
                        return Optional.of(c.getSeries().get(0));
                    }
                } else {
                    Optional<ISeriesDataProvider> result = c.getSeries().stream()
                        .filter(s -> s.getName().equals(seriesName))
                        .findFirst();
                    // An existing but data-less series is reported as absent, so getSeriesForNames
                    // moves on to its next pair.
                    if (result.isPresent() && !streamlineSeriesHasData(result.get())) {
                        // data empty return empty optional
                        return Optional.empty();
                    }
                    return result;
                }
                return Optional.empty();
            });
    }

    /**
     * Probes each channel with a small getData request starting at 0 and stops at the first one
     * that returns any values; a series with no channels counts as having no data.
     */
    private static boolean streamlineSeriesHasData(ISeriesDataProvider provider) {
        boolean hasData = false;
        for (ProcessingElementReference pe : provider.getCoreInformationProvider().getChannelDescriptors()) {
            if (provider.getData(pe, 0, 1, null).length > 0) {
                hasData = true;
                break;
            }
        }
        return hasData;
    }

    /** Returns the first found series among the named chart and series pairs. */
    public Optional<ISeriesDataProvider> getSeriesForNames(String[] chartNames, String[] seriesNames) {
        // Null arrays give empty and unequal lengths throw LogicError. Pairs are tried by index:
        // with charts {A, B} and series {x, y}, B/y is tried only when A/x is missing or has no
        // data.
        if (seriesNames != null && chartNames != null) {
            if (chartNames.length != seriesNames.length) {
                throw new LogicError("getSeriesForNames: array parameters should be the same size");
            }

            for (int i = 0; i < chartNames.length; i++) {
                Optional<ISeriesDataProvider> result = getSeriesForName(chartNames[i], seriesNames[i]);
                if (result.isPresent()) {
                    return result;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the series whose names contain EGLContext, Context: or VkDevice from the first
     * listed chart that exists and has series. The filtered list can be empty and is still
     * returned as present, which stops the search at that chart.
     */
    public Optional<List<ISeriesDataProvider>> getAllContextsInChart(String[] chartNames) {
        for (String name : chartNames) {
            Optional<List<ISeriesDataProvider>> chart = streamlineApi.getStreamlineAnalysis().getChartList()
                .stream()
                .filter(c -> c.getTitle().equals(name))
                .findFirst()
                .flatMap(c -> {
                    if (!c.getSeries().isEmpty()) {
                        return Optional.ofNullable(c.getSeries().stream()
                                .filter(s -> s.getName().contains("EGLContext")
                                        || s.getName().contains("Context:")
                                        || s.getName().contains("VkDevice"))
                                .collect(Collectors.toList()));
                    }
                    return Optional.empty();
                });
            if (chart.isPresent()) {
                return chart;
            }
        }
        return Optional.empty();
    }

    public List<String> getProcessNames() {
        IProcessDataProvider processDataProvider = streamlineApi.getStreamlineAnalysis().getProcessDataProvider();
        // PROCESS_ONLY mode, so only process-level entries are listed, not threads.
        return processDataProvider.getProcessData(IProcessDataProvider.ThreadMode.PROCESS_ONLY)
            .stream()
            .map(ProcessData::getProcessName)
            .collect(Collectors.toList());
    }

    public IProcessDataProvider getProcessDataProvider() {
        return streamlineApi.getStreamlineAnalysis().getProcessDataProvider();
    }

    public List<IChartDataProvider> getChartList() {
        return streamlineApi.getStreamlineAnalysis().getChartList();
    }

    public Focus getFocus() {
        return streamlineApi.getStreamlineAnalysis().getFocusObject();
    }

    /**
     * Walks the timeline rows breadth-first by indexing a list that grows as children are
     * appended, and returns the first row whose name matches exactly, or null when none does.
     */
    public ITimelineRowProvider findChannel(String name) {
        // Perform a breadth first search of the timeline tree from the root
        var rowVisitQueue = new ArrayList<ITimelineRowProvider>();

        rowVisitQueue.addAll(streamlineApi.getStreamlineAnalysis().getMapProvider().getRootTimelineRows());

        // for each node in the tree
        for (int ii = 0; ii < rowVisitQueue.size(); ++ii) {
            ITimelineRowProvider row = Checks.requireNonNull(rowVisitQueue.get(ii));
            // Append the children to be checked, so entire tree is visited
            rowVisitQueue.addAll(row.getChildren());

            // check the current channels name against the requested name
            if (row.getName().contentEquals(name)) {
                return row;
            }
        }
        return null;
    }

    public Options getOptions() {
        return options;
    }

    public int getRegionCount() {
        // Checked only when assertions are enabled; otherwise this reads clippedRegionsProvider
        // directly, which is null before initialise().
        assert(initialised);
        return clippedRegionsProvider.getClippedRegions().size();
    }

    public TargetFrameRate getTargetFrameRate() {
        assert(initialised);
        return options.getTargetFrameRate();
    }

    /**
     * @return The per frame stats bin size in ms
     */
    public int getPerFrameBinSizeMs() {
        return PER_FRAME_BIN_SIZE_MS;
    }

    public int getSamplesPerSecond() {
        return SAMPLES_PER_SECOND;
    }

    public void setBinSizeHundredMilSecAndWait() {
        try {
            // Any exception, whatever its cause, is reported as a LogicError with the message
            // "Interrupted" and without the original exception attached.
            streamlineApi.setBinSizeHundredMilSecAndWait();
        } catch (Exception e) {
            throw new LogicError("Interrupted");
        }
    }

    public void setBinSizeOneMilSecAndWait() {
        try {
            streamlineApi.setBinSizeOneMilSecAndWait();
        } catch (Exception e) {
            throw new LogicError("Interrupted");
        }
    }

    public void setReportsPathList(List<Path> pathList) {
        // Replaces the list that initialise() set up.
        reportsPathList = pathList;
    }

    public List<Path> getReportsPathList() {
        return reportsPathList;
    }

    public StreamlineDataRepository getStreamlineDataRepository() {
        return streamlineDataRepository;
    }

    public StreamlineGaData getGaData(){
        return streamlineApi.getStreamlineGaData();
    }

    /**
     * Drops charts whose titles collide once lowercased with whitespace removed, keeping the first
     * ("GPU Cycles" and "gpucycles" keep whichever comes first), then sorts by exact title. Both
     * steps change the list object that getChartList returned, in place.
     */
    public List<IChartDataProvider> getUniqueSortedChartList() {
        List<IChartDataProvider> charts = this.getChartList();
        removeChartsWithSameNameAllLowercaseNoWhitespace(charts);
        charts.sort(Comparator.comparing(IChartDataProvider::getTitle));
        return charts;
    }

    private static void removeChartsWithSameNameAllLowercaseNoWhitespace(final List<IChartDataProvider> charts) {
        Set<String> chartTitleSet = new HashSet<>();
        // Set.add returns false for a key already seen, so each later duplicate is removed.
        charts.removeIf(c -> !chartTitleSet.add(c.getTitle().toLowerCase().replaceAll("\\s+", "")));
    }

    /**
     * @param id The id of section to read
     * @return section specification
     */
    public SectionDefinition getConfigSectionForSpecifiedChart(String id) {
        var configSpec = new SectionDefinition();
        UserProvidedPath reportConfigPath = new UserProvidedPath(Paths.get(captureDir.getAbsolutePath()
                + File.separator + "report_config.json"));
        ReportDefinition reportDefn = new ReportDefinitionFileReader().read(reportConfigPath);
        for (SectionDefinition chart : reportDefn.getCharts()) {
            if (chart.getId().contains(id)) {
                configSpec = chart;
            }
        }
        return configSpec;
    }

    public @NonNull IUniqueIds getThreadInformation(){
        // Comes straight from the analysis' unique id map, on every call.
        return streamlineApi.getStreamlineAnalysis().getUniqueIdMap();
    }
}
