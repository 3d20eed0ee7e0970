package com.belbelio.streamline.counterconfig.model;

import com.belbelio.streamline.analysis.gator.GatorProtocolVersionConstants;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.CounterSet;
import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.counters.model.Option;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.StockCounter.Combination;
import com.belbelio.streamline.counters.model.StockCounter.MetricProperties;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration;
import com.belbelio.streamline.common.xml.spe.SpeParsingException;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.common.xml.spe.SpeXMLParser;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.OptionalUtils;
import com.belbelio.utils.StreamUtils;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class Configurations {
	public final static int DEFAULT_EBS_THRESHOLD = 1000;

	/**
	 * Every default callback falls back to handleReload, so an implementation only has to provide
	 * that one.
	 */
	public interface IListener {
		/**
		 * Callback called when ebs is enabled or disabled
		 * 
		 * @param counter
		 *            The counter whose ebs state changed
		 */
		public default void handleEbsChanged(@Nullable TargetCounter counter) {
			handleReload();
		}

		/**
		 * Callback for when target counters are added
		 * 
		 * @param targetCounters
		 *            : Added counters
		 */
		default public void handleEventsAdded(@NonNull Collection<SpeFilterConfiguration> filterConfig,
				@NonNull Collection<TargetCounter> targetCounters) {
			handleReload();
		}

		public default void handleEventsRemoved(
				@NonNull Collection<@NonNull SpeFilterConfiguration> filterConfigsRemoved,
				@NonNull Collection<@NonNull TargetCounter> targetCounters) {
			handleReload();
		}

		/**
		 * Called when new Listeners are added or removed
		 */
		default public void handleListenersChanged() {
			handleReload();
		}

		/**
		 * Callback for when the entire configuration is reloaded
		 */
		public void handleReload();

		/**
		 * @param category
		 *            the category to check for synchronous notifications on
		 * @return true if this listener should be notified synchronously on events for the given category
		 */
		public default boolean isSynchronized(Category category) {
			return false;
		}
	}

	/**
	 * Capacity bookkeeping for one counter set. Timeline events count one slot each, a cycles
	 * timeline adds no slot, and metrics reserve only the largest numEvents of any metric on the
	 * set. The cycles counter costs one extra slot only when both the timeline and a metric use
	 * it.
	 */
	public final class TargetCounterSet {
		private final @NonNull CounterSet counterSet;
		private boolean metricUsesCycles = false;
		private int numMetricEvents = 0;
		private int numTimelineEvents = 0;
		private boolean timelineUsesCycles = false;

		public TargetCounterSet(@NonNull CounterSet counterSet) {
			this.counterSet = counterSet;
		}

		public int additionalUsedByMetrics() {
			// Example: 3 metric events with cycles used by both timeline and metrics gives 3 + 1 =
			// 4.
			int extraCyclesEvent = timelineUsesCycles && metricUsesCycles ? 1 : 0;
			return numMetricEvents + extraCyclesEvent;
		}

		public boolean canAcceptMetric(boolean usesCycles, int numEvents) {
			boolean newMetricUsesCycles = metricUsesCycles || usesCycles;
			// Metrics on one set share their events, so the reservation is the maximum and not the
			// sum. Example: size 6, timeline 2 events with cycles, current metrics 3 events
			// without cycles, new metric 4 events with cycles gives 4 + 2 + 1 = 7, which is
			// rejected.
			int newNumMetricEvents = Math.max(numMetricEvents, numEvents);
			int extraCyclesEvent = timelineUsesCycles && newMetricUsesCycles ? 1 : 0;
			if (newNumMetricEvents + numTimelineEvents + extraCyclesEvent
					<= counterSet.size()) {
				return true;
			} else {
				return false;
			}
		}

		public boolean canAcceptTimeline(boolean isCycles) {
			boolean newTimelineUsesCycles = timelineUsesCycles || isCycles;
			// A cycles counter never takes a timeline slot. It can only add the shared extra slot
			// when a metric already uses cycles.
			int newNumTimelineEvents = (isCycles ? 0 : 1) + numTimelineEvents;
			int extraCyclesEvent = newTimelineUsesCycles && metricUsesCycles ? 1 : 0;
			if (numMetricEvents + newNumTimelineEvents + extraCyclesEvent
					<= counterSet.size()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return String.format("TCS (%s,%s) + (%s%s)",
					timelineUsesCycles, numTimelineEvents,
					metricUsesCycles, numMetricEvents);
		}
	}

	private @NonNull Set<TargetCounter> counters = new HashSet<>();
	/**
	 * Starts empty and immutable. Only recomputeCounterSetStates replaces it, so until then no
	 * capacity limit applies.
	 */
	private @NonNull Map<CounterSet, TargetCounterSet> currentCounterSetStates = Collections.emptyMap();
	// Set of counters on which ebs is enabled
	private @NonNull Set<TargetCounter> ebsCounters = new HashSet<>();
	// map containing last user set enabled ebs count for counters when ebs is disabled
	private @NonNull TObjectIntMap<TargetCounter> ebsLastSetValues = new TObjectIntHashMap<>();
	private final @NonNull Events events;
	private @Nullable String gpuPublicName;

	private final @NonNull Collection<IListener> listeners = new HashSet<>();
	private @NonNull Set<SpeFilterConfiguration> spes = new HashSet<>();
	private @NonNull List<TemplateFile> templates = new ArrayList<>();

	public Configurations(@NonNull Events events) {
		this.events = events;
	}

	/**
	 * <p>
	 * Add combinations to the current capture settings
	 * </p>
	 * <p>
	 * Only adds combinations that do not already exists in the model (are not in use).
	 * </p>
	 * 
	 * @param combos
	 *            {@link Stream} of {@link StockCounter.Combination} to add
	 * @return A collection with the combinations that were not added to the model. Empty if all combinations were
	 *         added.
	 */
	public @NonNull Collection<StockCounter.Combination> addCombinations(@NonNull Stream<StockCounter.Combination> combos) {
		return addCombinations(combos, i -> true);
	}

	/**
	 * <p>
	 * Add combinations to the current capture settings
	 * </p>
	 * <p>
	 * Only adds combinations that do not already exists in the model (are not in use).
	 * </p>
	 * 
	 * @param combos
	 *            {@link Stream} of {@link StockCounter.Combination} to add
	 * @param clusterFilter
	 *            {@link IntPredicate} for filtering the cluster this combination is part of based on a cluster number
	 * @return A collection with the combinations that were not added to the model. Empty if all combinations were
	 *         added.
	 */
	public @NonNull Collection<StockCounter.Combination> addCombinations(@NonNull Stream<StockCounter.Combination> combos,
			@NonNull IntPredicate clusterFilter) {
		Pair<List<TargetCounter>, List<StockCounter.Combination>> addedAndNotAdded = getTargetCountersNotInUseFromCombinations(
				combos.filter(c -> {
					ObjIntPair<String> cp = c.stockCounter.getClusterProperties(false);
					// Combinations without cluster properties always pass the cluster filter.
					return cp == null || clusterFilter.test(cp.second);
				}));

		notifyEventsAdded(Collections.emptySet(), addedAndNotAdded.first);
		return addedAndNotAdded.second;
	}

	public Collection<StockCounter.Combination> addCombinationsByAlias(@NonNull Stream<@NonNull String> names,
			@NonNull IntPredicate clusterFilter) {
		Map<String, StockCounter.Combination> combosBySource = events.getSourceToComboMap();
		// Names with no combination are dropped silently and do not show up in the returned
		// not-added collection.
		return addCombinations(StreamUtils.filterOutNull(names.map(combosBySource::get)), clusterFilter);
	}

	public Collection<StockCounter.Combination> addCombinationsByMetricId(@NonNull Set<String> selectedMetrics,
			@NonNull IntPredicate clusterFilter) {
		return addCombinations(events.getSourceToComboMap().values().stream()
				.filter(c -> {
					String n = c.stockCounter.getCounterName();
					// Combinations whose stock counter has no name never match.
					if (n == null) {
						return false;
					} else {
						return selectedMetrics.contains(n);
					}
				}), clusterFilter);
	}

	public void addEvents(@NonNull Collection<SpeTargetDescription> selectedSpeTargets,
			@NonNull Collection<StockCounter> selectedStockCounters) {

		@NonNull
		List<SpeFilterConfiguration> arrayList = new ArrayList<SpeFilterConfiguration>();
		for (SpeTargetDescription spe : selectedSpeTargets) {
			// SPE targets are deduplicated by id. They are stored immediately, but listeners get a
			// single handleEventsAdded, and only if something was added.
			if (!isAlreadyAddedToCollectEvents(spe)) {
				SpeFilterConfiguration speFilterConfiguration = new SpeFilterConfiguration(spe);
				spes.add(speFilterConfiguration);
				arrayList.add(speFilterConfiguration);
			}
		}

		@NonNull
		List<TargetCounter> targetCountersNotInUseFromCombinations = getTargetCountersNotInUseFromCombinations(
				selectedStockCounters.stream().flatMap(StockCounter::getAllCombinations)).first;

		notifyEventsAdded(arrayList, targetCountersNotInUseFromCombinations);

	}

	/**
	 * Add an {@link IListener} to the model
	 * 
	 * @param listener
	 *            The {@link IListener} to add
	 */
	public void addListener(@NonNull IListener listener) {
		listeners.add(listener);
		// Every listener is told, including the one just added.
		listeners.forEach(IListener::handleListenersChanged);
	}

	public void addTemplate(@NonNull TemplateFile template) {
		templates.add(template);
	}

	/**
	 * @param counter
	 *            the stock counter to check
	 * @return true if there is at least one combination of all possible sources and counter sets that isn't currently in
	 *         use and a corresponding counter set with enough space (if the combination is underlying a metric) or
	 *         clockticks (if the combination is in a timeline provider)
	 */
	public boolean atLeastOneCombinationIsntEnabledAndCanBe(@NonNull StockCounter counter) {
		return counter.getAllCombinations().anyMatch(this::isntInUseAndHasFreeCounter);
	}

	public void clear() {
		// Goes through removeEvents, so listeners get removal and EBS notifications. Templates are
		// cleared without any notification.
		removeEvents(spes.stream(), counters.stream());
		templates.clear();
	}

	/**
	 * Check if ebs is enabled on any of the target counters originated from a stock counter
	 * 
	 * @param counter
	 *            The originating stock counter
	 * @return true if at least one target counter has ebs enabled
	 */
	public boolean ebsIsEnabled(@NonNull StockCounter counter) {
		return getCountersOf(counter).anyMatch(this::ebsIsEnabled);
	}

	/**
	 * Checks if ebs is enabled on given target counter
	 * 
	 * @param counter
	 *            The target counter to check for ebs
	 * @return true if ebs is enabled
	 */
	public boolean ebsIsEnabled(@NonNull TargetCounter counter) {
		return ebsCounters.contains(counter);
	}

	/**
	 * Search the current configuration for a particular {@link TargetCounter}
	 * 
	 * @param counterName
	 *            The counter name to search for
	 * @return A populated {@link Optional} if found. Otherwise empty.
	 */
	public final @NonNull Optional<TargetCounter> findCounter(@NonNull String counterName) {
		return getAllCounters().filter(c -> c.getCounterName().equals(counterName)).findAny();
	}

	/** @return a measure of how many events should be added to a counter set to incorporate the currently selected metrics */
	public int getAdditionalUsedByMetrics(@NonNull CounterSet counterSet) {
		TargetCounterSet state = currentCounterSetStates.get(counterSet);
		if (state != null) {
			return state.additionalUsedByMetrics();
		} else {
			return 0;
		}
	}

	public final @NonNull Stream<TargetCounter> getAllCounters() {
		return counters.stream();
	}

	/**
	 * @return All the counters on which ebs is enabled
	 */
	public final @NonNull Stream<TargetCounter> getAllEbsCounters() {
		return ebsCounters.stream();
	}

	/**
	 * Get all the target counters that match a given counter
	 * 
	 * @param counter
	 *            The target counter to find unified source name for
	 * @return A stream of all the target counters that match the target counter based on their unified source names
	 */
	public final @NonNull Stream<TargetCounter> getAllMatching(@NonNull TargetCounter counter) {
		return getAllCounters()
				.filter(c -> c.getCombo().getUniqueSourceNameIgnoringCluster()
						.equals(counter.getCombo().getUniqueSourceNameIgnoringCluster()));
	}

	public @NonNull Set<String> getCountersInUse(@NonNull CounterSet counterSet) {
		return getAllCounters().map(TargetCounter::getCounterName).filter(((ArrayList<String>)counterSet)::contains)
				.collect(Collectors.toSet());
	}

	/**
	 * Get All the target counters that originated from the stockCounter
	 * 
	 * @param stockCounter
	 *            The originating stock counter that specifies what counter is derived from what
	 * @return A stream of target counters that are originated from the stockCounter
	 */
	public final @NonNull Stream<TargetCounter> getCountersOf(@NonNull StockCounter stockCounter) {
		return counters.stream().filter(tc -> tc.getDerivedFrom().equals(stockCounter));
	}

	public @Nullable SpeFilterConfiguration getFilterConfiguration(@NonNull SpeTargetDescription targetCounter) {
		@NonNull
		String id = targetCounter.getId();

		@NonNull
		Optional<SpeFilterConfiguration> findFirst = spes.stream().filter(spe -> spe.getId().equals(id)).findFirst();
		if (findFirst.isPresent()) {
			return findFirst.get();
		}

		return null;
	}

	public @Nullable String getGpuPublicName() {
		return gpuPublicName;
	}

	/**
	 * Get last user set ebs value
	 * 
	 * @param targetCounter
	 *            the target counter for which to get the ebs value
	 * @return the last set ebs value on the target counter
	 */
	public int getLastSetEbsValue(@NonNull TargetCounter targetCounter) {
		// Returns Trove's no-entry value, 0 unless configured, for a counter with no stored value.
		return ebsLastSetValues.get(targetCounter);
	}

	public int getLastSetEbsValueOrDefault(@NonNull TargetCounter targetCounter) {
		if (ebsLastSetValues.containsKey(targetCounter)) {
			return ebsLastSetValues.get(targetCounter);
		}
		return DEFAULT_EBS_THRESHOLD;
	}

	/**
	 * Get the number of counters on which ebs is enabled
	 * 
	 * @return the number of counters on which ebs is enabled
	 */
	public int getNumberOfEbsCounters() {
		return ebsCounters.size();
	}

	/**
	 * Get the set of all {@link Option}s in use on target counters originated from stockCounter . That is the set of
	 * all modes in use in the model.
	 * 
	 * @param stockCounter
	 *            The originating stock counter that specifies what counter is derived from what
	 * @return The set of options of the target counters that originated from stockCounter
	 */
	public final @NonNull Set<Option> getOptionsInUse(@NonNull StockCounter stockCounter) {
		return getCountersOf(stockCounter).map(TargetCounter::getOption).collect(Collectors.toSet());
	}

	public final @NonNull Stream<SpeFilterConfiguration> getSpeFilterConfigurationOf(
			@NonNull SpeTargetDescription stockCounter) {
		return spes.stream().filter(tc -> tc.getTargetDescription().equals(stockCounter));
	}

	public final @NonNull Set<SpeFilterConfiguration> getSpeFilterConfigurations() {
		// Returns the live set. Changes made through it skip capacity recomputation and listener
		// notification.
		return spes;
	}

	/** @return the list of templates */
	public @NonNull List<TemplateFile> getTemplates() {
		// Read-only view that reflects later template changes.
		return Collections.unmodifiableList(templates);
	}

	public boolean hasSynchronizedListener(@NonNull Category category) {
		return listeners.stream().anyMatch(l -> l.isSynchronized(category));
	}

	public boolean isAlreadyAddedToCollectEvents(@NonNull SpeTargetDescription event) {
		@NonNull
		String id = event.getId();
		return spes.stream().anyMatch(spe -> spe.getId().equals(id));
	}

	/**
	 * Check if a combination if already in use
	 * 
	 * @param combo
	 *            The combination to check
	 * @return true if already in use. Otherwise false.
	 */
	public boolean isInUse(Combination combo) {
		return isInUse(combo.stockCounter, combo.option, combo.counterSet);
	}

	/**
	 * True if combination composed of source, option and counterSet is in use
	 * 
	 * @param counter
	 *            the source (usually the StockCounter of the event)
	 * @param option
	 *            the stock counter option for this combination
	 * @param counterSet
	 *            the pmu counter set for this combination
	 */
	public boolean isInUse(@NonNull StockCounter counter, @Nullable Option option, @Nullable Collection<String> counterSet) {
		// A null option or counterSet matches any value. removeCombination instead requires exact
		// equality, with null equal only to null.
		return getCountersOf(counter).anyMatch(t -> (option == null || option.equals(t.getOption()))
				&& (counterSet == null || counterSet.contains(t.getCounterName())));
	}

	/**
	 * Check if a combination is not in use
	 * 
	 * @param combo
	 *            The combination to check
	 * @return true if not in use. Otherwise false.
	 */
	public boolean isntInUse(Combination combo) {
		return !isInUse(combo);
	}

	/**
	 * Check if a combination is not in use, and if its metric and counter set still have free counters.
	 * 
	 * @param combo
	 *            The combination to check
	 * @return true if not in use and has free counters. Otherwise false.
	 */
	public boolean isntInUseAndHasFreeCounter(Combination combo) {
		// Fall back to the cycles counter set when the combination has no counter set
		CounterSet counterSet = NullChecking.neverNullOrNullable((CounterSet) combo.counterSet, combo.stockCounter.getCyclesCounterSet());
		// Order of checks: already in use, then metric capacity, then timeline capacity, then a
		// free counter name.
		if (isInUse(combo)) {
			return false;
		}

		MetricProperties metricProperties = combo.stockCounter.getMetricProperties();
		if (metricProperties != null) {
			CounterSet metricCounterSet = metricProperties.counterSet();
			if (metricCounterSet != null) {
				TargetCounterSet currentState = currentCounterSetStates.get(metricCounterSet);
				if (currentState != null) {
					if (!currentState.canAcceptMetric(metricProperties.usesCycles(), metricProperties.numEvents())) {
						return false;
					}
				}
			}
		}

		// If there is no counter set at all, only the metric capacity check applies.
		if (counterSet == null) {
			return true;
		}

		TargetCounterSet currentState = currentCounterSetStates.get(counterSet);
		if (currentState != null) {
			String counterName = combo.stockCounter.getCounterName();
			boolean isCycles = counterName != null
					&& counterName.endsWith("_ccnt");
			if (!currentState.canAcceptTimeline(isCycles)) {
				return false;
			}
		}

		// True if the counter set includes counters not yet used by any target counter.
		return counterSet.stream().map(this::findCounter).anyMatch(o -> !o.isPresent());
	}

	/**
	 * Everything is parsed into temporaries and swapped in only after the parser closes, so a
	 * thrown IOException leaves the previous counters, SPE, templates and EBS state in place.
	 */
	public void load(@NonNull InputStream input) throws IOException {
		@NonNull
		Set<TargetCounter> tempCounters = new HashSet<>();
		@NonNull
		Set<SpeFilterConfiguration> tempSpe = new HashSet<>();
		@NonNull
		List<TemplateFile> tempTemplates = new ArrayList<>();
		TObjectIntMap<TargetCounter> tempEbsValues = new TObjectIntHashMap<>();
		try (XMLParser in = new XMLParser(input)) {
			String tag;
			Map<String, StockCounter> stockCounterMap = events.getStockCounterMap();
			while ((tag = in.nextTag()) != null) {
				if ("configurations".equals(tag)) {
					gpuPublicName = in.getAttribute("gpu_public_name");
					String marker = in.getMarker();
					while ((tag = in.nextTag(marker)) != null) {
						switch (tag) {
						case "configuration": {
							// Only positive values are kept. Zero, which save writes for disabled
							// counters, means disabled, so a disabled counter's last-set rate does
							// not survive save and load.
							int ebsValue = TargetCounter.loadEbs(in);
							TargetCounter counter = TargetCounterUtils.load(in, stockCounterMap);
							// A counter that cannot be resolved against the stock counters is
							// skipped, together with its EBS value.
							if (counter != null) {
								tempCounters.add(counter);
								if (ebsValue > 0) {
									tempEbsValues.put(counter, ebsValue);
								}
							}
							break;
						}
						case "spe": {
							try {
								@NonNull
								Consumer<@NonNull Throwable> errorHandler = error -> CommonPlugin.error(error);
								@NonNull
								SpeFilterConfiguration speFilterConfig = SpeXMLParser.parseSpeConfigXml(in, events.getAllSpeTargetDescriptions(), errorHandler);
								tempSpe.add(speFilterConfig);
							} catch (SpeParsingException exception) {
								CommonPlugin.error(exception);
							}
							break;
						}
						case "template": {
							TemplateFile template = new TemplateFile(in, events.getSourceToClusterIdMap());
							// Templates without charts are dropped, matching saveCaptureTemplate.
							if (!template.getCharts().isEmpty()) {
								tempTemplates.add(template);
							}
							break;
						}
						default:
							in.skip();
							break;
						}
					}
				} else {
					in.skip();
				}
			}
		}
		Set<TargetCounter> tempEbsCounters = new HashSet<>(tempEbsValues.keySet());
		// replace the current state only once parsing has completed
		counters = tempCounters;
		spes = tempSpe;
		templates = tempTemplates;
		ebsCounters = tempEbsCounters;
		ebsLastSetValues = tempEbsValues;

		counters.stream().forEach(targetCounter -> {
			// -1 means no EBS value was found for this source name. Stored values are always
			// positive.
			int currentCount = -1;
			@NonNull
			String uniqsrcNameIgnrCluster = targetCounter.getCombo().getUniqueSourceNameIgnoringCluster();
			@NonNull
			Optional<TargetCounter> match = ebsLastSetValues.keySet().stream()
					.filter((ebsc) -> ebsc.getCombo().getUniqueSourceNameIgnoringCluster()
							.equals(uniqsrcNameIgnrCluster))
					.findFirst();
			if (match.isPresent()) {
				currentCount = ebsLastSetValues.get(match.get());
			}

			@NonNull
			List<TargetCounter> allMatching = getAllMatching(targetCounter).collect(Collectors.toList());
			if (!allMatching.isEmpty() && (currentCount > -1)) {
				setDefaultIfNotAllEbsCountMatched(targetCounter, currentCount, allMatching);
			}
		});

		recomputeCounterSetStates();
		notifyReload();
	}

	public final void removeCombination(Combination combo) {
		@NonNull
		List<TargetCounter> targetCounterstoRemove = getCountersOf(combo.stockCounter)
				.filter(t -> NullChecking.equalsNullable(t.getOption(), combo.option))
				.filter(t -> NullChecking.equalsNullable(t.getCounterSet(), combo.counterSet))
				.collect(Collectors.toList());

		removeEvents(Collections.emptySet(), targetCounterstoRemove);
	}

	public void removeCounters(@NonNull List<@NonNull TargetCounter> targetCounterstoRemove) {
		removeEvents(Collections.emptySet(), targetCounterstoRemove);
	}

	public void removeEvents(@NonNull Collection<@NonNull SpeFilterConfiguration> speFilterToRemove,
			@NonNull Collection<@NonNull TargetCounter> countersToRemove) {
		removeEvents(speFilterToRemove.stream(), countersToRemove.stream());
	}

	public void removeEvents(@NonNull Stream<@NonNull SpeFilterConfiguration> speFilterToRemove,
			@NonNull Stream<@NonNull TargetCounter> countersToRemove) {

		// Both streams are collected before removeAll. This matters because clear() and
		// removeSelectedEvents pass streams over spes and counters themselves. Only items that
		// were actually present are removed and reported.
		List<@NonNull SpeFilterConfiguration> removedSpes = speFilterToRemove.filter(spes::contains)
				.collect(Collectors.toList());
		List<@NonNull TargetCounter> removedCounters = countersToRemove.filter(counters::contains)
				.collect(Collectors.toList());

		spes.removeAll(removedSpes);
		counters.removeAll(removedCounters);
		// Order: EBS is cleared first, which sends one handleEbsChanged per enabled counter, then
		// capacity is recomputed, then one handleEventsRemoved is sent.
		removedCounters.forEach(c -> clearEbsValue(c));
		removedCounters.forEach(c -> ebsLastSetValues.remove(c));
		recomputeCounterSetStates();
		notifyEventsRemoved(removedSpes, removedCounters);
	}

	/**
	 * Remove an {@link IListener} from the model
	 * 
	 * @param listener
	 *            The {@link IListener} tp remove
	 */
	public void removeListener(@NonNull IListener listener) {
		listeners.remove(listener);
		listeners.forEach(IListener::handleListenersChanged);
	}

	public void removeSelectedEvents(@NonNull Collection<SpeTargetDescription> selectedSpeTargets,
			@NonNull Collection<StockCounter> selectedStockCounters) {
		removeEvents(selectedSpeTargets.stream().flatMap(this::getSpeFilterConfigurationOf),
				selectedStockCounters.stream().flatMap(this::getCountersOf));
	}

	public void removeTemplateIfPresent(@NonNull TemplateFile template) {
		// Removes only templates that both match and have the same name.
		templates.removeIf(t -> t.matches(template, true) && t.getName().equals(template.getName()));
	}

	public void save(OutputStream stream) throws IOException {
		try (XMLGenerator xml = new XMLGenerator(stream)) {
			xml.startDocument();
			save(xml);
			xml.endDocument();
		}
	}

	/**
	 * set EBS value for matching TargetCounter
	 * 
	 * @param targetCounter
	 *            the target counter to use to match counters with the same unified source name
	 * @param value
	 *            The value to set ebs to
	 */
	public void setEbsValueForAllMatching(@NonNull TargetCounter targetCounter, int value) {
		// getAllMatching includes targetCounter itself when it is in the model. The second call on
		// it changes nothing and sends no notification.
		setEbsValue(targetCounter, value);
		getAllMatching(targetCounter).forEach(c -> setEbsValue(c, value));
	}

	public void setGpuPublicName(@Nullable String publicName) {
		gpuPublicName = publicName;
	}

	/**
	 * Enabled or disables ebs on a counter. The last set sample rate, or the default one, is used when ebs is
	 * re-enabled
	 * 
	 * @param setEbsEnabled
	 *            if true then enable ebs, otherwise disable it
	 * @param targetCounter
	 *            The target counter on which to enable or disable ebs
	 */
	public void toggleEbs(boolean setEbsEnabled, @NonNull TargetCounter targetCounter) {
		if (setEbsEnabled) {
			// Re-enabling uses the last-set rate, or DEFAULT_EBS_THRESHOLD if none was stored.
			int ebsCount = getLastSetEbsValueOrDefault(targetCounter);
			setEbsValueForAllMatching(targetCounter, ebsCount);
		} else {
			setEbsValueForAllMatching(targetCounter, 0);
		}
	}

	private void clearEbsValue(@NonNull TargetCounter targetCounter) {
		if (ebsCounters.remove(targetCounter)) {
			notifyEbsChanged(targetCounter);
		}
	}

	private final @NonNull Optional<TargetCounter> getNextAvailableTargetCounter(Combination combo) {
		// Takes any name in the combination's counter set that no target counter uses yet.
		return combo.stockCounter.getCounterNames(combo.counterSet).filter(counter -> !isInUse(counter))
				.map(c -> new TargetCounter(combo.stockCounter, c, combo.option)).findAny();
	}

	/**
	 * Add target counters for the Combinations in combos that are not currently in use, and collect the Combinations
	 * that could not be added.
	 * 
	 * @param combos
	 *            The stream of combinations
	 * @return A tuple whose first element is a list of added Target counters, and second is a list a Combinations that
	 *         could not be added
	 */
	private @NonNull Pair<List<TargetCounter>, List<Combination>> getTargetCountersNotInUseFromCombinations(
			final @NonNull Stream<Combination> combos) {
		List<TargetCounter> added = new ArrayList<>();
		List<Combination> notAdded = new ArrayList<>();
		// The whole stream is filtered and collected before any counter is added, so isntInUse
		// sees the state from before this batch. The LinkedHashSet drops duplicate combinations
		// and keeps first-seen order. Combinations dropped here because they are already in use
		// are reported neither as added nor as not added.
		combos.filter(this::isntInUse).collect(Collectors.toCollection(LinkedHashSet::new)).forEach(combo -> {
			OptionalUtils.ifPresentOrElse(getNextAvailableTargetCounter(combo), t -> {
				/*
				 * Setup EBS on new counter if an EBS is set for the same counter derived from the same stock counter but
				 * from a different pmu
				 */
				if (isntInUseAndHasFreeCounter(combo)) {
					@NonNull
					Stream<TargetCounter> allMatching = getAllMatching(t);
					@NonNull
					Optional<TargetCounter> findFirst = allMatching.findFirst();
					if (findFirst.isPresent()) {
						@NonNull
						TargetCounter counter = findFirst.get();
						if (ebsCounters.contains(counter)) {
							ebsCounters.add(t);
						}
						int ebsValue = getLastSetEbsValueOrDefault(counter);
						ebsLastSetValues.put(t, ebsValue);
					}
					counters.add(t);
					added.add(t);
					recomputeCounterSetStates();
				} else {
					notAdded.add(combo);
				}
			}, () -> notAdded.add(combo));
		});
		return new Pair<>(added, notAdded);
	}

	/**
	 * Check if a counter is in use
	 * 
	 * @param counterName
	 *            The counter to check
	 * @return true if in use. Otherwise false.
	 */
	private final boolean isInUse(@NonNull String counterName) {
		return findCounter(counterName).isPresent();
	}

	private void notifyEbsChanged(@Nullable TargetCounter targetCounter) {
		listeners.stream().forEach(listener -> listener.handleEbsChanged(targetCounter));
	}

	private void notifyEventsAdded(@NonNull Collection<SpeFilterConfiguration> addedSpeConfigurations,
			@NonNull Collection<TargetCounter> addedCounters) {
		// No notification is sent for an empty change.
		if (!addedSpeConfigurations.isEmpty() || !addedCounters.isEmpty()) {
			listeners.forEach((l) -> l.handleEventsAdded(addedSpeConfigurations, addedCounters));
		}
	}

	private void notifyEventsRemoved(@NonNull Collection<SpeFilterConfiguration> removedSpes,
			@NonNull Collection<@NonNull TargetCounter> removedCounters) {
		if (!removedSpes.isEmpty() || !removedCounters.isEmpty()) {
			listeners.forEach((l) -> l.handleEventsRemoved(removedSpes, removedCounters));
		}
	}

	private void notifyReload() {
		listeners.stream().forEach(IListener::handleReload);
	}

	private void recomputeCounterSetStates() {
		HashMap<CounterSet, TargetCounterSet> map = new HashMap<>();
		for (TargetCounter targetCounter : counters) {
			StockCounter targetStockCounter = targetCounter.getDerivedFrom();
			CounterSet targetCounterSet = NullChecking.neverNullOrNullable(targetCounter.getCounterSet(), targetStockCounter.getCyclesCounterSet());
			if (targetCounterSet != null) {
				String targetPmuId = targetCounterSet.getPmuId();
				if (targetPmuId == null || !ClusterNameUtils.isArmCortexOrNeoverse(targetPmuId)) {
					// This continue, and the one below, also skips the metric accounting for this
					// counter. Only cycles and PMU-event counters on Arm Cortex or Neoverse PMUs
					// reach it.
					continue;
				}

				{
					String targetCounterName = targetStockCounter.getCounterName();
					Long targetEventCode = targetStockCounter.isNormal() ? Long.valueOf(targetStockCounter.getEvent()) : null;
					// A counter name ending in "_ccnt" marks the cycle counter. The same test is
					// used in isntInUseAndHasFreeCounter.
					boolean targetIsCycles = targetCounterName != null && targetCounterName.endsWith(
							"_ccnt");
					boolean targetIsPmuEvent = !targetIsCycles && targetEventCode != null;

					// only the cycle counter and PMU events are counted in the timeline state
					if (!targetIsCycles && !targetIsPmuEvent) {
						continue;
					}

					TargetCounterSet state = map.computeIfAbsent(targetCounterSet, k -> new TargetCounterSet(k));
					if (targetIsCycles) {
						state.timelineUsesCycles = true;
					}
					if (targetIsPmuEvent) {
						state.numTimelineEvents++;
					}
				}
			}

			MetricProperties metricProperties = targetStockCounter.getMetricProperties();
			if (metricProperties != null) {
				CounterSet metricCounterSet = metricProperties.counterSet();
				if (metricCounterSet == null) {
					continue;
				}
				TargetCounterSet state = map.computeIfAbsent(metricCounterSet, k -> new TargetCounterSet(k));
				if (metricProperties.usesCycles()) {
					state.metricUsesCycles = true;
				}
				// Keep the largest numEvents, matching the max rule in canAcceptMetric.
				if (metricProperties.numEvents() > state.numMetricEvents) {
					state.numMetricEvents = metricProperties.numEvents();
				}
			}
		}
		// Replaced as a whole. A counter set with no entry imposes no capacity limit in the checks
		// above.
		currentCounterSetStates = map;
	}

	private static void saveCaptureTemplate(@NonNull XMLGenerator xml, @NonNull TemplateFile template)
			throws IOException {
		if (template.getCharts().isEmpty()) {
			return; // don't save templates without charts
		}

		template.save(xml);
	}

	private void save(@NonNull XMLGenerator xml) throws IOException {
		xml.startTag("configurations");
		xml.addAttribute("revision", 3);

		xml.addAttribute("gpu_public_name", gpuPublicName);
		int streamlineVersion = GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION.getVersionNumber();
		xml.addAttribute("streamline_version", streamlineVersion);

		Throwing.forEach(getAllCounters(), c -> c.saveAsTargetConfiguration(xml, "configuration",
				ebsCounters.contains(c) ? ebsLastSetValues.get(c) : 0));
		Throwing.forEach(getSpeFilterConfigurations(), spe -> SpeXMLParser.saveConfiguration(xml, spe));
		Throwing.forEach(getTemplates(), template -> saveCaptureTemplate(xml, template));
		xml.endTag();
	}

	/**
	 * Enable ebs on the target counter; if the ebs enabled matching counters do not all have the current EBS count,
	 * reset all of them to the default
	 * 
	 * @param targetCounter
	 *            the target counter to update
	 * @param currentCount
	 *            the current EBS count
	 * @param allMatchingCounters
	 *            the counters matching the target counter
	 */
	private void setDefaultIfNotAllEbsCountMatched(@NonNull TargetCounter targetCounter, int currentCount,
			final List<@NonNull TargetCounter> allMatchingCounters) {
		// Counters with EBS off are ignored. Every enabled match must carry currentCount.
		boolean allMatch = allMatchingCounters.stream()
				.allMatch(e -> !ebsCounters.contains(e) || currentCount == ebsLastSetValues.get(e));
		if (!allMatch) {
			ebsCounters.add(targetCounter);
			// Disagreeing rates reset the last-set value of every match to the default, including
			// disabled ones. Example: 500 on one cluster and 2000 on another both become 1000.
			allMatchingCounters.stream().forEach(e -> ebsLastSetValues.put(e, DEFAULT_EBS_THRESHOLD));
		} else if (!ebsCounters.contains(targetCounter)) {
			ebsCounters.add(targetCounter);
			ebsLastSetValues.put(targetCounter, currentCount);
		}

	}

	private void setEbsValue(@NonNull TargetCounter targetCounter, int value) {
		if (value > 0) {
			// Trove returns its no-entry value (0 unless configured) when there was no previous
			// value. Since value > 0, that counts as a change.
			int previousValue = ebsLastSetValues.put(targetCounter, value);
			// Notify only when EBS becomes enabled or the rate actually changes.
			if (ebsCounters.add(targetCounter) || (previousValue != value)) {
				notifyEbsChanged(targetCounter);
			}
		} else {
			// A value of 0 or less disables EBS but keeps the last-set rate.
			clearEbsValue(targetCounter);
		}
	}
}
