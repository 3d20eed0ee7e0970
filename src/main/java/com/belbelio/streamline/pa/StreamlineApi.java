/*
 * Opens a capture directory, builds its report database when none exists, and loads an Analysis
 * from it. It then sets a 1000 zoom level, waits until the Analysis is idle, and adds charts built
 * from bin-data providers and stock templates, skipping any whose title is already present.
 * Finally it picks a CAM data provider, looks up its origin process, and wraps both in a
 * StreamlineGaData. Use the getters only after the constructor returns; close releases the
 * Analysis.
 */
package com.belbelio.streamline.pa;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.ModelMessages;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplatePath;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.streamline.utility.io.ProgressTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * API handler over Streamline.
 */
public class StreamlineApi implements AutoCloseable {
	/**
	 * Set in the constructor from captureSource and reused by createStreamlineCaptureReport to run
	 * the analysis.
	 */
	ICapture streamlineCapture;
	/**
	 * Assigned only in the constructor; closeAnalysisAfterFailure still checks it for null because
	 * a failure can come before the assignment.
	 */
	@NonNull Analysis streamlineAnalysis;
	File captureSource;
	StateFile stateFile;
	/**
	 * Null until the final constructor step succeeds; its model and process may themselves be
	 * null.
	 */
	StreamlineGaData gaData;

	/**
	 * Pairs one chart config and one series config with the counter's order so records can be
	 * sorted before they are grouped into charts.
	 */
	private static class ChartSeriesRecord implements Comparable<ChartSeriesRecord> {
		public @NonNull ChartConfig chartConfig;
		public @NonNull SeriesConfig seriesConfig;
		public int order;

		public ChartSeriesRecord(@NonNull ChartConfig chartConfig, @NonNull SeriesConfig seriesConfig, int order) {
			this.chartConfig = chartConfig;
			this.seriesConfig = seriesConfig;
			this.order = order;
		}

		/**
		 * Orders records by ascending counter order; sorted() in getDefaultCharts relies on it.
		 */
		@Override
		public int compareTo(ChartSeriesRecord o) {
			return order - o.order;
		}
	}

	/**
	 * Wraps the boolean in a CmdProgressMonitor and delegates to the main constructor.
	 */
	public StreamlineApi(@NonNull File captureSource, boolean progress) throws IOException, InterruptedException {
		this(captureSource, new CmdProgressMonitor(progress));
	}

	/**
	 * Builds one series per bin-data provider, sorts the records by counter order, then merges
	 * records sharing a chart title into one ChartAndSeriesConfig. The list holds that shared
	 * config once per series, so two providers titled "CPU" give two references to one config with
	 * two series. The constructor's title set adds it only once.
	 */
	private static List<ChartAndSeriesConfig> getDefaultCharts(Analysis analysis) {
		Map<String, ChartAndSeriesConfig> chartMap = new HashMap<>();
		return analysis.getAllBinData().getAllProviders().stream().map(b -> {
			CounterRecord counter = b.getCounterRecord();
			@NonNull
			String name = counter.getName() == null ? ModelMessages.UNNAMED : counter.getName();
			String expression = b.getPrimaryExpressionFormat();
			ChartConfig cconf = new ChartConfig();
			cconf.setTitle(b.getTitleFormat());
			SeriesConfig sconf = new SeriesConfig();
			sconf.setName(name);
			sconf.setExpression(expression);
			sconf.setUnits(counter.getUnits());
			return new ChartSeriesRecord(cconf, sconf, counter.getOrder());
		}).sorted().map(seriesRecord -> {
			String title = seriesRecord.chartConfig.getTitle();
			// The first record seen for a title, which after sorting has the lowest order,
			// supplies the chart config; later records only append series.
			ChartAndSeriesConfig ret = chartMap.get(title);
			if (ret == null) {
				ret = new ChartAndSeriesConfig(seriesRecord.chartConfig);
				chartMap.put(title, ret);
			}
			ret.addSeries(seriesRecord.seriesConfig);
			return ret;
		}).collect(Collectors.toList());
	}

