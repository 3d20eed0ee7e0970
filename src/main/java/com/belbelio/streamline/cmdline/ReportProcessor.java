/*
 * Generates command-line reports from capture directories. `start` analyses each capture and
 * builds an `Analysis`. It then turns the requested time range, given in seconds or bookmark
 * titles, into bins at the chosen zoom level. Next it writes each enabled section (timeline, CAM,
 * OpenCL, bookmarks, warnings, call paths, functions, log, heat map and disasm) to streams
 * obtained from an `IReportPrintStream`, in the configured `Format`. The instance setters must run
 * before `start`, because it reads the dump flags, source sets and process/thread specifiers from
 * fields. Specifiers are resolved once per capture by `filterBySpecifiers`, and that one result
 * feeds the timeline, call path and heat map sections.
 */
package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.editortabs.callpath.CallPathColumn;
import com.belbelio.streamline.editortabs.callpath.CallPathRow;
import com.belbelio.streamline.editortabs.function.FunctionColumn;
import com.belbelio.streamline.editortabs.function.FunctionRow;
import com.belbelio.streamline.editortabs.log.LogEntryColumns;
import com.belbelio.streamline.editortabs.log.LogEntryRow;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.TableExport;
import com.belbelio.streamline.editortabs.timeline.ExportHeatMapDataJob;
import com.belbelio.streamline.editortabs.timeline.HeatmapExportFormatter;
import com.belbelio.streamline.jni.apcdbgen.proto.AccelerationStructureBuild;
import com.belbelio.streamline.jni.apcdbgen.proto.AccelerationStructureTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.BufferTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.Dispatch;
import com.belbelio.streamline.jni.apcdbgen.proto.GPUWorkloadJobResolver;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;
import com.belbelio.streamline.jni.apcdbgen.proto.IGPUWorkloadJob;
import com.belbelio.streamline.jni.apcdbgen.proto.ILabelVisitor;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.Renderpass;
import com.belbelio.streamline.jni.apcdbgen.proto.StageType;
import com.belbelio.streamline.jni.apcdbgen.proto.TimelineWorkload;
import com.belbelio.streamline.jni.apcdbgen.proto.TraceRays;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.TimelineConfig;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplatePath;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.model.timeline.ProcessIdentifierRegex;
import com.belbelio.streamline.model.timeline.ThreadData;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.MaliOpenCLCAMGenerator;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.utility.io.StreamlineFileUtils;
import com.belbelio.streamline.utility.text.ScaledFormat;
import com.belbelio.streamline.widget.outline.Column;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.streamline.widget.outline.TextCell;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.IntPredicate;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;

/**
 * Holds the per-run report options set through the setters. The static helpers take everything
 * they need as arguments, while `dumpReport` and the bookmark, warning and per-thread call path
 * writers read `mFormat` from the instance. `mAnalyzing` and `mAnalyzingEarlyStop` are shared with
 * the shutdown hook installed by `start`.
 */
public class ReportProcessor {
	/** Maximum number of rows (bins) of the time-line which will be calculated at a time before
	 * being written to the output. */
	private static final int TIMELINE_DEFAULT_FOR_MAX_ROWS = 1024;

	/**
	 * Passed as the totals flag to `CallPathColumn.aggregateColumns` for both the combined call
	 * path table and every per-thread call path table, so all of them get the same column set.
	 */
	private static final boolean USE_TOTAL_COLUMNS = false;
	
	/**
	 * In the timeline, CAM and OpenCL tables, SPACES pads each column to a computed width and adds
	 * a dashed separator row under the header. COMMAS and TABS pass no widths and only select the
	 * delimiter flag given to `TableExport`.
	 */
	public enum Format {COMMAS, SPACES, TABS};

	/**
	 * Parent track title prefix for timeline jobs. `dumpCAM` keeps the text from two characters
	 * before its end, so a parent titled "Context 0x1f" (prefix length 10, cut at index 8) yields
	 * "0x1f" in the context column.
	 */
	private static final @NonNull String CONTEXT_PREFIX = "Context 0x"; //$NON-NLS-1$
	
	/** The output format to use. */
	private @NonNull Format mFormat = Format.COMMAS;
	/** Used to say if anything is currently being done */
	protected boolean mAnalyzing;
	/** Used to say if the current analysis should be stopped early */
	protected boolean mAnalyzingEarlyStop;

	/** The names of the sources whose function data is reported */
	private @NonNull Set<@NonNull String> mFunctionSources = Collections.emptySet();
	/** The names of the sources whose call path data is reported */
	private @NonNull Set<@NonNull String> mCallPathSources = Collections.emptySet();
	/** The heatmap source names */
	private @NonNull Set<@NonNull String> mHeatmapSourceNames = Collections.emptySet();

	/** The disassembly output file names mapped to their source name and image names */
	private @NonNull Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set<@NonNull String>>> disasmSourcesAndImageNames = Collections.emptyMap();
	
	/** The process identifier specified by the user */
	private String mSpecificProcessRegex;
	
	/**
	 * Thread specifier from `setThreadSpecifier`; null means no thread filter. It is only accepted
	 * together with a process specifier, because `validateProcessAndThreadArgs` throws when it is
	 * set alone.
	 */
	private String mThreadSpecifier;
	
	/** Whether to dump the bookmark info */
	private boolean mDumpBookmark;
	/** Whether to dump the call path info */
	private boolean mDumpCallPath;
	/** Whether to dump the CAM info */
	private boolean mDumpCAM;
	/** Whether to dump the function info */
	private boolean mDumpFunctions;
	/** Whether to dump the heat map info */
	private boolean mDumpHeatmap;
	/** Whether to dump the log info */
	private boolean mDumpLog;
	/** Whether to dump the open CL info */
	private boolean mDumpOpenCL;
	/** Whether to dump the timeline info */
	private boolean mDumpTimeline;
	/** Whether to dump the warning info */
	private boolean mDumpWarnings;

	/** Whether to dump the call stack for each thread and main values for processes */
	private boolean mDumpIndividualThreads;
	
	/**
	 * Dumps the timeline separately for each of the given threads.
	 *
	 * @param analysis the analysis to report from
	 * @param valueReporting whether to report the per-core or aggregate values
	 * @param zoomLevel the level of detail to report at
	 * @param start the first time to report
	 * @param stop the last time to report
	 * @param print the print stream to report on
	 * @param format the output format to use
	 * @param monitor the progress bar to show progress on 
	 * @param processes the threads to dump the timeline of 
	 */
	public static void dumpTimelineForEachThread(Analysis analysis, ValueReporting valueReporting, @NonNull ZoomLevel zoomLevel, long start, long stop, IReportPrintStream print, Format format, IProgressMonitor monitor, @NonNull List<@NonNull ThreadData> processes) throws IOException {
		// Each thread gets its own stream from `print`, keyed by its tid and closed by
		// try-with-resources once that thread's table is written.
		for(ThreadData th : processes) {
			// The UID selects the thread's data inside `dumpTimeline`, while the name and tid only
			// label the stream and the title.
			int threadUid = th.getUID();
			String name = th.getNameAndTid().first;
			int tid = th.getNameAndTid().second;
			
			try(PrintStream out = print.forThreadTimeline(tid)) {
                // A one-element selection restricts every series read in `dumpTimeline` to just
                // this thread.
                TIntHashSet uidSet = new TIntHashSet();
                uidSet.add(threadUid);
				emitTitle(out, String.format("Timeline Counter Values (for thread '%s', tid: %d)", name, tid)); //$NON-NLS-1$
				dumpTimeline(analysis, valueReporting, zoomLevel, start, stop, uidSet, out, format, monitor);
			}
		}
	}
	
    /**
     * Writes the combined timeline for the threads that matched both the process and thread
     * specifiers, under a heading listing each process#pid.thread#tid. When
     * `dumpIndividualThreads` is set, it then writes one extra timeline per matched thread.
     */
    private static void dumpReportOfFilteredProcessesAndThreads(ValueReporting valueReporting, @NonNull ZoomLevel zoomLevel,
                                                                int start, int stop,
                                                                IReportPrintStream print, Format format,
                                                                final PrintStream out, Analysis analysis,
                                                                String threadSpecifier,
                                                                Pair<List<ProcessData>, List<ThreadData>> processThreadPID,
                                                                boolean dumpIndividualThreads)
                                                                    throws ReportException, IOException {
    	
        // The caller obtains `out` from `print.forTimeline`, which is declared nullable there, so
        // a missing stream is turned into an `IOException` before anything is written.
        if (out == null) {
            throw new IOException("Output stream can't be null"); //$NON-NLS-1$
        }

        //Print the title
        emitThreadProcessData(out, processThreadPID.first, threadSpecifier, analysis);

        // Only the matched thread UIDs form the selection here, whereas the process-only path
        // passes process UIDs and lets `convertToThreadUIDs` expand them.
        TIntHashSet processThreadUids = new TIntHashSet(processThreadPID.second.stream().map(ThreadData::getUID)
                                                                        .collect(Collectors.toList()));
        // A fresh `NullProgressMonitor` means no progress is displayed, and the row loop's
        // cancellation check does not stop early.
        dumpTimeline(analysis, valueReporting, zoomLevel, start, stop, processThreadUids, out, format, new NullProgressMonitor());
        
        if(dumpIndividualThreads){
        	dumpTimelineForEachThread(analysis, valueReporting, zoomLevel, start, stop, print, format, new NullProgressMonitor(), processThreadPID.second);
        }

    }
	
    /**
     * Builds the thread list used in the error raised when a thread specifier matches nothing: one
     * "name#tid" line per thread of the given processes, sorted case-insensitively. For example,
     * threads "render" 12 and "Main" 3 give "Main#3" and then "render#12".
     */
    private static String threadsIn(List<@NonNull ProcessData> processData, final Analysis analysis) {
    	List<@NonNull String> allThreadsforProcess = new ArrayList<>();
    	
    	// A null regex makes `getMatchingThreadsForProcesses` skip filtering, so every thread of
    	// these processes is listed.
    	List<@NonNull ThreadData> processThreads = getMatchingThreadsForProcesses(processData, null, analysis.getUniqueIdMap());
    	
    	for(ThreadData thread : processThreads) {
    		@NonNull
			Pair<@NonNull String, @NonNull Integer> tData = thread.getNameAndTid();
    		// Each entry ends with `%n`, so joining with an empty separator puts one thread on
    		// each line.
    		allThreadsforProcess.add(String.format("%s#%d%n", tData.first, tData.second)); //$NON-NLS-1$
    	}
    	
    	Collections.sort(allThreadsforProcess, String.CASE_INSENSITIVE_ORDER);
    	
        return String.join("", allThreadsforProcess);
    }

    /**
     * Writes the timeline limited to the processes matched by the specifier, headed by their names
     * and pids. When `dumpIndividualThreads` is set, it then writes one timeline per thread found
     * under those processes.
     */
    private static void dumpReportOfFilteredProcesses(ValueReporting valueReporting, @NonNull ZoomLevel zoomLevel,
                                                      final Analysis analysis, int start, int stop,
                                                      final PrintStream out, IReportPrintStream print, Format format,
                                                      String processSpecifier,
                                                      @NonNull Pair<@NonNull List<@NonNull ProcessData>, @NonNull List<@NonNull ThreadData>> pidToThreaddata,
                                                      boolean dumpIndividualThreads)
                                                          throws IOException {

    	// Same guard as the thread-filtered variant: the stream from `print.forTimeline` may be
    	// null, and that becomes an `IOException`.
    	if (out == null) {
            throw new IOException("Output stream can't be null"); //$NON-NLS-1$
        }

        //Print the title
        emitProcessData(processSpecifier, pidToThreaddata.first, print, out);

        
        // Process UIDs are passed as the selection; `dumpTimeline` converts them to thread UIDs
        // through `analysis.convertToThreadUIDs`.
        dumpTimeline(analysis, valueReporting, zoomLevel, start, stop, asProcessUIDSet(pidToThreaddata.first), out, format, new NullProgressMonitor());
        
        if(dumpIndividualThreads){
        	dumpTimelineForEachThread(analysis, valueReporting, zoomLevel, start, stop, print, format, new NullProgressMonitor(), pidToThreaddata.second);
        }
    }
    
    /**
     * Writes the whole timeline under the default title with no selection set. When
     * `dumpIndividualThreads` is set, it also writes one timeline per thread of every process
     * passed in.
     */
    private static void dumpReportUnfiltered(ValueReporting valueReporting, @NonNull ZoomLevel zoomLevel,
                                             Analysis analysis, int start, int stop,
                                             final @NonNull PrintStream out, IReportPrintStream print,
                                             Format format, List<@NonNull ProcessData> processes,
                                             boolean dumpIndividualThreads)
                                                 throws IOException {
        // Print the global title
        emitTitle(out, CmdLineMessages.TIME_TITLE_DEFAULT);
        // Unlike the filtered variants, no selection set is passed; the null is handed unchanged
        // to `analysis.convertToThreadUIDs` inside `dumpTimeline`.
        dumpTimeline(analysis, valueReporting, zoomLevel, start, stop, null, out, format, new NullProgressMonitor());
        
        if(dumpIndividualThreads){
            // With no specifiers, `processes` is the full process list returned by
            // `filterProcesses`, so this collects the threads of every process in that list.
            List<@NonNull ThreadData> processThreads = getMatchingThreadsForProcesses(processes, null, analysis.getUniqueIdMap());
        	dumpTimelineForEachThread(analysis, valueReporting, zoomLevel, start, stop, print, format, new NullProgressMonitor(), processThreads);
        }
    }
	
