package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.database.ApplicationsReader;
import com.belbelio.streamline.analysis.database.CoresReaderWriter;
import com.belbelio.streamline.analysis.database.ProcessingElementReferenceSetReaderWriter;
import com.belbelio.streamline.analysis.database.ZeroLengthCaptureException;
import com.belbelio.streamline.analysis.gator.GatorProtocolVerifier;
import com.belbelio.streamline.analysis.gator.GatorProtocolVersion;
import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.live.ILiveGator;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.databrowser.IOpenable;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs the analysis of one capture: builds its database, then the report folder the analysis
 * editor and the report command read. It is the handler its worker threads report errors,
 * warnings and progress to; stop() and discard() may be called from another thread.
 */
public class SessionProcessor implements IAnalysisHandler {
    private static final @NonNull String FIRST_DATA_FILE = "0000000000"; //$NON-NLS-1$
    private static final @NonNull String STATE_FILE = "db/state.xml"; //$NON-NLS-1$
    private static final @NonNull String TAG_STATE = "state"; //$NON-NLS-1$
    private static final @NonNull String ATTR_STOP_TIME = "stop_time"; //$NON-NLS-1$
    private static final @NonNull String WARNINGS_FILE = "warnings.xml"; //$NON-NLS-1$
    private static final @NonNull String WARNINGS_PAGE = "warnings.html"; //$NON-NLS-1$
    private static final @NonNull String PE_REFERENCES_FILE = "pe-references.xml"; //$NON-NLS-1$
    private static final @NonNull String CORES_FILE = "cores.xml"; //$NON-NLS-1$
    private static final @NonNull String APPLICATIONS_FILE = "applications.xml"; //$NON-NLS-1$

