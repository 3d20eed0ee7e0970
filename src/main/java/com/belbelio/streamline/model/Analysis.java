/*
 * Loads one captured .apc directory's report folder and serves it to the timeline, chart, profile
 * and filter views as a capture data provider. The constructor works in a fixed order. It reads
 * the state file first and rejects unusable versions, then reads cores, clusters, channels,
 * warnings, bin data, any saved timeline configuration, templates and annotations. It then opens
 * the native report to build the CAM data and the instruction counter model, and starts a
 * background job that fills in source path substitutions. Calipers, thread selections and profile
 * settings drive an AnalysisRecompute, whose progress reaches the re-analysis listeners. Older
 * profile files load lazily under the object's monitor. close() undoes the listener registration,
 * cancels the source search job and closes the instruction counter model before saving the state
 * file.
 */
package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.expression.Evaluator;
import com.belbelio.eclipse.toolkit.expression.VariableResolver;
import com.belbelio.streamline.analysis.database.ApplicationsReader;
import com.belbelio.streamline.analysis.database.CoresReaderWriter;
import com.belbelio.streamline.analysis.database.EventsChart;
import com.belbelio.streamline.analysis.database.ProcessingElementReferenceSetReaderWriter;
import com.belbelio.streamline.analysis.database.VirtualMachinePropertiesReaderWriter;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;
import com.belbelio.streamline.analysis.model.ChannelDescriptorUtils;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.IScaleChangeListener;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.warnings.IRawWarnings;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.model.warnings.Warnings;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.IProgressProvider;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.databrowser.DocumentsView;
import com.belbelio.streamline.editortabs.code.PathPrefixSubstitutionDialog;
import com.belbelio.streamline.editortabs.timeline.common.templates.TemplateAction;
import com.belbelio.streamline.jni.apcdbgen.AnalysisOptions;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.impl.ApcReport;
import com.belbelio.streamline.jni.apcdbgen.impl.IUniqueIDsHelper;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMReport;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.model.annotation.AnnotationCache;
import com.belbelio.streamline.model.annotation.Annotations;
import com.belbelio.streamline.model.annotation.ChannelsFile;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.annotation.VisualAnnotations;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.bindata.TimelineAllBinData;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartAndSeriesListener;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.chart.Charts;
import com.belbelio.streamline.model.chart.SeriesRangeCalculator;
import com.belbelio.streamline.model.icounters.legacyimpl.InstructionCountersModel;
import com.belbelio.streamline.model.live.CoreClusterDescription;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.process.TimelineMap;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.model.timeline.TimelineProcessDataProvider;
import com.belbelio.streamline.report.model.IVirtualMachineBasicProperties;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.ICores;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.streamline.report.model.uids.IUniqueIdMap;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.IUniqueLifetimes;
import com.belbelio.streamline.report.model.uids.NonUniqueId;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.OptionalUtils;
import com.belbelio.utils.StreamUtils;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.io.FileUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.IntPredicate;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * A static, finished capture: live-only hooks such as the dynamic chart listeners and
 * updateLastBinCount do nothing. It is a scale change listener so the calipers follow zoom
 * changes, and AutoCloseable because it holds the native instruction counter model and a
 * preference listener.
 */