	/**
	 * Resolves the process specifier to process entries, then resolves the thread specifier to
	 * threads of those processes. A null thread specifier becomes
	 * `ProcessIdentifierRegex.MATCH_ANY` rather than skipping the filter. Invalid patterns surface
	 * as `ReportException`s.
	 */
	private static @NonNull Pair<@NonNull List<@NonNull ProcessData>, @NonNull List<@NonNull ThreadData>>
	filterBySpecifiers(String processSpecifier, String threadSpecifier, Analysis analysis)
			throws ReportException {
		IProcessDataProvider processDataProvider = analysis.getProcessDataProvider();
		@NonNull
		List<@NonNull ProcessData> processDataList = filterProcesses(processSpecifier, processDataProvider);
		@NonNull
		ProcessIdentifierRegex threadIdentifierRegex = getThreadIdentifierRegex(threadSpecifier);

        @NonNull List<@NonNull ThreadData> threadDataList = getMatchingThreadsForProcesses(processDataList,
                                                                                           threadIdentifierRegex,
                                                                                           analysis.getUniqueIdMap());
		return new Pair<>(processDataList, threadDataList);
	}

	/**
	 * Expands each process into its threads through the unique-id map, then keeps only the threads
	 * whose name and tid pair the regex matches. A null regex returns every thread unfiltered.
	 */
	private static @NonNull List<@NonNull ThreadData> getMatchingThreadsForProcesses(List<@NonNull ProcessData> processDataList,
                                                                                     ProcessIdentifierRegex threadIdentifierRegex,
                                                                                     @NonNull IUniqueIds map) {
        Stream<ThreadData> result = processDataList.stream()
                                                   .map(proc -> getThreadsForProcess(map,
                                                                                     map.findProcess(proc.getUID())
                                                                                             .orElse(null)))
                                                   .flatMap(list -> list.stream());
        if (threadIdentifierRegex == null) {
            return result.collect(Collectors.toList());
        } else {
            return result.filter(thrd -> threadIdentifierRegex.match(thrd.getNameAndTid()))
                         .collect(Collectors.toList());
        }
    }

    /**
     * Converts the map's thread records into `ThreadData` built from the UID, the numeric id and
     * either the name or the unresolved placeholder. The first constructor argument is always 0.
     */
    private static List<ThreadData> getThreadsForProcess(@NonNull IUniqueIds map, UniqueProcess process) {
        List<ThreadData> threadData = new ArrayList<>();
        map.getThreadsOf(process)
           .forEach(thrd ->
                        threadData.add(new ThreadData(0,
                                                      thrd.getUid(),
                                                      thrd.getNonUid().getId().id,
                                                      thrd.getNonUid().getNameOrUnresolved())));
        return threadData;
    }

    /**
     * A null specifier maps to `MATCH_ANY`. Any other text is parsed, and a syntax error becomes a
     * `ReportException` prefixed with the thread-specifier message.
     */
    private static @NonNull ProcessIdentifierRegex getThreadIdentifierRegex(String threadSpecifier)
			throws ReportException {
		
		return threadSpecifier == null ? 
                ProcessIdentifierRegex.MATCH_ANY :
				parseOrThrow(threadSpecifier, "Invalid value for thread specifier: "); //$NON-NLS-1$
	}

	/**
	 * With a specifier, asks the provider for matching entries in PROCESS_ONLY mode and turns a
	 * `PatternSyntaxException` into a `ReportException`. Without one, it returns every process
	 * entry in that mode.
	 */
	private static @NonNull List<@NonNull ProcessData>
	filterProcesses(@Nullable String processSpecifier, @NonNull IProcessDataProvider processProvider)
			throws ReportException {
		if (processSpecifier != null) {
			try {
				return processProvider.getSpecificProcessData(processSpecifier, IProcessDataProvider.ThreadMode.PROCESS_ONLY);
			} catch (PatternSyntaxException e) {
				throw new ReportException(String.format("Invalid value for process specifier: %s", e.getMessage())); //$NON-NLS-1$
			}
		}
		return processProvider.getProcessData(IProcessDataProvider.ThreadMode.PROCESS_ONLY);
	}

	/**
	 * Converts a pattern syntax error into a `ReportException` whose message is `errorMsgPrefix`
	 * followed by the parser's own message.
	 */
	private static @NonNull ProcessIdentifierRegex
	parseOrThrow(@NonNull String matchSpecifier, @NonNull String errorMsgPrefix) throws ReportException {
		try {
			return ProcessIdentifierRegex.parse(matchSpecifier);
		} catch (PatternSyntaxException e) {
			throw new ReportException( errorMsgPrefix + e.getMessage() );
		}
	}

	/**
	 * Writes the heading for a process-filtered timeline, listing each match as <name#pid> joined
	 * by ", ". If more than one process matched, it first prints a message through `print` and
	 * then carries on.
	 */
	private static void emitProcessData(String processSpecifier,
	                                    List<@NonNull ProcessData> processDataList,
	                                    IReportPrintStream print,
	                                    final PrintStream out)
	        throws IOException {
		
		if(processDataList.size() > 1) {
			// Report a message but don't stop the processing
			print.message(MessageFormat.format(
					CmdLineMessages.MORE_THAN_ONE_PROCESSES_FOUND, processSpecifier));
		}
		
        String matchedProcesses = processDataList.stream()
                                                 .map(processData -> {
                                                     // A pid of 0 or below is treated as unknown and left
                                                     // out, so a process "init" with pid 0 prints as
                                                     // <init> instead of <init#0>.
                                                     boolean validID = processData.getProcessID() > 0;
                                                     return String.format("<%s%s%s>", //$NON-NLS-1$
                                                                          processData.getProcessName(),
                                                                          validID ? '#' : "", //$NON-NLS-1$
                                                                          (validID ? processData.getProcessID() : "")); //$NON-NLS-1$
                                                 })
                                                 .collect(Collectors.joining(", ")); //$NON-NLS-1$
		emitTitle(out, MessageFormat.format(CmdLineMessages.TIME_TITLE_FILTERED_PROCESS, matchedProcesses.toString()));
	}

	/**
	 * Builds the heading for a thread-filtered timeline. Processes are ordered by pid and each
	 * process's threads by tid, and every thread the regex accepts is appended as
	 * <proc#pid.thread#tid> followed by a comma. For example, process "app" 100 with matching
	 * threads 101 and 102 gives "<app#100.main#101>,<app#100.worker#102>,".
	 */
	private static void emitThreadProcessData(final PrintStream out, List<@NonNull ProcessData> processData,
											  String threadSpecifier, Analysis analysis) throws ReportException {
        @NonNull
        ProcessIdentifierRegex threadIdentifierRegex = getThreadIdentifierRegex(threadSpecifier);
		IUniqueIds map = analysis.getUniqueIdMap();
		StringBuilder result = new StringBuilder();
		// Sorts the caller's list in place, so the process list held in the shared filter result
		// is left in pid order afterwards.
		Collections.sort(processData, (proc1, proc2) -> {
            int pid1 = proc1.getNameAndPid().second;
            int pid2 = proc2.getNameAndPid().second;
            return (pid1 < pid2) ? -1 : ((pid1 > pid2) ? 1 : 0);
        });
		processData.stream()
				.forEach(proc -> {
                             List<ThreadData> threadsForProcess = getThreadsForProcess(map,
											map.findProcess(proc.getUID()).orElse(null));
				             Collections.sort(threadsForProcess, (thrd1, thrd2) -> {
                                 int tid1 = thrd1.getNameAndTid().second;
                                 int tid2 = thrd2.getNameAndTid().second;
                                 return (tid1 < tid2) ? -1 : ((tid1 > tid2) ? 1 : 0);
                             });
						// The regex is applied again here because `getThreadsForProcess` returns
						// every thread of the process, not just the filtered ones.
						threadsForProcess.stream()
                                         .filter(thrd -> threadIdentifierRegex.match(thrd.getNameAndTid()))
                                         .forEach(thrd -> {
                                                      @NonNull Pair<@NonNull String, @NonNull Integer>
                                                              procNamePid = proc.getNameAndPid();
                                                              @NonNull
                                                      Pair<@NonNull String, @NonNull Integer> thrdNameTid
                                                           = thrd.getNameAndTid();
                                                              result.append(String.format("<%s#%d.%s#%d>,", //$NON-NLS-1$
                                                                                           procNamePid.first,
                                                                                           procNamePid.second,
                                                                                           thrdNameTid.first,
                                                                                           thrdNameTid.second));
                                                  });
                         });
		emitTitle(out, MessageFormat.format(CmdLineMessages.TIME_TITLE_FILTERED_THREAD, result.toString()));
	}

	/**
	 * Always throws. The message lists every process as "name#pid" lines, sorted
	 * case-insensitively, so the user can choose a specifier that matches.
	 */
	private static void generateProcessError(String processSpecifier, Analysis analysis)
	        throws ReportException {
		String wrongProcessError = String.format("Specifier '%s' did not match any process. Processes found are:%n", //$NON-NLS-1$
				processSpecifier);
		List<@NonNull String> allAvailableProc = new ArrayList<>();
		for (ProcessData process : analysis.getProcessDataProvider().getProcessData(IProcessDataProvider.ThreadMode.PROCESS_ONLY)) {
			Pair<@NonNull String, @NonNull Integer> processData = process.getNameAndPid();
			allAvailableProc.add(String.format("%s#%d%n", processData.first, processData.second)); //$NON-NLS-1$
		}
		Collections.sort(allAvailableProc, String.CASE_INSENSITIVE_ORDER);
		wrongProcessError += String.join("", allAvailableProc); //$NON-NLS-1$
		throw new ReportException(wrongProcessError);
	}