    /**
     * The duration recorded in the capture's database state, in its time unit; -1 when the
     * database has not been built.
     */
    public static long getDuration(@NonNull String _capturePath) {
        File stateFile = new File(_capturePath, STATE_FILE);
        if (!stateFile.isFile()) {
            return -1;
        }
        long duration = -1;
        try (XMLParser parser = XMLParser.create(stateFile)) {
            String tag;
            while ((tag = parser.nextTag()) != null) {
                if (TAG_STATE.equals(tag)) {
                    duration = parser.getLongAttribute(ATTR_STOP_TIME, -1);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return duration;
    }

    /**
     * Refuses an agent whose protocol this program cannot talk to.
     */
    public static void verifyProtocol(@NonNull ProtocolType _type, int _protocol) throws IOException {
        switch (_type) {
        case GATOR:
        case PERF:
            GatorProtocolVerifier.verifyLiveAgentProtocolNo(new GatorProtocolVersion(_protocol),
                    GatorProtocolVerifier.LIVE_EXCEPTION_FACTORY);
            break;
        default:
            break;
        }
    }

    protected @Nullable ICaptureProxy mProxy;
    protected volatile @Nullable Throwable mErrorException;

    private final Object mErrorLock = new Object();

    protected volatile boolean mDiscard;
    protected volatile boolean mStopRequested;
    protected volatile boolean mDone;
    protected @Nullable Thread mMainThread;
    protected @Nullable ILiveGator mLive;
    protected @Nullable CountDownLatch mCaptureInProgress;
    /** Checks images the capture brought */
    protected @Nullable AnalysisBase mElfDwarf;
    /** Fetches images from the target */
    protected @Nullable AnalysisBase mImageTransfer;

    private final @NonNull CountDownLatch mCaptureStopped = new CountDownLatch(1);
    private final @NonNull List<@NonNull WarningItem> mWarnings = new ArrayList<>();
    private volatile @Nullable IDatabaseGenerator mDatabaseGenerator;
    private @Nullable IUniqueIds mUniqueIds;
    private volatile boolean mCancelled;
    private volatile int mProgress;
    private final Object mProgressLock = new Object();

    public SessionProcessor() {
    }

    /**
     * Builds the database of the capture at _capturePath and fills the report folder _outputPath:
     * clusters, processing elements, cores, warnings and, last, state.xml, whose presence marks the
     * report complete. A capture with no data, or whose database records no time, fails; a stop or
     * cancel ends the work early without a report. With _openResult the finished capture is opened.
     * The duration limit, sample rate and progress observer belong to the capture and are not
     * needed here.
     */
    public void produceReport(@NonNull IAnalysisInputSettings _analysisSettings, @NonNull String _capturePath,
            @NonNull String _outputPath, boolean _is64Bit, @NonNull IWarnings _warnings,
            @NonNull IClustersInfo _clustersInfo, @NonNull ICaptureDetails _captureDetails,
            @NonNull IFinalWriter _finalWriter, @NonNull IDatabaseGenerator _dbGenerator, int _durationLimitInSecs,
            @Nullable TargetAddressString _targetAddress, @Nullable SampleRate _sampleRate, @NonNull ICapture _capture,
            @Nullable IOpenable _captureToOpen, @NonNull IProgressObserver _progressObserver, boolean _openResult,
            @Nullable ResolutionMode _resolutionMode) throws Exception {
        mErrorException = null;
        mDone = false;
        mMainThread = Thread.currentThread();
        try {
            File captureDirectory = new File(_capturePath);
            if (!new File(captureDirectory, FIRST_DATA_FILE).isFile()
                    && !new File(captureDirectory, "db").isDirectory()) { //$NON-NLS-1$
                throw new IOException(MessageFormat.format(SessionProcessor_LS.NO_APC_DATA, _capturePath));
            }
            File outputDirectory = new File(_outputPath);
            if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
                throw new IOException(MessageFormat.format(SessionProcessor_LS.FAILED_TO_CREATE_REPORT, _outputPath));
            }
            if (_resolutionMode != null) {
                _analysisSettings.setResolutionMode(_resolutionMode);
            }

            mDatabaseGenerator = _dbGenerator;
            _dbGenerator.generateDatabase(_analysisSettings, _capturePath, _captureDetails, _clustersInfo, this, mProxy,
                    this, new AttachedApkEntries(captureDirectory));
            checkError();
            if (mStopRequested || mCancelled) {
                throw new InterruptedException();
            }
            if (getDuration(_capturePath) == 0) {
                throw new ZeroLengthCaptureException();
            }
            File applications = new File(outputDirectory, APPLICATIONS_FILE);
            if (applications.isFile()) {
                mUniqueIds = ApplicationsReader.read(applications);
            }

            _clustersInfo.writeXML(outputDirectory);
            int numberOfCores = _captureDetails.getNumberOfCores();
            ProcessingElementReferenceSetReaderWriter.write(new File(outputDirectory, PE_REFERENCES_FILE), numberOfCores);
            CoresReaderWriter.write(new File(outputDirectory, CORES_FILE), numberOfCores, _clustersInfo);
            synchronized (mWarnings) {
                for (WarningItem warning : mWarnings) {
                    _warnings.add(warning);
                }
            }
            writeWarnings(outputDirectory);
            writeWarningsPage(outputDirectory, _warnings.getItems());
            _finalWriter.writeXML(_outputPath);
            // Written last: its presence marks the report complete
            writeState(outputDirectory, _analysisSettings, _captureDetails, _capture, _is64Bit, _targetAddress,
                    _analysisSettings.getResolutionMode(), getDuration(_capturePath));
            _analysisSettings.save();
            if (_openResult && _captureToOpen != null) {
                _captureToOpen.openAsync();
            }
        } finally {
            mDatabaseGenerator = null;
            mDone = true;
        }
    }

    /**
     * The threads and processes of the report's applications.xml, once a report with one has been
     * produced; null before.
     */
    public @Nullable IUniqueIds getUniqueIds() {
        return mUniqueIds;
    }

    public boolean isDone() {
        return mDone;
    }

    public boolean isDiscard() {
        return mDiscard;
    }

    /**
     * True when the capture ended without error and was kept.
     */
    public boolean hasValidCapture() {
        return mErrorException == null && !mDiscard;
    }

    /**
     * Blocks until the capture's data has stopped arriving, or the waiting thread is interrupted.
     */
    public void waitUntilCaptureStops() {
        try {
            mCaptureStopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the work early, keeping what exists.
     */
    public void stop() {
        mStopRequested = true;
        IDatabaseGenerator generator = mDatabaseGenerator;
        if (generator != null) {
            generator.stop();
        }
    }

    /**
     * Ends the work early and drops its result.
     */
    public void discard() {
        mDiscard = true;
        stop();
        cancel();
    }

    @Override
    public void cancel() {
        mCancelled = true;
        IDatabaseGenerator generator = mDatabaseGenerator;
        if (generator != null) {
            generator.stop();
        }
        AnalysisBase imageTransfer = mImageTransfer;
        if (imageTransfer != null) {
            imageTransfer.interrupt();
        }
    }

    /**
     * Keeps the first error; later ones are consequences of it. Locks its own object, not this,
     * as workers report errors while join holds this.
     */
    public void error(Throwable _throwable) {
        synchronized (mErrorLock) {
            if (mErrorException == null) {
                mErrorException = _throwable;
            }
        }
    }

    @Override
    public void error(Exception _exception) {
        error((Throwable) _exception);
    }

    @Override
    public void warning(WarningItem _item) {
        synchronized (mWarnings) {
            mWarnings.add(_item);
        }
    }

    @Override
    public void progress(AnalysisBase _analysis, int _progress) {
        synchronized (mProgressLock) {
            if (_progress > mProgress) {
                mProgress = Math.min(_progress, 100);
            }
        }
    }

    /**
     * Rethrows the first error a worker reported.
     */
    protected void checkError() throws Exception {
        Throwable error = mErrorException;
        if (error instanceof Exception) {
            throw (Exception) error;
        } else if (error instanceof Error) {
            throw (Error) error;
        } else if (error != null) {
            throw new Exception(error);
        }
    }

    /**
     * Marks the capture's data as complete, releasing waitUntilCaptureStops.
     */
    protected void captureStopped() {
        mCaptureStopped.countDown();
    }

    /**
     * Waits for the worker threads to end.
     */
    protected synchronized void join() {
        AnalysisBase elfDwarf = mElfDwarf;
        if (elfDwarf != null) {
            elfDwarf.join();
        }
        AnalysisBase imageTransfer = mImageTransfer;
        if (imageTransfer != null) {
            imageTransfer.join();
        }
    }

    /**
     * Waits for live collection to end; without a live capture there is nothing to wait for.
     */
    protected void waitLive() {
    }

    protected void close() throws IOException {
        AnalysisBase imageTransfer = mImageTransfer;
        if (imageTransfer != null) {
            imageTransfer.close();
            mImageTransfer = null;
        }
    }

    /**
     * Writes the collected warnings into the capture folder.
     */
    protected void writeAPCWarningsXMLFile(@NonNull String _capturePath) {
        try {
            writeWarnings(new File(_capturePath));
        } catch (IOException e) {
            error(e);
        }
    }

    /**
     * The report's state.xml: what the capture is and how it was analysed, as the report's
     * StateFile reads it.
     */
    private static void writeState(@NonNull File _directory, @NonNull IAnalysisInputSettings _settings,
            @NonNull ICaptureDetails _captureDetails, @NonNull ICapture _capture, boolean _is64Bit,
            @Nullable TargetAddressString _targetAddress, @NonNull ResolutionMode _resolutionMode, long _stopTime)
            throws IOException {
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(new File(_directory, StateFile.FILE_NAME)))) {
            xml.startDocument();
            xml.startEmptyTag("state"); //$NON-NLS-1$
            xml.addAttribute("version", StateFile.CURRENT_VERSION); //$NON-NLS-1$
            xml.addAttribute("created", _capture.getCreatedOnSeconds()); //$NON-NLS-1$
            xml.addAttribute("start_time", 0L); //$NON-NLS-1$
            xml.addAttribute("stop_time", Math.max(_stopTime, 0L)); //$NON-NLS-1$
            xml.addAttribute("time_unit", _captureDetails.getTimeUnit() == TimeUnit.MILLI_CYCLES ? "cycles" : "nanoseconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            xml.addAttribute("resolution", _resolutionMode.getStringValue()); //$NON-NLS-1$
            xml.addAttribute("protocol", _captureDetails.getProtocolInfo().getType().name()); //$NON-NLS-1$
            xml.addAttribute("capture_subtype", _captureDetails.getCaptureSubType().name()); //$NON-NLS-1$
            xml.addAttribute("name", _capture.getTargetDescription()); //$NON-NLS-1$
            xml.addAttribute("target_address", _targetAddress != null ? _targetAddress.toString() : ""); //$NON-NLS-1$ //$NON-NLS-2$
            EventBasedSampleInfo ebs = _captureDetails.getEBSInfo();
            if (ebs != null) {
                xml.addAttribute("ebs_counter", ebs.getCounter()); //$NON-NLS-1$
                xml.addAttribute("ebs_threshold", ebs.getThreashold()); //$NON-NLS-1$
            }
            xml.addAttribute("parse_debug_info", _settings.isParseDebugInfoEnabled()); //$NON-NLS-1$
            xml.addAttribute("filter_call_stacks", _settings.isFilterCallStacksDataEnabled()); //$NON-NLS-1$
            xml.addAttribute("is_64bit", _is64Bit); //$NON-NLS-1$
            xml.endDocument();
        }
    }

    /**
     * The report's warnings.html, which the Warnings tab shows: a table of the analysis's warnings.
     * Without warnings there is none, and so no tab.
     */
    private static void writeWarningsPage(@NonNull File _directory, @NonNull List<WarningItem> _warnings)
            throws IOException {
        File file = new File(_directory, WARNINGS_PAGE);
        if (_warnings.isEmpty()) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(file))) {
            xml.startTag("html"); //$NON-NLS-1$
            xml.startTag("body"); //$NON-NLS-1$
            xml.startTag("table"); //$NON-NLS-1$
            for (WarningItem warning : _warnings) {
                xml.startTag("tr"); //$NON-NLS-1$
                for (String cell : new String[] { warning.getSeverity().title(), warning.getType().title(),
                        warning.getTitle(), warning.getDescription() }) {
                    xml.startTag("td"); //$NON-NLS-1$
                    xml.addText(cell != null ? cell : ""); //$NON-NLS-1$
                    xml.endTag();
                }
                xml.endTag();
            }
            xml.endTag();
            xml.endTag();
            xml.endTag();
        }
    }

    private void writeWarnings(@NonNull File _directory) throws IOException {
        List<@NonNull WarningItem> warnings;
        synchronized (mWarnings) {
            warnings = new ArrayList<>(mWarnings);
        }
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(new File(_directory, WARNINGS_FILE)))) {
            xml.startDocument();
            xml.startTag("warnings"); //$NON-NLS-1$
            for (WarningItem warning : warnings) {
                warning.save(xml);
            }
            xml.endTag();
            xml.endDocument();
        }
    }
}