public class Analysis
		implements ICaptureDataProvider, IScaleChangeListener, AutoCloseable {

	/**
	 * Adapts a native progress monitor to an {@link IProgressTracker} and
	 * forwards warnings to the warnings consumer.
	 */
	public static final class MonitorAdapter implements com.belbelio.streamline.jni.common.IProgressMonitor, IProgressProvider {
		/**
		 * Cancelled when a tracker update is interrupted, so the native side stops its work
		 * instead of receiving an exception.
		 */
		private final @NonNull CancellationPredicate cancellationPredicate;
		/**
		 * The latest percentage from the native side, read back by the tracker through
		 * getCurrentProgress against the fixed total of 100.
		 */
		private int percent;
		/**
		 * Set to null by done(), after which label and percent updates are no longer forwarded.
		 */
		private @Nullable IProgressTracker tracker;
		private final @NonNull String title;
		private final @NonNull IWarnings warningsConsumer;

		/**
		 * Registers this adapter as the tracker's progress provider, so the tracker pulls progress
		 * from getCurrentProgress and getTotalLength rather than being told a value.
		 */
		public MonitorAdapter(@NonNull CancellationPredicate cancellationPredicate, @NonNull String title,
				@NonNull IProgressTracker tracker, @NonNull IWarnings warningsConsumer) {
			this.tracker = tracker;
			this.cancellationPredicate = cancellationPredicate;
			this.warningsConsumer = warningsConsumer;
			this.title = title;
			tracker.setTaskTitle(title);
			tracker.setProgressProvider(this);
		}

		@Override
		public void done() {
			// The field is cleared before the tracker is detached, so a second call to done()
			// finds null and does nothing.
			final IProgressTracker tracker = this.tracker;
			if (tracker != null) {
				this.tracker = null;
				tracker.setProgressProvider(null);
			}
		}

		@Override
		public long getCurrentProgress() {
			return percent;
		}

		@Override
		public long getTotalLength() {
			// A fixed total of 100 makes the native percentage the progress directly; for example,
			// 37 reads as 37 of 100.
			return 100;
		}

		@Override
		public void updateLabel(@NonNull String label) {
			final IProgressTracker tracker = this.tracker;
			if (tracker != null) {
				tracker.setSubTaskTitle(label);
			}
		}

		@Override
		public void updatePercent(int percent) {
			// Stored before tracker.update() because the tracker reads the new value back through
			// getCurrentProgress during that call.
			this.percent = percent;

			final IProgressTracker tracker = this.tracker;
			if (tracker != null) {
				try {
					tracker.update();
				} catch (InterruptedException ie) {
					cancellationPredicate.cancel();
				}
			}
		}

		@Override
		public void warning(@NonNull String warning) {
			// Every native warning becomes a medium-severity session-processor warning, labelled
			// with the title this monitor was created with.
			warningsConsumer.add(new WarningItem(WarningType.SESSION_PROCESSOR, WarningSeverity.MEDIUM, title, warning));
		}
	}

	/**
	 * Implementation of the {@link IFocusedEventSource} interface for CPU based
	 * events: CPU utilisation and performance counters.
	 *
	 */
	static final class CpuFocusedEventSource implements IFocusedEventSource {
		/**
		 * The channels in display order; the index argument of the methods below is a position in
		 * this array, not a core index.
		 */
		private final @NonNull ProcessingElementReference @NonNull [] channelDescriptors;
		private final @NonNull IClustersInfo clustersInfo;
		private final @NonNull ICores coresFile;

		/**
		 * Maps a VM UID to its name; Analysis passes getVmName, which yields null unless there are
		 * two or more VMs.
		 */
		private final @NonNull LongFunction<@Nullable String> vmNameFunction;

		public CpuFocusedEventSource(@NonNull IClustersInfo clustersInfo, @NonNull ICores coresFile,
				@NonNull LongFunction<@Nullable String> vmNameFunction,
				@NonNull ProcessingElementReference @NonNull [] channelDescriptors) {
			this.clustersInfo = clustersInfo;
			this.coresFile = coresFile;
			this.vmNameFunction = vmNameFunction;
			this.channelDescriptors = channelDescriptors;
		}

		@Override
		public int getClusterCount() {
			return clustersInfo.getNumberOfClusters();
		}

		@Override
		public @NonNull String getClusterDescription(int clusterId) {
			// An unnamed cluster is described by its number; for example, cluster 2 with no name
			// reads as "2".
			return NullChecking.neverNullOr(clustersInfo.getClusterName(clusterId), Integer.toString(clusterId));
		}

		@Override
		public int getClusterID(int index) {
			// Channel position is first turned into the core's index in the cores file, because
			// cluster membership is keyed by core index.
			final int coreIndex = getCoreIndex(index);
			return clustersInfo.getClusterIndex(coreIndex);
		}

		@Override
		public int getCoreCount() {
			return channelDescriptors.length;
		}

		@Override
		public @NonNull String getCoreDescription(int index) {
			final int coreIndex = getCoreIndex(index);
			final @NonNull ProcessingElementReference channelDescriptor = channelDescriptors[index];
			return getCoreDescription(coreIndex, channelDescriptor);
		}

		@Override
		public @NonNull Collection<@NonNull IFocusedEventSourceCore> getCores() {
			final @NonNull List<@NonNull IFocusedEventSourceCore> result = new ArrayList<>();
			for (int index = 0; index < channelDescriptors.length; index++) {
				@NonNull
				final ProcessingElementReference channelDescriptor = channelDescriptors[index];

				final int coreIndex = getCoreIndex(index);
				// The colour follows the core index from the cores file rather than the position
				// in this array.
				final int colourIndex = coreIndex;

				final @Nullable
				ProcessingElementTopology topology = coresFile.getProcessingElementTopology(coreIndex);

				// The OS id from the core's topology is preferred; without topology the
				// descriptor's device number is shown.
				final @NonNull String numericLabel = topology != null ? Integer.toString(topology.osID)
						: Long.toString(channelDescriptor.deviceNumber);
				final @NonNull String descriptiveLabel = getCoreDescription(coreIndex, channelDescriptor);
				// Labels are computed once here and captured; only the cluster ID is looked up
				// again on each call.
				result.add(new IFocusedEventSourceCore() {

					@Override
					public int getClusterID() {
						return clustersInfo.getClusterIndex(coreIndex);
					}

					@Override
					public int getColorIndex() {
						return colourIndex;
					}

					@Override
					public @NonNull String getDescriptiveLabel() {
						return descriptiveLabel;
					}

					@Override
					public @Nullable ProcessingElementReference getReference() {
						return channelDescriptor;
					}

					@Override
					public @NonNull String getNumericLabel() {
						return numericLabel;
					}
				});
			}
			return result;
		}

		private @NonNull String getCoreDescription(final int coreIndex,
				@NonNull final ProcessingElementReference channelDescriptor) {
			// Builds the tooltip text from the VM name, which is null for a single VM, and from
			// the core's cluster label, descriptor, topology and relative core id.
			return CoreClusterDescription.generateTooltip(vmNameFunction.apply(channelDescriptor.vmUID),
					coresFile.getCoreClusterLabel(coreIndex), channelDescriptor,
					coresFile.getCoreClusterLabel(coreIndex), coresFile.getProcessingElementTopology(coreIndex),
					coresFile.getRelativeCoreId(coreIndex));
		}

		/**
		 * The descriptor must be present in the cores file; the assertion catches a negative index
		 * only when assertions are enabled.
		 */
		private int getCoreIndex(int channelIndex) {
			final @NonNull ProcessingElementReference channelDescriptor = channelDescriptors[channelIndex];
			final int coreIndex = coresFile.getCoreIndex(channelDescriptor);
			assert coreIndex >= 0;
			return coreIndex;
		}
	}

	/**
	 * Implementation of the {@link IFocusedEventSource} interface for non-CPU
	 * based events: GPUs, Mali.
	 *
	 */
	static final class DeviceEventSource implements IFocusedEventSource {
		/**
		 * Each entry is one channel of the device; its position is used as the colour index.
		 */
		private final @NonNull ProcessingElementReference @NonNull [] channelDescriptors;

		private final @NonNull DeviceType deviceType;

		/**
		 * When set, descriptions carry a "[uid: name]" prefix and numeric labels may switch to VM
		 * UIDs.
		 */
		private final boolean multipleVms;
		private final @NonNull String name;

		private final boolean perCore;

		private final @NonNull LongFunction<@Nullable String> vmNameFunction;

		public DeviceEventSource(final boolean multipleVms, final boolean perCore, final @NonNull DeviceType deviceType,
				final @NonNull LongFunction<@Nullable String> vmNameFunction,
				@NonNull ProcessingElementReference @NonNull [] channelDescriptors) {
			// The CPU case is served by CpuFocusedEventSource; this class only models a device as
			// a single cluster.
			assert !deviceType.isCPU();
			this.multipleVms = multipleVms;
			this.perCore = perCore;
			this.deviceType = deviceType;
			this.vmNameFunction = vmNameFunction;
			this.channelDescriptors = channelDescriptors;
			// System-wide device types get an empty name, so neither the cluster description nor
			// the core descriptions show a device name.
			this.name = deviceType.isSystemWide() ? "" : deviceType.getName(); //$NON-NLS-1$
		}

		@Override
		public int getClusterCount() {
			// A device is presented as one cluster, so every channel reports cluster 0.
			return 1;
		}

		@Override
		public @NonNull String getClusterDescription(final int clusterId) {
			assert clusterId == 0;
			return name;
		}

		@Override
		public int getClusterID(int index) {
			return 0;
		}

		@Override
		public int getCoreCount() {
			return channelDescriptors.length;
		}

		@Override
		public @NonNull String getCoreDescription(final int index) {
			final @NonNull ProcessingElementReference channelDescriptor = channelDescriptors[index];
			return getCoreDescription(channelDescriptor);
		}

		@Override
		public @NonNull Collection<@NonNull IFocusedEventSourceCore> getCores() {
			final @NonNull List<@NonNull IFocusedEventSourceCore> result = new ArrayList<>();
			for (int index = 0; index < channelDescriptors.length; index++) {
				final int colourIndex = index;
				@NonNull
				final ProcessingElementReference channelDescriptor = channelDescriptors[index];
				final @NonNull String numericLabel = getNumericLabel(index, channelDescriptor);
				final @NonNull String descriptiveLabel = getCoreDescription(channelDescriptor);
				result.add(new IFocusedEventSourceCore() {
					@Override
					public int getClusterID() {
						// Delegates to the outer source, which returns 0 for any position.
						return DeviceEventSource.this.getClusterID(colourIndex);
					}

					@Override
					public int getColorIndex() {
						return colourIndex;
					}

					@Override
					public @NonNull String getDescriptiveLabel() {
						return descriptiveLabel;
					}

					@Override
					public @Nullable ProcessingElementReference getReference() {
						return channelDescriptor;
					}

					@Override
					public @NonNull String getNumericLabel() {
						return numericLabel;
					}
				});
			}
			return result;
		}

		private @NonNull String getCoreDescription(@NonNull ProcessingElementReference channelDescriptor) {
			// Built from up to three parts. For example, with several VMs, VM 1 named "guest", a
			// per-core device "Mali" that is not system-wide and device number 3, the result is
			// "[1: guest] Mali - #3". A system-wide per-core device on one VM gives just "#3",
			// because no earlier part needs a delimiter.
			final StringBuilder result = new StringBuilder();
			if (multipleVms) {
				// With multipleVms set the VM map holds more than one entry, so getVmName resolves
				// a name instead of returning null.
				final @NonNull String vmName = NullChecking.neverNull(vmNameFunction.apply(channelDescriptor.vmUID));
				result.append("[").append(channelDescriptor.vmUID).append(": ").append(vmName).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (!deviceType.isSystemWide()) {
				if (multipleVms) {
					result.append(' ');
				}
				result.append(name);
			}

			if (perCore) {
				if (multipleVms || !deviceType.isSystemWide()) {
					result.append(" - "); // delimiter
				}
				result.append('#').append(channelDescriptor.deviceNumber);
			}

			return result.toString();
		}

		private @NonNull String getNumericLabel(int index, @NonNull ProcessingElementReference channelDescriptor) {
			// Both flags set: the position in the array; per core only: the device number; several
			// VMs only: the VM UID; neither: an empty label. For example, per core on one VM with
			// device number 5 gives "5".
			if (multipleVms && perCore) {
				return Integer.toString(index);
			} else if (perCore) {
				return Long.toString(channelDescriptor.deviceNumber);
			} else if (multipleVms) {
				return Long.toString(channelDescriptor.vmUID);
			} else {
				return""; //$NON-NLS-1$
			}
		}

	}

	/**
	 * The mode used to select the default templates.
	 */
	public enum DefaultTemplateMode {
		FORCE_PROVIDED,
		USE_DEFAULT_BASIC,
		USE_DEFAULT_WITH_METRICS,
		USE_PROVIDED_OR_PREFER_BASIC,
		USE_PROVIDED_OR_PREFER_METRICS
	}

	/**
	 * Creates the default timeline configuration, applying any built-in
	 * templates that match the captured metrics or SPE data.
	 */
	private static @NonNull TimelineConfig createDefaultConfig(@NonNull IAllBinDataProvider allBinData, @NonNull IClustersInfo clustersInfo, @NonNull VisualAnnotations visualAnnotations, @NonNull Set<@NonNull String> speKeys) {
		List<? extends IBinDataProvider> providers = allBinData.getAllSelectedProviders();
		Map<String, TIntSet> sourcesToClusterId = allBinData.getSourceToClusterIdMap();
		Set<String> deviceCpuNames =  TemplateAction.getCpusOfDeviceUsedForCapture(clustersInfo);
		Set<String> deviceGpuNames =  TemplateAction.getGpusOfDeviceUsedForCapture(allBinData);

		// A counter counts as a metric when its record says so or its name starts with
		// "metric_event_data_"; the filter further down uses the same test.
		boolean hasMetric = providers.stream()
			.map(p -> p.getCounterRecord())
			.anyMatch(cr -> {
				String cn = cr.getCounter();
				if (cr.isMetric()) return true;
				if (cn != null && cn.startsWith("metric_event_data_")) return true; //$NON-NLS-1$
				return false;
			});

		final ArrayList<@NonNull TemplateFile> templatesToApply = new ArrayList<>();

		/* Find any templates that are suitable for the capture data */
		if (hasMetric || !speKeys.isEmpty()) {
			// Only built-in templates qualify; any path recognised as a user template is skipped.
			for (TemplateFile template : TemplateAction.getAvailableTemplates(sourcesToClusterId)) {
				String templateName = template.getName();
				final boolean validPath = !TemplateUtils.isUserTemplate(template.getPath());
				if (!validPath) continue;
				
				// "Top Down -" templates need metric data, and the template named exactly "SPE"
				// needs SPE keys; any other template is skipped.
				final boolean validTopDown = hasMetric && templateName.startsWith("Top Down -"); //$NON-NLS-1$
				final boolean validSPE = !speKeys.isEmpty() && templateName.contentEquals("SPE"); //$NON-NLS-1$
				if (!(validTopDown || validSPE)) continue;
				// Counts how many of the template's series the captured bin data can fill; a
				// template that fills none is skipped.
				final int numValidSeries = TemplateUtils.getValidSeries(template,
					Collections.emptyList(),
					allBinData,
					Collections.emptyList(),
					TemplateUtils.isValid(allBinData),
					TemplateUtils.TemplateSelectedFrom.Timeline);
				if (numValidSeries <= 0) continue;
				// Also checks the template against the CPU and GPU names of the capture device and
				// the SPE keys; the last argument is always true here because of the check above.
				final boolean canApply = TemplateUtils.templateShouldBeAdded(template, deviceCpuNames, deviceGpuNames, speKeys, numValidSeries > 0);
				if (!canApply) continue;
		
				templatesToApply.add(template);
			}
		}

		final TimelineConfig result = new TimelineConfig();

		/* Setup charts for any counter series which were *not* part of applying a template */
		ChartUtility.addToTimelineConfig(result,
				StreamUtils.superOf(providers.stream()
						.filter(p -> {
							// With no template to apply, every selected counter gets a plain
							// chart. Otherwise metric counters, and "spe_derived" when SPE keys
							// exist, are left for the templates to chart.
							if (templatesToApply.isEmpty()) return true;
							final CounterRecord cr = p.getCounterRecord();
							String cn = cr.getCounter();
							if (cr.isMetric()) return false;
							if (cn != null && cn.startsWith("metric_event_data_")) return false; //$NON-NLS-1$
							
							if (speKeys.isEmpty()) return true;

							/* With SPE data present, leave out the derived SPE counters */
							if (cn != null && cn.contentEquals("spe_derived")) return false; //$NON-NLS-1$

							return true;
						})));

		// Sorted with TemplateFile's own ordering, so the chart order of the default configuration
		// does not depend on discovery order.
		templatesToApply.sort(TemplateFile::compareTo);

		/* Apply any templates which were considered to match the capture data */
		for (final TemplateFile template : templatesToApply) {
			// Restricts each template's series to the clusters the template matches on this
			// capture.
			final IntPredicate clusterFilter = TemplateUtils.makeClusterFilterPredicate(template, clustersInfo);
			
			final List<ChartAndSeriesConfig> toBeAppliedConfigs = TemplateUtils
					.getChartAndSeriesConfigsToBeApplied(template, false, allBinData, clusterFilter);
			result.addChartAndSeriesConfigs(toBeAppliedConfigs);
		}

		/* Remove any duplicates */
		if (! templatesToApply.isEmpty()) {
			// Template charts are added on top of the per-counter charts and can repeat them, so
			// duplicates are removed only once templates were applied.
			result.removeDuplicates();
		}

		/* Create a chart for each visual annotation */
		for (final VisualAnnotationData element : visualAnnotations.getCollections()) {
			// Each visual annotation collection gets its own chart with the collection's ID and
			// title; createDefaultEmptyConfig does the same.
			final ChartConfig chart = result.addNewChartConfiguration().getChart();
			chart.setTitle(element.getTitle());
			chart.setSeriesComposition(SeriesComposition.VISUAL_ANNOTATION);
			chart.setID(element.getID());
		}

		return result;
	}

	/**
	 * Creates a timeline configuration with charts for all selected counters
	 * and a chart for each visual annotation, without applying templates.
	 */
	private static @NonNull TimelineConfig createDefaultEmptyConfig(@NonNull IAllBinDataProvider allBinData, @NonNull VisualAnnotations visualAnnotations) {
		List<? extends IBinDataProvider> providers = allBinData.getAllSelectedProviders();

		// Every selected counter gets a chart; no template or metric filtering is applied.
		TimelineConfig result = ChartUtility.createTimelineConfig(providers, p -> true);

		/* Create a chart for each visual annotation */
		for (final VisualAnnotationData element : visualAnnotations.getCollections()) {
			final ChartConfig chart = result.addNewChartConfiguration().getChart();
			chart.setTitle(element.getTitle());
			chart.setSeriesComposition(SeriesComposition.VISUAL_ANNOTATION);
			chart.setID(element.getID());
		}

		return result;
	}

	/**
	 * Loads a timeline configuration from the given file.
	 *
	 * returns null if
	 * <ul>
	 * <li>the file path supplied doesn't point to a file
	 * <li>the XML there is malformed
	 * <li>the file has a configuration version that cannot be deserialised
	 * </ul>
	 *
	 * @param file The file to parse
	 * @return The parsed configuration or null.
	 */
	private static final TimelineConfig load(@NonNull final File file) {
		// Null covers three cases: no file, a version that cannot be read (quiet, so the caller
		// can try the next location) and any other parse error, which is logged at info level.
		TimelineConfig result = null;
		
		if (CommonFileUtils.exists(file)) {
			try {
				result = TimelineConfig.load(file);
			} catch (InvalidVersionException e) {
				// The caller may try loading another file
			} catch (Exception exception) {
				CommonPlugin.info(
						"Error while parsing file : " + file.getPath() + ", \n with message" + exception.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
						exception);
			}
		}

		return result;
	}

	private static @NonNull List<@NonNull ICAMDataProvider> loadNativeCAM(@NonNull final ApcReport apcReport,
			@NonNull final IProgressMonitorFactory progressMonitorFactory,
			@NonNull final CancellationPredicate cancellationPredicate) throws Exception {
		// A capture without a CAM report yields an empty provider list rather than null.
		final ICAMReport camReport = apcReport.getCAMReport();
		if (camReport == null) {
			return Collections.emptyList();
		}

		return camReport.load(cancellationPredicate, progressMonitorFactory);
	}

	/**
	 * Opens the report with the native importer.
	 */
	private static @Nullable ApcReport openNativeReport(@NonNull final ExecutorService executorService,
			@NonNull final CancellationPredicate cancellationPredicate,
			@NonNull final IProgressMonitorFactory progressMonitorFactory,
			@NonNull final IUniqueIds uniqueIdMap,
			@NonNull final File reportDirectory,
			boolean processDebugInfo)
			throws Exception {

		// Only the debug-info flag varies between loads; the constructor takes it from the state
		// file.
		final AnalysisOptions analysisOptions = new AnalysisOptions(false, true, true, true, processDebugInfo, null);

		// The report is opened on the canonical capture directory, the parent of the report
		// folder.
		return ApcReport.openReport(executorService, progressMonitorFactory,
				cancellationPredicate, analysisOptions,
				FileUtils.canonicalise(NullChecking.neverNull(reportDirectory.getParentFile())),
				new IUniqueIDsHelper() {
					@SuppressWarnings("null")
					@Override
					public @NonNull IUniqueProcessID getProcessByUID(long upid) {
						// Native UIDs are longs; Math.toIntExact throws for values outside the int
						// range, and an unknown process UID throws IllegalArgumentException.
						UniqueProcess result = uniqueIdMap.findProcess(Math.toIntExact(upid)).orElse(null);
						if (result == null) {
							throw new IllegalArgumentException("Invalid UPID " + upid); //$NON-NLS-1$
						}
						return result;
					}

					@SuppressWarnings("null")
					@Override
					public @NonNull IUniqueProcessID getProcessForThreadUID(long utid) {
						UniqueThread result = uniqueIdMap.findThread(Math.toIntExact(utid)).orElse(null);
						if (result == null) {
							throw new IllegalArgumentException("Invalid UTID " + utid); //$NON-NLS-1$
						}
						// Looks up the thread first, then returns the process that owns it.
						return result.getProcess();
					}

					@SuppressWarnings("null")
					@Override
					public @NonNull IUniqueThreadID getThreadByUID(long utid) {
						UniqueThread result = uniqueIdMap.findThread(Math.toIntExact(utid)).orElse(null);
						if (result == null) {
							throw new IllegalArgumentException("Invalid UTID " + utid); //$NON-NLS-1$
						}
						return result;
					}

					@Override
					public @NonNull Stream<@NonNull IUniqueThreadID> getThreadsByProcessUID(long upid) throws IllegalArgumentException {
						// An unknown process yields an empty stream, and thread UIDs that no
						// longer resolve are dropped instead of failing.
						return NullChecking.neverNull(uniqueIdMap.getThreadUidsOf(Math.toIntExact(upid))
								.orElse(IntStream.empty()))
								.mapToObj(utid -> {
									@SuppressWarnings("null")
									IUniqueThreadID result = uniqueIdMap.findThread(utid).orElse(null);
									return result;
								})
								.filter(t -> t != null);
					}
				});
	}

	private static @NonNull Pair<@NonNull TIntSet, @NonNull TIntSet> splitPidsAndTids(final @NonNull TIntSet selection, final @NonNull IUniqueIds uniqueIdMap) {
		// Both sets use -1 as Trove's no-entry value.
		final TIntHashSet pids = new TIntHashSet(10, 0.5f, -1);
		final TIntHashSet tids = new TIntHashSet(10, 0.5f, -1);
		{
			final TIntIterator it = selection.iterator();
			while (it.hasNext()) {
				// A UID is checked against both kinds; if it resolves as both a thread and a
				// process it lands in both sets, and a UID that resolves as neither is dropped.
				final int uid = it.next();
				final Optional<UniqueThread> optThread = uniqueIdMap.findThread(uid);
				if (optThread.isPresent())
					tids.add(uid);
				
				final Optional<UniqueProcess> optProcess = uniqueIdMap.findProcess(uid);
				if (optProcess.isPresent())
					pids.add(uid);
			}
		}
		return new Pair<>(pids, tids);
	}

	/**
	 * The most recently scheduled source path search; only this job may change the listeners'
	 * state. Guarded by currentSourcePathSearchJobLock.
	 */
	private @Nullable Job currentSourcePathSearchJob = null;

	private final @NonNull Object currentSourcePathSearchJobLock = new Object();
	private final @NonNull ProcessingElementReferenceSet mAllProcessingElementReferences; // read-only
	/**
	 * Created on first use by getAnalysisRecompute and used for every filter, sample and
	 * re-analysis request.
	 */
	private @Nullable AnalysisRecompute mAnalysisMetrics; // writeable
	/**
	 * Annotations per zoom level, keyed by bins per second and filled on demand by getAnnotations.
	 */
	private final TIntObjectHashMap<Annotations> mAnnotations = new TIntObjectHashMap<>(); // writeable
	private final @NonNull TimelineAllBinData mBinData;
	/**
	 * Loaded from bookmarks.xml on the first call to getBookmarks.
	 */
	private @Nullable List<Bookmark> mBookmarks; // writeable
	private final Calipers mCalipers;
	private final @NonNull List<@NonNull ICAMDataProvider> mCAM;

	/**
	 * Always set to true by the constructor.
	 */
	private final boolean mCanFilterCallStacksDynamically;
	private final ChannelsFile mChannelsFile;
	private @NonNull Charts mCharts;
	private final @NonNull IClustersInfo mClustersInfo;

	private final @NonNull ICores mCoresFile;

	private final CrossSectionMarker mCrossSectionMarker;
	/**
	 * Computed once in the constructor; callers receive clones, never this instance.
	 */
	private @NonNull TimelineConfig mDefaultEmptyTimelineConfiguration;
	private @NonNull DefaultTemplateMode mDefaultTemplateMode = DefaultTemplateMode.USE_PROVIDED_OR_PREFER_METRICS;

	private @NonNull TimelineConfig mDefaultTimelineConfiguration;

	/**
	 * The last filter range sent for recomputation, in microseconds with an inclusive end.
	 * setFilterRange compares against it to skip repeated requests.
	 */
	private long mFilterEndUs;
	/**
	 * The current process and thread filters. They are changed in place, never replaced, because
	 * they are passed to each recompute.
	 */
	private final @NonNull TIntSet mFilterPids = new TIntHashSet(10, 0.5f, -1);

	private long mFilterStartUs;
	private final @NonNull TIntSet mFilterTids = new TIntHashSet(10, 0.5f, -1);

	/**
	 * Manages the state of the currently highlighted Chart / series, if any
	 */
	private final Focus mFocus;

	private final @NonNull AnnotationCache mImages;

	private final @NonNull File mImagesDirectory;

	private final @NonNull IInstructionCounterModel mInstructionCounterModel; // read-only
	private final List<IAnalysisListener> mListeners = new ArrayList<>(); // writeable

	private final LogEntriesFile mLogEntriesFile;
	/**
	 * Cluster and core counts fixed at load time; they decide whether the cluster and core maps
	 * are shown.
	 */
	private final int mMaxClusters;
	private final int mMaxCores;
	private final AnnotationCache mMessages;

	private final @NonNull IPropertyChangeListener mPreferencesListener;

	private final @NonNull IPreferenceStore mPreferencesStore;

	private final @NonNull TimelineProcessDataProvider mProcessDataProvider; // read-only

	private final List<IReAnalysisProgressListener> mReAnalysisListeners = new ArrayList<>(); // writeable

	private final @NonNull File mReportDirectory;

	/**
	 * A flag callers set while a report is being generated; this class only stores it.
	 */
	private  boolean mReportGenerationActive;
    
    private final Scales mScales;
	private final SeriesRangeCalculator mSeriesRangeCalculator; // read-only

	/**
	 * SPE keys read from captured.xml; an empty set means the SPE template is never chosen by
	 * default.
	 */
	private @NonNull Set<@NonNull String> mSpeKeys;

	private final @NonNull StateFile mStateFile;
	// The older profile model, loaded when first asked for
	private @Nullable ImagesFile mImagesFile;
	private @Nullable FunctionsFile mFunctionsFile;
	private @Nullable CallPathsFile mCallChainsFile;
	private @Nullable InstructionsFile mInstructionsFile;
	private @Nullable CountsFile mCountsFile;
	/**
	 * The largest source line and column reported to adjustMaxLine and adjustMaxColumn. They only
	 * grow.
	 */
	private int mMaxLine;
	private int mMaxColumn;
	/**
	 * Extra display names for call path links, set through setExtraNameForLink.
	 */
	private final @NonNull Map<CallPath, String> mExtraNamesForLinks = new java.util.HashMap<>();

	/**
	 * Templates shipped with the capture in captured.xml, read by loadDataForTemplateMenu.
	 */
	private @NonNull List<@NonNull TemplateFile> mTemplates;
	/**
	 * Null means no saved or user-set configuration, so getTimelineConfiguration falls back to a
	 * default.
	 */
	private @Nullable TimelineConfig mTimelineConfiguration;

	/**
	 * True when the timeline configuration was loaded from a saved
	 * CHART_CONFIGURATION_XML file.
	 */
	private boolean mTimelineConfigurationLoadedFromFile = false;
	private final @NonNull TimelineMap mTimelineMap;

	/**
	 * The {@link IUniqueIds} describe the relationship of the identifiers for
	 * Threads to their parent Processes, and resolve threads to their Unique
	 * IDs.
	 */
	private final @NonNull IUniqueIds mUniqueIdMap;

	private final @NonNull IUniqueLifetimes mUniqueLifetimes;

	private final @NonNull VariableReplacer mVariableReplacer = new VariableReplacer();

	private final @NonNull VisualAnnotations mVisualAnnotations = new VisualAnnotations();

	/**
	 * Collects warnings from the report folder, the stm_import folder, the native monitors and the
	 * instruction counter model.
	 */
	private @NonNull IWarnings mWarnings; // writeable
	private final @NonNull PathSubstitutionsFile pathSubstitutionsFile; // read-only

	/**
	 * Virtual machine properties keyed by VM UID.
	 */
	final @NonNull TLongObjectMap<? extends IVirtualMachineBasicProperties> mVmStateMap;

	/**
	 * Loads without visible progress by using a NullProgressMonitor.
	 */
	public Analysis(@NonNull final File apcDir, @NonNull final CancellationPredicate cancellationPredicate) throws InvocationTargetException, InterruptedException, IOException {
			this(apcDir, new NullProgressMonitor(), cancellationPredicate);
	}
	
	public Analysis(@NonNull final File apcDir, @NonNull final IProgressMonitor monitor, @NonNull final CancellationPredicate cancellationPredicate) throws InvocationTargetException, InterruptedException, IOException {
		// Activates the documents view once loading succeeds.
		this(apcDir, monitor, cancellationPredicate, true); // activate the view
	}

	public Analysis(@NonNull final File apcDir, @NonNull final IProgressMonitor monitor, @NonNull final CancellationPredicate cancellationPredicate, boolean activateView) throws InvocationTargetException, InterruptedException, IOException {
			// Uses the application preference store and the enabled default source paths from the
			// preferences.
			this(apcDir, monitor, cancellationPredicate, activateView, StreamlinePreferences.getPreferenceStore(),
					StreamlinePreferences::getEnabledDefaultSourcePaths);
	}
	/**
	 * Failure closes whatever was opened. An interruption is rethrown as it is; any other
	 * exception is wrapped in an InvocationTargetException whose message names the report folder.
	 */
	public Analysis(@NonNull final File apcDir, @NonNull final IProgressMonitor monitor,
			@NonNull final CancellationPredicate cancellationPredicate, boolean activateView,
			@NonNull final IPreferenceStore preferencesStore,
			@NonNull final Supplier<@NonNull List<@NonNull File>> defaultSearchPathsSupplier)
			throws InvocationTargetException, InterruptedException, IOException {
		// The suffix check ignores case, so "Run.APC" is accepted while "Run" is rejected.
		if (!apcDir.getName().toLowerCase().endsWith(".apc")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Unexpected capture dir: " + apcDir + " should be ending in '.apc'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		mCanFilterCallStacksDynamically = true;
		// The report and images folders are absolute so later lookups do not depend on the working
		// directory.
		mReportDirectory = NullChecking.neverNull(new File(apcDir, "report").getAbsoluteFile()); //$NON-NLS-1$
		mImagesDirectory = NullChecking.neverNull(new File(apcDir, "images").getAbsoluteFile()); //$NON-NLS-1$
		// Initialized here, because it depends on the report directory without
		// dependencies.
		mAllProcessingElementReferences = ProcessingElementReferenceSetReaderWriter
				.read(new File(mReportDirectory, "pe-references.xml"), false);
		mTemplates = new ArrayList<>();
		mSpeKeys = new HashSet<>();

		try {
			// Progress tracker
			IProgressTracker tracker = new ProgressTracker(ModelMessages.LOADING_DATA, monitor);
			// Must be loaded first
			mStateFile = StateFile.load(mReportDirectory, tracker);
			// Check if the version can be loaded.
			if (!mStateFile.isVersionValid()) {
				// An unusable version aborts the load with the state file's reason; the catch
				// below prefixes the load failure message.
				throw new Exception(mStateFile.invalidReason());
			}

			mCoresFile = CoresReaderWriter.read(new File(mReportDirectory, "cores.xml"),
					mAllProcessingElementReferences);
			mClustersInfo = new XmlClustersInfo(new GatorClusters(mReportDirectory), mCoresFile);

			mChannelsFile = new ChannelsFile(mReportDirectory);
			
			// This object is passed as the scale change listener, and the available zoom levels
			// come from the capture resolution in the state file.
			mScales = new Scales(this, Scales.REPORT_DEFAULT_ZOOM_LEVEL, mStateFile.getResolution().toZoomLevels());
			mVmStateMap = VirtualMachinePropertiesReaderWriter.read(new File(mReportDirectory, "virtual-machines.xml"));
			mWarnings = new Warnings();

			// Warnings come from both the report folder and the stm_import folder of the capture.
			mWarnings.load(mReportDirectory);
			mWarnings.load(new File(apcDir, "/stm_import")); //$NON-NLS-1$

			// Must exist before tryLoadTimelineConfiguration, which reads the selected counters
			// through getAllBinData for configurations saved from a live capture.
			mBinData = new TimelineAllBinData(this);

			// Try to load a saved timeline config
			tryLoadTimelineConfiguration();

			// BARMAN and ASTF captures skip this, leaving templates and SPE keys empty, so the
			// default configuration applies no template.
			if (mStateFile.getProtocolType() != ProtocolType.BARMAN && mStateFile.getProtocolType() != ProtocolType.ASTF) {
				// Templates and speKeys must be loaded before the default config is created
				loadDataForTemplateMenu();
			}

			mSeriesRangeCalculator = new SeriesRangeCalculator(this, mBinData, true);

			// Depends on mReportDirectory
			mMessages = new AnnotationCache(mReportDirectory, "annotate/map/strings.bin"); //$NON-NLS-1$
			mImages = new AnnotationCache(mReportDirectory, "annotate/map/images.bin"); //$NON-NLS-1$

			// Visual annotations must be loaded before both default configurations, since each
			// adds a chart per annotation collection.
			mVisualAnnotations.load(this);

			pathSubstitutionsFile = new PathSubstitutionsFile(mReportDirectory, tracker);

			mDefaultEmptyTimelineConfiguration = createDefaultEmptyConfig(mBinData, mVisualAnnotations);

			mDefaultTimelineConfiguration = createDefaultConfig(mBinData, mClustersInfo, mVisualAnnotations, mSpeKeys);

			// Charts, focus, cross-section marker and calipers receive this object and are created
			// only after the configurations exist.
			mCharts = new Charts(this);

			mFocus = new Focus(this);
			mCrossSectionMarker = new CrossSectionMarker(this);
			mCalipers = new Calipers(this);


			mVariableReplacer.readXML(mReportDirectory);

			@NonNull
			final IUniqueIds uniqueIds = ApplicationsReader.read(new File(mReportDirectory.getPath(), "applications.xml")); //$NON-NLS-1$

			// Clamps thread and process lifetimes to their VM's lifetime when the VM is known; a
			// UID with no matching entry gives an empty OptionalLong.
			mUniqueLifetimes = new IUniqueLifetimes() {

				@Override
				public OptionalLong getEndTime(int uid) {
					return OptionalUtils.mapToLong(uniqueIds.findNonUid(uid),
							nonUid -> getEndTime(nonUid));
				}

				@Override
				public OptionalLong getStartTime(int uid) {
					return OptionalUtils.mapToLong(uniqueIds.findNonUid(uid),
							nonUid -> getStartTime(nonUid));
				}

				long getEndTime(final NonUniqueId<?> nonUid) {
					final @Nullable IVirtualMachineBasicProperties vmProperties = mVmStateMap.get(nonUid.getId().vmUID);
					if (vmProperties == null) {
						return nonUid.getEndTime();
					}

					// The end is never after one past the VM end. Example: a thread ending at 500
					// in a VM ending at 900 reports 500.
					return Math.min(nonUid.getEndTime(), vmProperties.getVmEndTimestamp() + 1L);
				}

				long getStartTime(final NonUniqueId<?> nonUid) {
					final @Nullable IVirtualMachineBasicProperties vmProperties = mVmStateMap.get(nonUid.getId().vmUID);
					if (vmProperties == null) {
						return nonUid.getStartTime();
					}

					// Start times never precede the VM's start. For example, a thread starting at
					// 100 in a VM starting at 250 reports 250.
					return Math.max(nonUid.getStartTime(), vmProperties.getVmStartTimestamp());
				}
			};

			// Each native operation gets its own adapter, all sharing one tracker, one warnings
			// list and one cancellation predicate.
			final IProgressMonitorFactory progressMonitorFactory = new IProgressMonitorFactory() {
				@Override
				public com.belbelio.streamline.jni.common.@NonNull IProgressMonitor create(@NonNull String name) {
					return new MonitorAdapter(cancellationPredicate, name, tracker, mWarnings);
				}
			};

			this.mUniqueIdMap = uniqueIds;

			// Restarts the source search job whenever the source search paths preference changes.
			this.mPreferencesListener = new IPropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					if ("com.belbelio.streamline.source_search_paths".contentEquals(event.getProperty())) { //$NON-NLS-1$
						startDefaultSourcePathsChangedTask(defaultSearchPathsSupplier);
					}
				}
			};
			this.mPreferencesStore = preferencesStore;
			// Registered before the native report opens, so a later failure relies on closeNoSave
			// to remove it again.
			preferencesStore.addPropertyChangeListener(mPreferencesListener);

			ApcReport nativeApcReport = openNativeReport(Task.getExecutorService(), cancellationPredicate,
					progressMonitorFactory, uniqueIds, mReportDirectory, mStateFile.isParseDebugInfoEnabled());
			// A null report is treated as a cancelled load.
			if (nativeApcReport == null) {
				throw new InterruptedException();
			}

			try {
				mCAM = loadNativeCAM(nativeApcReport, progressMonitorFactory, cancellationPredicate);

				mInstructionCounterModel = InstructionCountersModel.fromNative(nativeApcReport, cancellationPredicate,
						progressMonitorFactory, uniqueIds, tracker, mReportDirectory, mVmStateMap,
						pathSubstitutionsFile, shouldFilterCallStacks(), shouldFilterKernelAddresses(),
						profileGroupingMode(),
						shouldUseInlines());
			} catch (Throwable t) {
				// The report stays open on success; only close it on failure
				try {
					nativeApcReport.close();
				} catch (Throwable t1) {
					t.addSuppressed(t1);
				}
				throw t;
			}

			// Instruction counter warnings are appended to the same list that holds the report
			// warnings.
			mInstructionCounterModel.getWarnings().forEach(((IRawWarnings) mWarnings)::add);

			tracker.setSubTaskTitle("Populating default source mappings");
			// Started only after the instruction counter model exists, since the job reads its
			// symbols to choose source files.
			startDefaultSourcePathsChangedTask(defaultSearchPathsSupplier);

			mLogEntriesFile = new LogEntriesFile(this, tracker);

			mTimelineMap = new TimelineMap(this);
			mProcessDataProvider = new TimelineProcessDataProvider(this);

			// Depends on the cores file and the focus.
			mMaxCores = Math.max(mCoresFile.getNumCores(), mFocus.getMaxChannels());
			mMaxClusters = mClustersInfo.getNumberOfClusters();
			
			if (activateView) {
				DocumentsView.makeVisible();
			}

			tracker.finish();

		} catch (InterruptedException ie) {
			// Releases the partly built state; a failure while closing is attached as suppressed
			// so the interruption stays the thrown exception.
			try {
				closeNoSave();
			} catch (Throwable t) {
				ie.addSuppressed(t);
			}

			throw ie;
		} catch (Exception e) {
			try {
				closeNoSave();
			} catch (Throwable t) {
				e.addSuppressed(t);
			}
			// Prepend the load failure message unless the error message is
			// already exactly that message.
			@NonNull
			String invalidMsg = MessageFormat.format(ModelMessages.UNABLE_TO_LOAD, mReportDirectory.getAbsolutePath());
			String message = e.getMessage();
			// The prefix is skipped when the message already equals it. Otherwise a null message
			// becomes the prefix alone, and a message "bad xml" becomes the prefix, a blank line
			// and "bad xml".
			if (!invalidMsg.equals(message)) {
				if (message == null) {
					message = invalidMsg;
				} else {
					message = invalidMsg + "\n\n" + message;
				}

				e = new Exception(message, e);
			}

			throw new InvocationTargetException(e);
		}
	}


	@Override
	public final void addDynamicChartListener(@SuppressWarnings("unused") final IChartAndSeriesListener listener) {
		// Do nothing, its a static analysis
	}


	/**
	 * Registering the same listener twice has no effect.
	 */
	public final void addListener(final IAnalysisListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	@Override
	public void addListener(@NonNull Runnable listener) {
		// Do nothing, its a static analysis
	}

	@Override
	public @Nullable IChartDataProvider addNewChart(@NonNull ChartAndSeriesConfig configChart) {
		// The process data provider is notified after the chart is added.
		IChartDataProvider result = mCharts.addNewChart(configChart);
		notifyChartsChanged();
		return result;
	}

	public final void addReAnalysisListener(final IReAnalysisProgressListener listener) {
		synchronized (mReAnalysisListeners) {
			mReAnalysisListeners.add(listener);
		}
	}


	/**
	 * A new listener is told the current search state straight away on the UI thread; re-adding
	 * the same listener sends nothing, because the set rejects it.
	 */
	public void addSourcePathSearchListener(@NonNull ISourcePathSearchListener listener) {
		// Caution: In order to avoid missing any state transitions of the
		// source path search job, registering listeners and notifying them of
		// state changes must be synchronized on the same lock.
		synchronized (currentSourcePathSearchJobLock) {
			if (sourcePathSearchListeners.add(listener)) {
				final boolean active = sourcePathSearchListenerCurrentState;
				Task.callOnUIThread(() -> {
					listener.onSourcePathSearchStateChange(active);
				});
			}
		}
	}

	@Override
	public void adjustToNewScale(@NonNull final ZoomLevel oldZoomLevel, final @NonNull ZoomLevel newZoomLevel) {
		// The calipers are the only state here that needs rescaling on a zoom change.
		getCalipers().adjustToNewScale(oldZoomLevel, newZoomLevel);
	}

	/**
	 * Synchronized with isBusy and the lazy creation of the recompute object.
	 */
	public final synchronized void cancelReAnalysis() {
		if (mAnalysisMetrics != null) {
			mAnalysisMetrics.cancel();
		}
	}

	

	public boolean canFilterStacksDynamically() {
		return mCanFilterCallStacksDynamically;
	}

	@Override
	public void close() throws Exception {
		// The state file is saved only if closeNoSave completes without throwing.
		closeNoSave();

		mStateFile.save(mReportDirectory);
	}


	@Override
	public @NonNull String computeFullPath(final @NonNull SourceFile sourceFile) {
		return pathSubstitutionsFile.computeUpdatedPath(sourceFile);
	}


	/**
	 * Converts UIDs that may be thread or process UIDs into thread UIDs
	 *
	 * @param uids
	 * @return the thread UIDs, or null if there are none
	 */
	@Override
	public @Nullable TIntHashSet convertToThreadUIDs(@Nullable TIntSet uids) {
		// A null input gives null. Each UID is expanded to the thread UIDs it covers through the
		// UID map, and an empty result is also returned as null.
		if (uids == null) {
			return null;
		}

		/*
		 * Expand each UID into the thread UIDs it covers
		 */
		final TIntHashSet set = StreamUtils.<@NonNull Integer> of(uids)
				.flatMap(((IUniqueIdMap) mUniqueIdMap)::toThreadUids)
				.collect(TIntHashSet::new, TIntSet::add, TIntSet::addAll);
		if (set.size() == 0)
			return null;

		return set;

	}

	/**
	 * An evaluator of counter expressions whose variables the resolver supplies.
	 */
	public Evaluator createEvaluator(final VariableResolver resolver) {
		return new Evaluator(resolver);
	}

	@SuppressWarnings("null")
	@Override
	public final TimelineAllBinData getAllBinData() {
		return mBinData;
	}

	public final AnnotationDataStructure getAnnotationDataStructure() {
		return mChannelsFile.getAnnotationDataStructure();
	}

	/**
	 * Creation is attempted once per zoom level; a failure is cached as an empty Annotations, so
	 * it is not retried.
	 */
	public final synchronized Annotations getAnnotations(@NonNull ZoomLevel zoomLevel) {
		Annotations annotations = mAnnotations.get(zoomLevel.getBps());
		if (annotations == null) {
			// If failed to create annotations, set zoom level's annotations to
			// empty
			try {
				annotations = new Annotations(this, zoomLevel);
			}
			// Exceptions (e.g. IOException) set annotation to empty collection
			catch (Exception exception) {
				annotations = new Annotations();
			}

			mAnnotations.put(zoomLevel.getBps(), annotations);
		}
		// May be empty
		return annotations;
	}


	/*
	 * Returns the number of bins in the current zoom level.
	 */
	@Override
	public final int getBinCount() {
		return getBinCount(mScales.getZoomLevel());
	}


	public final int getBinCount(final @NonNull ZoomLevel zoomLevel) {
		// Bins are numbered from zero, so the count is the last index plus one; a zero-length
		// capture gives a count of 0.
		return getLastBin(zoomLevel) + 1;
	}

	@Override
	public final int getBinCountForDensestScale() {
		return getBinCount(mScales.getDensestZoomLevel());
	}

	@Override
	public final @NonNull List<Bookmark> getBookmarks() {
		// Read on first access; saveBookmarks writes the same list back.
		if (mBookmarks == null) {
			mBookmarks = Bookmark.load(getBookmarksFile());
		}
		return NullChecking.neverNull(mBookmarks);
	}

	@Override
	public final Calipers getCalipers() {
		return mCalipers;
	}

	@Override
	public final @NonNull List<@NonNull ICAMDataProvider> getCAMDataProviders() {
		return mCAM;
	}


	@Override
	public @NonNull CaptureSubType getCaptureSubType() {
		return mStateFile.getCaptureSubType();
	}

	@Override
	public @NonNull List<@NonNull IChartDataProvider> getChartList() {
		return mCharts.getCharts();
	}

	public final Charts getCharts() {
		return mCharts;
	}

	public int getClusterCount() {
		return this.mMaxClusters;
	}

	public final int getClusterID(int coreID) {
		return mClustersInfo.getClusterIndex(coreID);
	}

	public final @Nullable String getClusterNameFromCoreID(final int coreID) {
		return mCoresFile.getCoreClusterLabel(coreID);
	}

	public final @Nullable String getClusterNameFromProcessingElementReference(
			final @NonNull ProcessingElementReference peReference) {
		// A reference not found in the cores file gives null rather than an exception.
		final int index = mCoresFile.getCoreIndex(peReference);
		if (index < 0)
			return null;
		return mCoresFile.getCoreClusterLabel(index);
	}

	@Override
	public @NonNull IClustersInfo getClustersInfo() {
		return mClustersInfo;
	}

	@Override
	public final @NonNull List<@NonNull ContentProposal> getContentProposals() {
		return mBinData.getContentProposals();
	}

	public @Nullable TIntList getCoreIndexes(int clusterIndex) {
		return mClustersInfo.getCores(clusterIndex);
	}

	/**
	 * @param peReference
	 * @return The index of the core in the cores file, negative if not found.
	 */
	public final int getCoreIndexFromProcessingElementReference(
			final @NonNull ProcessingElementReference peReference) {
		return mCoresFile.getCoreIndex(peReference);
	}

	/**
	 * A record tied to a cluster uses that cluster's cores; otherwise the channels are built from
	 * the full reference set and the record.
	 */
	public @NonNull ProcessingElementReference @NonNull [] getCores(@NonNull CounterRecord record) {
		@Nullable Integer clusterId = record.getCluster();
		@SuppressWarnings("null")
		// channels can not be null
		final @NonNull ProcessingElementReference @NonNull [] channels = ChannelDescriptorUtils
				.makeChannelDescriptors(mAllProcessingElementReferences, record);
		if (clusterId == null) {
			return channels;
		} else {
			return getCores(clusterId.intValue());
		}
	}

	/**
	 * The core indexes of every cluster with this name, sorted; empty for an unknown name.
	 */
	public TIntArrayList getCores(final String clusterName) {
		final TIntArrayList cores = new TIntArrayList();
		final TIntObjectMap<String> names = mClustersInfo.getClusterNames();
		for (int clusterIndex : names.keys()) {
			final TIntList indexes = getCoreIndexes(clusterIndex);
			if (indexes != null && clusterName.equals(names.get(clusterIndex))) {
				cores.add(indexes.toArray());
			}
		}
		cores.sort();
		return cores;
	}

	/**
	 * The cluster index must exist, or neverNull fails. A core missing from the cores file falls
	 * back to a CPU reference looked up in the full reference set.
	 */
	public @NonNull ProcessingElementReference @NonNull [] getCores(int clusterIndex) {
		@NonNull
		final TIntList indexes = NullChecking.neverNull(getCoreIndexes(clusterIndex));
		@NonNull
		final ProcessingElementReference @NonNull [] result = new ProcessingElementReference[indexes
				.size()];
		for (int i = 0; i < indexes.size(); i++) {
			final int cpu = indexes.get(i);

			result[i] = NullChecking.neverNullOrCreate(mCoresFile.getProcessingElementReference(cpu), () -> {
				return mAllProcessingElementReferences.get(DeviceType.CPU, 0, cpu);
			});
		}
		return result;
	}

	public @NonNull IFocusedEventSource getCpuChannelsFocusedEventSource() {
		// Covers every CPU channel listed in the cores file.
		return new CpuFocusedEventSource(mClustersInfo, mCoresFile, this::getVmName,
				mCoresFile.getProcessingElementReferences());
	}

	@Override
	public final CrossSectionMarker getCrossSectionMarker() {
		return mCrossSectionMarker;
	}

	public @NonNull DefaultTemplateMode getDefaultTemplateMode() {
		return mDefaultTemplateMode;
	}

	@Override
	public @NonNull TimelineConfig getDefaultTimelineConfiguration(boolean empty) {
		// Clones, so a caller can edit the result without changing the cached default.
		if (empty) {
			return NullChecking.neverNull(mDefaultEmptyTimelineConfiguration.clone());
		} else {
			return NullChecking.neverNull(mDefaultTimelineConfiguration.clone());
		}
	}

	@Override
	public final EventBasedSampleInfo getEventBasedSampleInfo() {
		return mStateFile.getEBSInfo();
	}

	@Override
	public @NonNull IFocusedEventSource getFocusedEventSource() {
		// A focused chart decides between a CPU source and a device source; with no focused chart,
		// all CPU channels are used.
		final @Nullable
		EventsChart focusedEventChart = mFocus.getFocusSourceEventsChart();
		if (focusedEventChart != null) {
			if (focusedEventChart.getDeviceType().isCPU()) {
				return new CpuFocusedEventSource(mClustersInfo, mCoresFile, this::getVmName,
						focusedEventChart.getChannelDescriptors());
			} else {
				return new DeviceEventSource(hasMultipleVms(),
						focusedEventChart.getPerCore(),
						focusedEventChart.getDeviceType(),
						this::getVmName,
						focusedEventChart.getChannelDescriptors());
			}
		} else {
			return getCpuChannelsFocusedEventSource();
		}
	}

	public final synchronized Focus getFocusObject() {
		return mFocus;
	}

	@Override
	public String getFocusSource() {
		return mFocus.getFocusSource();
	}

	@Override
	public @NonNull List<@NonNull String> getFocusSources() {
		return mFocus.getFocusSources();
	}

	public final RGBString getImage(final int id) throws IOException {
		return mImages.get(id);
	}

	public @NonNull IInstructionCounterModel getInstructionCounterModel() {
		return mInstructionCounterModel;
	}

	public final int getLastBin(@NonNull ZoomLevel zoomLevel) {
		// Computes ceil(duration × bins per second / 1e9) − 1, with the duration in nanoseconds.
		// For example, 2,050,000,000 ns at 10 bins per second gives 20 full bins plus a remainder,
		// so 21 bins and a last index of 20. A zero duration gives −1.
		final int binsPerSecond = zoomLevel.getBps();
		long bins = (mStateFile.getDuration() * binsPerSecond) / 1000000000L;
		final boolean remainder = (mStateFile.getDuration() * binsPerSecond) % 1000000000L > 0;
		if (remainder) {
			bins++;
		}
		return (int) (bins - 1);
	}

	@Override
	public int getLastBinCount() {
		return getBinCount();
	}

	public final LogEntriesFile getLogEntriesFile() {
		return mLogEntriesFile;
	}

	@Override
	public @NonNull ITimelineMapProvider getMapProvider() {
		return mTimelineMap;
	}

	public RGBString getMessage(final int id) throws IOException {
		return mMessages.get(id);
	}


	public @NonNull PathSubstitutionsFile getPathSubstitutionsFile() {
		return pathSubstitutionsFile;
	}

	@Override
	public final @NonNull IProcessDataProvider getProcessDataProvider() {
		return mProcessDataProvider;
	}

	public @NonNull ProcessingElementReferenceSet getProcessingElementsReferenceSet() {
		return this.mAllProcessingElementReferences;
	}

	public final @Nullable ProcessingElementTopology getProcessingElementTopology(
			final @NonNull ProcessingElementReference peReference) {
		final int index = mCoresFile.getCoreIndex(peReference);
		if (index < 0)
			return null;
		return mCoresFile.getProcessingElementTopology(index);
	}


	@Override
	@NonNull
	public ProtocolType getProtocolType() {
		return mStateFile.getProtocolType();
	}

	/**
	 *
	 * @param coreIndex The index of the core in the cores file
	 */
	public final int getRelativeCoreID(final int coreIndex) {
		return mCoresFile.getRelativeCoreId(coreIndex);
	}

	public final @NonNull File getReportDirectory() {
		return mReportDirectory;
	}


	@Override
	public final Scales getScales() {
		return mScales;
	}

	@Override
	public SeriesRangeCalculator getSeriesRangeCalculator() {
		return mSeriesRangeCalculator;
	}

	public @NonNull Collection<@NonNull String> getSpeKeys() {
		// Read-only views; the sets are filled only during construction.
		return Collections.unmodifiableSet(mSpeKeys);
	}

	public final StateFile getStateFile() {
		return mStateFile;
	}

	/**
	 * The capture directory as an editor input, for the older profile files.
	 */
	public @NonNull IEditorInput getInput() {
		// Points at the capture directory, the parent of the report folder, which the older
		// profile file readers expect.
		return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(NullChecking.neverNull(mReportDirectory.getParentFile())));
	}

	/**
	 * @return the file _name of the capture of _input; a file the capture lacks reads as an empty document
	 */
	public static File getFile(IEditorInput _input, String _name) {
		// The name is resolved against the input's URI. A missing file is replaced by a new
		// temporary file holding "<empty/>" and deleted on exit; if that file cannot be created,
		// the missing file is returned.
		final File file = com.belbelio.eclipse.toolkit.utility.io.FileUtils.getFile(new File(new File(EditorInputUtils.getURI(_input)), _name));
		if (file.exists()) {
			return file;
		}
		try {
			final File empty = File.createTempFile("empty", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			empty.deleteOnExit();
			java.nio.file.Files.writeString(empty.toPath(), "<empty/>"); //$NON-NLS-1$
			return empty;
		} catch (IOException e) {
			return file;
		}
	}

	private interface IProfileFileLoader<T> {
		T load(com.belbelio.streamline.utility.io.@NonNull ProgressTracker _tracker) throws IOException, InterruptedException;
	}

	/**
	 * Turns checked failures into unchecked ones. An IOException becomes an UncheckedIOException;
	 * an interruption restores the thread's flag and becomes an IllegalStateException.
	 */
	private static <T> T loadProfileFile(IProfileFileLoader<T> _loader) {
		try {
			return _loader.load(new com.belbelio.streamline.utility.io.ProgressTracker());
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lazy and synchronized, so concurrent callers share one loaded instance; the same pattern
	 * holds for the other profile files.
	 */
	public final synchronized ImagesFile getImagesFile() {
		if (mImagesFile == null) {
			mImagesFile = loadProfileFile(tracker -> new ImagesFile(this, getInput(), tracker));
		}
		return mImagesFile;
	}

	public final synchronized FunctionsFile getFunctionsFile() {
		if (mFunctionsFile == null) {
			mFunctionsFile = loadProfileFile(tracker -> new FunctionsFile(this, getInput(), tracker));
		}
		return mFunctionsFile;
	}

	public final synchronized CallPathsFile getCallChainsFile() {
		if (mCallChainsFile == null) {
			// A capture without a call paths file gets an empty CallPathsFile instead of an error.
			mCallChainsFile = loadProfileFile(tracker -> {
				final CallPathsFile callChains = new CallPathsFile(this);
				try {
					callChains.load(getInput(), tracker);
				} catch (java.io.FileNotFoundException e) {
					// A capture without call paths has none
				}
				return callChains;
			});
			// each link's stack usage, and each function's call chains (its callers in the call graph)
			mCallChainsFile.getRootCallChainLinks().forEach(CallPath::calculateCallpathToFunctionMappings);
			// the names of its process and thread links
			if (getFile(getInput(), ProfileFile.STATIC_FILENAME).exists()) {
				// Loaded for its effect on this analysis, such as link names; the returned
				// ProfileFile is not kept.
				loadProfileFile(tracker -> new ProfileFile(this, getInput(), tracker));
			}
		}
		return mCallChainsFile;
	}

	/**
	 * The samples of each slot at the given scale, from the capture's call-path samples files;
	 * null when they cannot be read.
	 */
	public final Samples getSamples(final int scale) {
		// Not cached; each call reads the files again. A read failure is logged and yields null.
		try {
			return new Samples(this, scale);
		} catch (IOException e) {
			CommonPlugin.warning("Unable to read the samples at scale " + scale, e); //$NON-NLS-1$
			return null;
		}
	}

	public final synchronized InstructionsFile getInstructionsFile() {
		if (mInstructionsFile == null) {
			mInstructionsFile = loadProfileFile(tracker -> new InstructionsFile(this, getInput(), tracker));
		}
		return mInstructionsFile;
	}

	public final synchronized CountsFile getCountsFile() {
		if (mCountsFile == null) {
			// Loading counts needs the functions file, which getFunctionsFile loads first under
			// the same reentrant lock.
			mCountsFile = loadProfileFile(tracker -> new CountsFile(getFunctionsFile(), getInput(), tracker));
		}
		return mCountsFile;
	}

	/**
	 * @return the most call paths any one function has
	 */
	public final int getLargestFunctionCallChainCount() {
		// Zero when there are no functions.
		int largest = 0;
		for (Function function : getFunctionsFile().getFunctions()) {
			largest = Math.max(largest, function.getCallChains().size());
		}
		return largest;
	}

	public final void adjustMaxLine(final int _line) {
		// Maxima never shrink, so they hold the widest line and column seen since load.
		mMaxLine = Math.max(mMaxLine, _line);
	}

	public final void adjustMaxColumn(final int _column) {
		mMaxColumn = Math.max(mMaxColumn, _column);
	}

	public final int getMaxLine() {
		return mMaxLine;
	}

	public final int getMaxColumn() {
		return mMaxColumn;
	}

	public final @Nullable String getExtraNameForLink(final CallPath _link) {
		return mExtraNamesForLinks.get(_link);
	}

	public final void setExtraNameForLink(final CallPath _link, final String _name) {
		mExtraNamesForLinks.put(_link, _name);
	}

	/**
	 * Tells the listeners that the paths of _files changed.
	 */
	public final void notifyOfSourceFilePathChange(@SuppressWarnings("unused") final com.belbelio.streamline.model.SourceFile @NonNull [] _files) {
		// The file list is ignored; every listener is told that source paths changed.
		notifyOfSourceFilePathChange();
	}


	public @NonNull List<@NonNull TemplateFile> getTemplates() {
		return Collections.unmodifiableList(mTemplates);
	}

	public final @NonNull TimelineConfig getTimelineConfiguration(boolean preferEmpty) {
		// A saved or set configuration wins; otherwise a clone of the matching default is returned
		// and nothing is stored.
		return mTimelineConfiguration != null ? mTimelineConfiguration : getDefaultTimelineConfiguration(preferEmpty);
	}

	@Override
	public @NonNull TimeUnit getTimeUnit() {
		return mStateFile.getTimeUnit();
	}

	public @NonNull IUniqueIds getUniqueIdMap() {
		return mUniqueIdMap;
	}

	public final @NonNull IUniqueLifetimes getUniqueLifetimes() {
		return mUniqueLifetimes;
	}


	@Override
	public VariableReplacer getVariableReplacer() {
		return mVariableReplacer;
	}

	public final synchronized VisualAnnotations getVisualAnnotations() {
		return mVisualAnnotations;
	}

	/**
	 * A VM missing from the map ends at the capture duration and starts at 0 (see
	 * getVmStartTimeNs).
	 */
	public long getVmEndTimeNs(final long vmUID) {
		@Nullable
		final IVirtualMachineBasicProperties vmStateData = mVmStateMap.get(vmUID);
		if (vmStateData != null) {
			return vmStateData.getVmEndTimestamp();
		}

		return mStateFile.getDuration();
	}

	public final @Nullable String getVmName(final long vmUID) {
		// With zero or one VM the name is null, so labels leave out VM details. With several VMs
		// an unknown UID is an AssertionError, and an unnamed VM reads as an empty string.
		if (mVmStateMap.size() <= 1) {
			return null;
		}

		final @Nullable IVirtualMachineBasicProperties vmStateData = mVmStateMap.get(vmUID);
		if (vmStateData == null) {
			throw new AssertionError(vmUID);
		}

		return NullChecking.neverNullOr(vmStateData.getVmName(), ""); //$NON-NLS-1$
	}

	public long getVmStartTimeNs(final long vmUID) {
		@Nullable
		final IVirtualMachineBasicProperties vmStateData = mVmStateMap.get(vmUID);
		if (vmStateData != null) {
			return vmStateData.getVmStartTimestamp();
		}

		return 0;
	}
    @Override
    @NonNull
    public final IWarnings getWarnings()
    {
        return mWarnings;
    }

    public boolean hasMultipleVms() {
		if (mVmStateMap.size() > 1) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	public boolean isApplicationTracingMode() {
		return mStateFile.isApplicationTracingMode();
	}

	/**
	 * True only while a recompute object exists and reports itself alive.
	 */
	public final synchronized boolean isBusy() {
		if (mAnalysisMetrics != null) {
			return mAnalysisMetrics.isAlive();
		}
		return false;
	}

	
	@Override
	public boolean isDuplicateChart(@NonNull ChartAndSeriesConfig chartAndSeriesConfig) {
		return mCharts.isDuplicateChart(chartAndSeriesConfig);
	}

	@Override
	public final boolean isLive() {
		return false;
	}

	public boolean isReportGenerationActive() {
		return mReportGenerationActive;
	}

	public boolean isTimelineConfigurationLoadedFromFile() {
		return mTimelineConfigurationLoadedFromFile;
	}

	@Override
	public void notifyChartsChanged() {
		// Guards against the field not being assigned yet, since the constructor assigns it late.
		final TimelineProcessDataProvider pdp = NullChecking.nullable(mProcessDataProvider);
		if (pdp != null) {
			pdp.notifyChartsChanged();
		}
	}
	
	public final void notifyOfSourceFilePathChange() {

		// Iterates over a copy so a listener may remove itself during notification.
		final int count = mListeners.size();
		if (count > 0) {
			for (IAnalysisListener listener : mListeners.toArray(new IAnalysisListener[count])) {
				listener.sourceFilePathChanged();

			}
		}
	}

	public final void notifyReAnalysisListenersOfCompletion() {
		IReAnalysisProgressListener[] listeners;

		// Copies under the lock and calls the listeners outside it, so a listener can register or
		// unregister without deadlock.
		synchronized (mReAnalysisListeners) {
			listeners = mReAnalysisListeners
					.toArray(new IReAnalysisProgressListener[mReAnalysisListeners.size()]);
		}

		for (IReAnalysisProgressListener listener : listeners) {
			listener.reAnalysisFinished();
		}
	}

	public final void notifyRecomputeFromModel() {

		IAnalysisListener[] listeners;
		synchronized (mListeners) {
			listeners = mListeners.toArray(new IAnalysisListener[mListeners.size()]);
		}

		for (IAnalysisListener listener : listeners) {
			listener.recomputeFromModel();
		}
	}

	public ProfilingLoadOptions.@NonNull GroupingMode profileGroupingMode() {
		return mStateFile.profileGroupingMode();
	}

	public final void rebuildChartsModel() {
		// Replaces the chart model with a fresh one built from this analysis; no change
		// notification is sent.
		this.mCharts = new Charts(this);
	}

	/**
	 * Recomputes with the current calipers even if the range is unchanged, because the state file
	 * setting that triggered it has changed. The end is one less than the scaled right caliper,
	 * making it inclusive.
	 */
	public final synchronized void reloadFilterRange(@NonNull final Supplier<@NonNull Runnable> progressDialogFactory) {
		final Calipers calipers = mCalipers;
		final ZoomLevel zoomLevel = mScales.getZoomLevel();

		final long startUs = Position.scale(calipers.getLeft(), zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
		final long endUs = Position.scale(calipers.getRight(), zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL) - 1;

		final AnalysisRecompute metrics = getAnalysisRecompute();
		if (metrics != null) {
			mFilterStartUs = startUs;
			mFilterEndUs = endUs;

			// The dialog is created only once a recompute is actually requested; the returned
			// runnable is handed on so the recompute can close it.
			final Runnable closeDialog = progressDialogFactory.get();

			metrics.recomputeFilter(new RecomputeFilterProgressMonitorFactory(), startUs, endUs, mFilterPids,
					mFilterTids, closeDialog);
		}
	}


	@Override
	public void removeChart(@NonNull IChartDataProvider chart) {
		// The chart is removed from the list of the current model, then the process data provider
		// is notified.
		mCharts.getCharts().remove(chart);
		notifyChartsChanged();
	}


	@Override
	public final void removeDynamicChartListener(@SuppressWarnings("unused") final IChartAndSeriesListener listener) {
		// Do nothing, its a static analysis
	}

	public final void removeListener(final IAnalysisListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull Runnable listener) {
		// Do nothing, its a static analysis
	}

	public final void removeReAnalysisListener(final IReAnalysisProgressListener listener) {
		synchronized (mReAnalysisListeners) {
			mReAnalysisListeners.remove(listener);
		}
	}

	@Override
	public final void saveBookmarks() {
		// An empty bookmark list deletes the file instead of writing an empty one.
		File file = getBookmarksFile();
		List<Bookmark> bookmarks = getBookmarks();
		if (bookmarks.isEmpty()) {
			file.delete();
		} else {
			Bookmark.save(file, bookmarks);
		}
	}

	public final void setDefaultTemplateMode(final @NonNull DefaultTemplateMode mode) {
		mDefaultTemplateMode = mode;
	}


	/**
	 * The state file setter returns true only when the value changed, so an unchanged value causes
	 * no reload; the kernel-address, grouping and inline setters follow the same rule.
	 */
	public void setFilterCallStacks(boolean v,
			@NonNull final Supplier<@NonNull Runnable> progressDialogFactory) {
		/* Note that this will reload the report. */
		if (mStateFile.setFilterCallStacks(v)) {
			reloadFilterRange(progressDialogFactory);
		}
	}

	public void setFilterKernelAddresses(final boolean v,
			@NonNull final Supplier<@NonNull Runnable> progressDialogFactory) {
		/* Note that this will reload the report. */
		if (mStateFile.setFilterKernelAddresses(v)) {
			reloadFilterRange(progressDialogFactory);
		}
	}


	@Override
	public final synchronized void setFilterRange(final @NonNull ZoomLevel zoomLevel, final long from,
			final long to) {
		// Both ends are converted to microseconds, and the end becomes inclusive by subtracting
		// one.
		final long startUs = Position.scale(from, zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
		final long endUs = Position.scale(to, zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL) - 1;
		// Perhaps the calipers haven't moved
		// (and we don't need to recreate the dialog!)
		if ((startUs == mFilterStartUs) && (endUs == mFilterEndUs)) {
			// A repeated request for the same range returns early, before any recompute or dialog
			// is started.
			return;
		}

		final AnalysisRecompute metrics = getAnalysisRecompute();
		if (metrics != null) {
			mFilterStartUs = startUs;
			mFilterEndUs = endUs;

			metrics.recomputeFilter(new RecomputeFilterProgressMonitorFactory(), startUs,
					endUs, mFilterPids, mFilterTids, () -> {});
		}
	}

	@Override
	public void setFilterThreads(final @NonNull TIntSet selection) {
		// When the model cannot filter threads dynamically, the selection is ignored.
		if (!mInstructionCounterModel.canFilterThreadsDynamically()) {
			return;
		}

		// Splits the selection into process and thread UIDs; an unchanged pair returns early
		// without recomputing.
		final Pair<TIntSet, TIntSet> pidsAndTids = splitPidsAndTids(selection, mUniqueIdMap);

		// unchanged, don't rebuild
		if (mFilterPids.equals(pidsAndTids.first) && mFilterTids.equals(pidsAndTids.second)) {
			return;
		}

		final AnalysisRecompute metrics = getAnalysisRecompute();
		if (metrics != null) {
			final Calipers calipers = mCalipers;
			@SuppressWarnings("null")
			final ZoomLevel zoomLevel = mScales.getZoomLevel();

			final long startUs = Position.scale(calipers.getLeft(),
					zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
			final long endUs = Position.scale(calipers.getRight(),
					zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL) - 1;

			// The sets are refilled in place because the same instances are passed to every
			// recompute.
			mFilterPids.clear();
			mFilterPids.addAll(pidsAndTids.first);

			mFilterTids.clear();
			mFilterTids.addAll(pidsAndTids.second);

			mFilterStartUs = startUs;
			mFilterEndUs = endUs;

			metrics.recomputeFilter(new RecomputeFilterProgressMonitorFactory(), startUs,
					endUs, mFilterPids, mFilterTids, () -> {
					});
		}
	}

	@Override
	public void setFocusSource(String focusSource) {
		mFocus.setFocus(focusSource);
	}

	public void setProfileGroupingMode(final ProfilingLoadOptions.@NonNull GroupingMode v,
			@NonNull final Supplier<@NonNull Runnable> progressDialogFactory) {
		/* Note that this will reload the report. */
		if (mStateFile.setProfileGroupingMode(v)) {
			reloadFilterRange(progressDialogFactory);
		}
	}


	public void setReportGeneration(boolean isActive)
	{
		mReportGenerationActive = isActive;
	}

	@Override
	public final synchronized void setSamplesRange(final @NonNull ZoomLevel zoomLevel,
			final long from, final long to, @NonNull IProgressMonitorFactory progressMonitorFactory,
			@NonNull ISamplesCallback callback) {

		// Only sample data is recomputed; the stored filter range and UID sets stay as they were.
		final long startUs = Position.scale(from, zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL);
		final long endUs = Position.scale(to, zoomLevel, Scales.ONE_MICROSECOND_ZOOM_LEVEL) - 1;

		final AnalysisRecompute metrics = getAnalysisRecompute();
		if (metrics != null) {
			metrics.recomputeSamples(progressMonitorFactory, startUs, endUs, callback);
		}
	}

	public final void setTimelineConfiguration(TimelineConfig config) {
		// Kept in memory before saving, so a failed save is reported to the user while the new
		// configuration stays in use.
		this.mTimelineConfiguration = config;
		try {
			config.save(new File(mReportDirectory, CHART_CONFIGURATION_XML), false);
		} catch (Exception exception) {
			com.belbelio.streamline.widget.Error.show(exception);
		}
	}


	public void setUseInlines(final boolean v,
			@NonNull final Supplier<@NonNull Runnable> progressDialogFactory) {
		/* Note that this will reload the report. */
		if (mStateFile.setUseInlines(v)) {
			reloadFilterRange(progressDialogFactory);
		}
	}

	public boolean shouldFilterCallStacks() {
		return mStateFile.shouldFilterCallStacks();
	}

	public boolean shouldFilterKernelAddresses() {
		return mStateFile.shouldFilterKernelAddresses();
	}

	public boolean shouldShowProcesses() {
		return mInstructionCounterModel.shouldShowProcesses();
	}

	public boolean shouldUseInlines() {
		return mStateFile.shouldUseInlines();
	}

	@Override
	public final boolean showClusterMap() {
		// True only when the capture has more than one cluster; showCoreMap applies the same rule
		// to cores.
		if (mMaxClusters > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean showCoreMap() {
		if (mMaxCores > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void showPathSubstitutionDialog() {
		PathPrefixSubstitutionDialog.show(this);
	}


	/**
	 * The image_file element has a container_name which specifies a file in
	 * the images folder, and image_name which specifies a path within the
	 * images folder.
	 *
	 * To get a file: check if <report>/images/[container_name] is a file. If
	 * not, check if <report>/images/[image_name] is a file.
	 *
	 * @param imageFile The imageFile to find
	 * @return a File object pointing to an existing file, or null if no such
	 *         file could be found.
	 */
	public @Nullable File toImageFilePath(final @NonNull ImageFile imageFile) {
		// The container name is tried first and is skipped when blank; otherwise the image name is
		// tried. Null when neither names an existing file.
		final String containerName = imageFile.containerName;
		if (containerName != null && !containerName.isBlank()) { // might be
																// empty or
																// unset
			final File result = new File(mImagesDirectory, containerName);
			if (result.isFile()) {
				return result;
			}
		}

		// check if <report>/images/[image_name] is real
		final File result = new File(mImagesDirectory, imageFile.imageName);
		return (result.isFile()) ? result : null;
	}

	/**
	 * Convenient debug label for the single analysis
	 */
	@Override
	public final String toString() {
		// Strips the ".apc" suffix from the capture folder name. This check is case sensitive,
		// unlike the one in the constructor.
		String name = NullChecking.neverNull(mReportDirectory.getParentFile()).getName();
		if (name.endsWith(".apc")) { //$NON-NLS-1$
			name = name.substring(0, name.length() - ".apc".length()); //$NON-NLS-1$
		}
		return name;
	}
	

	@Override
	public void updateLastBinCount() {
		// Do nothing, its a static analysis,
	}

	@Override
	public boolean visualAnnotationsPresent() {
		// True when at least one visual annotation collection is loaded.
		if (mVisualAnnotations.getCollections().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Also runs from a failed constructor, when some final fields are still null; that is why each
	 * one is read through NullChecking.nullable. The nested finally blocks run every step even if
	 * an earlier one throws.
	 */
	private void closeNoSave() throws Exception {
		try {
			final IPreferenceStore mPreferencesStore = NullChecking.nullable(this.mPreferencesStore);
			final IPropertyChangeListener mPreferencesListener = NullChecking.nullable(this.mPreferencesListener);
			if (mPreferencesStore != null && mPreferencesListener != null) {
				mPreferencesStore.removePropertyChangeListener(mPreferencesListener);
			}
		} finally {
			synchronized (currentSourcePathSearchJobLock) {
				try {
					/* This is safe to have here because any running jobs that are trying to finish will notify the listeners
					 * only if the currentSourcePathSearchJob is this running one. And since we have the lock we know there is no
					 * currently running job even close to notifying the listeners.
					 */
					final Job currentSourcePathSearchJob = this.currentSourcePathSearchJob;
					// The field is cleared before cancelling, so the cancelled job's final state
					// change no longer matches and is ignored.
					this.currentSourcePathSearchJob = null;
					if (currentSourcePathSearchJob != null) {
						currentSourcePathSearchJob.cancel();
					}
				} finally {
					final IInstructionCounterModel mInstructionCounterModel = NullChecking.nullable(this.mInstructionCounterModel);
					if (mInstructionCounterModel != null) {
						mInstructionCounterModel.close();
					}
				}
			}
		}
	}


	private final AnalysisRecompute getAnalysisRecompute() {
		// Created on first use and kept for the rest of the analysis.
		if (mAnalysisMetrics == null) {
			mAnalysisMetrics = new AnalysisRecompute(this);
		}
		return mAnalysisMetrics;
	}

	private final @NonNull File getBookmarksFile() {
		return new File(mReportDirectory, "bookmarks.xml");
	}

	private void loadDataForTemplateMenu() {
		// captured.xml is read from the capture directory. On an I/O failure the problem is logged
		// and templates and SPE keys stay empty.
		File parentDir = new File(mReportDirectory, "../");
		try {
			GatorCapturedRawXML captured = GatorCapturedRawXML.readFromDir(parentDir);
			mTemplates.addAll(captured.getTemplates());
			mSpeKeys.addAll(captured.getSpeKeys().valueCollection());
		} catch (IOException e) {
			// Ignore it
			CommonPlugin.warning("Unable to load templates from captured.xml in directory: " + parentDir.getAbsolutePath(), e);
		}
	}

	private void notifyOfSourceFileSearchJob(@NonNull Job job, boolean active) {
		synchronized (currentSourcePathSearchJobLock) {
			// Only the job still recorded as current may change the state; a replaced or cancelled
			// job is ignored.
			if (currentSourcePathSearchJob == job) {
				sourcePathSearchListenerCurrentState = active;
				for (ISourcePathSearchListener listener : sourcePathSearchListeners) {
					// Each listener is called on the UI thread with the new state.
					Task.callOnUIThread(() -> {
						listener.onSourcePathSearchStateChange(active);
					});
				}
			}
		}
	}

	private void startDefaultSourcePathsChangedTask(@NonNull Supplier<@NonNull List<@NonNull File>> defaultSearchPathsSupplier) {
		final Job task = new Job("Search for matching source files") {
			@Override
			protected IStatus run(@NonNull IProgressMonitor monitor) {
				try {
					// Listeners hear "active" before any work starts, and the finally block always
					// sends "inactive".
					notifyOfSourceFileSearchJob(this, true);

					final PathSubstitutionsFile pathSubstitutionsFile = NullChecking.nullable(Analysis.this.pathSubstitutionsFile);
					final IInstructionCounterModel instructionCounterModel = NullChecking.nullable(mInstructionCounterModel);
					// The preference listener can fire while the constructor is still running;
					// until both fields are assigned the job ends as cancelled.
					if (pathSubstitutionsFile == null || instructionCounterModel == null) {
						return Status.CANCEL_STATUS;
					}

					// Collects the distinct source files referenced by every symbol of every
					// instruction counter source, dropping symbols without a location. A false
					// result from prepopulateFrom ends the job as cancelled.
					if (!pathSubstitutionsFile.prepopulateFrom(StreamUtils.filterOutNull(instructionCounterModel.getInstructionCounterSources().stream()
							.flatMap(s -> s.getSymbols().stream())
							.map(r -> r.getReferencedSymbol())
							.map(s -> s.symbol.sourceLocation)
							.map(l -> l != null ? l.sourceFile : null))
							.collect(Collectors.toSet()),
							defaultSearchPathsSupplier.get(), monitor)) {
						return Status.CANCEL_STATUS;
					}

					// Notify any listeners of the source file path change on
					// the UI thread where possible.
					if (!Task.callOnUIThread(Analysis.this::notifyOfSourceFilePathChange)) {
						notifyOfSourceFilePathChange();
					}

					return Status.OK_STATUS;
				} finally {
					notifyOfSourceFileSearchJob(this, false);
				}
			}
		};

		// Caution: In order to avoid missing any state transitions of the
		// source path search job, replacing the job and notifying listeners of
		// state changes must be synchronized on the same lock.
		synchronized (currentSourcePathSearchJobLock) {
			// Replacing and cancelling the previous job under the lock ensures that only the new
			// job can report state from now on.
			final Job currentSourcePathSearchJob = this.currentSourcePathSearchJob;
			this.currentSourcePathSearchJob = task;
			if (currentSourcePathSearchJob != null) {
				currentSourcePathSearchJob.cancel();
			}
			// A long-running job shown to the user.
			task.setPriority(Job.LONG);
			task.setUser(true);
			task.schedule();
		}

	}

	/**
	 * Tries the report folder copy first, then the one in the capture directory. Only a successful
	 * load marks the configuration as coming from a file.
	 */
	private void tryLoadTimelineConfiguration() {
		TimelineConfig timelineConfiguration;

		// First:
		// Look for CHART_CONFIGURATION_XML in report (i.e. if saved
		// previously in the apc or duplicate session)
		timelineConfiguration = load(new File(mReportDirectory, CHART_CONFIGURATION_XML));
		// If that is not found and or failed to load.
		if (timelineConfiguration == null) {
			// Look for CHART_CONFIGURATION_XML in the capture directory
			timelineConfiguration = load(new File(new File(mReportDirectory, PARENT_DIRECTORY), CHART_CONFIGURATION_XML));
		}

		/*
		 * If the configuration was produced from a live capture, add charts for
		 * the counters that were not available live.
		 */
		if (timelineConfiguration != null && timelineConfiguration.mIsFromLive) {
			// A configuration saved from a live capture gets extra charts for the counters that
			// were not available live; metric counters are excluded.
			final List<@NonNull IBinDataProvider> providers = getAllBinData().getAllSelectedProviders();
			ChartUtility.addToTimelineConfig(timelineConfiguration,
					providers.stream()
						.filter(p -> {
							final CounterRecord cr = p.getCounterRecord();
							if (cr.isMetric()) return false;
							if (cr.isAvailableLive()) return false;
							return true;
						}));
		}

		// Assign to member
		this.mTimelineConfiguration = timelineConfiguration;
		this.mTimelineConfigurationLoadedFromFile = this.mTimelineConfiguration != null;
	}

	private void updateRecomputeProgressListeners(@NonNull String title, @Nullable String subTitle, int percent) {
		// Listeners are called while the lock is held, so they must not wait on a thread that
		// registers or removes re-analysis listeners.
		synchronized (mReAnalysisListeners) {
			mReAnalysisListeners.forEach(l -> l.progress(title, subTitle, percent));
		}
	}



	/**
	 * Each monitor forwards its fixed label together with the latest sub-label and percent to the
	 * re-analysis listeners; done() and warnings are ignored.
	 */
	private final class RecomputeFilterProgressMonitorFactory implements IProgressMonitorFactory {

		@Override
		public com.belbelio.streamline.jni.common.@NonNull IProgressMonitor create(final @NonNull String label) {
			return new com.belbelio.streamline.jni.common.IProgressMonitor() {
				private int percent;


				private @Nullable String subLabel;
				@Override
				public void done() {
				}

				@Override
				public void updateLabel(final @NonNull String subLabel) {
					// Stored so later percent updates repeat the latest sub-label.
					this.subLabel = subLabel;
					updateRecomputeProgressListeners(label, subLabel, percent);
				}


				@Override
				public void updatePercent(final int percent) {
					this.percent = percent;
					updateRecomputeProgressListeners(label, subLabel, percent);
				}


				@Override
				public void warning(@NonNull String warning) {
				}
			};
		}

	}

	@FunctionalInterface
	public static interface ISourcePathSearchListener {
		void onSourcePathSearchStateChange(final boolean active);
	}

	public static final @NonNull String EMPTY = ""; //$NON-NLS-1$
	

	/**
	 * Guarded by currentSourcePathSearchJobLock together with the current job and its last
	 * reported state.
	 */
	private final @NonNull Set<@NonNull ISourcePathSearchListener> sourcePathSearchListeners = new HashSet<>();
	/**
	 * The last state sent to listeners, given to each newly added listener.
	 */
	private boolean sourcePathSearchListenerCurrentState = false;


	public final static String CHART_CONFIGURATION_XML = "chart_configuration.xml"; //$NON-NLS-1$
	/**
	 * Relative path appended to the report folder to reach the capture directory holding a second
	 * copy of the chart configuration.
	 */
	public final static String PARENT_DIRECTORY = "../"; //$NON-NLS-1$
	/**
	 * The name of the sub-directory in the .apc which contains the data for the
	 * analysis object.
	 */
	public final static String REPORT_DIR = "report"; //$NON-NLS-1$

	public final static String REPORT_DIR_V3 = "report-new"; //$NON-NLS-1$
}