	/** Outputs the timeline */
	public static void dumpTimeline(Analysis analysis, ValueReporting valueReporting,
			@NonNull ZoomLevel zoomLevel, long start, long stop, TIntSet selectedProcessAndThreadIds,
			PrintStream out, Format format, IProgressMonitor monitor) {
		// Writes a header row, a dashed separator for SPACES, and then one row per bin from
		// `start` up to but excluding `stop`. Each row has the time first, then one value per
		// series, or one per channel for multi-channel charts under PER_CORE. Titles and values
		// are both produced by walking the charts and their series in the same order, and that
		// shared order keeps each value under its header.
		TimeUnit timeUnit = analysis.getTimeUnit();
		// The selection is converted to thread UIDs once, and every series block request reuses
		// it.
		TIntHashSet selected = analysis.convertToThreadUIDs(selectedProcessAndThreadIds);

	    // Get the chart data providers, the list should be sorted correctly
        List<@NonNull IChartDataProvider> timelines = analysis.getCharts().getCharts();

		// Progress is counted in bins, with the bin span cast to int as the total work.
		monitor.beginTask(CmdLineMessages.TIMELINE_PROGRESS_TITLE, (int)(stop-start));
		// Progress is reported at most once every 100 ms; bins done in between accumulate in
		// `work`.
		long nextUpdate = System.currentTimeMillis() + 100;

        ArrayList<String> titles = new ArrayList<>();
		TIntArrayList columnMaxes = new TIntArrayList();

		titles.add(MessageFormat.format(CmdLineMessages.TIME, timeUnit.getBaseSymbol()));
		// The time column's width is the widest text that a time up to the stop bin can format to.
		columnMaxes.add(formatTimeMaxWidth(stop, zoomLevel, timeUnit));

		// Determine the columns
		for (IChartDataProvider timeline : timelines) {
			IChartDataProvider.@NonNull IChartCoreInformationProvider coreInformationProvider = timeline.getCoreInformationProvider();
			@NonNull ProcessingElementReference[] channels = coreInformationProvider.getChannelDescriptors();
			@NonNull List<@NonNull ISeriesDataProvider> series = timeline.getSeries();
			String chartTitle = timeline.getTitle();

			// The SPACES width for every column of this chart is the formatted chart limit plus 3
			// characters, so a limit that formats to 5 characters gives width 8. The limit used is
			// the per-core one under PER_CORE and the aggregate one otherwise.
			String text = ScaledFormat.format(valueReporting == ValueReporting.PER_CORE ? timeline.getCoreLimit() : timeline.getAggregateLimit(), timeline.isPercentage(), -1, null);
			int limit = text.length() + 3;

			boolean hasMultipleVms = analysis.hasMultipleVms();
			for(int sc = 0; sc < series.size(); sc++) {
				String name = series.get(sc).getName();
				String fullName = null;
				// A series without a name gets a null title, and dumpTimeline leaves the cells of
				// null-titled columns empty in every row.
				if(name != null) {
					fullName = new StringBuilder(chartTitle).append(':').append(name).toString();
				}
				switch (valueReporting) {
					case PER_CORE: 
						@Nullable DeviceType deviceType = coreInformationProvider.getDeviceType();
						// Separate per-channel columns appear only when the chart has a device
						// type and more than one channel. Otherwise PER_CORE falls through to one
						// aggregate column; SeriesData uses the same test, so the data shape
						// matches these titles.
						if (deviceType != null && channels.length > 1) {
							// Individual column for each core
							for (ProcessingElementReference channel : channels) {
								if(name != null) {
									// With several VMs, a label carries the VM uid and name, such
									// as "2: guest", or just "2" when the name is empty.
									String vmName = hasMultipleVms ? NullChecking.neverNullOr(analysis.getVmName(channel.vmUID), "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
									String vmNameAndNumber = hasMultipleVms ? (vmName.isEmpty() ? Long.toString(channel.vmUID) : String.format("%d: %s", channel.vmUID, vmName)) : ""; //$NON-NLS-1$
									String number;
									// System-wide devices are labelled by VM only. CPUs use the
									// topology OS id when a topology exists, otherwise the device
									// number, which is also what other devices use.
									if (deviceType.isSystemWide()) {
										assert hasMultipleVms;
										number = vmNameAndNumber;
									} else if (deviceType.isCPU()) {
										@Nullable ProcessingElementTopology topology = coreInformationProvider.getTopology(channel);
										number = (hasMultipleVms ? vmNameAndNumber + ' ' : "") + (topology != null ? Integer.toString(topology.osID) : Integer.toString(channel.deviceNumber)); //$NON-NLS-1$
									} else {
										number = (hasMultipleVms ? vmNameAndNumber + ' ' : "") + Integer.toString(channel.deviceNumber); //$NON-NLS-1$
									}
									titles.add(MessageFormat.format(CmdLineMessages.PER, fullName, number));
								} else {
									// Unnamed series still reserve one column per channel, so
									// column indexes line up with the per-channel data read later.
									titles.add(null);
								}
								columnMaxes.add(limit);
							}
							break;
						}
					// Fall through
					case AGGREGATE:  
						titles.add(fullName);
						columnMaxes.add(limit);
						break;
					default:
						// Any other `ValueReporting` value is rejected as soon as the columns are
						// planned.
						throw new RuntimeException("Unknown ValueReporting variant: " + valueReporting);
				}
			}
		}

		int cols = titles.size();
		String[] text = titles.toArray(new String[cols]);

		/** the column widths for the spaces only format */
		int[] widths = null;
		// Widths are computed only for SPACES; for the other formats `widths` stays null. A column
		// is as wide as the larger of its title and its planned value width.
		if (format == Format.SPACES) {
			widths = new int[cols];
			for (int i=0; i< widths.length; i++) {
				// Columns with a null title keep width 0.
				if (text[i] != null) {
					widths[i] = Math.max(text[i].length(), columnMaxes.get(i));
				}
			}
		}

		// The writer wraps `out` but is never closed here; it is only flushed at the end, so the
		// caller keeps ownership of the stream.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
		TableExport.exportTextInColumns(writer, widths, format == Format.TABS, format == Format.COMMAS, text, SWT.CENTER);

		// Separator
		if (widths != null) {
			for (int i=0; i< widths.length; i++) {
				if (text[i] != null) {
					text[i] = TableExport.makeFiller(widths[i], '-');
				}
			}

			TableExport.exportTextInColumns(writer, widths, format == Format.TABS , format == Format.COMMAS, text, SWT.LEFT);
		}

		int work = 0;

		// When `start` is at or beyond the bin count for this zoom level, only the header is
		// written.
		if (start < analysis.getBinCount(zoomLevel)) {
	        // The number of samples in each series may be less than the zoom level, so only request data up to
	    	// this cap
			int pos = 0;
			List<SeriesData> seriesData = new ArrayList<>();
			for (long n=start; n <stop; n++) {
				int j = 0;
				// Time stamp is always the first column
				text[j++] = formatTimeForReport(n, zoomLevel, timeUnit);

				// Fetch the series data in blocks of TIMELINE_DEFAULT_FOR_MAX_ROWS bins
				if ((n - start) % TIMELINE_DEFAULT_FOR_MAX_ROWS == 0) {
					seriesData.clear();

					// The block end is capped by both `stop` and the densest-scale bin count. For
					// example, at n = 0 with stop 500 the end is 500, while with stop 5000 it is
					// 1023 unless the densest count is smaller.
					long end = Math.min(n + TIMELINE_DEFAULT_FOR_MAX_ROWS - 1, Math.min(analysis.getBinCountForDensestScale(), stop));
					for (IChartDataProvider timeline : timelines) {
						@NonNull List<@NonNull ISeriesDataProvider> series = timeline.getSeries();

						for(ISeriesDataProvider serie : series) {
							seriesData.add(new SeriesData(timeline, serie, n, end, selected, valueReporting));
						}
					}
					pos = 0;
				}

				// Values are read in the same chart and series order used to build the titles, so
				// `j` steps through the columns exactly as they were planned.
				for (SeriesData data : seriesData) {
					if (data.mCoreData != null) {
						// Individual column for each core
						for (int k = 0; k < data.mCoreCount; k++) {
							// Columns without a title stay empty
							if (text[j] != null) {
								text[j] = ScaledFormat.formatForReport(data.mCoreData[k][pos], data.isPercentage, -1, null);
							}
							j++;
						}
					} else {
						if (text[j] != null) {
							text[j] = ScaledFormat.formatForReport(data.mData[pos], data.isPercentage, -1, null);
						}
						j++;
					}
				}
				pos++;

				TableExport.exportTextInColumns(writer, widths, format == Format.TABS , format == Format.COMMAS, text, SWT.RIGHT);


				// Update the progress bar if necessary
				work++;
				long now = System.currentTimeMillis();
				if (now >= nextUpdate) {
					nextUpdate = now + 100;
					monitor.worked(work);
					work = 0;
					if (monitor.isCanceled()) {
						break;
					}
				}
			}
		}
		// Update the progress bar if necessary
		monitor.worked(work);
		// Flushing after the loop makes sure the buffered rows reach `out`, including when the
		// loop was cancelled.
		writer.flush();
		monitor.done();
	}

	/** Outputs the CAM */
	private static void dumpAllCAM(Analysis analysis, int start, int stop, IReportPrintStream print, Format format, IProgressMonitor monitor) throws IOException {
		// Writes one CAM table per provider, each to its own stream from `print`, while holding
		// the `analysis` object's monitor. With several VMs, the title adds the provider's VM uid
		// and name in brackets.
		synchronized(analysis) {
			for (ICAMDataProvider model : analysis.getCAMDataProviders()) {
				PrintStream out = print.forCAM(model);
				emitTitle(out, String.format("%s %s%s", CmdLineMessages.CAM_TITLE, model.getName(), analysis.hasMultipleVms() ? String.format(" [%d - %s]", model.getVmUID(), analysis.getVmName(model.getVmUID())) : ""));			 //$NON-NLS-1$
				dumpCAM(model, start, stop, out, format, monitor, analysis.getTimeUnit());
			}
		}
	}

	/** Outputs the Open CL */
	private static void dumpAllOpenCL(Analysis analysis, int start, int stop, @NonNull IReportPrintStream print, Format format, IProgressMonitor monitor) throws IOException {
		// Only providers that report `isOpenCL` are written, each under the OpenCL title on a
		// stream chosen by the provider's VM uid. Like the CAM walk, this runs while holding the
		// `analysis` monitor.
		synchronized(analysis) {
			for(ICAMDataProvider model : analysis.getCAMDataProviders()) {
				if (model.isOpenCL()) {
					@NonNull
					PrintStream out = print.forOpenCL(model.getVmUID());
					emitTitle(out, CmdLineMessages.OPENCL_TITLE);
					dumpOpenCL(model, start, stop, out, format, monitor, analysis.getTimeUnit());
				 }
			}
		}
	}

	/**
	 * Reads the id as unsigned 32-bit, so -1 prints as 4294967295.
	 */
	private static @NonNull String idToString(int id) {
		/** Treats the id as an unsigned integer */
		return Long.toString(id & 0xffffffffL);
	}

	/**
	 * Each column starts as wide as its title and is widened for its content. Ids take the digits
	 * of the largest event id, names the longest command string, and times the widest formatting
	 * of the last time. Dependency lists allow one id plus a comma per possible dependency. For
	 * example, a maximum id of 12345 and up to 3 dependencies give a width of 3 × 6 = 18. Columns
	 * not listed here keep their title width.
	 */
	private static int[] calculateInitialWidths(@NonNull List<@NonNull String> columns, ICAMDataProvider model, TimeUnit timeUnit) {
		int[] widths = new int[columns.size()];

		for(int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			int width = column.length();
			if (CmdLineMessages.CAM_ID.equals(column)) {
				width = Math.max(width, idToString(model.getMaxEventId()).length());
			} else if (CmdLineMessages.CAM_NAME.equals(column)) {
				width = Math.max(width, model.getMaxCommandStringLength());
			} else if (CmdLineMessages.CAM_START.equals(column) || CmdLineMessages.CAM_STOP.equals(column)) {
				width = Math.max(width, timeUnit.maxWidth(model.getLastTime(), 1000.0, TimeUnit.Style.NO_UNIT));
			} else if (CmdLineMessages.CAM_PRIMARY_DEPENDENCY.equals(column) || CmdLineMessages.CAM_DEPENDENCIES.equals(column)) {
				int idWidth = idToString(model.getMaxEventId()).length();
				width = Math.max(width, model.getMaxDependencies() * (idWidth+1));
			}
			widths[i] = width;
		}
		 return widths;
	}

	private static void dumpCAM(@NonNull ICAMDataProvider model, int start, int stop, PrintStream out, Format format, IProgressMonitor monitor, @NonNull TimeUnit timeUnit) {
		// The range is multiplied by 1000 while each job time is divided by 1000 and rounded. So
		// bin 2 is compared against a job whose raw start is 2,000,000, which scales to 2000.
		start *= 1000;
		stop *= 1000;

		@NonNull List<@NonNull String> columnOrder = new ArrayList<>(List.of(
				CmdLineMessages.CAM_ID,
				CmdLineMessages.CAM_TRACK_TITLE,
				CmdLineMessages.CAM_NAME,
				CmdLineMessages.CAM_START,
				CmdLineMessages.CAM_STOP,
				CmdLineMessages.CAM_PRIMARY_DEPENDENCY,
				CmdLineMessages.CAM_DEPENDENCIES
		));

		// The context column is only added for timeline-style providers, and the workload columns
		// only when such a provider has GPU workload jobs. `CAMRow.set` throws for any column not
		// in `columnOrder`, which is why the context cell is written only after checking that its
		// column exists.
		if (model.isMaliTimeline()) {
			columnOrder.add(CmdLineMessages.CAM_CONTEXT_ID);
			if (model.hasGPUWorkloadJobs()) {
				columnOrder.addAll(new ArrayList<>(List.of(
					CmdLineMessages.CAM_DEBUG_LABELS,
					CmdLineMessages.CAM_STAGE,
					CmdLineMessages.CAM_WORKLOAD_ID,
					CmdLineMessages.CAM_FRAME,
					CmdLineMessages.CAM_CMD_BUFFER,
					CmdLineMessages.CAM_COUNT,
					CmdLineMessages.CAM_TYPE,
					CmdLineMessages.CAM_X,
					CmdLineMessages.CAM_Y,
					CmdLineMessages.CAM_Z,
					CmdLineMessages.CAM_RENDERPASS_SUBPASS_COUNT,
					CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS,
					CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS_LOADED,
					CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS_STORED
				)));
			}
		}

		int[] widths = calculateInitialWidths(columnOrder, model, timeUnit);

		long nextUpdate = System.currentTimeMillis() + 100;
		List<ICAMJob> events = model.getAllJobsAsList();

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));

		// The header is centred and gets padded widths only in SPACES format.
		TableExport.exportTextInColumns(writer, format == Format.SPACES ? widths : null,
				format == Format.TABS, format == Format.COMMAS, columnOrder.toArray(new String[0]),
				SWT.CENTER);

		if (format == Format.SPACES) {
			String[] divider = new String[columnOrder.size()];
			for (int i = 0; i < columnOrder.size(); i++) {
				divider[i] = TableExport.makeFiller(widths[i], '-');
			}
			TableExport.exportTextInColumns(writer, widths, format == Format.TABS, format == Format.COMMAS, divider,
					SWT.LEFT);
		}

