/*
 * Runs the code-profiling analysis step. JIT dump files listed in the capture's input settings are
 * parsed and grouped by process ID. Each profiling database supplied by the stream then goes
 * through a ProfileWriter, and the collected call paths and metadata are written once at the end.
 * The constructor builds the instruction reader, the optional function map, the processor and the
 * writer, then calls start(). process() keeps a fixed order because the JIT dump map given to the
 * processor is empty when it is built and is filled by process() before any database is read.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingReader;
import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.analysis.model.AnalysisModel;
import com.belbelio.streamline.analysis.model.IMonotonicRawToVmTimestamp;
import com.belbelio.streamline.analysis.processor.profile.JITDumpParser.JITDump;
import com.belbelio.streamline.analysis.processor.profile.JITDumpParser.JITDump.JITDumpHeader;
import com.belbelio.streamline.analysis.processor.profile.JITDumpParser.JITDump.JITDumpRecord;
import com.belbelio.streamline.analysis.processor.profile.JITDumpStateBuilder.JITDumpState;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.analysis.session.SessionSettings;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.widget.CommonError;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.model.session.PathWithEnabledFlag;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class Profile extends AnalysisBase {
    /**
     * Suppliers of profiling readers, each opened, consumed and closed in turn by process(). A
     * Stream can be traversed only once, so these can be consumed a single time.
     */
    private final @NonNull Stream<@NonNull IThrowingSupplier<@NonNull IAnalysisCodeProfilingReader, IOException>> streamProviders;
    /**
     * JIT dump states keyed by the pid in each dump's header. Several dumps with the same pid
     * share one list, so two dumps from one pid end up in a two-element list.
     */
    private final @NonNull TIntObjectMap<List<@NonNull JITDumpState>> jitdumpFiles = new TIntObjectHashMap<>();
    private final @NonNull List<@NonNull PathWithEnabledFlag> mJitDumpFiles;
    /**
     * Null when the output path has no instruction data, in which case functionMap is null too.
     */
    private final @Nullable InstructionReader instructionReader;
    private final @NonNull ProfileWriter writer;
    private final @Nullable ProfileFunctionMap functionMap;
    private final @NonNull File apcDirectory;

    /**
     * Parses every enabled JIT dump file, resolved against the capture directory, and adds its
     * built state to result under the header's pid. A file that fails to open or parse becomes a
     * medium-severity warning naming its absolute path, and the loop moves on so one bad file does
     * not stop the rest. An exception with no message gives an empty description.
     */
    private static void loadJITDumps(@NonNull IAnalysisHandler handler, @NonNull File apcDirectory,
                                     @NonNull List<@NonNull PathWithEnabledFlag> jitDumpFiles,
                                     @NonNull TIntObjectMap<List<@NonNull JITDumpState>> result) {
        for (PathWithEnabledFlag jitdumpFile : jitDumpFiles) {
            if (jitdumpFile.isUsed()) {
                File path = jitdumpFile.resolvePath(apcDirectory);
                try (FileInputStream fis = new FileInputStream(path);
                     BufferedInputStream bis = new BufferedInputStream(fis)) {
                    final JITDump dump = JITDumpParser.parse(bis);
                    final JITDumpStateBuilder stateBuilder = new JITDumpStateBuilder(path, dump.header);
                    // Records are sorted before they are fed, so the builder processes them in
                    // sorted order rather than file order; the builder already took the header.
                    dump.sort();
                    for (JITDumpRecord r : dump.getRecords()) {
                        stateBuilder.processRecord(r);
                    }
                    final JITDumpState state = stateBuilder.getState();
                    final JITDumpHeader header = state.getHeader();
                    List<@NonNull JITDumpState> list = result.get(header.pid);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(header.pid, list);
                    }
                    list.add(state);
                } catch (JITDumpParserException e) {
                    handler.warning(new WarningItem(WarningType.SESSION_PROCESSOR, WarningSeverity.MEDIUM,
                            String.format(Messages.Profile_JITDumpParserException_Title, path.getAbsolutePath()),
                            NullChecking.neverNullOr(e.getMessage(), "")));
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.warning(new WarningItem(WarningType.SESSION_PROCESSOR, WarningSeverity.MEDIUM,
                            String.format(Messages.Profile_UnexpectedException_Title, path.getAbsolutePath()),
                            NullChecking.neverNullOr(e.getMessage(), "")));
                    e.printStackTrace();
                }
            }
        }
    }

    public Profile(@NonNull SessionSettings settings, @NonNull AnalysisModel model,
                   @NonNull SessionProcessor sp, @NonNull BacktraceProcessing backtraceProcessing,
                   @NonNull Stream<@NonNull IThrowingSupplier<@NonNull IAnalysisCodeProfilingReader, IOException>> streamProviders,
                   @NonNull TLongObjectMap<? extends IMonotonicRawToVmTimestamp> perVmTimestampAdjustmentFactor,
                   @NonNull AttachedApkEntries attachedApkEntries, @NonNull LongPredicate isAppTracingMode) {
        super(sp);
        progress(0);
        this.apcDirectory = new File(model.getCaptureDetails().getPath());
        this.streamProviders = streamProviders;
        final @NonNull String outputPath = settings.getOutputPath();
        InstructionReader instructionReader;
        try {
            instructionReader = new InstructionReader(outputPath);
        } catch (FileNotFoundException e) { // no instruction data; run without a function map
            instructionReader = null;
        }
        this.instructionReader = instructionReader;
        // Without an instruction reader there is no function map, and the processor below gets a
        // function that yields null for every function instead.
        this.functionMap = instructionReader != null
                ? new ProfileFunctionMap(instructionReader, model.getCaptureDetails().isCallStackUnwindingSupported())
                : null;
        mJitDumpFiles = model.getAnalysisInputSettings().getJitDumpFilePaths();
        // jitdumpFiles is still empty here; process() fills this same map object before any
        // database is processed.
        final @NonNull IProfileProcessor processor = ProfileProcessorFactory
                .create(jitdumpFiles, NullChecking.neverNull(sp.getUniqueIds()), backtraceProcessing,
                        settings.getDurationInNanosecs(), perVmTimestampAdjustmentFactor,
                        functionMap != null ? functionMap : ignore -> null, model.getImageRecordMap(),
                        attachedApkEntries, isAppTracingMode,
                        model.getAnalysisInputSettings().isFilterCallStacksDataEnabled());
        this.writer = new ProfileWriter(processor, new ProfileWriterFactory(outputPath, settings.getResolutionMode()));
        setName("Profile", settings.getInputPath(), settings.getOutputPath());
        setPriorityLower();
        // Kept last so every final field is already set when start() runs.
        start();
    }

    @Override
    public void close() {
        // An IOException from closing the reader is logged and shown to the user, and
        // super.close() still runs afterwards.
        try {
            if (instructionReader != null) {
                instructionReader.close();
            }
        } catch (IOException exception) {
            CommonPlugin.error(exception);
            CommonError.show(StreamlinePlugin.getInstance(), "com.belbelio.streamline", exception);
        }
        super.close();
    }

    @Override
    protected void process() {
        // An interruption ends the step silently, while any other exception, including one from a
        // single database, skips the remaining steps and is passed to error().
        try {
            // JIT dumps must be loaded before any database is processed, since the processor was
            // handed this map at construction.
            loadJITDumps(getHandler(), apcDirectory, mJitDumpFiles, jitdumpFiles);
            // Each reader is opened by its supplier and closed by try-with-resources once
            // processDatabase returns or throws.
            Throwing.forEach(streamProviders, provider -> {
                try (final IAnalysisCodeProfilingReader codeProfilingReader = provider.get()) {
                    writer.processDatabase(this::progress, codeProfilingReader);
                }
            });
            // finish() may run only once and writes the call paths and metadata collected across
            // all databases.
            writer.finish();
            if (functionMap != null) {
                // Call-stack warnings use the image record map after every database has been
                // processed, so the tallies cover every function looked up.
                functionMap.generateCallstackWarnings(writer.getImageRecordMap(), this::warning);
            }
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            error(e);
        }
    }

}