	/**
	 * Loads each stock template and asks TemplateUtils for its chart configs, limited by a cluster
	 * filter built from the analysis clusters. A title is kept only the first time it appears
	 * across all templates. A missing or unreadable template is logged and skipped, so the loop
	 * continues with the remaining names.
	 */
	private static List<ChartAndSeriesConfig> getAdditionalCharts(Analysis analysis) {
		Set<String> titleSet = new HashSet<>();
		List<ChartAndSeriesConfig> toAdd = new ArrayList<>();
		for (String name : TemplatePath.STOCK_NAMES) {
			try {
				Logger.getGlobal().fine(name);
				TemplatePath path = TemplatePath.resolveTemplatePath(name);
				TemplateFile template = new TemplateFile(path, analysis.getSourceToClusterIdMap());
				IntPredicate clusterFilter = TemplateUtils.makeClusterFilterPredicate(template,
						analysis.getClustersInfo());
				List<ChartAndSeriesConfig> counters = TemplateUtils.getChartAndSeriesConfigsToBeApplied(template, false,
						analysis.getAllBinData(), clusterFilter);
				// titleSet.add returns false for a title already seen, so the filter drops repeats
				// from later templates.
				toAdd.addAll(counters.stream().filter(c -> titleSet.add(c.getChart().getTitle()))
						.collect(Collectors.toList()));
			} catch (FileNotFoundException e) {
				Logger.getGlobal().severe("Unable to find template file " + name);
			} catch (IOException e) {
				Logger.getGlobal().severe("Unable to read template file " + name);
			}
		}
		Logger.getGlobal().fine("Additional counters added: " + toAdd.size());
		return toAdd;
	}

	@SuppressWarnings("resource")
	public StreamlineApi(@NonNull File captureSource, @NonNull IProgressMonitor progressMonitor)
			throws IOException, InterruptedException {

		// Assigned first because createStreamlineCaptureReport uses captureSource in its error
		// message.
		this.captureSource = captureSource;
		// Create a capture representation for source file
		streamlineCapture = ICapture.createCapture(captureSource);
		// If it does not exist already create report in the same location as the capture
		if (!streamlineCapture.hasReport(true)) {
			createStreamlineCaptureReport();
		}

		// Loaded from the child directory named "report" inside the capture.
		stateFile = StateFile.load(new File(captureSource, "report"), new ProgressTracker());

		// The predicate is closed once charts are added, on both normal and failing exits.
		try (final CancellationPredicate cancellationPredicate = new CancellationPredicate()) {
			System.out.println("Importing capture...");
			try {
				streamlineAnalysis = new Analysis(captureSource, progressMonitor, cancellationPredicate, false);
			} catch (InvocationTargetException reanalyse) {
				System.out.println(
						"This capture was previously analysed using a different version, so it must be reanalysed...");
				// redo analysis because version mismatch
				createStreamlineCaptureReport();
				System.out.println("Importing capture...");
				streamlineAnalysis = new Analysis(captureSource, progressMonitor, cancellationPredicate, false);
			}
			ZoomLevel zoomLevel = new ZoomLevel(1000);// ms
			streamlineAnalysis.getScales().setZoomLevel(zoomLevel);
			// Wait for streamline analysis to complete before proceeding
			while (streamlineAnalysis.isBusy()) {
				// Polls every 10 ms; an interrupt reaches the catch below, which closes the
				// Analysis and rethrows.
				Thread.sleep(10);
			}

			// Existing chart titles are gathered before anything is added.
			List<IChartDataProvider> currCharts = new ArrayList<>(streamlineAnalysis.getChartList());
			// Titles are collected before any chart is added, and each added chart's title is
			// recorded, so every title is added at most once.
			Set<String> currChartNames = new HashSet<>();
			for (IChartDataProvider chart : currCharts) {
				currChartNames.add(chart.getTitle());
			}

			// Default charts are added before template charts, so on a shared title the default
			// chart wins.
			for (ChartAndSeriesConfig chart : getDefaultCharts(streamlineAnalysis)) {
				if (currChartNames.add(chart.getChart().getTitle())) {
					streamlineAnalysis.addNewChart(chart);
				}
			}

			for (ChartAndSeriesConfig chart : getAdditionalCharts(streamlineAnalysis)) {
				if (currChartNames.add(chart.getChart().getTitle())) {
					streamlineAnalysis.addNewChart(chart);
				}
			}

		} catch (InvocationTargetException e) {
			throw new StreamlineApiError("Failed to process capture " + captureSource);
		} catch (InterruptedException | RuntimeException e) {
			// Closes the partly built Analysis and rethrows the original exception.
			closeAnalysisAfterFailure(e);
			throw e;
		}

		try {
			// A null model is allowed: processDataForModel then returns null and StreamlineGaData
			// holds no jobs.
			ICAMDataProvider model = pickCamModel(this.streamlineAnalysis.getCAMDataProviders());
			ProcessData camProcess = processDataForModel(streamlineAnalysis, model);
			gaData = new StreamlineGaData(model, camProcess);
		} catch (RuntimeException e) {
			closeAnalysisAfterFailure(e);
			throw e;
		}
	}

	/**
	 * Close errors are attached as suppressed exceptions so the original failure stays the one the
	 * caller sees.
	 */
	private void closeAnalysisAfterFailure(Throwable failure) {
		if (streamlineAnalysis == null) {
			return;
		}
		try {
			streamlineAnalysis.close();
		} catch (Exception closeError) {
			failure.addSuppressed(closeError);
		}
	}