		int work = 0;
		for (ICAMJob item : events) {
			// Times are rounded to whole thousands of raw units and multiplied back for printing.
			// For example, 1,234,567 becomes 1235 and prints as the time of 1,235,000.
			long startTime = Math.round((double) item.getStartTime() / 1000.0);
			long stopTime = Math.round((double) item.getStopTime() / 1000.0);

			// A job is kept when its start or its stop falls inside the inclusive range. A job
			// that begins before the range and ends after it matches neither test.
			if ((startTime >= start && startTime <= stop) || (stopTime >= start && stopTime <= stop)) {
				// Every cell starts as an empty string, so any column this job does not fill is
				// printed empty.
				CAMRow row = new CAMRow(columnOrder);
				row.set(CmdLineMessages.CAM_ID, idToString(item.getId()));
				row.set(CmdLineMessages.CAM_NAME, item.getName());
				row.set(CmdLineMessages.CAM_START, timeUnit.formatInBase(startTime * 1000L,
						1000.0, TimeUnit.Style.NO_UNIT, true));
				row.set(CmdLineMessages.CAM_STOP, timeUnit.formatInBase(stopTime * 1000L,
						1000.0, TimeUnit.Style.NO_UNIT, true));

				ICAMJob primaryDependency = item.getPrimaryDependency();
				// An id of -1 is treated the same as no primary dependency and leaves the cell
				// empty.
				if (primaryDependency != null && primaryDependency.getId() != -1) {
					row.set(CmdLineMessages.CAM_PRIMARY_DEPENDENCY, idToString(primaryDependency.getId()));
				} else {
					row.set(CmdLineMessages.CAM_PRIMARY_DEPENDENCY, "");
				}

				List<ICAMJob> dependencies = item.getDependencies();
				// Dependency ids are joined with commas in list order, for example "4,7,9".
				if (dependencies.size() > 0 ) {
					StringBuilder depStr = new StringBuilder(idToString(dependencies.get(0).getId()));
					for (int i = 1; i < dependencies.size(); i++) {
						depStr.append(",");
						depStr.append(idToString(dependencies.get(i).getId()));
					}
					row.set(CmdLineMessages.CAM_DEPENDENCIES, depStr.toString());
				} else {
					row.set(CmdLineMessages.CAM_DEPENDENCIES, "");
				}

				ICAMTrack track = item.getTrack();
				row.set(CmdLineMessages.CAM_TRACK_TITLE, track.getTitle());

				if (model.isMaliTimeline() && columnOrder.contains(CmdLineMessages.CAM_CONTEXT_ID)) {
					ICAMTrack parentTrack = track.getParent();
					// Only parents whose title starts with the context prefix supply a value;
					// otherwise the context cell is set empty.
					if (parentTrack != null && parentTrack.getTitle().startsWith(CONTEXT_PREFIX)) {
						String context = parentTrack.getTitle().substring(CONTEXT_PREFIX.length() - 2);
						row.set(CmdLineMessages.CAM_CONTEXT_ID, context);
					} else {
						row.set(CmdLineMessages.CAM_CONTEXT_ID, "");
					}
				}

				@Nullable
				IGPUWorkloadJob gpuWorkloadJob = item.accept(new GPUWorkloadJobResolver());
				if (gpuWorkloadJob != null) {
					TimelineWorkload gpuWorkload = gpuWorkloadJob.getTimelineWorkload();

					// For workload jobs, the workload's own name replaces the job name set above.
					row.set(CmdLineMessages.CAM_NAME, gpuWorkload.getName());
					row.set(CmdLineMessages.CAM_WORKLOAD_ID, Long.toString(gpuWorkload.getId()));
					row.set(CmdLineMessages.CAM_DEBUG_LABELS, String.join(",", gpuWorkload.getDebugLabels()));

					StageType stageTypeAsEnum = gpuWorkloadJob.getPerfettoWorkload().getStageTypeAsEnum();
					if (stageTypeAsEnum != null) {
						row.set(CmdLineMessages.CAM_STAGE, stageTypeAsEnum.stageName());
					}
					row.set(CmdLineMessages.CAM_FRAME, Long.toString(gpuWorkload.getFrame()));
					Long commandBuffer = gpuWorkloadJob.getPerfettoWorkload().commandBufferHandle();
					if (commandBuffer != null) {
						// The command buffer handle is printed as lower-case hex with a 0x prefix,
						// such as 0x7f3a.
						row.set(CmdLineMessages.CAM_CMD_BUFFER, String.format("0x%x", commandBuffer)); //$NON-NLS-1$
					}

					CSVVisitor visitor = new CSVVisitor(row);
					// The visitor fills in the type-specific columns, such as dimensions, counts
					// and attachments, according to the workload's label type.
					gpuWorkload.accept(visitor);

				}

				TableExport.exportTextInColumns(writer,
						format == Format.SPACES ? widths : null,
						format == Format.TABS, format == Format.COMMAS,
						row.toArray(), SWT.RIGHT);
			} else {
				// Jobs outside the range are not counted as progress.
				continue;
			}

			// Update the progress bar if necessary
			work++;
			long now = System.currentTimeMillis();
			if (now >= nextUpdate) {
				nextUpdate = now + 100;
				monitor.worked(work);
				work = 0;
				if(monitor.isCanceled()) {
					break;
				}
			}
		}

