/*
 * Builds an analysis database for a capture directory through an ApcDbGenerator and turns its
 * failure codes into exceptions. It also offers a live runnable that feeds a frame stream into a
 * pass-one consumer, and a lookup that picks the backtrace source from counter records.
 * processRecords passes the capture path, debug-info flag and image search paths to
 * processRecordsV3. That method stores the generator in a volatile field, so stop() on another
 * thread can cancel a generation already in progress.
 */
package com.belbelio.streamline.capture.apc;

import com.belbelio.streamline.analysis.database.api.profiling.BacktraceSource;
import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFactory;
import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.model.StaticCounterSeriesKey;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.databrowser.AbstractDatabaseGenerator;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.jni.apcdbgen.AnalysisOptions;
import com.belbelio.streamline.jni.apcdbgen.AnalysisResult;
import com.belbelio.streamline.jni.apcdbgen.AnalysisResultCode;
import com.belbelio.streamline.jni.apcdbgen.ApcDbGenerator;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrame;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameStream;
import com.belbelio.streamline.protocol.capture.apc.pass_one.IAPCPassOne;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.utility.HandlerProgressMonitor;
import com.belbelio.streamline.utility.HandlerProgressMonitorFactory;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.ICloseableThrowingRunnable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class APCDatabaseGenerator extends AbstractDatabaseGenerator {

    /**
     * Volatile so stop() on another thread sees the generator assigned by processRecordsV3; it is
     * null until the first generation starts and is never cleared afterwards.
     */
    private volatile @Nullable ApcDbGenerator mApcDbGenerator = null;

    @Override
    public void stop() {
        super.stop();
        // Reads the field once into a local so the null check and cancel() act on the same
        // instance even if the field is reassigned concurrently.
        ApcDbGenerator t = mApcDbGenerator;
        if(t != null) {
            t.cancel();
        }
    }
    /**
     * Runnable that drains a frame stream into a pass-one consumer; run() closes both the stream
     * and the consumer, while close() handles only livePassOne.
     */
    private static final class LiveAPCDatabaseGeneratorProcessorV3 implements ICloseableThrowingRunnable<IOException> {
        private final @NonNull IAPCCaptureFrameStream frameStream;
        private final @Nullable IAPCPassOne livePassOne;

        public LiveAPCDatabaseGeneratorProcessorV3(@NonNull IAPCCaptureFrameStream frameStream, @Nullable IAPCPassOne livePassOne) {
            this.frameStream = frameStream;
            this.livePassOne = livePassOne;
        }

        @Override
        public void close() throws IOException {
            // The frame stream is not closed here; only run() closes it, so a processor closed
            // without running leaves the stream open.
            if(livePassOne != null)
                livePassOne.close();
        }

        @Override
        public void run() throws IOException {
            // A NullPassOne stands in when livePassOne is null, so frames are still read and
            // discarded; on exit the stream is closed first, then the consumer, because resources
            // close in reverse order.
            try(final IAPCPassOne apcPassOne = NullChecking.neverNullOrCreate(livePassOne, NullPassOne::new);
                final IAPCCaptureFrameStream frameStream = this.frameStream) {
                IAPCPassOne.process(frameStream, apcPassOne);
            }
        }
    }

    public static @NonNull ICloseableThrowingRunnable<IOException> createLiveProcessor(@NonNull IAPCCaptureFrameStream frameStream,
                                                                                       @Nullable IAPCPassOne livePassOne) {
        return new LiveAPCDatabaseGeneratorProcessorV3(frameStream, livePassOne);
    }

    /**
     * Order matters: when several EBS records carry different names, the earliest in the list
     * wins; an empty list, or one with no named EBS record, yields PERIODIC_SAMPLES.
     */
    public static @NonNull IBacktraceSource findBacktraceSource(@NonNull List<@NonNull CounterRecord> counterRecordList) {
        // Find the first EBS counter record with a backtrace source name.
        // And if none, then assume periodic PC sampling.
        @Nullable String ebsCounterBacktraceSourceName = counterRecordList.stream()
                .map(StaticCounterSeriesKey::new)
                .map(StaticCounterSeriesKey::getBacktraceSourceNameIfEbsCounter)
                .filter(name -> name != null)
                .findFirst()
                .orElse(null);
        return ebsCounterBacktraceSourceName != null ?
                BacktraceSource.ebs(ebsCounterBacktraceSourceName) :
                IBacktraceSource.PERIODIC_SAMPLES;
    }

    private boolean processRecordsV3(@NonNull File apcDirectory, @NonNull IAnalysisHandler handler, boolean processDebugInfo,
                                     @NonNull File @Nullable [] searchImagePaths) throws Exception {
        // Start time for the duration printed when V3 logging is enabled.
        final long before = System.nanoTime();
        final HandlerProgressMonitorFactory progressMonitorFactory = new HandlerProgressMonitorFactory(handler, apcDirectory);
        final boolean wasModified;
        try {
            // The four leading option flags are fixed at true; only debug-info parsing and the
            // image search paths vary. The field is set before generateDb() so stop() can cancel
            // the run while it is under way.
            mApcDbGenerator = new ApcDbGenerator(new AnalysisOptions(true, true, true, true,
                    processDebugInfo, searchImagePaths), apcDirectory, Task.getExecutorService(),
                    progressMonitorFactory);
            AnalysisResult result = mApcDbGenerator.generateDb();
            if(AnalysisDatabaseFactory.ENABLE_V3_LOGGING)
                System.out.printf("RESULT IS: %s (%s)%n", result.getResultCode(), result.isSuccessful());
            // Only unsuccessful results are examined; a success code reached here breaks out and
            // the newly-generated flag is used as normal.
            if(!result.isSuccessful()) {
                AnalysisResultCode code = result.getResultCode();
                switch (code) {
                    case success: break;   // No error
                    // Cancellation is reported as InterruptedException, the same exception
                    // produced for an asynchronous interruption of the progress monitor below.
                    case cancelled: throw new InterruptedException();
                    case invalid_capture_path: throw new IOException("Invalid capture path " + apcDirectory);
                    case unsupported_protocol_type: throw new IOException("Invalid protocol type in " + apcDirectory);
                    case unsupported_protocol_version: throw new IOException("Invalid protocol version in " + apcDirectory);
                    case failed_to_create_db_directory: throw new IOException("Failed to create db directory within " + apcDirectory);
                    case time_stamps_missing_for_multi_core_files: throw new IOException("Trace files in multi core ASTF import are missing timestamp records");
                    // Any result code not listed here raises AssertionError carrying the code.
                    default:
                        throw new AssertionError(code);
                }
            }
            wasModified = result.isNewlyGenerated();
        } catch (HandlerProgressMonitor.AsyncInterruptedException e) {
            throw new InterruptedException();
        } catch(Throwable t) {
            // Every throwable is rethrown unchanged after optional logging; InterruptedException
            // is excluded from logging so cancellations print nothing.
            if(AnalysisDatabaseFactory.ENABLE_V3_LOGGING && !(t instanceof InterruptedException)) {
                System.out.printf("FAILED WITH: %s (%s)%n", t.getClass(), t.getMessage());
                t.printStackTrace();
            }
            throw t;
        }
        final long afterDb = System.nanoTime();
        final long deltaDb = afterDb - before;
        if(AnalysisDatabaseFactory.ENABLE_V3_LOGGING)
            System.out.printf("CUMULATIVE TOTAL TIME: %d.%09d%n", deltaDb / 1_000_000_000L, deltaDb % 1_000_000_000L);
        return wasModified;
    }


    @Override
    protected boolean processRecords(IAnalysisInputSettings analysisSettings, boolean generateSpeSampleLog,
                                     @NonNull String capturePath, @NonNull ICaptureDetails captureDetails,
                                     @NonNull IClustersInfo clustersInfo,
                                     @NonNull SessionProcessor sessionProcessor,
                                     ICaptureProxy proxy, IAnalysisHandler handler,
                                     @NonNull AttachedApkEntries attachedApkEntries) throws Exception {
        // Of all the arguments, only the capture path, the handler, the debug-info flag and the
        // image search paths are used; the rest are ignored.
        return processRecordsV3(new File(capturePath), handler, analysisSettings.isParseDebugInfoEnabled(),
                analysisSettings.getImageSearchPaths());
    }

    /**
     * No-op consumer used when no live pass one is supplied, so the frame stream can still be
     * consumed and closed.
     */
    private static final class NullPassOne implements IAPCPassOne {
        @Override
        public void close() throws IOException {
        }

        @Override
        public void consumeNextFrame(@NonNull APCFrame frame) throws IOException {
        }

        @Override
        public void flushDelayedFrames() throws IOException {
        }
    }

}
