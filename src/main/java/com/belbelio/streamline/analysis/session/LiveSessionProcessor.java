/*
 * Runs one live capture session: it prepares a capture directory from the target's XML
 * descriptions, starts a thread that pulls frames from the agent, and starts a second thread that
 * feeds those frames through a processing pass. collectAPC drives the whole sequence on the
 * calling thread and blocks in join until both threads finish, then finalises or discards the
 * capture. cancel, discard, stop, close and join act on the two thread fields shared with
 * collectAPC, and requestStop ensures the agent is asked to stop at most once. Errors from any
 * thread funnel through error and are rethrown from collectAPC once cleanup is done.
 */
package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.elfdwarf.ElfDwarf;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.analysis.gator.GatorCapturedXML;
import com.belbelio.streamline.analysis.gator.GatorLiveFrameCapturerThread;
import com.belbelio.streamline.analysis.gator.GatorProtocolVerifier;
import com.belbelio.streamline.analysis.gator.GatorProtocolVersionConstants;
import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.gator.ILiveAgentCapabilities;
import com.belbelio.streamline.analysis.live.LiveGator;
import com.belbelio.streamline.analysis.live.LiveOnlyFrameProcessorPass;
import com.belbelio.streamline.analysis.live.LiveProtocolEventStream;
import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.capture.apc.APCCapture;
import com.belbelio.streamline.capture.apc.APCDatabaseGenerator;
import com.belbelio.streamline.capture.apc.NoDataReceivedException;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.counterconfig.model.CounterNames;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.ElfImage;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.databrowser.ILiveCapture;
import com.belbelio.streamline.databrowser.ITarget;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.log.APCGatorLogCapturer;
import com.belbelio.streamline.log.APCGatorLogWriter;
import com.belbelio.streamline.model.live.ILiveAllBinDataProvider;
import com.belbelio.streamline.model.live.ILiveProcessDataProvider;
import com.belbelio.streamline.model.live.LiveAllBinDataProvider;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.live.LiveProcessDataProvider;
import com.belbelio.streamline.model.session.BufferMode;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.io.APCLiveFrameCapturer;
import com.belbelio.streamline.protocol.capture.apc.io.DiscardingAPCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameStream;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.live.LiveAPCPassOne;
import com.belbelio.streamline.protocol.capture.apc.pass_one.IPassOneGlobalStateNotificationCallbacks;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.io.StreamlineFileUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.ICloseableThrowingRunnable;
import com.belbelio.utils.text.SWTLabelFilter;

import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Session processor for live captures that owns the frame-capture thread and the frame-processing
 * thread; both fields stay null until collectAPC reaches the PERF branch.
 */
public class LiveSessionProcessor extends SessionProcessor {
    private GatorLiveFrameCapturerThread mGatorCapture;
    private LiveFrameProcessorThread frameProcessorThread;

    /**
     * Set only by discard and read in collectAPC's outer finally, so a discard requested from
     * another thread still causes the capture directory to be deleted.
     */
    private boolean mDiscardLive = false;

    /**
     * Chooses the pass that the processing thread runs, checking in order: discarding takes the
     * live-only pass, then live display or headless image download takes a database processor with
     * a live pass one, otherwise a database processor with no pass one. For example, with discard
     * false, liveActive false and needImageDownloadForHeadless true, the second branch is taken.
     */
    private static @NonNull ICloseableThrowingRunnable<IOException> createLiveFrameProcessorPass(boolean liveActive,
					boolean discard,
                                                                                  boolean needImageDownloadForHeadless,
                                                                                  boolean generateSpeSampleLog,
                                                                                  @NonNull SessionProcessor sessionProcessor,
                                                                                  @NonNull ICaptureDetails captureDetails,
                                                                                  @NonNull File apcDirectory,
                                                                                  @NonNull IClustersInfo clustersInfo,
                                                                                  @NonNull IAPCCaptureFrameStream frameStream,
                                                                                  @NonNull LiveProtocolEventStream liveProtocolEventStream,
                                                                                  @NonNull IPassOneGlobalStateNotificationCallbacks callbacks) {

	// Discard is checked first, so it wins even when live display is active.
	if (discard) {
		return new LiveOnlyFrameProcessorPass(captureDetails,
							frameStream,
							clustersInfo,
							liveProtocolEventStream,
							callbacks);
    	} else if (liveActive || needImageDownloadForHeadless) {
	    return APCDatabaseGenerator.createLiveProcessor(frameStream,
	                                                    createPassOne(captureDetails,
	                                                                  clustersInfo,
	                                                                  frameStream,
	                                                                  liveProtocolEventStream,
	                                                                  callbacks));
    } else {
	    // Neither live display nor image download needs the protocol events, so no pass one is
	    // attached.
	    return APCDatabaseGenerator.createLiveProcessor(frameStream,
	                                                    null);
    }
    }