		// Update the progress bar if necessary
		monitor.worked(work);
		writer.flush();
		monitor.done();
	}


	// Open CL
	private static void dumpOpenCL(@NonNull ICAMDataProvider model, int start, int stop, PrintStream out, Format format, IProgressMonitor monitor, @NonNull TimeUnit timeUnit) {
		// Writes one row per OpenCL command, where a command is a chain of jobs joined by primary
		// dependency and dependent links. Each job is mapped to the root of its chain; after a row
		// is written the whole chain is marked complete, so later jobs from the same chain are
		// skipped. The range is scaled by 1000 as in `dumpCAM`.
		start *= 1000;
		stop *= 1000;

		// Determine the number of columns
		String[] text = new String[10];
		/** the column widths for the spaces only format */
		int[] widths = new int[text.length];

		long nextUpdate = System.currentTimeMillis() + 100;
		List<ICAMJob> events = model.getAllJobsAsList();
		TIntHashSet completedEventIds = new TIntHashSet();

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
		text[0] = CmdLineMessages.OPENCL_ID;
		text[1] = CmdLineMessages.OPENCL_COMMAND;
		text[2] = CmdLineMessages.OPENCL_INITIATED_TIME;
		text[3] = CmdLineMessages.OPENCL_TIME_TO_START;
		text[4] = CmdLineMessages.OPENCL_DURATION;
		text[5] = CmdLineMessages.OPENCL_THREAD;
		text[6] = CmdLineMessages.OPENCL_CONTEXT;
		text[7] = CmdLineMessages.OPENCL_DEVICE;
		text[8] = CmdLineMessages.OPENCL_QUEUE;
		text[9] = CmdLineMessages.OPENCL_DEPENDENCIES;

		widths[0] = idToString(model.getMaxEventId()).length();
		widths[1] = model.getMaxCommandStringLength();
		widths[2] = timeUnit.maxWidth(model.getLastTime(), 1000.0, TimeUnit.Style.NO_UNIT);
		widths[3] = widths[2];
		widths[4] = widths[3];
		// Thread, context and queue start at 10 characters. The device column starts at its title
		// length and is widened below to the longest ordinary OpenCL track title.
		widths[5] = 10; // thread
		widths[6] = 10; // context
		widths[7] = CmdLineMessages.OPENCL_DEVICE.length();
		widths[8] = 10; // queue
		// Room for every possible dependency id plus a separating comma each, based on the id
		// column's content width.
		widths[9] = model.getMaxDependencies() * (widths[0] + 1);

		// Apply the titles to the width
		for (int i=0; i<text.length; i++) {
			// Every column is widened to at least its title length.
			widths[i] = Math.max(widths[i], text[i].length());
		}

		// get the maximum device name
		int maxDeviceTitleLength = widths[7];
		for(ICAMTrack track : model.getTracksNonHierarchical()) {
			if (MaliOpenCLCAMGenerator.isNotSpeciallyNamedOpenCLTrack(track.getTitle())) {
				maxDeviceTitleLength = Math.max(maxDeviceTitleLength, track.getTitle().length());
			}
		}
		widths[7] = maxDeviceTitleLength;

		// Table heading
		TableExport.exportTextInColumns(writer, format == Format.SPACES ? widths : null,
				format == Format.TABS, format == Format.COMMAS, text, SWT.CENTER);

		if (format == Format.SPACES) {
			for (int i=0; i<text.length; i++) {
				text[i] = TableExport.makeFiller(widths[i], '-');
			}
			TableExport.exportTextInColumns(writer, format == Format.SPACES ? widths : null,
					format == Format.TABS, format == Format.COMMAS, text,
					SWT.LEFT);
		}


		int work = 0;
		for (ICAMJob eventItem : events) {
			// Every job is reported through the root of its primary-dependency chain, so all jobs
			// of one chain produce the same row.
			ICAMJob item = getOpenCLRootItem(eventItem);
			long startTime = Math.round(item.getStartTime() / 1000.0);
			long stopTime  = Math.round(item.getStopTime()  / 1000.0);
			// Already-printed chains are skipped here; the range test is the same start-or-stop
			// test used in `dumpCAM`.
			if (!completedEventIds.contains(item.getId()) &&
					((startTime >= start && startTime <= stop) || (stopTime >= start && stopTime <= stop))) {

				// Name
				String commandName = item.getName();

				text[0] = idToString(item.getId());
				text[1] = commandName;
				text[2] = timeUnit.formatInBase(startTime * 1000L, 1000.0, TimeUnit.Style.NO_UNIT, true);
				// Time to start is the gap from the root's start to its primary dependent's start,
				// and duration is taken from the last job of the dependent chain. Both are scaled
				// back by 1000 for formatting.
				text[3] = timeUnit.formatInBase(getOpenCLCommandTimeToStart(item) * 1000L, 1000.0, TimeUnit.Style.NO_UNIT, true);
				text[4] = timeUnit.formatInBase(getOpenCLCommandDuration(item) * 1000L, 1000.0, TimeUnit.Style.NO_UNIT, true);

				// All four track-derived cells default to empty, because any of the track lookups
				// below may find nothing.
				text[5] = text[6] = text[7] = text[8] = "";
				// The thread name is taken from the first track found walking from the root along
				// primary dependencies whose title starts with "Thread ", with that prefix cut
				// off.
				ICAMTrack threadTrack = getOpenCLTrackForItem(getOpenCLRootItem(item), "Thread "); //$NON-NLS-1$
				if (threadTrack != null) {
					text[5] = getOpenCLTrackNameWithoutPrefix(threadTrack.getTitle(), "Thread "); //$NON-NLS-1$
				} else {
					threadTrack = item.getTrack();
				}

				// The queue track's parent is used as the device and the device's parent as the
				// context, which relies on queue tracks being nested under device tracks that are
				// nested under context tracks.
				ICAMTrack contextDependentTrack = getOpenCLTrackForItem(getOpenCLRootItem(item), "Queue "); //$NON-NLS-1$
				ICAMTrack deviceTrack = null;
				if (contextDependentTrack != null) {
					deviceTrack = contextDependentTrack.getParent();
				}
				if (deviceTrack != null) {
					ICAMTrack contextTrack = deviceTrack.getParent();
					if (contextTrack != null) {
						text[6] = getOpenCLTrackNameWithoutPrefix(contextTrack.getTitle(), "OpenCL Context: "); //$NON-NLS-1$
					}
				}
				if (deviceTrack != null) {
					text[7] = deviceTrack.getTitle();
				}

				ICAMTrack queueTrack = getOpenCLTrackForItem(getOpenCLRootItem(item), "Queue "); //$NON-NLS-1$
				if (queueTrack != null) {
					text[8] = getOpenCLTrackNameWithoutPrefix(queueTrack.getTitle(), "Queue "); //$NON-NLS-1$
				}

				// Dependencies are gathered from every job along the dependent chain, each reduced
				// to its own root id, so the cell names whole commands rather than their
				// individual jobs.
				int[] dependencies = getOpenCLDependencyIdsForEventItem(item);

				if(dependencies.length != 0) {
					StringBuilder depStr = new StringBuilder(idToString(dependencies[0]));
					for (int i = 1, dependenciesLength = dependencies.length; i < dependenciesLength; i++) {
						depStr.append(",");
						depStr.append(idToString(dependencies[i]));
					}
					text[9] = depStr.toString();
				} else {
					text[9] = "";
				}

				TableExport.exportTextInColumns(writer, format == Format.SPACES ? widths : null, format == Format.TABS, format == Format.COMMAS, text, SWT.RIGHT);

				// Update the progress bar if necessary
				work++;
				long now = System.currentTimeMillis();
				if (now >= nextUpdate) {
					nextUpdate = now + 100;
					monitor.worked(work);
					work = 0;
					if(monitor.isCanceled()) {
						break;
					}
				}

				// Marks the root and every job reachable through primary dependents, so the loop
				// will not print this chain again when it reaches them.
				markOpenCLEventAndItsPrimaryLinksAsCompleted(item, completedEventIds);
			}
		}

		// Update the progress bar if necessary
		monitor.worked(work);
		writer.flush();
		monitor.done();
	}

	private static void emitTitle(PrintStream out, String title) {
		// The blank lines before and after separate each section when several sections share one
		// stream.
		out.println();
		out.println(title);
		out.println();
	}

	/**
	 * Follows primary dependents from `item` to the end of the chain, overwriting start and end at
	 * each step, so the result is the rounded duration of the last job reached. For a single job
	 * running from 2,000,400 to 5,000,600 raw units, the result is 5001 − 2000 = 3001. The seen
	 * set ends the walk if the links form a loop.
	 */
	private static long getOpenCLCommandDuration(ICAMJob item) {
		long startTime = Math.round(item.getStartTime() / 1000.0);
		long endTime = startTime;
		Stack<ICAMJob> stack = new Stack<>();
		TIntHashSet seen = new TIntHashSet();
		stack.push(item);
		while (stack.size() > 0) {
			ICAMJob currentItem = stack.pop();
			startTime = currentItem.getStartTime();
			endTime = currentItem.getStopTime();
			ICAMJob event = currentItem.getPrimaryDependent();
			if (event != null && seen.add(event.getId())) {
				stack.push(event);
			}
		}
		startTime = Math.round(startTime / 1000.0);
		endTime = Math.round(endTime / 1000.0);
		return endTime - startTime;
	}

	/**
	 * Returns the gap between the item's start and its primary dependent's start, both rounded to
	 * thousands, or 0 when there is no dependent. For example, starts of 1,000,000 and 1,250,000
	 * give 250.
	 */
	private static long getOpenCLCommandTimeToStart(ICAMJob item) {
		ICAMJob dependent = item.getPrimaryDependent();
		if (dependent != null) {
			long startTime = Math.round(item.getStartTime() / 1000.0);
			long dependentStartTime = Math.round(dependent.getStartTime() / 1000.0);
			return dependentStartTime - startTime;
		}
		return 0;
	}

	/**
	 * Walks the primary-dependent chain and, for each job, adds the root id of each of its
	 * dependencies. Because the ids go into a set, a root reached through several jobs appears
	 * only once.
	 */
	private static int[] getOpenCLDependencyIdsForEventItem(ICAMJob item) {
		TIntHashSet ids = new TIntHashSet();
		Stack<ICAMJob> stack = new Stack<>();
		TIntHashSet seen = new TIntHashSet();
		stack.push(item);
		while (stack.size() > 0) {
			ICAMJob currentItem = stack.pop();
			int dependentCount = currentItem.getDependencies().size();
			for (int i = 0; i < dependentCount; i++) {
				ICAMJob dependencyItem = currentItem.getDependencies().get(i);
				ids.add(getOpenCLRootItem(dependencyItem).getId());
			}
			ICAMJob event = currentItem.getPrimaryDependent();
			if (event != null && seen.add(event.getId())) {
				stack.push(event);
			}
		}
		return ids.toArray();
	}

	/**
	 * Climbs primary dependencies until it reaches a job with none and returns that job. If an id
	 * repeats, the job at which the repeat was seen is returned instead. The stack never holds
	 * more than one job, so this is a plain linear walk.
	 */
	private static ICAMJob getOpenCLRootItem(ICAMJob item) {
		Stack<ICAMJob> stack = new Stack<>();
		TIntHashSet seen = new TIntHashSet();
		stack.push(item);
		while (stack.size() > 0) {
			ICAMJob currentItem = stack.pop();
			ICAMJob event = currentItem.getPrimaryDependency();
			if (event == null || !seen.add(event.getId())) {
				return currentItem;
			}
			stack.push(event);
		}
		return item;
	}

	/**
	 * Walks from `item` along primary dependencies and returns the first track whose title begins
	 * with `trackName`, or null if the chain ends without one.
	 */
	private static ICAMTrack getOpenCLTrackForItem(ICAMJob item, String trackName) {
		Stack<ICAMJob> stack = new Stack<>();
		TIntHashSet seen = new TIntHashSet();
		stack.push(item);
		while (stack.size() > 0) {
			ICAMJob currentItem = stack.pop();
			ICAMTrack track = currentItem.getTrack();
			String trackLabel = track.getTitle();
			// The length check keeps the substring call in range for titles shorter than the
			// prefix.
			if (trackLabel.length() >= trackName.length()) {
				if (trackLabel.substring(0, trackName.length()).equals(trackName)) {
					return track;
				}
			}
			ICAMJob event = currentItem.getPrimaryDependency();
			if (event != null && seen.add(event.getId())) {
				stack.push(event);
			}
		}
		return null;
	}

	/**
	 * Strips the prefix by length only, without checking that the text matches: "Queue 3" with
	 * "Queue " gives "3". A title shorter than the prefix yields a single space.
	 */
	private static String getOpenCLTrackNameWithoutPrefix(String trackName, String prefix) {
		if (trackName.length() >= prefix.length()) {
			return trackName.substring(prefix.length());
		} else {
			return " ";
		}
	}

	/**
	 * Marks `item` and every job reachable through primary dependents as complete; the seen set
	 * stops a looping chain from being walked forever.
	 */
	private static void markOpenCLEventAndItsPrimaryLinksAsCompleted(ICAMJob item, TIntHashSet completedEventIds) {
		Stack<ICAMJob> stack = new Stack<>();
		TIntHashSet seen = new TIntHashSet();
		stack.push(item);
		while (stack.size() > 0) {
			ICAMJob currentItem = stack.pop();
			completedEventIds.add(currentItem.getId());
			ICAMJob event = currentItem.getPrimaryDependent();
			if (event != null && seen.add(event.getId())) {
				stack.push(event);
			}
		}
	}

	/** Format time in a nice format */
	static @NonNull String formatTime(long bin, @NonNull ZoomLevel zoomLevel, @NonNull TimeUnit timeUnit) {
		// Used by `BookmarkRow`; the timeline's time column uses `formatTimeForReport` instead.
		return timeUnit.formatBin(bin, zoomLevel, TimeUnit.Style.NO_UNIT, true);
	}

	/** Format time without localisation */
	static @NonNull String formatTimeForReport(long bin, @NonNull ZoomLevel zoomLevel, @NonNull TimeUnit timeUnit) {
		return timeUnit.formatTimeNonLocalised(bin, zoomLevel);
	}

	/** the maximum length for formatTime */
	static int formatTimeMaxWidth(long bin, @NonNull ZoomLevel zoomLevel, @NonNull TimeUnit timeUnit) {
		// Sizes the timeline's time column from the stop bin.
		return timeUnit.formatBinMaxWidth(bin, zoomLevel, TimeUnit.Style.NO_UNIT);
	}

	/**
	 * @return the output format.
	 */
	public @Nullable Format getFormat() {
		return mFormat;
	}

	/**
	 * Set callpath sources to report.
	 *
	 * @param callpathSources the names of the call path sources
	 */
	public void setCallpathSources(@NonNull Set<@NonNull String> callpathSources) {
		this.mCallPathSources = callpathSources;
	}
	
	/**
	 * Sets the disassembly sources and image names
	 * @param sourceNamesEtc the disassembly sources and image names
	 */
	public void setDisasmSourcesAndImageNames(@NonNull Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set<@NonNull String>>> sourceNamesEtc) {
		this.disasmSourcesAndImageNames = sourceNamesEtc;
	}

	/** Sets whether to report on all the data. */
	public void setDumpAll() {
		// Turns on every section except per-thread output, which stays controlled by
		// `setDumpIndividualThreads`. `start` calls this when none of its checked section flags is
		// set.
		mDumpBookmark =
			mDumpCallPath =
			mDumpCAM =
			mDumpFunctions =
			mDumpHeatmap =
			mDumpLog =
			mDumpOpenCL =
			mDumpTimeline =
			mDumpWarnings = true;
	}
	
	/**
	 * @param dumpBookmarks whether to report on bookmark data.
	 */
	public void setDumpBookmarks(boolean dumpBookmarks) {
		this.mDumpBookmark = dumpBookmarks;
	}
	

	/**
	 * @param dumpCallPath whether to report on Call Path data.
	 */
	public void setDumpCallPath(boolean dumpCallPath) {
		this.mDumpCallPath = dumpCallPath;
	}
	
	/**
	 * @param dumpCAM whether to report on CAM data.
	 */
	public void setDumpCAM(boolean dumpCAM) {
		this.mDumpCAM = dumpCAM;
	}

	/**
	 * @param dumpFunctions whether to report on Function data.
	 */
	public void setDumpFunctions(boolean dumpFunctions) {
		this.mDumpFunctions = dumpFunctions;
	}
	
	/**
	 * @param dumpHeatMap whether to report on heat map data.
	 */
	public void setDumpHeatmap(boolean dumpHeatMap) {
		this.mDumpHeatmap = dumpHeatMap;
	}

	public void setDumpIndividualThreads(boolean dumpIndividualThreads) {
		// When true, the timeline and call path sections also write one table per thread, each to
		// a stream from `print` keyed by that thread's tid.
		this.mDumpIndividualThreads = dumpIndividualThreads;
	}
	
	/**
	 * @param dumpLog whether to report on Log data.
	 */
	public void setDumpLog(boolean dumpLog) {
		this.mDumpLog = dumpLog;
	}
	
	/**
	 * @param dumpOpenCL whether to report on OpenCL data.
	 */
	public void setDumpOpenCL(boolean dumpOpenCL) {
		this.mDumpOpenCL = dumpOpenCL;
	}
	
	/**
	 * @param dumpTimeline whether to report on timeline data.
	 */
	public void setDumpTimeline(boolean dumpTimeline) {
		this.mDumpTimeline = dumpTimeline;
	}
	
	/**
	 * @param dumpWarnings whether to report on warning data.
	 */
	public void setDumpWarnings(boolean dumpWarnings) {
		this.mDumpWarnings = dumpWarnings;
	}

	// Options
	/**
	 * @param format the output format to use.
	 */
	public void setFormat(@NonNull Format format) {
		mFormat = format;
	}

	/**
	 * Sets whether to report the function data from the given sources
	 * @param sourceNames the names of the data sources whose function data
	 *         should be reported.
	 */
	public void setFunctionSources(@NonNull Set<@NonNull String> sourceNames) {
		this.mFunctionSources = sourceNames;
	}
	
	/**
	 * Sets whether to report the heat map data from the given sources
	 * @param sourceNames the names of the data sources whose heat map data
	 *         should be reported.
	 */
	public void setHeatmapSources(@NonNull Set<@NonNull String> sourceNames) {
		this.mHeatmapSourceNames = sourceNames;
	}

	/**
	 * Sets the process specifier to apply for filtering of sections of the report.
	 *
	 * @param processSpecifier the process specifier to apply.
	 */
	public void setProcessSpecifier(String processSpecifier) {
		// Null leaves the report unfiltered. The text is only handed to the process data provider
		// as a pattern when `start` runs, so a bad pattern is reported then rather than here.
		this.mSpecificProcessRegex = processSpecifier;
	}

	
	/**
	 * Sets the thread specifier to apply for filtering of sections of the report.
	 *
	 * @param threadSpecifier the thread specifier to apply.
	 */
	public void setThreadSpecifier(String threadSpecifier) {
		this.mThreadSpecifier = threadSpecifier;
	}
	
	/**
	 * Analyses and reports each capture in turn, returning false if any capture was invalid or
	 * failed analysis. It returns false immediately when a shutdown request ends analysis early,
	 * and it throws on a missing or unreadable capture, a bad range or specifier, or any report
	 * failure. All options must already be set through the setters.
	 */
	@SuppressWarnings("resource")
	public boolean start(List<String> files, Analysis.DefaultTemplateMode defaultTemplateMode, @Nullable List<@NonNull String> templatePaths, ValueReporting valueReporting, @NonNull ZoomLevel zoomLevel, double startSeconds, double stopSeconds, String bookmarkStart, String bookmarkStop, @NonNull IReportPrintStream print, boolean dumpHeatMapPerCore) throws Exception {

		boolean success = true;

		// A progress observer whose callbacks all do nothing, since the command line shows no
		// progress display during analysis.
		IProgressObserver debugProgressObserver = new IProgressObserver() {
			public void addToInProgress(@NonNull ICapture placeholder) {
			}
			public void removeFromInProgress(@NonNull ICapture placeholder) {
			}
			public void resume() {
			}
			public void pause() {
			}
		};

		if (files.isEmpty()) {
			throw new Exception(CmdLineMessages.CAPTURE_MUST_BE_SPECIFIED);
		}

		// If no report types specified, assume that we should do all types
		if (!mDumpFunctions && !mDumpCallPath && !mDumpLog && !mDumpTimeline && !mDumpCAM && !mDumpOpenCL && !mDumpBookmark && !mDumpHeatmap) {
			setDumpAll();
		}

		// The cancellation predicate is passed to each `Analysis` and closed once every capture
		// has been handled.
		try (CancellationPredicate cancellationPredicate = new CancellationPredicate()) {
			// Setup shutdown hook to interrupt if any kill signals
			final Thread current = Thread.currentThread();
			// On a kill signal the hook cancels the predicate. If analysis is running, it also
			// sets the early-stop flag, interrupts the reporting thread, and polls every 200 ms
			// until `mAnalyzing` clears, which holds up JVM shutdown until the analysis finishes.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					cancellationPredicate.cancel();
					if(mAnalyzing) {
						mAnalyzingEarlyStop = true;
						System.err.println(CmdLineMessages.STOPPING);
						// Interrupt the thread
						current.interrupt();
						while(mAnalyzing) {
							// Spin until the thread finishes
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			});

			boolean firstFile = true;
			for (String fileName : files) {
				File file = new File(fileName);

				// Each capture must be a readable directory, or the whole run stops with an
				// exception.
				if (!file.canRead() || !file.isDirectory()) {
					throw new Exception(MessageFormat.format(CmdLineMessages.BAD_FILE_ERROR, FilePath.getFullPath(file)));
				}

				ICapture capture = ICapture.createCapture(file);
				// An invalid capture is reported on stderr and skipped, and the final result
				// becomes false.
				if (!capture.isValid()) {
					success = false;
					System.err.println(MessageFormat.format(CmdLineMessages.ANALYSIS_ERROR, capture.getInvalidReason()));
					continue;
				}

				System.err.println(MessageFormat.format(CmdLineMessages.PROCESSING, file));
				try {
					IAnalysisInputSettings settings = capture.getAnalysisSettings();
					ResolutionMode resolutionMode;
					// The zoom level chooses the analysis resolution: the first summary level
					// gives SUMMARY, any low-res level NORMAL, any high-res level HIGH, and
					// anything else ULTRAHIGH.
					if (zoomLevel.equals(Scales.SUMMARY_RES_ZOOM_LEVELS[0])) {
						resolutionMode = ResolutionMode.SUMMARY;
					} else if (ArrayUtils.indexOf(Scales.LO_RES_ZOOM_LEVELS, zoomLevel) >= 0) {
						resolutionMode = ResolutionMode.NORMAL;
					} else if (ArrayUtils.indexOf(Scales.HI_RES_ZOOM_LEVELS, zoomLevel) >= 0) {
						resolutionMode = ResolutionMode.HIGH;
					} else {
						resolutionMode = ResolutionMode.ULTRAHIGH;
					}
					settings.setResolutionMode(resolutionMode);
					// display any error on the console
					CmdLine.ErrorHandler errorHandler = new CmdLine.ErrorHandler();
					capture.analyze(settings, new SessionProcessor(), capture, debugProgressObserver, errorHandler, true);
					// A capture whose analysis reported errors is skipped, but later captures are
					// still processed.
					if (errorHandler.seenError)
					{
						success = false;
						continue;
					} else if (mAnalyzingEarlyStop) {
						// Don't create an Analysis object, just delete the analysis directory
						StreamlineFileUtils.deleteAsynchronously(new File(capture.getAnalysisPath()));
						return false;
					}
				} catch (Exception e) {
					success = false;
					System.err.println(MessageFormat.format(CmdLineMessages.ANALYSIS_ERROR, e.getMessage()));
					continue;
				}

				// Capture headers are only written when several captures are given, and
				// `firstFile` lets `print` treat the first header differently.
				if(files.size() > 1) {
					print.captureHeader(firstFile, file);
					firstFile = false;
				}

				// Each `Analysis` is closed when its capture's report finishes or fails.
				try (Analysis analysis = new Analysis(file, cancellationPredicate)) {
					switch (defaultTemplateMode) {
					// FORCE_PROVIDED is first downgraded to USE_PROVIDED_OR_PREFER_BASIC for the
					// initial chart build; the provided templates are applied below and
					// FORCE_PROVIDED is set after that.
					case FORCE_PROVIDED:
						assert (templatePaths!=null && !templatePaths.isEmpty());
						analysis.setDefaultTemplateMode(Analysis.DefaultTemplateMode.USE_PROVIDED_OR_PREFER_BASIC);
						analysis.rebuildChartsModel();
						break;
					case USE_DEFAULT_BASIC:
					case USE_DEFAULT_WITH_METRICS:
					case USE_PROVIDED_OR_PREFER_BASIC:
					case USE_PROVIDED_OR_PREFER_METRICS:
						analysis.setDefaultTemplateMode(defaultTemplateMode);
						analysis.rebuildChartsModel();
						break;
					default:
						throw new AssertionError(defaultTemplateMode);
					}
					if (templatePaths != null && !templatePaths.isEmpty()) {
						TimelineConfig config = new TimelineConfig();
						for (String templatePath : templatePaths) {
							TemplateFile template = null;
							// The template is first looked up by name among the analysis's own
							// templates, with the last match winning. A missing template, or one
							// with no charts, is instead loaded from the path resolved from the
							// name.
							for (TemplateFile currentTemplateFile : analysis.getTemplates()) {
								if (currentTemplateFile.getName().equals(templatePath)) {
									template = currentTemplateFile;
								}
							}
							try {
								if (template == null || template.getCharts().isEmpty()) {
									TemplatePath path = TemplatePath.resolveTemplatePath(templatePath);
									template = new TemplateFile(path, analysis.getSourceToClusterIdMap());
								}
							} catch (Exception e) {
								throw new ReportException(MessageFormat.format(CmdLineMessages.UNABLE_TO_LOAD_TEMPLATE, templatePath), e);
							}
							// Only chart and series configs that pass the template's cluster
							// filter are collected, and the configs of all templates are merged
							// into one timeline config.
							IntPredicate clusterFilter = TemplateUtils.makeClusterFilterPredicate(template, analysis.getClustersInfo());
							List<ChartAndSeriesConfig> chartAndSeriesConfigsToBeApplied = TemplateUtils.getChartAndSeriesConfigsToBeApplied(template, false, analysis.getAllBinData(), clusterFilter);
							config.addChartAndSeriesConfigs(chartAndSeriesConfigsToBeApplied);
						}
						analysis.setTimelineConfiguration(config);
						analysis.setDefaultTemplateMode(Analysis.DefaultTemplateMode.FORCE_PROVIDED);
						analysis.rebuildChartsModel();
					}
					int count = analysis.getBinCount(zoomLevel);
					TimeUnit timeUnit = analysis.getTimeUnit();
					// Seconds are scaled by the time unit's count per base and then converted from
					// nanoseconds to a bin. For example, with 1,000,000,000 per base, 1.5 becomes
					// 1,500,000,000 before conversion.
					int start = (int)zoomLevel.convertNanosecondsToBin( Math.round( startSeconds * timeUnit.getNumberPerBase() ) );
					boolean validRange = true;
					// A negative start together with a start bookmark is replaced by that
					// bookmark's bin. If no bookmark has that title, the range is marked invalid,
					// which skips the timeline, CAM, OpenCL, log and heat map sections.
					if (start < 0 && bookmarkStart != null) {
						validRange = false;
						for(Bookmark bookmark : analysis.getBookmarks()) {
							if (bookmarkStart.equals(bookmark.getTitle())) {
								start = (int)zoomLevel.convertNanosecondsToBin(bookmark.getTimestamp());
								validRange = true;
								break;
							}
						}
						if (!validRange) {
							print.message(MessageFormat.format(CmdLineMessages.NO_STARTING_BOOKMARK_FOUND, bookmarkStart));
						}
					}
					int stop = (int)zoomLevel.convertNanosecondsToBin( Math.round( stopSeconds * timeUnit.getNumberPerBase() ) );
					// A stop bookmark that is not found leaves `stop` negative, and it is then
					// clamped to the full length without marking the range invalid.
					if (stop < 0 && bookmarkStop != null) {
						for(Bookmark bookmark : analysis.getBookmarks()) {
							if (bookmarkStop.equals(bookmark.getTitle())) {
								stop = (int)zoomLevel.convertNanosecondsToBin(bookmark.getTimestamp());
								break;
							}
						}
					}
					analysis.getScales().setZoomLevel(zoomLevel);
					// `setZoomLevel` may not apply the requested level; if the current level
					// differs afterwards, an invalid scale is reported and the time-based sections
					// are disabled.
					if (!analysis.getScales().getZoomLevel().equals(zoomLevel)) {
						System.err.println(MessageFormat.format(CmdLineMessages.INVALID_SCALE, "scale")); //$NON-NLS-1$
						validRange = false;
					}
					// A start below 0 becomes 0, and a stop outside [0, count) becomes count; for
					// example, count 500 with stop 800 gives stop 500.
					if (start < 0) {
						start = 0;
					}
					if (stop < 0 || stop >= count) {
						stop = count;
					}
					// Equal bounds are rejected too, so every report covers at least one bin.
					if(stop <= start) {
						throw new ReportException(CmdLineMessages.STOP_NOT_GREATER_THAN_START);
					}

					if (validRange) {
						print.message(MessageFormat.format(CmdLineMessages.TIME_RANGE, timeUnit.formatBin(start, zoomLevel, TimeUnit.Style.TEXT_UNIT, false), timeUnit.formatBin(stop, zoomLevel, TimeUnit.Style.TEXT_UNIT, false)));
						
						// A filter range is only set when the range differs from the whole
						// capture.
						if (start != 0 || stop != count) {
							analysis.setFilterRange(zoomLevel, start, stop);
						}
					}

					// Wait until analysis has time to complete, so that all CAMs have been loaded
					while(analysis.isBusy()) {
						Thread.sleep(10);
					}

					String processSpecifier = mSpecificProcessRegex;
					String threadSpecifier = mThreadSpecifier;
					
			        Pair<List<ProcessData>, List<ThreadData>> filteredProcessesAndThreads =
			                filterBySpecifiers(processSpecifier, threadSpecifier, analysis);
					
					// Filtering and validation both happen before any section is written, so a
					// specifier that matches nothing throws before this capture produces any
					// table.
					List<ProcessData> filteredProcesses = filteredProcessesAndThreads.first;

			        //validate process and thread arguments
			        validateProcessAndThreadArgs(analysis, processSpecifier, threadSpecifier, filteredProcessesAndThreads);

					// Now output the data
					// Output timeline
					if (mDumpTimeline && validRange) {
						@Nullable
						PrintStream out = print.forTimeline();
				        // The three branches cover no specifiers, a process specifier alone, and
				        // both specifiers together; a thread specifier alone never reaches here
				        // because validation has already thrown.
				        if (processSpecifier == null && threadSpecifier == null) {
							//dump the original entire timeline
				            dumpReportUnfiltered(valueReporting, zoomLevel, analysis, start, stop,
				                    out, print, mFormat, filteredProcesses, mDumpIndividualThreads);
					
				        } else if (processSpecifier != null && threadSpecifier == null) {
				        	//dump the process specific data and timeline
				        	dumpReportOfFilteredProcesses(valueReporting, zoomLevel, analysis, start, stop, out,
				        			                        print, mFormat, processSpecifier, filteredProcessesAndThreads, mDumpIndividualThreads);
				        	
				        } else if (processSpecifier != null && threadSpecifier != null) {
				            //dump the thread specific data and timeline
				        	dumpReportOfFilteredProcessesAndThreads(valueReporting, zoomLevel, start, stop, print, mFormat,
				                                                    out, analysis, threadSpecifier, filteredProcessesAndThreads, mDumpIndividualThreads);
				        }
					}

					// Output CAM
					if (mDumpCAM && validRange) {
						dumpAllCAM(analysis, start, stop, print, mFormat, new NullProgressMonitor());
					}

					// Output OpenCL
					if (mDumpOpenCL && validRange) {
						dumpAllOpenCL(analysis, start, stop, print, mFormat, new NullProgressMonitor());
					}

					// Output Bookmarks
					if (mDumpBookmark) {
						@NonNull
						PrintStream out = print.forBookmarks();
						dumpBookmarks(analysis, out);
					}

					// Output Warnings
					if (mDumpWarnings) {
						@NonNull
						PrintStream out = print.forWarnings();
						dumpWarnings(analysis, out);
					}
					// Output Call Path
					if (mDumpCallPath) {
						@NonNull
						IInstructionCounterModel instructionCounterModel = analysis.getInstructionCounterModel();
						// Whether process rows are shown decides how call path rows are filtered
						// and which threads get per-thread tables.
						boolean showProcessRows = instructionCounterModel.shouldShowProcesses();
						@NonNull
						List<@NonNull IInstructionCounterSource> sources = instructionCounterModel.getInstructionCounterSources();
						IInstructionCounterSource defaultSource = instructionCounterModel.getDefaultSource();
						// An empty source set means only the default source; an empty name inside
						// the set also resolves to the default.
						Collection<@NonNull String> callPathSourceNames = mCallPathSources.isEmpty() ? Arrays.asList(defaultSource.getName()) : mCallPathSources;
						for (String callPathSrcName : callPathSourceNames) {
							@NonNull
							String sourceNameToMatch = !callPathSrcName.isEmpty() ? callPathSrcName : defaultSource.getName();
							// Picks the first source whose name exactly equals the requested name.
							Optional<@NonNull IInstructionCounterSource> source = sources.stream().filter(src -> src.getName().contentEquals(sourceNameToMatch)).findFirst();
							if (source.isPresent()) {
								IInstructionCounterSource instructionCounterSource = source.get();
								// `useDefaultFilename` is true when the name resolves to the
								// default source, and it is passed to `print` when choosing the
								// output stream.
								boolean useDefaultFilename = defaultSource.getName().contentEquals(sourceNameToMatch) || callPathSrcName.isEmpty();
								@NonNull
								PrintStream out = print.forCallpath(callPathSrcName, useDefaultFilename);
								@NonNull
								OutlineModel<EnumColumn<CallPathRowValue>> model = new OutlineModel<>();
								// With process rows shown, a node must match a selected process or
								// thread. Otherwise process rows are discarded and only thread
								// rows are filtered.
								CallPathRow.FilterMode filterMode = showProcessRows ? CallPathRow.FilterMode.MATCH_PROCESS_OR_THREAD : CallPathRow.FilterMode.DISCARD_PROCESSES_ONLY_FILTER_THREADS;
								for (CallPathRowValue callchain : instructionCounterSource.getCallPathRoots()) {
									// Nodes are tested with `filterCallPathProcessOrThread`
									// against the shared filter result, and the second predicate
									// accepts every node.
									List<CallPathRow> rows = CallPathRow.buildRecursive(callchain, filterMode,
											node -> filterCallPathProcessOrThread(filteredProcessesAndThreads, node, showProcessRows),
											node -> true);
									for (CallPathRow row : rows) {
										model.addRow(row, true);
									}
									if(mDumpIndividualThreads) {
										// Per-thread tables are limited to the matched threads
										// only when process rows are shown and a thread specifier
										// was given. Otherwise every thread row in `rows` gets its
										// own table.
										dumpCallpathsForEachThread(print,instructionCounterSource, rows, showProcessRows && threadSpecifier != null ? filteredProcessesAndThreads.second : null);
									}
								}
								ColumnUtils.createColumns(model, CallPathColumn.aggregateColumns(instructionCounterSource, USE_TOTAL_COLUMNS), null);
								dumpReport(out, model, CmdLineMessages.CALL_CHAIN_TITLE, true, true);
							} else {
								// An unknown source name aborts the report for this capture and
								// names both the source and the capture.
								throw new ReportException(MessageFormat.format(CmdLineMessages.NO_SUCH_SOURCE_ERROR, sourceNameToMatch, file.getName()));
							}
						}
					}

					// Output functions
					if (mDumpFunctions) {
						@NonNull
						IInstructionCounterModel instructionCounterModel = analysis.getInstructionCounterModel();
						@NonNull
						List<@NonNull IInstructionCounterSource> sources = instructionCounterModel.getInstructionCounterSources();
						IInstructionCounterSource defaultSource = instructionCounterModel.getDefaultSource();
						// Same source resolution as the call path section. Function rows are not
						// filtered by process or thread.
						Collection<@NonNull String> functionSourceNames = mFunctionSources.isEmpty() ? Arrays.asList(defaultSource.getName()) : mFunctionSources;
						for(String funcSrcName : functionSourceNames) {
							@NonNull
							String sourceNameToMatch = !funcSrcName.isEmpty() ? funcSrcName : defaultSource.getName();
							Optional<@NonNull IInstructionCounterSource> source = sources.stream().filter(src -> src.getName().contentEquals(sourceNameToMatch)).findFirst();
							if (source.isPresent()) {
								IInstructionCounterSource instructionCounterSource = source.get();
								boolean useDefaultFilename = defaultSource.getName().contentEquals(sourceNameToMatch) || funcSrcName.isEmpty();
								@NonNull
								PrintStream out = print.forFunctions(funcSrcName, useDefaultFilename);
								@NonNull
								OutlineModel<EnumColumn<FunctionRowValue>> model = new OutlineModel<>();
								for (FunctionRowValue function : instructionCounterSource.getSymbols()) {
									model.addRow(new FunctionRow(function));
								}
								ColumnUtils.createColumns(model, FunctionColumn.aggregateColumns(instructionCounterSource), null);
								dumpReport(out, model, CmdLineMessages.FUNCTIONS_TITLE, true, true);
							} else {
								throw new ReportException(MessageFormat.format(CmdLineMessages.NO_SUCH_SOURCE_ERROR, sourceNameToMatch, file.getName()));
							}
						}
					}

					// Output Log
					if (mDumpLog && validRange) {
						@NonNull
						PrintStream out = print.forLog();
						OutlineModel<EnumColumn<LogEntry>> model = new OutlineModel<>();
			 			ArrayList<Row<EnumColumn<LogEntry>>> rows = new ArrayList<>();

			 			for(LogEntry logEntry : analysis.getLogEntriesFile().getAllLogEntries()) {
			 				// A log marker is turned into a bin as marker × `getBps()` /
			 				// 1,000,000; for example, marker 2,000,000 with `getBps()` 1000 gives
			 				// bin 2000. Entries are kept when that bin lies in [start, stop).
			 				long marker = logEntry.getTimelineMarker() * zoomLevel.getBps() / 1000000L;
			 				if (marker >= start && marker < stop) {
			 					rows.add(new LogEntryRow(logEntry));
			 				}
			 			}

			 			model.addNonHierarchicalRowsFast(rows);
						ColumnUtils.createColumns(model, LogEntryColumns.values(), analysis);
						dumpReport(out, model, CmdLineMessages.LOG_TITLE, true, true);
					}

					// Output heat map
					if (mDumpHeatmap && validRange) {
						IProgressMonitor monitor = new NullProgressMonitor();
						HeatmapExportFormatter formatter = new HeatmapExportFormatter();
						ICaptureDataProvider dataProvider = analysis;
						// Without named sources only "CPU Activity" is exported. Each name must be
						// one of the focus sources, and selecting it as the focus changes which
						// map provider is read next.
						Collection<@NonNull String> heatmapSourceNames = mHeatmapSourceNames.isEmpty() ? Arrays.asList("CPU Activity") : mHeatmapSourceNames;
						for (String heatmapSourceName : heatmapSourceNames) {
						    if (dataProvider.getFocusSources().contains(heatmapSourceName)) {
                                dataProvider.setFocusSource(heatmapSourceName);
							} else {
								throw new ReportException(MessageFormat.format(CmdLineMessages.NO_SUCH_FOCUS_SOURCE_ERROR, heatmapSourceName, file.getName()));
							}
							@NonNull
							PrintStream out = print.forHeatmap(heatmapSourceName);
							@NonNull
							ITimelineMapProvider mapProvider = dataProvider.getMapProvider();
							// Heat map rows are limited to the matched processes only when a
							// process specifier was given; the thread specifier is not applied
							// here.
							TIntHashSet processDataUids = processSpecifier != null ? asProcessUIDSet(filteredProcesses) : null;
							@NonNull
							List<@NonNull ITimelineRowProvider> selectedProviders = ExportHeatMapDataJob.getSelectedProviders(mapProvider.getRootTimelineRows(), processDataUids);
							// The writer is created with auto-flush enabled on top of the heat map
							// stream.
							PrintWriter writer = new PrintWriter(out, true);
							ExportHeatMapDataJob.doExport(monitor, mFormat, selectedProviders, writer, start, stop, formatter, zoomLevel, timeUnit, dumpHeatMapPerCore);
						}
					}

					// Output disasm
					if (!disasmSourcesAndImageNames.isEmpty()) {
						// Each entry maps an output name to an optional source name and an
						// optional set of image names.
						for (Map.Entry<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set<@NonNull String>>> entry : disasmSourcesAndImageNames.entrySet()) {
							@NonNull
							String disasmFilename = entry.getKey();
							@NonNull
							Pair<@Nullable String, @Nullable Set<@NonNull String>> pair = entry.getValue();
							@Nullable
							String sourceName = pair.first;
							@Nullable
							Set<@NonNull String> imageNames = pair.second;
							@NonNull List<@NonNull IInstructionCounterSource> sources = analysis.getInstructionCounterModel().getInstructionCounterSources();
							IInstructionCounterSource sourceToUse = null;
							// With no source name the first source is used; with a name, the first
							// source whose name matches exactly. If neither gives a source, a
							// `ReportException` is thrown.
							if (sourceName == null && !sources.isEmpty()) {
								sourceToUse = sources.get(0);
							} else if (sourceName != null) {
								for (IInstructionCounterSource source : sources) {
									if (source.getName().contentEquals(sourceName)) {
										sourceToUse = source;
										break;
									}
								}
							}
							if (sourceToUse == null) {
								throw new ReportException(MessageFormat.format(CmdLineMessages.NO_DATA_SOURCE_ERROR, "disasm", file.getName()));
							}
							List<ImageFile> images = sourceToUse.getActiveReportData().getImagesWithAnySamples();
							@NonNull
							PrintStream out = print.forDisasm(disasmFilename, sourceName);
							// With a non-empty image set, only those images are exported;
							// otherwise every image that has samples is exported.
							if (imageNames != null && !imageNames.isEmpty()) {
								ExportDisasm.generateCsvFor(images, sourceToUse, imageNames, out);
							} else {
								ExportDisasm.generateCsv(images, sourceToUse, out);
							}
						}
					}

					print.captureFooter();
				} catch (ReportException e) {
					// A `ReportException` is rethrown unchanged after printing its cause's stack
					// trace, if there is one. Any other failure is printed and wrapped in a report
					// error naming the capture. Either way the run stops at this capture.
					Throwable cause = e.getCause();
					if (cause != null) {
						cause.printStackTrace();
					}
					throw e;
				} catch (Throwable e) {
					e.printStackTrace();
					throw new Exception(MessageFormat.format(CmdLineMessages.REPORT_ERROR, file.getAbsolutePath()));
				}
			}

		}

		return success;
	}

    /**
     * Decides whether a call path node passes the specifier filter. A process node must be one of
     * the matched processes. A thread node passes if its UID is among the matched threads, or,
     * when process rows are hidden, if its UID equals a matched process UID.
     */
    private static boolean filterCallPathProcessOrThread(@NonNull Pair<@NonNull List<@NonNull ProcessData>,
                                                                       @NonNull List<@NonNull ThreadData>>
                                                                                         filteredProcessesAndThreads,
                                                         @NonNull CallPathRowValue node,
                                                         boolean showProcessRows) {

        switch (node.getCallPathNode().type) {
            case PROCESS:
                return filteredProcessesAndThreads.first
                                                  .stream()
                                                  .anyMatch(d -> d.getUID() == node.getCallPathNode().itemUID);
            case THREAD:
                if (!showProcessRows && filteredProcessesAndThreads.first
                                               .stream()
                                               .anyMatch(d -> d.getUID() == node.getCallPathNode().itemUID)) {
                    // Display any call-paths which occur within a process which matches the specifier
                    return true;
                }
                return filteredProcessesAndThreads.second
                        .stream()
                        .anyMatch(d -> d.getUID() == node.getCallPathNode().itemUID);
            default:
                // Any other node type is rejected.
                throw new AssertionError(node.getCallPathNode().type);
        }
    }

    /**
     * Recurses through process and VM rows down to thread rows and writes each thread's subtree as
     * its own table. A null thread list writes every thread; a null row list writes nothing.
     */
    private void dumpCallpathsForEachThread(@NonNull IReportPrintStream print,
                                            @NonNull IInstructionCounterSource instructionCounterSource,
                                            @Nullable List<? extends @NonNull Row<EnumColumn<CallPathRowValue>>> traverse,
                                            @Nullable List<@NonNull ThreadData> onlyMatchingThreads)
                                                throws IOException {
    	if(traverse == null){
    		return;
    	}
    	
   		for (Row<EnumColumn<CallPathRowValue>> row : traverse) {
   			CallPathRow cpr = (CallPathRow) row;
   			CallPathNode node = cpr.getModelObject().getCallPathNode();
   			switch (node.type) {
   			case PROCESS:
   			case VMUID:
   				dumpCallpathsForEachThread(print, instructionCounterSource, row.getChildren(), onlyMatchingThreads);
   				break;
   			case THREAD:
   				boolean matches = onlyMatchingThreads != null ? onlyMatchingThreads.stream().anyMatch(t -> t.getUID() == node.itemUID) : true;
   				if (matches) {
   					dumpCallpathsForEachThread(print, instructionCounterSource, cpr);
   				}
   				break;
   			default:
   				throw new AssertionError(node.type);
   			}
   		}
   	
    }
    
    private void dumpCallpathsForEachThread(@NonNull IReportPrintStream print,
                                            @NonNull IInstructionCounterSource instructionCounterSource,
                                            @NonNull CallPathRow cpr)
                                                throws IOException {
    	// Builds a one-thread model holding only this row and its children, then writes it to a
    	// stream keyed by the tid parsed from the row's name. The stream is closed once the table
    	// is written.
    	OutlineModel<EnumColumn<CallPathRowValue>> thisThreadModel = new OutlineModel<>();
        
    	thisThreadModel.addRow(cpr, true);
		Pair<String, Integer> threadNameTidPair = ProcessIdentifierRegex.getNameAndPidPair(cpr.getModelObject().getName());
        
        try(PrintStream threadCallPathOut = print.forThreadCallpath(threadNameTidPair.second)){
        	ColumnUtils.createColumns(thisThreadModel, CallPathColumn.aggregateColumns(instructionCounterSource, USE_TOTAL_COLUMNS), null);
        	dumpReport(threadCallPathOut, thisThreadModel, CmdLineMessages.CALL_CHAIN_TITLE, true, true);
        }
        
    }

    private static void validateProcessAndThreadArgs(final Analysis analysis, 
    									String processSpecifier,
    									String threadSpecifier, 
    						final @NonNull Pair<@NonNull List<@NonNull ProcessData>, 
    						@NonNull List<@NonNull ThreadData>> filteredProcessesAndThreads)
            throws ReportException {
        // Enforces that a thread specifier requires a process specifier, and that each given
        // specifier matched something. On a failed match, the error lists the available processes,
        // or the threads of the matched processes.
        if (processSpecifier == null && threadSpecifier != null) {
            throw new ReportException(String.format("The -%s option requires the -%s option to be set also.", //$NON-NLS-1$
                    "thread", "process")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @NonNull
        List<@NonNull ProcessData> filteredProcesses = filteredProcessesAndThreads.first;
        @NonNull
        List<@NonNull ThreadData> filteredThreads = filteredProcessesAndThreads.second;

        if (processSpecifier != null && filteredProcesses.isEmpty()) {
            generateProcessError(processSpecifier, analysis);
        }
        
		if (threadSpecifier != null && filteredThreads.isEmpty()) {
			throw new ReportException(String.format(
					"Specifier '%s' does not match any available thread in the selected process(es).  Threads available are:%n%s", //$NON-NLS-1$
					threadSpecifier, threadsIn(filteredProcesses, analysis)));
		}
		
	}
	
	private static TIntHashSet asProcessUIDSet(@NonNull List<@NonNull ProcessData> processes) {
		// Collects the process UIDs into a set for use as a timeline or heat map selection.
		return new TIntHashSet(processes.stream().map(ProcessData::getUID).collect(Collectors.toList()));
	}
	
	/** Outputs the bookmarks */
	private void dumpBookmarks(Analysis analysis, PrintStream out) throws IOException {
		// Builds two columns with ids 0 and 1, which `BookmarkRow` switches on. Times are scaled
		// to the capture's densest zoom level rather than the report's zoom level.
		@NonNull List<@NonNull SimpleColumn> columns = new ArrayList<>();
		int i = 0;
		columns.add(new SimpleColumn(i++, MessageFormat.format(CmdLineMessages.TIME, analysis.getTimeUnit().getBaseSymbol()), new TextCell(SWT.RIGHT, IColumnCompareType.INTEGER())));
		columns.add(new SimpleColumn(i++, CmdLineMessages.BOOKMARK, new TextCell(SWT.LEFT, IColumnCompareType.TEXT())));

		@NonNull ZoomLevel zoomLevel = analysis.getStateFile().getResolution().toDensestZoomLevel();
		@NonNull TimeUnit timeUnit = analysis.getTimeUnit();

		@NonNull List<@NonNull Row<SimpleColumn>> rows = new ArrayList<>();
		for(Bookmark bookmark : analysis.getBookmarks()) {
			rows.add(new BookmarkRow(bookmark, zoomLevel, timeUnit));
		}

		OutlineModel<SimpleColumn> model = new OutlineModel<>();
		model.addNonHierarchicalRowsFast(rows);
		for(SimpleColumn column : columns) {
			model.addColumn(column);
		}

		// Sorting is off, so rows appear in the order `getBookmarks` returns them.
		dumpReport(out, model, CmdLineMessages.BOOKMARK_TITLE, false, false);
	}

	private <C extends Column<C>> void dumpReport(PrintStream out, OutlineModel<C> model, String title, boolean sort, boolean includeChildren) throws IOException {
		// Writes the title first, then sorts the model when asked, then exports the columns and
		// rows. `includeChildren` decides whether nested rows are written, as needed for call
		// paths.
		emitTitle(out, title);
		if (sort) {
			model.sort();
		}
		TableExport.export(out, mFormat == Format.TABS, mFormat == Format.COMMAS, includeChildren, model.getColumns(), model.getRows());
	}
	
	/** Outputs the warnings */
	private void dumpWarnings(Analysis analysis, PrintStream out) throws IOException {
		// Column ids 0 to 3 must match the switch in `WarningsRow.getDataAsText`, where id 3 and
		// any unlisted id return the description.
		@NonNull List<@NonNull SimpleColumn> columns = new ArrayList<>();
		int i = 0;
		columns.add(new SimpleColumn(i++, CmdLineMessages.WARNING_NAME, new TextCell(SWT.LEFT, IColumnCompareType.TEXT())));
		columns.add(new SimpleColumn(i++, CmdLineMessages.WARNING_TYPE, new TextCell(SWT.LEFT, IColumnCompareType.TEXT())));
		columns.add(new SimpleColumn(i++, CmdLineMessages.WARNING_SEVERITY, new TextCell(SWT.LEFT, IColumnCompareType.TEXT())));
		columns.add(new SimpleColumn(i++, CmdLineMessages.WARNING_DESC, new TextCell(SWT.LEFT, IColumnCompareType.TEXT())));

		@NonNull List<@NonNull WarningItem> warningItems = analysis.getWarnings().getItems();

		@NonNull List<@NonNull Row<SimpleColumn>> rows = new ArrayList<>();
		for(WarningItem item : warningItems) {
			rows.add(new WarningsRow(item));
		}

		OutlineModel<SimpleColumn> model = new OutlineModel<>();
		model.addNonHierarchicalRowsFast(rows);
		for(SimpleColumn column : columns) {
			model.addColumn(column);
		}

		dumpReport(out, model, CmdLineMessages.WARNINGS_TITLE, false, false);
	}
	
	/**
	 * A text-only row for the warnings table: both numeric accessors return 0, and `setData` does
	 * nothing.
	 */
	private static class WarningsRow extends Row<SimpleColumn> {
		private @NonNull WarningType mType;
		private @NonNull WarningSeverity mSeverity;
		private @NonNull String mName;
		private @NonNull String mDesc;

		public WarningsRow(@NonNull WarningItem item) {
			mName	 = item.getTitle();
			mType = item.getType();
			mSeverity = item.getSeverity();
			mDesc = item.getDescription();
		}

		@Override
		public double getDataAsDouble(@NonNull SimpleColumn column) {
			return 0;
		}

		@Override
		public long getDataAsLong(@NonNull SimpleColumn column) {
			return 0;
		}

		@Override
		public String getDataAsText(SimpleColumn column) {
			switch(column.getID()) {
			case 0:
				return mName;
			case 1:
				// Type and severity are written as their XML keys rather than display names.
				return mType.getXmlKey();
			case 2:
				return mSeverity.getXmlKey();
			default:
				return mDesc;
			}
		}

		@Override
		public void setData(@NonNull SimpleColumn column, Object data) {
		}
	}

	/** Wrapper for data which may need to be calculated as it is requested. */
	@SuppressWarnings("synthetic-access")
	private static class SeriesData {
		/** The series data */
		double[] mData;
		/** The core accumulated series data */
		double[][] mCoreData;
		/** The number of cores in the series */
		int mCoreCount;
		/** Whether these series are percentage series */
		boolean isPercentage;

		/** Creates a wrapper for the specified data */
		SeriesData(IChartDataProvider chart, ISeriesDataProvider series, long start, long end,
				   TIntHashSet selected, ValueReporting valueReporting) {
			// Fetches one block of values per series. It fetches per channel when PER_CORE applies
			// to a chart that has a device type and more than one channel, and one aggregate array
			// otherwise. Exactly one of `mCoreData` and `mData` is set, and dumpTimeline tells
			// them apart by checking `mCoreData != null`.
			@NonNull ProcessingElementReference[] channels = chart.getCoreInformationProvider().getChannelDescriptors();

			@Nullable DeviceType deviceType = chart.getCoreInformationProvider().getDeviceType();
			isPercentage = chart.isPercentage();

			switch (valueReporting) {
				case PER_CORE:
					if (deviceType != null && channels.length > 1) {
						mCoreCount = channels.length;
						mCoreData = new double[channels.length][];
						for (int k = 0; k < channels.length; k++) {
							// The block bounds are narrowed to int for the provider call.
							mCoreData[k] = series.getData(channels[k], (int) start, (int) end, selected);
						}
						break;
					}
				// PER_CORE charts without several channels fall through to the aggregate case,
				// matching the single column planned for them.
				case AGGREGATE:
					mData = series.getData((int) start, (int) end, selected);
					break;
				default:
					throw new RuntimeException("Unknown ValueReporting variant: " + valueReporting);
			}

		}
	}
	
	/**
	 * Checked exception for user-facing report errors; `start` rethrows it unchanged so its
	 * message reaches the caller.
	 */
	private static class ReportException extends Exception {
		public ReportException(@NonNull String string, @NonNull Throwable reason) {
			super(string, reason);
		}

		public ReportException(@NonNull String string) {
			super(string);
		}
	}
	
	/**
	 * Fills the type-specific CAM columns for each workload label type. Each visit sets only the
	 * columns its type has, and the rest stay empty. These columns exist only when the provider
	 * has GPU workload jobs, so any other row would reject them.
	 */
	private static class CSVVisitor implements ILabelVisitor {

		/** The row being written */
		private @NonNull CAMRow mRow;

		/** Builds the visitor */
		public CSVVisitor(@NonNull CAMRow row) {
			mRow = row;
		}

		public void visit(@NonNull Renderpass renderPass) {
			// For render passes, X and Y hold the width and height, and the count column holds the
			// draw call count.
			mRow.set(CmdLineMessages.CAM_X, Long.toString(renderPass.getWidth()));
			mRow.set(CmdLineMessages.CAM_Y, Long.toString(renderPass.getHeight()));
			mRow.set(CmdLineMessages.CAM_COUNT, Long.toString(renderPass.getDrawCallCount()));
			mRow.set(CmdLineMessages.CAM_RENDERPASS_SUBPASS_COUNT, Long.toString(renderPass.getSubpassCount()));
			mRow.set(CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS, renderPass.getAttachments());
			mRow.set(CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS_LOADED, renderPass.getAttachmentsLoaded());
			mRow.set(CmdLineMessages.CAM_RENDERPASS_ATTACHMENTS_STORED, renderPass.getAttachmentsStored());
		}

		public void visit(@NonNull Dispatch dispatch) {
			mRow.set(CmdLineMessages.CAM_X, Long.toString(dispatch.getX()));
			mRow.set(CmdLineMessages.CAM_Y, Long.toString(dispatch.getY()));
			mRow.set(CmdLineMessages.CAM_Z, Long.toString(dispatch.getZ()));
		}

		public void visit(@NonNull TraceRays traceRays) {
			mRow.set(CmdLineMessages.CAM_X, Long.toString(traceRays.getX()));
			mRow.set(CmdLineMessages.CAM_Y, Long.toString(traceRays.getY()));
			mRow.set(CmdLineMessages.CAM_Z, Long.toString(traceRays.getZ()));
		}

		public void visit(@NonNull ImageTransfer imageTransfer) {
			// For image transfers, the count column holds pixels; buffer transfers below put bytes
			// there instead.
			mRow.set(CmdLineMessages.CAM_COUNT, Long.toString(imageTransfer.getPixelCount()));
			mRow.set(CmdLineMessages.CAM_TYPE, imageTransfer.getTransferType().displayName());
		}

		public void visit(@NonNull BufferTransfer bufferTransfer) {
			mRow.set(CmdLineMessages.CAM_COUNT, Long.toString(bufferTransfer.getByteCount()));
			mRow.set(CmdLineMessages.CAM_TYPE, bufferTransfer.getTransferType().displayName());
		}

		public void visit(AccelerationStructureBuild build) {
			// For acceleration structure builds, the count column holds primitives, and the type
			// column holds the build type.
			mRow.set(CmdLineMessages.CAM_COUNT, Long.toString(build.getPrimitiveCount()));
			mRow.set(CmdLineMessages.CAM_TYPE, build.getBuildType().displayName());
		}

		public void visit(AccelerationStructureTransfer accStructTransfer) {
			mRow.set(CmdLineMessages.CAM_COUNT, Long.toString(accStructTransfer.getByteCount()));
			mRow.set(CmdLineMessages.CAM_TYPE, accStructTransfer.getBuildType().displayName());
		}
	}

	/** Interim class used to hold information about each row being worked on before it is output */
	private static class CAMRow {
		/** The values for each column index */
		private final LinkedHashMap<String, String> columnMap = new LinkedHashMap<>();

		/** Builds the row with the correct number of columns */
		public CAMRow(List<String> columnOrder) {
			// Keys are inserted in column order with empty values, and `LinkedHashMap` keeps that
			// order, so `toArray` lines up with the header whatever order the cells are set in.
			for (String key : columnOrder) {
				columnMap.put(key, "");
			}
		}

		/** Sets the specified column content if valid */
		public void set(String key, String value) {
			// Unknown keys throw, so a cell cannot add a column that the header lacks.
			if (!columnMap.containsKey(key)) {
				throw new IllegalArgumentException("Unknown column: " + key);
			}
			columnMap.put(key, value);
		}

		/** returns the entire contents of the row as an array for writing */
		public String[] toArray() {
			return columnMap.values().toArray(new String[0]);
		}
	}

	private static class BookmarkRow extends Row<SimpleColumn> {
		private Bookmark mBookmark;
		private final @NonNull TimeUnit mTimeUnit;
		private final @NonNull ZoomLevel mZoomLevel;

		public BookmarkRow(Bookmark bookmark, @NonNull ZoomLevel zoomLevel, @NonNull TimeUnit timeUnit) {
			mBookmark = bookmark;
			mZoomLevel = zoomLevel;
			mTimeUnit = timeUnit;
		}

		@Override
		public double getDataAsDouble(SimpleColumn column) {
			// The double value is just the long value, so column 0 gives the scaled time and every
			// other column gives 0.
			return getDataAsLong(column);
		}

		@Override
		public long getDataAsLong(SimpleColumn column) {
			if (column.getID() == 0) {
				// Converts the bookmark's nanosecond timestamp into a bin at the zoom level given
				// to the row.
				return Position.scale(mBookmark.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, mZoomLevel);
			}
			return 0;
		}

		@Override
		public String getDataAsText(SimpleColumn column) {
			if (column.getID() == 0) {
				// The time text is the scaled bin formatted through `formatTime` with no unit;
				// every other column shows the bookmark title.
				return ReportProcessor.formatTime(getDataAsLong(column), mZoomLevel, mTimeUnit);

			}
			return mBookmark.getTitle();
		}

		@Override
		public void setData(SimpleColumn column, Object data) {
		}
	}
}
