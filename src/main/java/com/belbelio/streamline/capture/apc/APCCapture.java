/*
 * Represents one capture folder on disk. It reads the folder's captured.xml, session.xml,
 * events.xml, counters.xml and report state to decide validity, target description, timing and
 * sample rate, and it runs analysis into a report subfolder. The constructor normalises the path
 * and calls validate, which resets the cached fields and fills them again from the files; most
 * getters just return those fields, so they stay stale until validate runs again. analyze loads
 * counter names and captured details, adds cluster information and passes everything to the
 * session processor. A zero-length capture is turned into an error that is written back into
 * captured.xml.
 */
package com.belbelio.streamline.capture.apc;

import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.UserFriendlyIOException;
import com.belbelio.streamline.analysis.database.ZeroLengthCaptureException;
import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.analysis.gator.GatorCapturedXML;
import com.belbelio.streamline.analysis.gator.GatorProtocolVerifier;
import com.belbelio.streamline.analysis.gator.ProtocolInfo;
import com.belbelio.streamline.analysis.session.IFinalWriter;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.IErrorHandler;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.counterconfig.model.CounterNames;
import com.belbelio.streamline.databrowser.Capture;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.DocumentsMessages;
import com.belbelio.streamline.databrowser.ElfImage;
import com.belbelio.streamline.databrowser.ILiveCapture;
import com.belbelio.streamline.databrowser.IOpenable;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.jni.elfdwarf.ElfDwarfParser;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.ICaptureInputSettings;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.utils.NullChecking;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class APCCapture extends Capture implements ILiveCapture {
    /** File name of the events XML located in the APC folder */
    public static final String EVENTS_FILENAME = "events.xml";
    /** File name of the counters XML located in the APC folder */
    public static final String COUNTERS_FILENAME = "counters.xml";
    /** File name of the session XML in the APC folder */
    public static final String SESSION_FILENAME = "session.xml";
    /**
     * Joins the target name to the local-capture label or the target address, giving for example
     * "board - " followed by the address.
     */
    private static final @NonNull String TARGET_DESCRIPTION_SEPARATOR = " - ";

    /**
     * Returns true at the first image whose file parses as 64-bit. An exception on one image is
     * swallowed and that image counts as not 64-bit, so an empty or unreadable set gives false.
     */
    public static boolean containsActive64BitImage(Set<ElfImage> mImages) {
        for (ElfImage image : mImages) {
            try {
                if (ElfDwarfParser.is64Bit(image.getFile())) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Takes the default CPU ID and counter list from the raw captured XML, adds the loaded counter
     * names and their cluster names, and hands them to the general extraction.
     */
    public static int @NonNull [] extractTargetCoreCPUIDs(@NonNull GatorCapturedRawXML capturedRawXML,
                                                          @NonNull CounterNames counterNames) {
        return extractCPUIDs(capturedRawXML.getCpuId(), capturedRawXML.getBacktraceProcessing(), //
                capturedRawXML.getCounterList(), counterNames, counterNames.getClusterNames().valueCollection());
    }

    /**
     * Gathers architecture names from captured counters, counter names and cluster names, and maps
     * each name to the CPU IDs of matching PMUs. It adds the default ID when it is nonzero and
     * drops the values listed below. For example, a name whose PMUs list 7 and 9, with a default
     * of 7, gives {7, 9}. The result comes from a hash set, so its order is not fixed.
     */
    protected static int @NonNull [] extractCPUIDs(int defaultCPUID, @NonNull BacktraceProcessing backtraceProcessing,
                                                   @NonNull Collection<@NonNull CounterRecord> capturedRawXMLCounters,
                                                   @NonNull Collection<@NonNull String> counterNames,
                                                   @NonNull Collection<@NonNull String> clusterNames) {
        // A set, so a name found in several sources is looked up against the PMU list only once.
        @NonNull Set<String> archNames = new HashSet<>();
        capturedRawXMLCounters.stream() //
                .map(CounterRecord::getCounter) //
                .map(ClusterNameUtils::getArchName) //
                .filter(NullChecking::isNotNull) //
                .forEach(archNames::add);
        counterNames.stream() //
                .map(ClusterNameUtils::getArchName) //
                .filter(NullChecking::isNotNull) //
                .forEach(archNames::add);
        clusterNames.stream() //
                .map(ClusterNameUtils::getArchName) //
                .filter(NullChecking::isNotNull) //
                .forEach(archNames::add);
        // "Other" is dropped so it is never matched against the PMU list.
        archNames.remove("Other");

        TIntSet cpuids = new TIntHashSet();
        archNames.stream() //
                .map(APCCapture::extractCPUIDs) //
                .filter(NullChecking::isNotNull) //
                .flatMapToInt(Arrays::stream) //
                .forEach(cpuids::add);
        // A default of 0 is not added here, and 0 would be removed below anyway.
        if (defaultCPUID != 0) {
            cpuids.add(defaultCPUID);
        }
        //remove unknown cpuids
        cpuids.remove(1048575);
        // These removals apply even when a PMU lists the value, so the array can come back empty
        // when no name matches.
        cpuids.remove(-1);
        cpuids.remove(0);
        return cpuids.toArray();
    }

    /**
     * A PMU matches when the name equals its id, core name or counter set. IDs are de-duplicated
     * across matching PMUs, and no match yields an empty array rather than null.
     */
    private static int @NonNull [] extractCPUIDs(String archName) {
        return EventsAndPmusXml.BUILT_PMU.stream() //
                .filter(p -> p.getId().equals(archName) || p.getCoreName().equals(archName)
                        || p.getCounterSet().equals(archName)) //
                .map(ProcessorPmu::getCpuids) //
                .flatMapToInt(Arrays::stream) //
                .distinct() //
                .toArray();
    }

    private static @NonNull File formatFile(@NonNull File file) {
        // Opening the report subfolder (in any letter case) resolves to its parent, so a capture
        // and its report map to the same absolute folder.
        if (file.getName().equalsIgnoreCase("report")) {
            file = NullChecking.neverNull(file.getParentFile());
        }
        return NullChecking.neverNull(file.getAbsoluteFile());
    }

    /**
     * Parses events.xml from scratch on every call. If the file cannot be opened, a
     * FileNotFoundException is caught and an empty list comes back; other IO errors propagate.
     */
    private static @NonNull Collection<@NonNull SpeTargetDescription> getSpeTargetDescriptions(
            final String capturePath) throws IOException {
        try (FileInputStream eventsStream = new FileInputStream(new File(capturePath, EVENTS_FILENAME))) {
            Events events = Events.createWithAllEventsWithoutClusterInfo(eventsStream, false);
            return events.getAvailableSpeTargetDescriptions();
        } catch (FileNotFoundException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Same parse as for SPE descriptions, so building capture details reads events.xml twice. A
     * file that cannot be opened gives an empty map.
     */
    private static @NonNull Map<String, StockCounter> getStockCountersMap(final String capturePath) throws IOException {
        try (FileInputStream eventsStream = new FileInputStream(new File(capturePath, EVENTS_FILENAME))) {
            Events events = Events.createWithAllEventsWithoutClusterInfo(eventsStream, false);
            return events.getStockCounterMap();
        } catch (FileNotFoundException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Filled from captured.xml by validate; it stays null until a captured.xml has been read.
     */
    private @Nullable ProtocolInfo mProtocolInfo;
    private boolean mValid;
    /**
     * -1 means unknown. validate sets it to 0 once captured.xml is read and then replaces it with
     * the report state file's duration when one loads.
     */
    private long mDuration = -1; // Duration in nanoseconds
    private long mCreatedOn = -1; // Time created in seconds since 1970
    private @Nullable String mTargetOs;
    /**
     * Taken from the report state file by validate; it stays null when there is no readable state
     * file.
     */
    private @Nullable ResolutionMode mResolutionMode = null;
    private boolean mEBS; // true if sample based events are present
    /**
     * Rebuilt at the end of each validate from the captured name plus either the local-capture
     * label or the target address.
     */
    private @NonNull String mTargetDescription = "";
    /**
     * Set when gator recorded an error, when the protocol check fails, or when captured.xml is
     * missing.
     */
    private @Nullable String mInvalidReason;
    /**
     * Keeps the default until a session can be read in validate.
     */
    private @NonNull SampleRate mSampleRate = NullChecking.neverNull(SampleRate.DEFAULT);
    /**
     * When true, analyze skips the events.xml existence check.
     */
    private boolean mIsPerfImport;
    /**
     * True only when captured.xml is absent during the last validate.
     */
    private boolean mDataMissing;
    private boolean mIsPlaceholder;

    /**
     * The path is normalised before the superclass stores it, and validate runs at once so the
     * getters are filled from the start.
     */
    public APCCapture(@NonNull File dir) {
        super(formatFile(dir));
        validate();
    }

    /**
     * Writes the report into a "report" folder inside the capture. Every failure is routed to the
     * error handler, and the finally block always takes this capture off the scanner's in-progress
     * list, whatever the outcome.
     */
    @Override
    public void analyze(@NonNull IAnalysisInputSettings analysisSettings, @NonNull SessionProcessor sessionProcessor,
            @Nullable IOpenable captureToOpen, @NonNull IProgressObserver documentsScanner,
            @NonNull IErrorHandler errorHandler, boolean openResult) {
        try {
            @NonNull
            File reportDir = new File(getApcDirectory(), "report");
            String outputPath = NullChecking.neverNull(reportDir.getAbsolutePath());
            String capturePath = NullChecking.neverNull(getApcDirectory().getAbsolutePath());

            APCDatabaseGenerator dbGenerator = new APCDatabaseGenerator();
            // The stop handler is installed before any work, which is what isCapturing and
            // setAsPlaceholder look at.
            setStopHandler(sessionProcessor, documentsScanner);
            try {
                ProtocolInfo protocolInfo = mProtocolInfo;
                // events.xml is required only for non-perf captures at or above this raw protocol
                // version. A missing or unreadable file throws here and reaches the error handler
                // through the Throwable catch.
                if (!mIsPerfImport && protocolInfo != null && protocolInfo.getRawProtocolVersion() >= 840) {
                    // If one day APC mode should support legacy perf capture analysis then the events.xml must not be
                    // checked
                    final File eventsXml = new File(capturePath, EVENTS_FILENAME);
                    checkEventsXml(eventsXml);
                }

                // The callback runs only when the settings are a Session and capture details were
                // built. Otherwise nothing is produced and no error is reported, and the returned
                // value is not used.
                this.<@NonNull Boolean>doIfValidCaptureSettings(analysisSettings, capturePath,
                        (session, is64Bit, counterNames, captureDetails) -> {
                            @NonNull IWarnings warnings = counterNames.getOtherWarnings();
                            List<@NonNull CounterRecord> counterRecordList = captureDetails.getCounterList();
                            GatorClusters gatorClusters = new GatorClusters(counterNames.getClusterNames(),
                                    counterNames.getCpuClusterIds());
                            IClustersInfo clustersInfo = new XmlClustersInfo(gatorClusters, counterNames,
                                    counterRecordList, captureDetails.getNumberOfCores());
                            // Counter records are updated in place with cluster information before
                            // the duplicate alias check and report production read them.
                            clustersInfo.updateCounterRecordsWithClusterInformation(counterRecordList);

                            GatorCapturedXML.checkCounterAliasesDuplicates(counterRecordList);
                            // The final writer has nothing left to write for an APC capture.
                            IFinalWriter finalWriter = outputPath2 -> { };
                            int durationLimitInSecs = session.getDurationLimitInSecs();
                            @NonNull
                            TargetAddressString targetAddress = session.getTargetAddress();
                            @NonNull
                            SampleRate sampleRate = session.getSampleRate();
                            sessionProcessor.produceReport(analysisSettings, capturePath, outputPath, is64Bit, warnings,
                                    clustersInfo, captureDetails, finalWriter, dbGenerator, durationLimitInSecs,
                                    targetAddress, sampleRate, this, captureToOpen, documentsScanner, openResult,
                                    mResolutionMode);
                            return true;
                        });
            } catch (ZeroLengthCaptureException e) {
                try {
                    // Saving the message into captured.xml makes the next validate mark this
                    // capture invalid with that message as the reason.
                    writeErrorIntoCapture(AnalysisMessages.ZERO_DURATION);
                } catch (IOException ex) {
                    CommonPlugin.error(ex);
                }
                // show the error message to user
                errorHandler.reportError(new UserFriendlyIOException(AnalysisMessages.ZERO_DURATION));
            } catch (Throwable throwable) {
                errorHandler.reportError(throwable);
            }
        } finally {
            documentsScanner.removeFromInProgress(this);
        }
    }

    private <T> @NonNull Optional<T> doIfValidCaptureSettings(@NonNull IAnalysisInputSettings analysisSettings,
            @NonNull String capturePath, @NonNull RunIfValid<T> func) throws Throwable {
        // Any other settings type yields an empty result, so the callback is skipped.
        if (!(analysisSettings instanceof Session)) {
            return Optional.empty();
        }
        Session session = (Session) analysisSettings;
        boolean is64Bit = is64Bit(session);

        CounterNames counterNames = new CounterNames();
        File captureFile = new File(capturePath, COUNTERS_FILENAME);
        // A missing counters.xml is tolerated and leaves the counter names empty.
        if (captureFile.exists() && captureFile.isFile()) {
            try (FileInputStream countersStream = new FileInputStream(captureFile)) {
                counterNames.load(countersStream);
            }
        }

        Optional<GatorCapturedXML> maybeCaptureDetails = buildCaptureDetails(counterNames, capturePath);
        if (maybeCaptureDetails.isEmpty()) {
            return Optional.empty();
        }
        GatorCapturedXML captureDetails = maybeCaptureDetails.get();
        T result = func.run(session, is64Bit, counterNames, captureDetails);
        // A null callback result is turned into an empty Optional.
        return result == null ? Optional.empty() : Optional.of(result);
    }

    /**
     * The subtype comes from the target OS cached by validate, so validate must have run first,
     * which the constructor ensures. In the shown code it either throws or returns a present
     * Optional.
     */
    private Optional<GatorCapturedXML> buildCaptureDetails(final @NonNull CounterNames counterNames,
            final @NonNull String capturePath) throws IOException {
        Map<String, StockCounter> stockCounterMap = getStockCountersMap(capturePath);
        @NonNull
        Collection<@NonNull SpeTargetDescription> speTargetDescription = getSpeTargetDescriptions(capturePath);
        @NonNull
        CaptureSubType captureSubType = GatorCapturedRawXML.getCaptureSubType(mTargetOs);
        @NonNull
        GatorCapturedXML captureDetails = new GatorCapturedXML(capturePath, captureSubType,
                GatorProtocolVerifier.ANALYSIS_EXCEPTION_FACTORY, stockCounterMap, speTargetDescription,
                counterNames.hasArmNNCounters());
        return Optional.of(captureDetails);
    }

    @Override
    public void convertPlaceholderToFinal() {
        // It leaves the placeholder list whether kept, discarded or failed. Only a capture that was
        // valid is revalidated, and it opens only if it is still valid and has a report.
        DocumentScanner.INSTANCE.removePlaceholder(this);
        mIsPlaceholder = false;
        if (mValid) {
            // validate first resets mValid to false, so a capture that was valid becomes invalid
            // here if its files no longer pass.
            validate();
            if (mValid && hasReport(true)) {
                openAsync();
            }
        }
    }

    @Override
    public @NonNull IAnalysisInputSettings getAnalysisSettings() {
        // Reads session.xml on every call and falls back to a fresh default Session when it cannot
        // be read.
        return NullChecking.neverNullOrCreate(getPreviousAnalysisSettings(), Session::new);
    }

    private @Nullable IAnalysisInputSettings getPreviousAnalysisSettings() {
        @NonNull
        File sessionFile = new File(getApcDirectory(), SESSION_FILENAME);
        try {
            return new Session(sessionFile, true);
        } catch (IOException exception) {
            CommonPlugin.info("Failed to open " + sessionFile, exception);
            return null;
        }
    }

    @Override
    public long getCreatedOnSeconds() {
        return mCreatedOn;
    }

    @Override
    public long getDurationInTimeUnits() {
        return mDuration;
    }

    @Override
    public @NonNull String getHumanReadableVersion() {
        // Reads the field once into a local so the null check and the call see the same value.
        ProtocolInfo mProtocolInfo = this.mProtocolInfo;
        if (mProtocolInfo != null) {
            return mProtocolInfo.getHumanReadableVersion();
        }
        return "";
    }

    @Override
    public @Nullable String getInvalidReason() {
        return mInvalidReason;
    }

    @Override
    public @Nullable ProtocolInfo getProtocolInfo() {
        return mProtocolInfo;
    }

    @Override
    public @Nullable ResolutionMode getResolutionMode() {
        return mResolutionMode;
    }

    @Override
    public @NonNull SampleRate getSampleRate() {
        return mSampleRate;
    }

    @Override
    public @NonNull String getTargetDescription() {
        return mTargetDescription;
    }

    @Override
    public @Nullable TimeUnit getTimeUnit() {
        // Always nanoseconds, matching the unit kept in mDuration.
        return TimeUnit.NANO_SECONDS;
    }

    @Override
    public boolean isCapturing() {
        // Without a stop handler the capture is reported as not capturing.
        return mStopHandler != null ? mStopHandler.isCapturing() : false;
    }

    @Override
    public boolean isDataMissing() {
        return mDataMissing;
    }

    @Override
    public boolean isJitDumpProfilingSupported() {
        @Nullable
        ProtocolInfo mProtocolInfo = this.mProtocolInfo;
        // JIT dump profiling is supported only when the protocol is known and of the perf type.
        return mProtocolInfo != null && mProtocolInfo.getType() == ProtocolType.PERF;
    }

    @Override
    public boolean isPlaceholder() {
        return mIsPlaceholder;
    }

    @Override
    public boolean isShouldAlwaysDeleteDB() {
        return false;
    }

    @Override
    public boolean isValid() {
        return mValid;
    }

    @Override
    public void setAsPlaceholder() {
        // Does nothing unless a stop handler is present, so only a capture whose analysis has set
        // one can become a placeholder.
        if (mStopHandler != null) {
            DocumentScanner.INSTANCE.addPlaceholder(this);
            mIsPlaceholder = true;
        }
    }

    @Override
    public void setFile(@NonNull File file) {
        // Applies the same report-folder normalisation as the constructor but does not revalidate.
        super.setFile(formatFile(file));
    }

    @Override
    public boolean usesEBS() {
        return mEBS;
    }

    /**
     * Check if a file exists and is accessible
     *
     * @param eventsXml
     * @throws FileNotFoundException
     */
    public static void checkEventsXml(File eventsXml) throws FileNotFoundException {
        // Any one failing condition throws, and the message names the path that was checked.
        if (!eventsXml.exists() || !eventsXml.isFile() || !eventsXml.canRead()) {
            throw new FileNotFoundException(String.format(
                    "Invalid capture, analysis stopped.\nReason: %s is not found/accessible.", eventsXml));
        }
    }

    /**
     * Recomputes every cached field from disk. Creation time, duration and validity reset first,
     * so any failure leaves the capture invalid with unknown times.
     */
    public void validate() {
        ICaptureInputSettings captureInputSettings;

        TargetAddressString targetAddress = null;
        String targetName = null;
        mCreatedOn = -1;
        mDuration = -1;
        mValid = false;
        try {
            try {
                captureInputSettings = new Session(new File(getApcDirectory(), SESSION_FILENAME), true);
            } catch (FileNotFoundException fnf) {
                // A missing session.xml falls back to default settings; any other failure keeps
                // the previous sample rate and leaves the target address null.
                captureInputSettings = new Session();
            }
            mSampleRate = captureInputSettings.getSampleRate();
            targetAddress = captureInputSettings.getTargetAddress();
        } catch (Exception ignored) {
        }

        GatorCapturedRawXML capturedXML = null;
        File capturedFile = new File(getApcDirectory(), "captured.xml");
        mDataMissing = false;
        if (CommonFileUtils.exists(capturedFile)) {
            try {
                try (XMLParser parser = new XMLParser(new FileInputStream(capturedFile))) {
                    capturedXML = GatorCapturedRawXML.read(parser);
                    mCreatedOn = capturedXML.getCreated();
                    mTargetOs = capturedXML.getOs();
                    mIsPerfImport = capturedXML.isPerfImport();
                    // old sessions are saved before being morphed and so they
                    // do not contain final report info
                    mDuration = 0;
                    ProtocolInfo protocolInfo = this.mProtocolInfo = capturedXML.getProtocolInfo();
                    // A gator-reported error makes the capture invalid. The protocol check runs
                    // only when there is no such error.
                    mValid = capturedXML.getError() == null;
                    if (!mValid) {
                        // capture is invalid because GATOR reported an error
                        mInvalidReason = capturedXML.getError();
                    } else {
                        try {
                            GatorProtocolVerifier.verifyCaptureProtocol(protocolInfo,
                                    GatorProtocolVerifier.ANALYSIS_EXCEPTION_FACTORY);
                        } catch (InvalidVersionException ioe) {
                            mValid = false;
                            mInvalidReason = ioe.getMessage();
                        }
                    }

                    targetName = capturedXML.getName();
                    // Stops at the first counter with a positive event count, since one such
                    // counter is enough to mark the events as sample based.
                    for (CounterRecord counter : capturedXML.getCounterList()) {
                        if (counter.getEventCount() > 0) {
                            mEBS = true;
                            break;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        } else {
            // A missing captured.xml marks the data as missing and records the path in the reason.
            mInvalidReason = String.format(DocumentsMessages.CAPTURE_NOT_FOUND, capturedFile);
            mDataMissing = true;
        }

        // The duration and resolution from the report state are trusted only for a valid capture
        // that already has a report.
        if (mValid && hasReport(true)) {
            // the report dir may not contain a state file
            try {
                StateFile stateFile = StateFile.load(new File(getApcDirectory(), "report"),
                        new ProgressTracker());
                mDuration = stateFile.getDuration();
                mResolutionMode = stateFile.getResolution();
            } catch (Exception ignored) {
            }
        }

        mTargetDescription = targetName == null ? "" : targetName;
        // The local-capture label takes priority over the address. A name "board" with a valid
        // address gives "board - " plus the address, and no name gives the address alone.
        if (capturedXML != null && capturedXML.isLocalCapture()) {
            mTargetDescription += (mTargetDescription.isEmpty() ? "" : TARGET_DESCRIPTION_SEPARATOR)
                    + AnalysisMessages.LOCAL_CAPTURE;
        } else if (targetAddress != null && targetAddress.isValid()) {
            mTargetDescription += (mTargetDescription.isEmpty() ? "" : TARGET_DESCRIPTION_SEPARATOR) + targetAddress;
        }
    }

    @FunctionalInterface
    private interface RunIfValid<T> {

        T run(@NonNull Session session, boolean is64Bit, @NonNull CounterNames counterNames,
                @NonNull GatorCapturedXML captureDetails) throws Throwable;
    }

    /**
     * Uses the 64-bit flag in captured.xml first. If that file cannot be read or says not 64-bit,
     * it falls back to scanning the available images.
     */
    private boolean is64Bit(Session session) {
        boolean is64Bit = false;

        try (FileInputStream in = new FileInputStream(new File(getApcDirectory(), "captured.xml"));
                XMLParser parser = new XMLParser(in)) {
            is64Bit = GatorCapturedRawXML.read(parser).is64bit();
        } catch (Exception ignored) {
            // failed to read the captured XML
        }

        if (!is64Bit) {
            is64Bit = containsActive64BitImage(getAvailableImages());
        }

        return is64Bit;
    }

    /**
     * Reads captured.xml again, sets the error on it and saves it back in place. Nothing happens
     * when the file is absent.
     */
    private void writeErrorIntoCapture(@NonNull String errorMessage) throws IOException {
        File capturedFile = new File(getApcDirectory(), "captured.xml");
        if (CommonFileUtils.exists(capturedFile)) {
            GatorCapturedRawXML capturedXml = null;
            try (XMLParser parser = new XMLParser(new FileInputStream(capturedFile))) {
                capturedXml = GatorCapturedRawXML.read(parser);
            }

            capturedXml.setError(errorMessage);
            capturedXml.save(capturedFile, false);
        }
    }

    public static enum GatorLicensingRequirementResult {
        FAIL_OTHER, FAIL_REQUIRES_MALI, OK,
    }
}