    /**
     * Builds a throwaway live-only pass only to obtain its pass one, which then runs inside the
     * database processor.
     */
    private static @NonNull LiveAPCPassOne createPassOne(@NonNull ICaptureDetails captureDetails,
						  @NonNull IClustersInfo clustersInfo,
						  @NonNull IAPCCaptureFrameStream frameStream,
						  @NonNull LiveProtocolEventStream liveProtocolEventStream,
						  @NonNull IPassOneGlobalStateNotificationCallbacks callbacks) {

	return new LiveOnlyFrameProcessorPass(captureDetails,
					    frameStream,
					    clustersInfo,
					    liveProtocolEventStream,
					    callbacks).createPassOne();
}

    /**
     * Stops the base work, then interrupts whichever of the two threads has been created; each
     * null check covers a cancel that arrives before the PERF branch creates the threads.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (mGatorCapture != null) mGatorCapture.interrupt();
        if (frameProcessorThread != null) frameProcessorThread.interrupt();
    }

    /**
     * Captures data from a live stream
     */
    public ILiveCapture collectAPC(@NonNull ICaptureProxy proxy, @NonNull ITarget target,
                                 @NonNull String capturePath, @NonNull Session session,
                                 @NonNull CounterConfiguration counterConfig,
                                 @Nullable ISshTargetLauncher sshTarget)
            throws Throwable {
        // Stays null unless the PERF branch runs far enough, and the finally block checks that
        // before finalising or reporting the document.
        ILiveCapture capturedDocument = null;
        File captureDirectory = null;

        // These shared flags are reset because the same processor object keeps them between calls.
        mProxy = proxy;
        mErrorException = null;
        mDiscard = false;
        mStopRequested = false;

        boolean headless = WorkspaceUtils.isHeadless();

        VariableReplacer variableReplacer = new VariableReplacer();

		@NonNull final
		IPreferences appSettings = StreamlinePreferences.getApplicationPreferences();
        try {
            @Nullable
            LiveCaptureDataProvider liveData = null;
            try {

                // Fetch the capture data and write it to disk
                GatorCapturedRawXML capturedRawXML = target.getGatorCapturedRawXML();
                // The raw captured XML is stamped with the released protocol version before it is
                // written to disk.
                capturedRawXML.setStreamlineVersion(GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION);
				byte[] eventsXML = target.getEventsXML();
                Events events = Events.createWithAllEventsWithoutClusterInfo(new ByteArrayInputStream(eventsXML), false);
				captureDirectory = new File(capturePath);
				try {
					// The document scanner is paused while the old directory is removed and a new
					// one made, and it resumes even if creation fails. mkdirs returns false when
					// the directory still exists or cannot be made, and either case aborts the
					// capture.
					DocumentScanner.INSTANCE.pause();
					StreamlineFileUtils.deleteAsynchronously(captureDirectory);
					if (!captureDirectory.mkdirs())
						throw new Exception(MessageFormat.format(AnalysisMessages.FAILED_TO_CREATE_CAPTURE,
																capturePath));
				} finally {
					DocumentScanner.INSTANCE.resume();
				}
                // The session is saved now and again further down, after efficient ftrace may have
                // been switched off.
                session.save(new File(capturePath + "/session.xml"));
                capturedRawXML.save(new File(capturePath, "captured.xml"), false);
                try (FileOutputStream out = new FileOutputStream(new File(capturePath, "events.xml"))) {
                    out.write(eventsXML);
                }

                CounterNames counterNames = new CounterNames();
                byte[] countersXML = target.getCountersXML();
                try (FileOutputStream out = new FileOutputStream(new File(capturePath, "counters.xml"))) {
                    out.write(countersXML);
                }
                // The counter XML is parsed from the same bytes that were just written out, so the
                // cluster names come from the file content saved to disk.
                counterNames.load(new ByteArrayInputStream(countersXML));

                final GatorClusters gatorClusters = new GatorClusters(counterNames.getClusterNames(),
                        counterNames.getCpuClusterIds());
                final GatorCapturedXML capturedXML = new GatorCapturedXML(capturePath, CaptureSubType.DEFAULT,
                        GatorProtocolVerifier.LIVE_EXCEPTION_FACTORY, events.getStockCounterMap(),
                        events.getAvailableSpeTargetDescriptions(), counterNames.hasArmNNCounters());
                // The same GatorCapturedXML object serves both as the capture details and as the
                // agent capability query.
                ICaptureDetails captured = capturedXML;
                ILiveAgentCapabilities agentCapabilities = capturedXML;

				// Efficient ftrace is turned off in the session when the agent cannot do it, and
				// the warning goes both to the live view and to this processor's warning list.
				if (session.isEfficientFtraceEnabled() && !agentCapabilities.supportsEfficientFtrace()) {
					session.setEfficientFtrace(false);
					// We need to inform the user that efficient FTrace isn't
					// supported.
					final WarningItem warning = new WarningItem(WarningType.GATOR_PROTOCOL,
																WarningSeverity.MEDIUM,
																AnalysisMessages.EFFICIENT_FTRACE_NOT_SUPPORTED_TITLE,
																AnalysisMessages.EFFICIENT_FTRACE_NOT_SUPPORTED);
					proxy.liveWarning(warning);
					warning(warning);
				}

				// Save the session again so it includes any changes made above
				File sessionPath = new File(capturePath + "/session.xml");
				session.save(sessionPath);


				@NonNull
				final List<@NonNull CounterRecord> counterRecordList = captured.getCounterList();
                // Cluster data is pushed into the counter records before the records are used for
                // cluster variables and for the alias duplicate check.
                @NonNull final XmlClustersInfo clustersInfo = new XmlClustersInfo(gatorClusters, counterNames, captured.getNumberOfCores());
                clustersInfo.updateCounterRecordsWithClusterInformation(counterRecordList);

                variableReplacer.createClusterVariables(clustersInfo);

				GatorCapturedXML.checkCounterAliasesDuplicates(counterRecordList);

                // Prompt the user that capture command is not supported if the agent
                // does not support capture commands and a capture command is given.
                if (!session.getCaptureCommand().isEmpty() && !agentCapabilities.supportsCaptureCommand()) {
                	final WarningItem warning = new WarningItem(WarningType.GATOR_PROTOCOL, WarningSeverity.MEDIUM,
                			AnalysisMessages.CAPTURE_COMMAND_NOT_SUPPORTED_TITLE,
							AnalysisMessages.CAPTURE_COMMAND_NOT_SUPPORTED);
                	proxy.liveWarning(warning);
                	warning(warning);
				}

                // Determine if we are set up for live
                boolean liveError = false;
                // Only one message is shown, picked in order: non-streaming buffer mode, then no
                // sample rate, then a generic unsupported message.
                if (!agentCapabilities.supportsLive()) {
                    if (session.getBufferMode() != BufferMode.STREAMING) {
                        proxy.liveError(AnalysisMessages.LIVE_NON_STREAMING_ERROR);
                    } else if (session.getSampleRate() == SampleRate.NONE) {
                        proxy.liveError(AnalysisMessages.LIVE_NO_SAMPLE_RATE_ERROR);
                    } else {
                        proxy.liveError(AnalysisMessages.LIVE_UNSUPPORTED);
                    }
                    liveError = true;
                }
                // Live display also needs a UI, so a headless run never shows live data even when
                // the agent supports it.
                final boolean liveActive = !liveError && !headless;


                // Recorded for the base class; a failure to rename the thread is only recorded as
                // an error and does not stop the capture.
                mMainThread = Thread.currentThread();
                try {
                    Thread.currentThread().setName("Main thread for " + FilePath.getLeafName(capturePath));
                } catch (Exception exception) {
                    error(exception);
                }

                checkError();
                mDiscard = session.isDiscardEnabled();
                // Discard depends on live mode here, so the combination of no live support and
                // discard is recorded as an error.
                if (liveError && mDiscard) {
                    error(new Exception(SWTLabelFilter.filterForMenuOrLabel(AnalysisMessages.NO_LIVE_AND_DISCARD)));
                }

                @NonNull
                final ProcessingElementReferenceSet processingElements = new ProcessingElementReferenceSet(0L, captured.getNumberOfCores());

                // A single key supplier is shared by the bin data provider and the protocol event
                // stream so the dynamic keys they hand out do not collide.
                @NonNull final IntSupplier dynamicKeySupplier = getDynamicKeySupplier();

                IPassOneGlobalStateNotificationCallbacks callbacks;

                // Live models are built only when live display is active; otherwise liveData and
                // mLive remain unset and the callbacks ignore every notification.
                if (liveActive) {
                    @NonNull
					final TIntHashSet warnedMissingchartKeys = new TIntHashSet(10, 0.5F, -1);
                    @NonNull
                    final ILiveProcessDataProvider liveModelProc = new LiveProcessDataProvider();
                    @NonNull
                    final ILiveAllBinDataProvider allBinDataProvider = new LiveAllBinDataProvider(dynamicKeySupplier,
                            captured.getNumberOfCores(),
                            session.getDurationLimitInSecs(),
                            session.isDiscardEnabled(),
                            variableReplacer,
                            liveModelProc,
                            processingElements,
                            warnedMissingchartKeys);
                    mLive = new LiveGator(allBinDataProvider, liveModelProc, counterRecordList, captured, session, agentCapabilities, clustersInfo, warnedMissingchartKeys);
                    @Nullable final LiveCaptureDataProvider localLiveData = new LiveCaptureDataProvider(session, allBinDataProvider, liveModelProc, captured, agentCapabilities, variableReplacer, clustersInfo, counterConfig, processingElements);
                    liveData = localLiveData;
                        // Only application tracing mode changes are forwarded to the live data
                        // provider; all other notifications keep the ignore-all behaviour.
                        callbacks = new IPassOneGlobalStateNotificationCallbacks.IgnoreAll() {
                            @Override
                            public void notifyApplicationTracingMode(long vmUID, boolean applicationTracingMode) throws IOException {
                                localLiveData.notifyApplicationTracingMode(vmUID, applicationTracingMode);
                            }
                        };

                    checkError();
                } else {
                    callbacks = new IPassOneGlobalStateNotificationCallbacks.IgnoreAll();
                }

                // Capture Gator info
                mCaptureInProgress = new CountDownLatch(1);
                final ProtocolType type = captured.getProtocolInfo().getType();
                // Only the perf protocol is handled; any other type throws, which the catch below
                // records as an error.
                switch (type) {
                case PERF:
                    if (session.isCaptureLogFileEnabled()) {
                        final APCGatorLogWriter gatorWriter = new APCGatorLogWriter(new File(capturePath));
                        // The supplier is read when the log data arrives, not when it is created,
                        // so a later discard also affects log capture.
                        final APCGatorLogCapturer gatorLogCapturer = new APCGatorLogCapturer(gatorWriter, new BooleanSupplier() {
							@Override
							public boolean getAsBoolean() {
								return isDiscard();
							}
                    	});
                        target.addLogDataCapturer(gatorLogCapturer);
                    }
                	// In discard mode, frames are dropped instead of being written into the
                	// capture directory.
                	final IAPCCaptureFrameWriter frameWriter = mDiscard ? new DiscardingAPCCaptureFrameWriter() : new APCCaptureFrameWriter(captureDirectory);
                	final APCLiveFrameCapturer liveCapturer = new APCLiveFrameCapturer(target, frameWriter, new byte[][]{});
					// The capture thread is started before the ELF/DWARF reader and the processing
					// thread are created, and a checkError follows each step so a failure stops
					// further setup.
					mGatorCapture = new GatorLiveFrameCapturerThread(this, target, liveCapturer);
					mGatorCapture.start();
					checkError();
					mElfDwarf = new ElfDwarf(new File(capturePath), Set.of(),
											session.isParseDebugInfoEnabled(), this, true);
					checkError();
					final LiveProtocolEventStream liveProtocolEventStream =
							new LiveProtocolEventStream(captured.getCounterList(), dynamicKeySupplier,
														NullChecking.neverNull(mProxy), mLive);

 					// Wraps the chosen callbacks through allOf before handing them to the
 					// processing pass.
 					callbacks = IPassOneGlobalStateNotificationCallbacks.allOf(callbacks);

					// Image retrieval needs a kept capture and agent support for the target
					// address.
					final boolean canDownloadImage =
						!mDiscard
                    	&& agentCapabilities.supportsRetrieveImage(session.getTargetAddress());

					// The thread starts itself in its constructor, and a no-data result from the
					// pass runs this::discard.
					frameProcessorThread
						= new LiveFrameProcessorThread(this,
													createLiveFrameProcessorPass(liveActive,
															mDiscard,
															headless
															&& canDownloadImage
															&& session.getRetrieveImageRegex() != null,
															session.isGenerateSpeSampleLogEnabled(),
															this,
															captured,
															captureDirectory,
															clustersInfo,
															liveCapturer,
															liveProtocolEventStream,
															callbacks),
                                    this::discard);
                	checkError();
                	// The document is marked as a placeholder while capturing and converted to
                	// final in the finally block.
                	capturedDocument = new APCCapture(new File(capturePath));
					capturedDocument.setStopHandler(this, DocumentScanner.INSTANCE);
					capturedDocument.setAsPlaceholder();

					checkError();

					proxy.captureStarted(capturedDocument, liveData, appSettings, mDiscard);
					checkError();

					// When liveData is null (no live display), the image transfer gets a null
					// process data provider.
					if (canDownloadImage) {
						@NonNull
						final Set<ElfImage>defaultImages = StreamlinePreferences.getDefaultImages();
						mImageTransfer = new ImageTransfer(this,
														liveProtocolEventStream,
														NullChecking.applyIfNonNull(liveData,
																					LiveCaptureDataProvider::getProcessDataProvider),
														session,
														new File(capturePath),
														sessionPath, headless, appSettings, defaultImages, sshTarget);
					}
                	break;
                default:
                    throw new IOException("Unsupported protocol type: " + type);
                }
                // Blocks until the capture and processing threads finish; a discard then ends
                // through InterruptedException, which is ignored.
                join();
                if (mDiscard) {
                    throw new InterruptedException();
                }
            } catch (InterruptedException e) {
                // Ignore
            } catch (Throwable e) {
                error(e);
            } finally {
                // Cleanup runs on every path: cancel, clear any pending interrupt on this thread,
                // then wait for both threads before disposing live data.
                cancel();
                Thread.interrupted();
                join();
                if (liveData != null) {
                    liveData.dispose();
                }
                // Write the error message to the captured.xml file
                if (capturePath != null && mErrorException != null && !mDiscard) {
                    try {
                        File file = new File(capturePath, "captured.xml");
                        GatorCapturedRawXML capturedXML = GatorCapturedRawXML.read(XMLParser.create(file));
                        String message = mErrorException.getMessage();
                        if (message == null || message.length() == 0) {
                            message = mErrorException.toString();
                        }
                        capturedXML.setError(message);
                        capturedXML.save(file, false);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                if (capturedDocument != null) {
                    capturedDocument.convertPlaceholderToFinal();
                    capturedDocument.setStopHandler(null, DocumentScanner.INSTANCE);
                }
                // Warnings are written only for a capture that neither failed nor was discarded.
                if (mErrorException == null && !mDiscard) {
                    writeAPCWarningsXMLFile(capturePath);
                }
                if (capturedDocument != null) {
                    proxy.captureStopped(capturedDocument, mDiscard);
                }
                mDone = true;
                if (mErrorException != null) {
                    throw mErrorException;
                }
            }
        } finally {
            // Runs after the rethrow above, so a discarded capture directory is deleted even on
            // error.
            if(mDiscardLive || session.isDiscardEnabled()){
                StreamlineFileUtils.deleteAsynchronously(new File(capturePath));
            }
            if (mCaptureInProgress != null) {
                mCaptureInProgress.countDown();
                mCaptureInProgress = null;
            }
        }
        // A discarded capture reports no document even though one may have been created.
        return mDiscard ? null : capturedDocument;
    }

	/**
	 * Each call makes an independent counter starting at 1073741824 (2^30), so it returns
	 * 1073741824, 1073741825 and so on; AtomicInteger makes it safe across threads, and after
	 * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public static @NonNull IntSupplier getDynamicKeySupplier() {
		return new IntSupplier() {
	            private final @NonNull AtomicInteger keySupplier = new AtomicInteger(1073741824);
	
	            @Override
	            public int getAsInt() {
	                return keySupplier.getAndIncrement();
	            }
	        };
	}

    /**
     * Sets both discard flags, then, when this call is the first to request a stop, waits only for
     * the capture thread before cancelling everything.
     */
    @Override
    public void discard() {
        mDiscard = true;
        mDiscardLive = true;
        if (requestStop()) {
            waitLive();
        }
        cancel();
    }

    /**
     * Tells the proxy to stop sending live requests; when no stop could be requested (no capture
     * thread yet, or one already requested) it falls back to the base discard.
     */
    @Override
    public void stop() {
        if (mProxy != null) {
            mProxy.stopLiveRequestSend();
        }
        if (!requestStop()) {
            super.discard();
        }
    }

    /**
     * Each thread is closed and the field cleared, so a repeated close skips threads already
     * closed.
     */
    @Override
    protected void close() throws IOException {
	    if (mGatorCapture != null) {
		    mGatorCapture.close();
		    mGatorCapture = null;
	    }
	    if (frameProcessorThread != null) {
		    frameProcessorThread.close();
		    frameProcessorThread = null;
	    }
	    super.close();
    }

    /**
     * Synchronized; waits for the capture thread first, then the processing thread, then the base
     * work.
     */
    @Override
    protected synchronized void join() {
        if (mGatorCapture != null) {
            mGatorCapture.join();
        }
	    if (frameProcessorThread != null) {
		    frameProcessorThread.join();
	    }
	    super.join();
    }

    /**
     * Unlike join, this waits only for the capture thread and not for frame processing.
     */
    @Override
    protected void waitLive() {
        if (mGatorCapture != null) {
            // Wait only for live collection to stop
            mGatorCapture.join();
        }
    }

    /**
     * An activity manager startup failure also stops live requests before the error is recorded.
     */
    @Override
    public void error(Throwable ex) {
        if (mProxy != null && ex instanceof GatorSendCommandUtility.GatorStartingActivityManagerException) {
            mProxy.stopLiveRequestSend();
        }
        super.error(ex);
    }

    /**
     * Returns true only for the first stop request made after the capture thread exists; later
     * calls return false without touching the thread.
     */
    private boolean requestStop() {
        if (mGatorCapture != null && !mStopRequested) {
            mGatorCapture.stop();
            mStopRequested = true;
            return true;
        }
        return false;
    }

    /**
     * Worker thread that runs the chosen processing pass once and reports capture stopped when it
     * ends.
     */
    private final class LiveFrameProcessorThread extends AnalysisBase {
		private final @NonNull ICloseableThrowingRunnable<IOException> runnable;
	    private final @NonNull Runnable discardCallback;

	    public LiveFrameProcessorThread(@NonNull IAnalysisHandler ah,
	                                           @NonNull ICloseableThrowingRunnable<IOException> runnable,
							@NonNull Runnable discardCallback) {
	        super(ah);

		// Fields are assigned before start() below so that process() never sees them unset.
		this.runnable = runnable;
		this.discardCallback = discardCallback;

	    	setName("Live Frame Processor", "");
	        setPriorityLower();
	        start();
	    }
		@Override
	    protected void process() {

		    // A no-data result runs the discard callback instead of being recorded as an error;
		    // the finally block still runs on that early return.
		    try {
			    runnable.run();
		    } catch (NoDataReceivedException e) {
			    // If no data is received go to the discard
			    discardCallback.run();
			    return;
		    } catch (Exception e) {
			    error(e);
		    } finally {
			    try {
				    // A close failure is ignored so that captureStopped is still reached.
				    runnable.close();
			    } catch (IOException e) {
					// Ignore
			    }

			    LiveSessionProcessor.this.captureStopped();
		    }
	    }
    }
}
