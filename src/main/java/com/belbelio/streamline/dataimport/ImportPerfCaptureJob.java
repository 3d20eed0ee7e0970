/*
 * Converts one or more Linux perf data files into APC capture directories under the output folder,
 * running as a user-visible Eclipse job. run works through the inputs in order. For each one it
 * creates an output directory, streams the conversion through PerfToAPCTransformer, and turns the
 * transformer's stage and event callbacks into progress-monitor work. Each finished directory is
 * passed to the document scanner and selected. On failure the partial directory of the file being
 * converted is deleted, and the failure becomes an IStatus. isPerfFile lets callers check a file's
 * magic bytes before queueing it.
 */
package com.belbelio.streamline.dataimport;

import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.DocumentsMessages;
import com.belbelio.streamline.databrowser.DocumentsView;
import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.PerfToAPCTransformer;
import com.belbelio.streamline.perf.data_file.Header;
import com.belbelio.streamline.perf.data_file.HeaderType;
import com.belbelio.streamline.perf.misc.ResourceEventsXmlProvider;
import com.belbelio.streamline.perf.transform.IPerfTransformMonitor;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Convert a Linux perf data file to APC.
 */
public class ImportPerfCaptureJob extends ImportJob {
    /**
     * Reads only the leading magic bytes, and a non-null header type means the file is recognised
     * as perf data. The stream is closed on every path, and read failures propagate as
     * IOException.
     */
    public static boolean isPerfFile(@NonNull File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            @Nullable HeaderType headerType = Header.validateMagicBytes(inputStream);
            return headerType != null;
        }
    }

    /**
     * Work units given to each transformer stage of each input file, so progress within one stage
     * has 1000 steps of resolution.
     */
    private static final int TOTAL_PROGRESS_PER_STAGE = 1000;

    private final @NonNull List<@NonNull File> inputFiles;

    public ImportPerfCaptureJob(@NonNull List<@NonNull File> perfDataFiles, @NonNull File apcOutputPath) {
        // The job name is the single-import message filled with every input file name joined by ",
        // ".
        super(MessageFormat.format(DocumentsMessages.IMPORTING_ONE,
                perfDataFiles.stream().map(f -> f.getName()).collect(Collectors.joining(", ", "", ""))),
                apcOutputPath);
        // Marks the job as user-initiated so the Eclipse job framework shows its progress to the
        // user.
        setUser(true);
        this.inputFiles = perfDataFiles;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        boolean completedSuccessfully = false;
        File apcDirectory = null;
        try {
            // Total work is 1000 times the number of stages times the number of files; for example
            // 2 files with a 6-value stage enum would give 12000 units.
            int totalWork = TOTAL_PROGRESS_PER_STAGE * IPerfTransformMonitor.ProgressStage.values().length
                    * inputFiles.size();
            monitor.beginTask(DocumentsMessages.IMPORTING_TITLE, totalWork);

            for (@NonNull
            File inputFile : inputFiles) {
                // A missing or non-regular input, or an output folder that cannot be created,
                // raises AssertionError, which none of the catch clauses below handle, so it
                // escapes run.
                if (!inputFile.exists() || !inputFile.isFile()) {
                    throw new AssertionError(inputFile);
                }
                // the watched folder (by default Documents/Captures) may not exist yet on a first start
                outputPath.mkdirs();
                if (!outputPath.exists() || !outputPath.isDirectory()) {
                    throw new AssertionError(outputPath);
                }

                // The output directory is named from the input file name. It and the transformer
                // are both closed before the directory is scanned, so the scanner sees finished
                // output.
                try (ImportingApcFile apcFile = getApcFile(outputPath, NullChecking.neverNull(inputFile.getName()))) {

                    try (PerfToAPCTransformer transformer = PerfToAPCTransformer.create(inputFile,
                            new ResourceEventsXmlProvider())) {
                        // Cleared only once this file's transformer exists, just before
                        // apcDirectory is pointed at its output, so a later failure makes the
                        // finally block delete that directory while directories of earlier
                        // completed files stay.
                        completedSuccessfully = false;
                        apcDirectory = apcFile.getFile();
                        transformer.writeTo(NullChecking.neverNull(apcDirectory), new IPerfTransformMonitor() {

                            // Per-file progress state: counter counts events of the current stage
                            // against nEvents, progress holds the units (0 to 1000) already
                            // reported for that stage, and stageProgress is the index of the stage
                            // last started.
                            private IPerfTransformMonitor.@Nullable ProgressStage currentStage = null;

                            private long counter = 0L;

                            private long nEvents = 0L;

                            private int progress = 0;

                            private int stageProgress = 0;

                            @Override
                            public void incProgress() throws InterruptedException {
                                // Checking cancellation on every callback lets a cancelled job
                                // stop the transformer by throwing InterruptedException out of
                                // writeTo.
                                if (monitor.isCanceled()) {
                                    throw new InterruptedException();
                                }
                                counter++;

                                // Scales the event count to 1000 and caps it, reporting only
                                // increases; for example nEvents 4000 and counter 10 give
                                // 10*1000/4000 = 2, so worked receives 2 minus the previous value.
                                int newProgress = (int) Math.min(counter * TOTAL_PROGRESS_PER_STAGE / nEvents, TOTAL_PROGRESS_PER_STAGE);
                                if (progress < newProgress) {
                                    monitor.worked(newProgress - progress);
                                    progress = newProgress;
                                }
                            }

                            @Override
                            public void setProgress(IPerfTransformMonitor.@NonNull ProgressStage stage, long nEvents)
                                    throws InterruptedException {
                                if (monitor.isCanceled()) {
                                    throw new InterruptedException();
                                }

                                // Every call updates the expected event count. counter and the
                                // stage label are reset only when the stage changes, so repeated
                                // calls within one stage keep the events already counted.
                                this.nEvents = nEvents;
                                if (currentStage != stage) {
                                    counter = 0;
                                    currentStage = stage;
                                    // Each stage has a fixed position, from 0 for validating input
                                    // to 5 for writing APC, which startTask uses to place its
                                    // slice of work.
                                    switch (stage) {
                                    case COUNT_EVENT_RECORDS:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_COUNT_EVENT_RECORDS, 2);
                                        break;
                                    case EXAMINE_RECORDS:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_EXAMINE_RECORDS, 3);
                                        break;
                                    case MAPPING_ATTRIBUTES_TO_IDS:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_MAPPING_ATTRIBUTES_TO_IDS, 1);
                                        break;
                                    case PARSING_TRACING_DATA:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_PARSING_TRACING_DATA, 4);
                                        break;
                                    case VALIDATING_INPUT:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_VALIDATING_INPUT, 0);
                                        break;
                                    case WRITING_APC:
                                        startTask(DocumentsMessages.PERF_IMPORT_STATUS_WRITING_APC, 5);
                                        break;
                                    }
                                }
                            }

                            private void startTask(String label, int stageNo) {
                                // Stages must move forward, or the same stage may be restarted
                                // only before any progress was reported in it.
                                assert stageProgress < stageNo || stageProgress == stageNo && progress == 0;
                                monitor.subTask(label);
                                if (stageProgress < stageNo) {
                                    // On advancing, reports what was left of the current stage
                                    // plus a full 1000 for each stage skipped in between; going
                                    // from stage 0 at progress 300 to stage 2 gives 700 + 1000 =
                                    // 1700 units.
                                    monitor.worked(TOTAL_PROGRESS_PER_STAGE - progress
                                            + TOTAL_PROGRESS_PER_STAGE * (stageNo - (stageProgress + 1)));
                                }
                                stageProgress = stageNo;
                                progress = 0;
                            }
                        });
                    }
                }
                // Refreshes the document list with the new capture and selects it; only after this
                // does the file count as completed.
                DocumentScanner.INSTANCE.updateAndSelect(Arrays.asList(apcDirectory));
                completedSuccessfully = true;
            }
            return Status.OK_STATUS;
        } catch (InterruptedException e) {
            // User cancellation gives CANCEL_STATUS, and any other interruption is reported as an
            // error carrying the exception.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            return new Status(IStatus.ERROR, "com.belbelio.streamline", DocumentsMessages.IMPORT_ERROR_EXCEPTION, e);
        } catch (InvalidPerfDataException error) {
            // Each known reason maps to its own user message, with no exception attached. A reason
            // not listed here raises AssertionError instead of returning a status.
            switch (error.getReason()) {
            case BAD_META_INFO_EVENT_TYPE_INFO:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_BAD_META_INFO_EVENT_TYPE_INFO);
            case BIG_ENDIAN_NOT_SUPPORTED:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_BIG_ENDIAN_NOT_SUPPORTED);
            case CANNOT_DECODE_ID:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_CANNOT_DECODE_ID);
            case DUPLICATE_IDS:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_DUPLICATE_IDS);
            case FILE_NOT_RECOGNIZED:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_FILE_NOT_RECOGNIZED);
            case INVALID_CLUSTER_DATA:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_INVALID_CLUSTER_DATA);
            case INVALID_RECORD_TYPE:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_INVALID_RECORD_TYPE);
            case INVALID_COMPRESSED_RECORD:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_INVALID_COMPRESSED_RECORD);
            case META_INFO_MISSING_EVENT_TYPE_INFO:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_META_INFO_MISSING_EVENT_TYPE_INFO);
            case MISSING_CMDLINE_ARG_T:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_MISSING_CMDLINE_ARG_T);
            case MISSING_HEADER_EVENT_DESC:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_MISSING_HEADER_EVENT_DESC);
            case MISSING_HEADER_PMU_MAPPINGS:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_MISSING_HEADER_PMU_MAPPINGS);
            case MISSING_HEADER_TRACING_DATA:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_MISSING_HEADER_TRACING_DATA);
            case MISSING_ID:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_MISSING_ID);
            case NO_SAMPLE_ID_ALL:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_NO_SAMPLE_ID_ALL);
            case NO_SAMPLE_TYPE_READ_OR_FREQ_PERIOD:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_NO_SAMPLE_TYPE_READ_OR_FREQ_PERIOD);
            case NO_SAMPLES:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_NO_SAMPLES);
            case UNEXPECTED_READ_FORMAT:
                return new Status(IStatus.ERROR, "com.belbelio.streamline",
                        DocumentsMessages.PERF_IMPORT_ERROR_UNEXPECTED_READ_FORMAT);
            }

            throw new AssertionError("Unexpected " + error.getReason(), error);
        } catch (IOException e) {
            // Other I/O failures get the generic import error with the exception attached.
            return new Status(IStatus.ERROR, "com.belbelio.streamline", DocumentsMessages.IMPORT_ERROR_EXCEPTION, e);
        } finally {
            // On failure, removes the partial output of the file being converted; on success,
            // brings the documents view forward.
            if (!completedSuccessfully && apcDirectory != null) {
                deleteRecursive(apcDirectory);
            } else if (completedSuccessfully) {
                DocumentsView.makeVisible();
            }
        }
    }
}