	private static ProcessData processDataForModel(@NonNull Analysis streamlineAnalysis,
			final @Nullable ICAMDataProvider model) {
		if (model == null) {
			return null;
		}
		long processUtid = model.getOriginUtid();
		return getProcessDataByUtid(streamlineAnalysis, processUtid);
	}

	/**
	 * A utid of 0 means no process. Otherwise the thread's process UID selects one entry from the
	 * process-only list, and anything but exactly one match throws StreamlineApiError.
	 */
	private static @Nullable ProcessData getProcessDataByUtid(@NonNull Analysis analysis, long utid) {
		if (utid == 0L) {
			return null; // no process data to store
		}
		IUniqueIds uids = analysis.getUniqueIdMap();
		Optional<UniqueThread> threadOpt = uids.findThread((int) utid);
		assert threadOpt.isPresent();
		UniqueProcess process = threadOpt.get().getProcess();
		int procUpid = process.getUID();
		List<ProcessData> processes = analysis.getProcessDataProvider()
				.getProcessData(IProcessDataProvider.ThreadMode.PROCESS_ONLY);
		List<ProcessData> filtered = processes.stream().filter(proc -> proc.getUID() == procUpid)
				.collect(Collectors.toList());
		if (filtered.size() != 1) {
			throw new StreamlineApiError(
					"Expected to find exactly one process by utid " + utid + ", but found instead found "
							+ filtered.size());
		}
		return filtered.get(0);
	}

	/**
	 * Returns the first provider, in list order, whose name contains one of the three supported
	 * names, or null if none does.
	 */
	public static @Nullable ICAMDataProvider pickCamModel(@NonNull List<@NonNull ICAMDataProvider> camDataProviders) {
		for (ICAMDataProvider p : camDataProviders) {
			// Check if the model comes from a supported capture config
			if (p.getName().contains("Graphics Analyzer") || p.getName().contains("Mali Graphics Debugger")
					|| p.getName().contains("Performance Advisor")) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Runs a blocking session analysis with the capture's own settings; progress is discarded. A
	 * reported error is printed to stderr and then thrown as StreamlineApiError.
	 */
	private void createStreamlineCaptureReport() {
		System.out.println("Creating report database in capture directory...");

		IAnalysisInputSettings settings = streamlineCapture.getAnalysisSettings();
		IProgressObserver progressObserver = new DummyProgressObserver();
		StreamlineAnalysisErrorHandler errorHandler = new StreamlineAnalysisErrorHandler();
		streamlineCapture.analyze(settings, new SessionProcessor(), streamlineCapture, progressObserver, errorHandler,
				false);
		if (errorHandler.wasErrorReported()) {
			System.err.println(errorHandler.getMessage());
			throw new StreamlineApiError("Failed to process capture " + captureSource.getName());
		}
	}

	public ICapture getStreamlineCapture() {
		return streamlineCapture;
	}

	public Analysis getStreamlineAnalysis() {
		return streamlineAnalysis;
	}

	/**
	 * Blocks until the Analysis has rebinned at the new zoom level; an interrupt becomes a
	 * StreamlineApiError. Exceptions from setZoomLevel pass through unwrapped, unlike in
	 * setBinSizeHundredMilSecAndWait.
	 */
	public void setBinSizeOneMilSecAndWait() {
		Analysis streamlineAnalysis = getStreamlineAnalysis();
		streamlineAnalysis.getScales().setZoomLevel(Scales.ONE_MILLISECOND_ZOOM_LEVEL);
		try {
			// Wait for streamline analysis to complete before proceeding.
			// TODO: register for an event?
			while (streamlineAnalysis.isBusy()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new StreamlineApiError("Interrupted");
		}
	}

	public void setBinSizeHundredMilSecAndWait() {
		Analysis streamlineAnalysis = getStreamlineAnalysis();
		try {
			streamlineAnalysis.getScales().setZoomLevel(Scales.HUNDRED_MILLISECONDS_ZOOM_LEVEL);
			// Wait for streamline analysis to complete before proceeding
			// TODO: register for an event?
			while (streamlineAnalysis.isBusy()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new StreamlineApiError("Interrupted");
		} catch (Exception e) {
			// Any other exception, including one from setZoomLevel, is rethrown as
			// StreamlineApiError with its message and cause.
			throw new StreamlineApiError(e.getMessage(), e);
		}
	}

	public StreamlineGaData getStreamlineGaData() {
		return gaData;
	}

	@Override
	public void close() throws Exception {
		// Only the Analysis is released; the capture and state file are not closed here.
		streamlineAnalysis.close();
	}
}
