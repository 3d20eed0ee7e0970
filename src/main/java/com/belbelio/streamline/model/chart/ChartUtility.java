/*
 * Builds timeline chart configurations from counter bin data, and answers questions about
 * expressions, display options and existing charts. addToTimelineConfig is the main builder: it
 * groups providers into charts by series hash, creates one series per provider, and lets the
 * series vote on chart-wide settings through vote. The expression helpers walk parsed syntax trees
 * with visitors to collect variable names or test the expression's shape. The chart helpers expand
 * template ChartAndSeriesConfig objects against all bin data, then detect duplicates, compute
 * template series not yet shown, or add wildcard-expanded series to an existing chart.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.analysis.model.CounterRecordUtils;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.AbstractSeriesConfig;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.utility.expression2.ExpressionData;
import com.belbelio.streamline.utility.expression2.ExpressionException;
import com.belbelio.streamline.utility.expression2.ExpressionNodeFactory;
import com.belbelio.streamline.utility.expression2.IExpressionNode;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.StreamUtils;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

@SuppressWarnings({
    "unqualified-field-access", "null", "nls"
})
public class ChartUtility {

	// Each option list is computed once at class load, and getDisplayOptions hands out these same
	// instances to every caller.
	private static final @NonNull List<@NonNull CounterDisplay> ABSOLUTE_OPTIONS =
			CounterDisplay.allCompatibleWith(CounterClass.ABSOLUTE);
	private static final @NonNull List<@NonNull CounterDisplay> ACTIVITY_OPTIONS =
			CounterDisplay.allCompatibleWith(CounterClass.ACTIVITY);
	private static final @NonNull List<@NonNull CounterDisplay> DELTA_OPTIONS =
			CounterDisplay.allCompatibleWith(CounterClass.DELTA);
	private static final @NonNull List<@NonNull CounterDisplay> INCIDENT_OPTIONS =
			CounterDisplay.allCompatibleWith(CounterClass.INCIDENT);
	private static final @NonNull List<@NonNull CounterDisplay> CONSTANT_OPTIONS =
			CounterDisplay.allCompatibleWith(CounterClass.CONSTANT);

	// Accepts the single provider unconditionally, but addToTimelineConfig still drops it if its
	// counter is hidden by default, which leaves a timeline with no charts.
	public static @NonNull TimelineConfig createChartFromSingleSource(final @NonNull IBinDataProvider binData) {
		return createTimelineConfig(List.of(binData), p -> true);
	}

	// The timeline receives the result of clone() rather than the argument itself, so the caller
	// keeps its own config object.
	public static @NonNull TimelineConfig createChartForWildCard(
			final @NonNull ChartAndSeriesConfig chartAndSeriesConfig) {

		TimelineConfig timelineConfig = new TimelineConfig();
		ChartAndSeriesConfig addNewChartConfiguration = chartAndSeriesConfig.clone();
		timelineConfig.addChartAndSeriesConfigs(List.of(addNewChartConfiguration));
		return timelineConfig;

	}

	// Passes the colour choice as a supplier, to be used as the fallback when the counter has no
	// colour of its own. The fallback picks the next palette colour that differs from the colours
	// of the series already present.
	public static @NonNull SeriesConfig createSeriesConfig(final @NonNull IBinDataProvider binData,
			final @NonNull List<@NonNull AbstractSeriesConfig> existingSeries) {
		return createSeriesConfig(binData, () -> {
			Set<@NonNull RGB> existingColors = existingSeries.stream()
					.map(AbstractSeriesConfig::getColor)
					.collect(Collectors.toSet());

			return ColorPalette.getNextColor(existingColors);

		});
	}

	// The counter's own colour takes priority; the supplier is the fallback handed to
	// neverNullOrCreate. Name, description, display and units come from the counter record, and
	// the expression format comes from the provider.
	private static @NonNull SeriesConfig createSeriesConfig(final @NonNull IBinDataProvider binData,
			final @NonNull Supplier<@NonNull RGB> color) {
		CounterRecord counter = binData.getCounterRecord();
		RGB counterColor = CounterRecordUtils.getColorRGB(counter);
		RGB rgbColor = NullChecking.neverNullOrCreate(counterColor, color);
		return SeriesConfig.create(counter.getName(), counter.getDescription(), binData.getPrimaryExpressionFormat(),
				counter.getDisplay(), counter.getUnits(), rgbColor, false);
	}

	// Applies the caller's filter first. superOf only widens the stream's element type so that it
	// fits addToTimelineConfig.
	public static @NonNull TimelineConfig createTimelineConfig(
			final @NonNull List<? extends @NonNull IBinDataProvider> binProviders,
			final @NonNull Predicate<@NonNull IBinDataProvider> filter) {
		TimelineConfig timelineConfig = new TimelineConfig();
		addToTimelineConfig(timelineConfig, StreamUtils.superOf(binProviders.stream().filter(filter)));
		return timelineConfig;
	}

	// Hidden counters are dropped, and the rest are sorted by the providers' natural ordering.
	// Providers are then grouped by series hash, and each group becomes one chart. The
	// LinkedHashMap keeps groups in the order their first member appears after sorting, so the
	// order of charts is stable for the same input.
	public static void addToTimelineConfig(final @NonNull TimelineConfig timelineConfig,
			final @NonNull Stream<@NonNull IBinDataProvider> binProviders) {

		// Keep the order consistent, LinkedHashMap...
		Map<Object, List<@NonNull IBinDataProvider>> chartsMap =
				binProviders.filter(p -> !p.getCounterRecord().hideByDefault()).sorted()
						.collect(Collectors.groupingBy(IBinDataProvider::getSeriesHash, LinkedHashMap::new, Collectors.toList()));

		// One palette serves every chart: setSeriesCount sizes it for the current chart, and
		// nextPalette moves on after each chart so neighbouring charts use different colours.
		ColorPalette colorPalette = new ColorPalette();
		for (Map.Entry<Object, List<@NonNull IBinDataProvider>> entry : chartsMap.entrySet()) {
			ChartAndSeriesConfig config = timelineConfig.addNewChartConfiguration();
			final ChartConfig chart = config.getChart();

			List<@NonNull IBinDataProvider> providers = entry.getValue();
			// groupingBy never creates an empty group, so index 0 always exists. The chart title
			// is taken from the first provider in sorted order.
			String title = providers.get(0).getTitleFormat();
			chart.setTitle(title);

			// These flags are ORed over the chart's series, so the chart gets true if any one
			// counter asks for it.
			boolean averageSelection = false;
			boolean averageCores = false;
			boolean percentage = false;

			colorPalette.setSeriesCount(providers.size());

			// Counts how many series request each composition and rendering type; vote then turns
			// these counts into one chart-wide choice.
			TObjectIntHashMap<SeriesComposition> consensusSeriesComposition = new TObjectIntHashMap<>();
			TObjectIntHashMap<GraphRenderingType> consensusGraphRenderingType = new TObjectIntHashMap<>();
			for (IBinDataProvider provider : providers) {
				CounterRecord counter = provider.getCounterRecord();
				config.addSeries(createSeriesConfig(provider, colorPalette::nextColor));

				averageSelection |= counter.isAverageSelection();
				averageCores |= counter.isAverageCores();
				percentage |= counter.isPercentage();
				consensusSeriesComposition.adjustOrPutValue(counter.getSeriesComposition(), 1, 1);
				consensusGraphRenderingType.adjustOrPutValue(counter.getRenderingType(), 1, 1);
			}

			chart.setAverageSelection(averageSelection);
			chart.setAverageCores(averageCores);
			chart.setPercentage(percentage);
			// For example, if two series ask for STACKED and one for DEFAULT, vote discards
			// DEFAULT and the chart gets STACKED.
			chart.setSeriesComposition(vote(consensusSeriesComposition, SeriesComposition.DEFAULT));
			chart.setRenderingType(vote(consensusGraphRenderingType, GraphRenderingType.DEFAULT));

			colorPalette.nextPalette();
		}
	}

	// Return the list of display options compatible with this counter class.
	public static List<CounterDisplay> getDisplayOptions(CounterClass cclass) {
		switch (cclass) {
		case DELTA:
			return DELTA_OPTIONS;
		case INCIDENT:
			return INCIDENT_OPTIONS;
		case ABSOLUTE:
			return ABSOLUTE_OPTIONS;
		case ACTIVITY:
			return ACTIVITY_OPTIONS;
		case CONSTANT:
			return CONSTANT_OPTIONS;
		default:
			break;
		}
		return new ArrayList<>();
	}

	// Parse failures are swallowed, so callers receive a set, possibly empty, instead of an
	// exception.
	public static @NonNull Set<@NonNull String> getVariableSetFromExpression(final @NonNull ExpressionData expression) {
		@NonNull
		Set<@NonNull String> set = new HashSet<>();
		try {
			getVariableSetFromExpression(expression, set);
		} catch (ExpressionException e) {
			// Do nothing
		}
		return set;
	}

	// Walks the tree depth first: binary, unary and function nodes recurse into every operand,
	// constants and numbers add nothing, and each variable name is added. For example, a + f(b, a)
	// adds {a, b}, because duplicates collapse in the set. A null tree adds nothing.
	public static void getVariableSetFromExpression(final @NonNull ExpressionData expression, final @NonNull Set<@NonNull String> set)
			throws ExpressionException {
		ExpressionNodeFactory.IBaseExpressionNode tree = expression.getSyntaxTree();
		if (tree != null) {
			tree.accept(new ExpressionNodeFactory.IBaseExpressionNodeVisitor<Void, Void, RuntimeException>() {

				@Override
				public Void binaryOp(Void d, IExpressionNode.@NonNull BinaryOp op,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode lhs,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode rhs) throws RuntimeException {
					lhs.accept(this, d);
					rhs.accept(this, d);
					return null;
				}

				@Override
				public Void constant(Void d, IExpressionNode.@NonNull BuiltInConstant constant) throws RuntimeException {
					return null;
				}

				@Override
				public Void function(Void d, IExpressionNode.@NonNull FunctionOp functionOp,
						@NonNull List<ExpressionNodeFactory.@NonNull IBaseExpressionNode> args)
						throws RuntimeException {
					args.forEach(a -> a.accept(this, d));
					return null;
				}

				@Override
				public Void number(Void d, double value) throws RuntimeException {
					return null;
				}

				@Override
				public Void unaryOp(Void d, IExpressionNode.@NonNull UnaryOp op,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode value) throws RuntimeException {
					value.accept(this, d);
					return null;
				}

				@Override
				public Void variable(Void d, @NonNull String variable) throws RuntimeException {
					set.add(variable);
					return null;
				}

			}, null);
		}
	}

	// Average selection is ruled out when the display already reduces values (maximum, minimum or
	// average) or when the expression is complex.
	public static boolean isAverageSelectionPossible(CounterDisplay display, boolean isComplex) {
		return !(display.isMaximum() || display.isMinimum() || display.isAverage() || isComplex);
	}

	// Constant counters accept every display; any other class defers to the display's own
	// compatibility check.
	public static boolean isCompatible(final @NonNull CounterDisplay display, final @NonNull CounterClass counterClass) {
		return counterClass.isConstant() || display.isCompatibleWith(counterClass);
	}

	// An expression is complex whenever it is not a single bare variable, and that includes
	// expressions that fail to parse.
	public static boolean isExpressionComplex(final @NonNull ExpressionData expression) {
		return !ChartUtility.isExpressionSingleSourceWithNoMathOperators(expression);
	}

	// Only the root node decides the answer, because this visitor never recurses. For example, x
	// gives true, while x*2 (binaryOp root), -x (unaryOp root) and max(x) (function root) give
	// false. A null tree or an ExpressionException also gives false.
	public static boolean isExpressionSingleSourceWithNoMathOperators(final @NonNull ExpressionData expression) {
		try {
			ExpressionNodeFactory.IBaseExpressionNode tree = expression.getSyntaxTree();
			if (tree == null) {
				return false;
			}
			Boolean result = tree.accept(new ExpressionNodeFactory.IBaseExpressionNodeVisitor<Void, Boolean, RuntimeException>() {

				@Override
				public Boolean binaryOp(Void d, IExpressionNode.@NonNull BinaryOp op,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode lhs,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode rhs) throws RuntimeException {
					return Boolean.FALSE;
				}

				@Override
				public Boolean constant(Void d, IExpressionNode.@NonNull BuiltInConstant constant) throws RuntimeException {
					return Boolean.FALSE;
				}

				@Override
				public Boolean function(Void d, IExpressionNode.@NonNull FunctionOp functionOp,
						@NonNull List<ExpressionNodeFactory.@NonNull IBaseExpressionNode> args)
						throws RuntimeException {
					return Boolean.FALSE;
				}

				@Override
				public Boolean number(Void d, double value) throws RuntimeException {
					return Boolean.FALSE;
				}

				@Override
				public Boolean unaryOp(Void d, IExpressionNode.@NonNull UnaryOp op,
						ExpressionNodeFactory.@NonNull IBaseExpressionNode value) throws RuntimeException {
					return Boolean.FALSE;
				}

				@Override
				public Boolean variable(Void d, @NonNull String variable) throws RuntimeException {
					return Boolean.TRUE;
				}

			}, null);

			return result;

		} catch (ExpressionException e) {
			return false;
		}
	}

	/**
	 * Orders counter records by chart title, then by series name, then by key.
	 */
	public static int compareSeries(final com.belbelio.streamline.analysis.model.CounterRecord _one,
			final com.belbelio.streamline.analysis.model.CounterRecord _two) {
		// Null titles and names sort before non-null ones. The key is the last tie-breaker,
		// compared numerically, so two records with the same title and name, and keys 3 and 7,
		// order 3 first.
		final java.util.Comparator<String> text = java.util.Comparator.nullsFirst(String::compareTo);
		int result = text.compare(_one.getTitle(), _two.getTitle());
		if (result == 0) {
			result = text.compare(_one.getName(), _two.getName());
		}
		return result != 0 ? result : Integer.compare(_one.getKey(), _two.getKey());
	}

	// Delegates directly to the counter record.
	public static boolean isSourceFilterable(CounterRecord cr) {
		return cr.isSourceFilterable();
	}

	// Returns the value with the highest count, but a default value only wins when it is the sole
	// value present. For example, {DEFAULT:3, LINE:2, BAR:1} yields LINE, {DEFAULT:4} yields
	// DEFAULT, and an empty map yields def. Ties go to whichever entry the hash map iterates
	// first. The counts map is modified, because def is removed from it.
	private static <T> T vote(final TObjectIntHashMap<T> counts, final T def) {
		if (counts.size() == 1) {
			TObjectIntIterator<T> itr = counts.iterator();
			itr.hasNext();
			itr.advance();
			return itr.key();
		}

		// Removing def before the scan is what lets a minority explicit choice beat a majority
		// that used the default.
		counts.remove(def);
		T popular = def;
		int count = -1;
		TObjectIntIterator<T> itr = counts.iterator();
		while (itr.hasNext()) {
			itr.advance();
			if (itr.value() > count) {
				popular = itr.key();
				count = itr.value();
			}
		}

		return popular;
	}

	// Adds a new <ChartAndSeries> from template to the <IChartDataProvider>
	public static @NonNull IChartDataProvider addNewChartToChartDataProvider(
			final @NonNull ChartAndSeriesConfig chartAndSeriesConfig, final @NonNull IChartDataProvider timelineChart,
			final @NonNull ICaptureDataProvider cdp) {

		// Expands the config against all bin data of the capture and creates every series and
		// wildcard series directly on the given chart. The same chart is returned.
		final IAllBinDataProvider allBinData = cdp.getAllBinData();
		expandCharts(chartAndSeriesConfig, allBinData, timelineChart::createSeries, timelineChart::createWildcardSeries);
		return timelineChart;

	}

	// common function that passes on all the expanded series of the chart config and the distinct wildcard series they were expanded from
	public static void expandCharts(final @NonNull ChartAndSeriesConfig chartAndSeriesConfig, final @NonNull IAllBinDataProvider allBinData,
			final @NonNull Consumer<@NonNull SeriesConfig> consumerSeries, final @NonNull Consumer<@NonNull WildcardSeriesConfig> consumerWildcard) {

		// getAllExpandedSeries is called twice: first every expanded series goes to
		// consumerSeries, then the wildcard configs those series came from are passed on.
		// distinct() removes repeated wildcards and keeps the order in which each first appears,
		// so the wildcard consumer runs once per source wildcard after all series have been
		// handled.
		chartAndSeriesConfig.getAllExpandedSeries(allBinData).forEach(consumerSeries);
		chartAndSeriesConfig.getAllExpandedSeries(allBinData)
				.stream()
				.filter(c -> c.isExpandedSeries())
				.map(c -> NullChecking.neverNull(c.getExpandedFromWildCard()))
				.distinct()
				.forEach(c -> consumerWildcard.accept(NullChecking.neverNull(c)));
	}

	// checks if a chartAndSeriesConfig can be a clone of any of the existing charts
	public static <T extends IChartDataProvider> boolean isDuplicateChart(final @NonNull ChartAndSeriesConfig chartAndSeriesConfig,
			final @NonNull IAllBinDataProvider allBinDataProvider, final @NonNull List<@NonNull T> charts) {
		// Expands the candidate the same way a real chart would be populated, then compares the
		// result with each existing chart. The chart config must match, and the series and
		// wildcard series must match pairwise in the same order with equal counts. A difference
		// only in series order therefore counts as not a duplicate.
		ArrayList<SeriesConfig> series = new ArrayList<>();
		ArrayList<WildcardSeriesConfig> wildcardSeries = new ArrayList<>();
		expandCharts(chartAndSeriesConfig, allBinDataProvider, series::add, wildcardSeries::add);
		return charts.stream().anyMatch(c -> {
			if (!c.getChartConfig().matches(chartAndSeriesConfig.getChart(), true)) {
				return false;
			}

			List<ISeriesDataProvider> s = c.getSeries();
			if (s.size() != series.size()) {
				return false;
			}

			for (int i = 0; i < series.size(); i++) {
				if (!s.get(i).getConfig().matches(series.get(i), true)) {
					return false;
				}
			}

			List<IWildcardSeriesDataProvider> s1 = c.getWildcardSeries();
			if (s1.size() != wildcardSeries.size()) {
				return false;
			}

			for (int i = 0; i < wildcardSeries.size(); i++) {
				// Series Config matches the wildCardSeries
				if (!s1.get(i).getSeriesConfig().matches(wildcardSeries.get(i), true)) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * @return true if a heat map chart can be created with the given chart data provider.
	 * <br>This requires a device to be associated with the data and more than one channel.
	 */
	public static boolean canBeRespresentedAsAHeatMapChart(final @NonNull IChartDataProvider chartDataProvider) {
		// A chart with exactly one channel, or with no device type, cannot become a heat map.
		IChartDataProvider.IChartCoreInformationProvider coreInformationProvider = chartDataProvider.getCoreInformationProvider();

		return coreInformationProvider.getDeviceType() != null && coreInformationProvider.getChannelCount() > 1;

	}

	/**
	 * @param left Existing Tab chart configuration.
	 * @param right chart configurations from template.
	 * @param cdp capture data provider.
	 * @return List of unmatched series configs from template that should be added to the current chart.
	 */
	public static @NonNull List<@NonNull ChartAndSeriesConfig> diffChartsAndSeries(
			final @NonNull Collection<@NonNull ChartAndSeriesConfig> left, final @NonNull Collection<@NonNull ChartAndSeriesConfig> right,
			final @NonNull ICaptureDataProvider cdp) {
		// Collects every variable referenced by any expanded series of the existing charts. A
		// template series is kept only if its expansion references at least one variable not in
		// this set.
		final IAllBinDataProvider allBinData = cdp.getAllBinData();
		// cache left.
		final Set<@NonNull String> variables = left
				.stream()
				.flatMap(c -> c.getAllExpandedSeries(allBinData).stream())
				.flatMap(e -> getVariableSetFromExpression(e.getExpression()).stream())
				.collect(Collectors.toSet());
		final List<@NonNull ChartAndSeriesConfig> charts = new ArrayList<>();

		for (ChartAndSeriesConfig configChart : right) {
			// Each template chart is cloned and reset so that only the series that pass the filter
			// are added back to it.
			final ChartAndSeriesConfig config = configChart.clone();
			config.reset();

			// For example, if the existing charts use {a, b}, a template series expanding to a+c
			// is kept because c is new, while one expanding to a is dropped. A series that expands
			// to no sources is also dropped, since anyMatch on an empty stream is false.
			// Collecting to a set does not keep the template's series order.
			config.addAllSeries(
					configChart
							.getUnexpandedSeries()
							.stream()
							.filter(
									s -> s.createSeriesFromSources(allBinData)
											.stream()
											.flatMap(m -> getVariableSetFromExpression(m.getExpression()).stream())
											.anyMatch(v -> !variables.contains(v)))
							.collect(Collectors.toSet()));

			// Template charts whose series were all already covered are left out of the result.
			if (!config.getUnexpandedSeries().isEmpty()) {
				charts.add(config);
			}
		}
		return charts;
	}


	// A chart qualifies when its title equals the template chart's title and it holds a series
	// expanded from a wildcard that some template chart with the same title lists. That template
	// chart is the first one found that also contains the wildcard origin of the first expanded
	// unexpanded series. The first qualifying chart in list order is returned.
	public static @NonNull Optional<@NonNull IChartDataProvider> findExisitingChartForWildCardSeries(
			final @NonNull Optional<@NonNull ChartAndSeriesConfig> csWithwildCardTemplateMatched,
			final @NonNull List<@NonNull IChartDataProvider> charts,
			final @NonNull List<@NonNull TemplateFile> templates) {
		if (csWithwildCardTemplateMatched.isEmpty()) {
			return Optional.empty();
		}

		// find a chart which matches a wildcard series that is present as unexpanded series in the ChartAndSeriesConfig
		return charts.stream().filter(chart -> {
			if (chart.getChartConfig().getTitle().equals(csWithwildCardTemplateMatched.get().getChart().getTitle())) {
				Optional<WildcardSeriesConfig> wildcardSeries =
						csWithwildCardTemplateMatched.get().
						getUnexpandedSeries()
								.stream()
								.filter(s -> s.isExpandedSeries())
								.map(s -> ((SeriesConfig) s).getExpandedFromWildCard())
								.findFirst();

				// wildcardSearchResult
				if (wildcardSeries.isPresent()) {
					// Searches every template file for chart configs whose title equals this
					// chart's title, and keeps the first one that lists the wildcard among its
					// unexpanded series.
					Optional<ChartAndSeriesConfig> allWildCardsMatchedCSfromTemplate = templates.stream().flatMap(cs -> {
						List<ChartAndSeriesConfig> chartSeries = cs.getCharts();
						return chartSeries.stream().filter(i -> i.getChart().getTitle().equals(chart.getChartConfig().getTitle()));
					}).filter(fs -> {
						// Find a template that has all the wildCards expanded which is a superset/match of chart whose
						// series.hasWildCard = true
						if (fs.getUnexpandedSeries().stream().filter(u -> u.equals(wildcardSeries.get())).count() > 0) {
							return true;
						}
						return false;
					}).findFirst();
					if (allWildCardsMatchedCSfromTemplate.isPresent()) {
						// Only wild card series present in template and should match chart
						return chart.getSeries()
								.stream()
								.anyMatch(
										c -> c.getConfig().isExpandedSeries()
												&& allWildCardsMatchedCSfromTemplate.get()
													.getUnexpandedSeries()
													.contains(c.getConfig().getExpandedFromWildCard()));
					}
				}

			}

			return false;
		}).findFirst();
	}

	// For each expanded series not already on the chart, finds the template's SeriesConfig that
	// came from the same wildcard. It then regenerates that wildcard's series and adds the first
	// generated config the chart does not yet have. The series added is not necessarily the
	// candidate itself. An empty Optional makes this a no-op.
	public static void addWildCardSeriesToExistingChart(final @NonNull Optional<@NonNull ChartAndSeriesConfig> csWithwildCardTemplateMatched,
			final @NonNull IChartDataProvider existingChartWithWildCardMatched,
			final @NonNull List<@NonNull SeriesConfig> allExpandedSeries,
			final @NonNull Function<@NonNull WildcardSeriesConfig, @NonNull List<@NonNull SeriesConfig>> createSeriesFromSource,
			final @NonNull Consumer<@NonNull ISeriesDataProvider> notifySeriesAdded) {

		if (csWithwildCardTemplateMatched.isEmpty()) {
			return;
		}
		var series = existingChartWithWildCardMatched.getSeries();
		allExpandedSeries
				.stream()
				.filter(c -> !isSeriesPresent(series,c))
				.forEach(c -> {
					WildcardSeriesConfig toBeMatched = c.getExpandedFromWildCard();
					Optional<AbstractSeriesConfig> chartSeriesMatchedForWildCard =
							csWithwildCardTemplateMatched.get()
									.getUnexpandedSeries()
									.stream()
									.filter(
											s -> {
												// Only a SeriesConfig can match; any other
												// unexpanded series is skipped.
												WildcardSeriesConfig expandedFromWildCard1 = s instanceof SeriesConfig
														? ((SeriesConfig) s).getExpandedFromWildCard() : null;
												if (expandedFromWildCard1 != null && expandedFromWildCard1.equals(toBeMatched)) {
													return true;
												}
												return false;
											})
									.findFirst();
					if (chartSeriesMatchedForWildCard.isPresent()) {
						List<SeriesConfig> createSeriesFromSources = createSeriesFromSource
								.apply(NullChecking.neverNull(toBeMatched));

						// The chart's series are read again for each candidate, so a series added
						// for an earlier candidate is excluded here.
						List<SeriesConfig> existingSeries = existingChartWithWildCardMatched.getSeries()
								.stream()
								.map(sc -> sc.getConfig())
								.collect(Collectors.toList());
						Optional<SeriesConfig> findFirst = createSeriesFromSources
								.stream()
								.filter(conf -> !existingSeries.contains(conf))
								.findFirst();
						if (findFirst.isPresent()) {
							SeriesConfig seriesConfig = findFirst.get();
							// get the latest Series Config that is updated in the ChartAndSeriesConfig
							// verify if a wildcardSeries config is already existing in the Charts
							WildcardSeriesConfig expandedFromWildCard = seriesConfig.getExpandedFromWildCard();
							// The wildcard series is created only if the chart does not already
							// hold one with an equal config, so expanding one wildcard several
							// times registers its source only once.
							boolean noSereiesDataProviderFound = existingChartWithWildCardMatched
									.getWildcardSeries()
									.stream()
									.noneMatch(wsdp -> wsdp.getSeriesConfig().equals(expandedFromWildCard));
							if (noSereiesDataProviderFound && expandedFromWildCard != null) {
								existingChartWithWildCardMatched.createWildcardSeries(expandedFromWildCard);
							}

							// The wildcard source is created before the series expanded from it,
							// and the caller is notified only after the series exists.
							ISeriesDataProvider expandedSeries = existingChartWithWildCardMatched.createSeries(seriesConfig);

							notifySeriesAdded.accept(expandedSeries);

						}


					}
				});
	}

	// Presence means an equal SeriesConfig, not the same data provider instance.
	private static boolean isSeriesPresent(final @NonNull List<@NonNull ISeriesDataProvider> series, @NonNull SeriesConfig c) {
		return series.stream().anyMatch(seriesConf -> seriesConf.getConfig().equals(c));
	}
}
