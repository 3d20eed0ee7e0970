/*
 * Represents an APC capture directory that contains astf-trace.xml. tryCreateFor reads that trace
 * and builds cluster information from it, and reads db/state.xml for the time unit and stop time
 * if that file is present; any failure gives an invalid capture with a reason instead of an
 * exception. analyze wraps an APCDatabaseGenerator so that db/state.xml is read again once the
 * database has been written, then passes the capture's own settings, clusters and capture details
 * to SessionProcessor.produceReport. The fields mStateXml, mInvalidReason and mResolutionMode
 * change after creation, and the getters derive their answers from them, returning -1 or null when
 * the data is absent.
 */
package com.belbelio.streamline.capture.astf;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.gator.ProtocolInfo;
import com.belbelio.streamline.analysis.session.IDatabaseGenerator;
import com.belbelio.streamline.analysis.session.IFinalWriter;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.astf.xml.ASTFXml;
import com.belbelio.streamline.astf.xml.ASTFXmlUtility;
import com.belbelio.streamline.capture.SimpleAnalysisSettings;
import com.belbelio.streamline.capture.apc.APCDatabaseGenerator;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.IErrorHandler;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.model.warnings.Warnings;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.databrowser.Capture;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.databrowser.IOpenable;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ASTFCapture extends Capture {

    /**
     * Attribute names read from the "state" element of db/state.xml by readStateXml.
     */
    private static final String ATTR_STOP_TIME = "stop_time";
    private static final String ATTR_TIME_UNIT = "time_unit";
    /**
     * Settings file at report/analysis-settings.xml under the capture directory; both constructors
     * create it with NORMAL resolution, and the final writer in analyze saves it.
     */
    private final @NonNull IAnalysisInputSettings mAnalysisSettings;
    /**
     * Set only by the legal-capture constructor; analyze requires it through
     * NullChecking.neverNull, and the getters fall back to -1 or null while it is null.
     */
    private @Nullable LegalASTFCapture mLegalCapture = null;
    /**
     * Null until db/state.xml has been read, either at creation or in reCheckStateXml after
     * database generation.
     */
    private @Nullable StateXml mStateXml = null;
    /**
     * A non-null value marks the capture invalid; it is set by the error constructor or by
     * reCheckStateXml and is never cleared.
     */
    private @Nullable String mInvalidReason = null;
    /**
     * Resolution taken from the report's StateFile and refreshed by updateResolutionMode.
     */
    private @Nullable ResolutionMode mResolutionMode = null;

    /**
     * Holds the two values required from db/state.xml; readStateXml builds it only when both
     * time_unit and stop_time were found.
     */
    private static class StateXml {
        private final @NonNull TimeUnit mTimeUnit;
        /**
         * The stop_time value, in this capture's time unit, which getDurationInTimeUnits returns.
         */
        private final long mDuration;

        public StateXml(final @NonNull TimeUnit timeUnit, final long duration) {
            mTimeUnit = timeUnit;
            mDuration = duration;
        }

        public @NonNull TimeUnit getTimeUnit() {
            return mTimeUnit;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    /**
     * Bundles the parsed trace XML with validated cluster info and capture details; it exists only
     * when astf-trace.xml loaded and its clusters passed validation.
     */
    private static class LegalASTFCapture {
        private final @NonNull ASTFPartialCaptureDetails mCaptureDetails;
        private final @NonNull ASTFClustersInfo mClustersInfo;
        private final @NonNull ASTFXml mAstfXml;

        public LegalASTFCapture(final @NonNull ASTFXml xml, final @NonNull ASTFClustersInfo clustersInfo,
                               final @NonNull File apcDirectory) {
            this.mAstfXml = xml;
            this.mClustersInfo = clustersInfo;
            // Capture details are built from the ASTF folder name in the trace XML, the absolute
            // capture directory path and the fixed value 10000.
            mCaptureDetails = new ASTFPartialCaptureDetails(xml.getAstfFolderName(),
                    apcDirectory.getAbsolutePath(),
                    10000);
        }

        public @NonNull ASTFPartialCaptureDetails getCaptureDetails() {
            return mCaptureDetails;
        }

        public @NonNull ASTFClustersInfo getClustersInfo() {
            return mClustersInfo;
        }

        public @NonNull ASTFXml getAstfXml() {
            return mAstfXml;
        }

    }

    /**
     * Create an astf capture from a legal astf trace
     * @param apcDirectory the directory containing the astf xml
     */
    private ASTFCapture(final @NonNull File apcDirectory, final @NonNull LegalASTFCapture legalCapture, final @Nullable StateXml stateXml) {
        // Legal-capture constructor; stateXml may be null when db/state.xml does not exist yet,
        // leaving the time unit and duration unknown until reCheckStateXml runs.
        super(apcDirectory);
        mAnalysisSettings = new SimpleAnalysisSettings(new File(apcDirectory, "report/analysis-settings.xml"), ResolutionMode.NORMAL, this, false);
        mLegalCapture = legalCapture;
        mStateXml = stateXml;
        // Picks up the resolution from any earlier report, so getResolutionMode is set before the
        // first analysis.
        updateResolutionMode();
    }

    /**
     * Invalid-capture constructor; mLegalCapture and mStateXml stay null, so getCreatedOnSeconds
     * and getDurationInTimeUnits return -1 and getProtocolInfo returns null.
     */
    private ASTFCapture(final @NonNull File apcDirectory, final @NonNull String invalidReason) {
        super(apcDirectory);
        mAnalysisSettings = new SimpleAnalysisSettings(new File(apcDirectory, "report/analysis-settings.xml"), ResolutionMode.NORMAL, this, false);
        mInvalidReason = invalidReason;
        updateResolutionMode();
    }

    /** Test whether an APC directory with astf-trace.xml should be considered an ASTFCapture.
     * If a legal ASTF trace, return an ASTF capture.
     * If this ia an illegal capture, return an invalid capture with a human-readable reason.
     * If this is not an ASTF capture, return an empty Optional.
     * Blocks for reading of the astf-trace.xml
     */
    public static Optional<ASTFCapture> tryCreateFor(final @NonNull File apcDirectory) {
        // Whether astf-trace.xml exists is the only test for an ASTF capture; if it is absent the
        // else branch returns an empty Optional.
        final File astfXmlFile = new File(apcDirectory, "astf-trace.xml");
        if (astfXmlFile.exists()) {
            // try-with-resources closes the parser on every path, including the early returns
            // inside.
            try (final XMLParser astfXmlParser = new XMLParser(new FileInputStream(astfXmlFile))) {
                final ASTFXml astfXml = ASTFXmlUtility.load(astfXmlParser);
                // A null load result becomes an invalid capture whose reason names astf-trace.xml,
                // rather than an exception.
                if (astfXml == null) {
                    return Optional.of(new ASTFCapture(apcDirectory, MessageFormat.format(com.belbelio.streamline.astf.xml.Messages.Error_ASTF_XML, "astf-trace.xml")));
                }
                // Cluster validation throws InvalidASTFClustersInfoException for an empty list,
                // duplicate ids or a coreless cluster; the catch below turns that into an invalid
                // capture.
                final ASTFClustersInfo clustersInfo = new ASTFClustersInfo(astfXml.getClusters());
                // db/state.xml is optional at this point; if it is missing, the capture is still
                // legal, with null state.
                final File statexml = deriveStateXmlFile(apcDirectory);
                if (statexml.exists()) {
                    // If state.xml lacks time_unit or stop_time, or names an unknown unit, this
                    // throws and the catch makes the whole capture invalid.
                    StateXml stateXmlContents = readStateXml(statexml);
                    return Optional.of(new ASTFCapture(apcDirectory, new LegalASTFCapture(astfXml, clustersInfo, apcDirectory), stateXmlContents));
                } else {
                    return Optional.of(new ASTFCapture(apcDirectory, new LegalASTFCapture(astfXml, clustersInfo, apcDirectory), null));
                }
            } catch (final Exception ex) {
                // Any exception, such as an I/O or parse failure, gives an invalid capture whose
                // reason is the exception message or its class name.
                return Optional.of(new ASTFCapture(apcDirectory, ensureNonNullErrorMessage(ex)));
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void analyze(final @NonNull IAnalysisInputSettings settings,
                        final @NonNull SessionProcessor sessionProcessor,
                        final @Nullable IOpenable openable,
                        final @NonNull IProgressObserver progressObserver,
                        final @NonNull IErrorHandler errorHandler,
                        final boolean openResult) {
        // Wraps the APC generator so that db/state.xml is read again after the database is
        // written; this is how time unit and duration become known for a capture created before
        // the database existed.
        final IDatabaseGenerator dbGenerator = new IDatabaseGenerator() {
            private final APCDatabaseGenerator apcDbGenerator = new APCDatabaseGenerator();

            @Override
            public void stop() {
                apcDbGenerator.stop();
            }

            @Override
            public boolean generateDatabase(@NonNull final IAnalysisInputSettings analysisSettings,
                                            @NonNull final String capturePath, @NonNull final ICaptureDetails captureDetails,
                                            @NonNull final IClustersInfo clustersInfo,
                                            @NonNull final SessionProcessor sessionProcessor,
                                            final ICaptureProxy proxy, @NonNull final IAnalysisHandler handler,
                                            @NonNull final AttachedApkEntries attachedApkEntries)
                    throws IOException, Exception {
                final boolean result = apcDbGenerator.generateDatabase(analysisSettings, capturePath,
                        captureDetails, clustersInfo, sessionProcessor,
                        proxy, handler, attachedApkEntries);
                // Runs whether result is true or false, but not if generateDatabase throws; if
                // state.xml still does not exist afterwards, reCheckStateXml marks the capture
                // invalid.
                reCheckStateXml();
                return result;
            }

        };

        try {
            // An invalid capture has no legal part; analyze depends on it being present.
            final LegalASTFCapture legalCap = NullChecking.neverNull(mLegalCapture);
            final @NonNull ICaptureDetails localCaptureDetails = legalCap.getCaptureDetails()
                    .withTimeUnit(() -> {
                        if (mStateXml != null) {
                            return mStateXml.getTimeUnit();
                        } else {
                            // Fallback when state.xml was never parsed: logs a warning naming the
                            // directory and returns MILLI_CYCLES.
                            CommonPlugin.warning("db/state.xml has not been parsed, so no definite value for the time_unit.  Guessing 'cycles' for time_unit of " + getApcDirectory());
                            return TimeUnit.MILLI_CYCLES;
                        }
                    });
            final @NonNull ASTFClustersInfo clustersInfo = legalCap.getClustersInfo();
            setStopHandler(sessionProcessor, progressObserver);
            final @NonNull File reportDir = new File(getApcDirectory(), "report");
            final String outputPath = NullChecking.neverNull(reportDir.getAbsolutePath());
            final String capturePath = NullChecking.neverNull(getApcDirectory().getAbsolutePath());
            // A fresh warnings collection is created for each analysis run and passed to
            // produceReport.
            final @NonNull IWarnings captureWarnings = new Warnings();
            // The final writer ignores its path argument and only saves the analysis settings; a
            // failed save is dropped, so the report still completes.
            final IFinalWriter finalWriter = new IFinalWriter() {
                @Override
                public void writeXML(final @NonNull String outputPath2) {
                    try {
                        mAnalysisSettings.save();
                    } catch (final IOException e) {
                        // nothing to be done
                    }
                }
            };
            try {
                // Zero, then two nulls, are passed as the duration limit, target address and
                // sample rate arguments.
                final int durationLimitInSecs = 0;
                @Nullable TargetAddressString targetAddress = null;
                @Nullable SampleRate sampleRate = null;
                // The capture's own mAnalysisSettings is passed; the settings parameter of analyze
                // is not read anywhere in this method.
                sessionProcessor.produceReport(NullChecking.neverNull(mAnalysisSettings), capturePath, outputPath, true, captureWarnings,
                        clustersInfo, localCaptureDetails, finalWriter, dbGenerator,
                        durationLimitInSecs, targetAddress, sampleRate, this, openable, progressObserver, openResult,
                        getResolutionMode());
                // Reads the report StateFile again after produceReport, so getResolutionMode
                // reflects the report just produced.
                updateResolutionMode();
            } catch (Throwable throwable) {
                // Any Throwable, including Errors, goes to the error handler instead of
                // propagating to the caller.
                errorHandler.reportError(throwable);
            }
        } finally {
            // Runs on every exit, including a failure of neverNull, so this capture is always
            // removed from the observer's in-progress set.
            progressObserver.removeFromInProgress(this);
        }
    }

    /**
     * Returns the contents of the state file
     */
    private static @NonNull StateXml readStateXml(final @NonNull File stateFile) throws Exception {
        // Every tag is scanned, but attributes are taken only from "state" elements; if there are
        // several, the last one wins.
        final String rootTag = "state";
        String stateTimeUnit = null;
        TimeUnit timeunit = null;
        // -1 marks a missing stop_time, both here and as the getLongAttribute default, so a stored
        // value of -1 is handled as missing.
        long duration = -1;
        try (XMLParser parser = XMLParser.create(stateFile)) {
            String tag = null;
            while ((tag = parser.nextTag()) != null) {
                if (!tag.equals(rootTag)) {
                    continue;
                }
                stateTimeUnit = parser.getAttribute(ATTR_TIME_UNIT);
                duration = parser.getLongAttribute(ATTR_STOP_TIME, -1);
            }
        }
        // time_unit is checked before stop_time, so a file missing both reports the time_unit
        // error.
        if (stateTimeUnit == null) {
            throw new Exception(MessageFormat.format(com.belbelio.streamline.astf.xml.Messages.Error_Field_Missing_From_StateXML, ATTR_TIME_UNIT));
        }
        timeunit = parseTimeUnit(stateTimeUnit);
        if (duration == -1) {
            throw new Exception(MessageFormat.format(com.belbelio.streamline.astf.xml.Messages.Error_Field_Missing_From_StateXML, ATTR_STOP_TIME));
        }
        return new StateXml(timeunit, duration);
    }

    /**
     * Accepts only "nanoseconds" and "cycles", mapping cycles to MILLI_CYCLES; any other string,
     * for example "microseconds", throws with that value in the message.
     */
    private static @NonNull TimeUnit parseTimeUnit(final @NonNull String stateTimeUnit) throws Exception {
        switch (stateTimeUnit) {
            case "nanoseconds":
                return TimeUnit.NANO_SECONDS;
            case "cycles":
                return TimeUnit.MILLI_CYCLES;
        }
        throw new Exception(MessageFormat.format(com.belbelio.streamline.astf.xml.Messages.Error_Illegal_Time_Unit, stateTimeUnit));
    }

    /**
     * Resolves to apcDir/db/state.xml, the same path at creation time and after database
     * generation.
     */
    private static @NonNull File deriveStateXmlFile(final @NonNull File apcDir) {
        final File dbDir = new File(apcDir, "db");
        return new File(dbDir, "state.xml");
    }

    /**
     * On success, replaces mStateXml; on a missing file or parse error, records a reason and keeps
     * the earlier mStateXml. Since mInvalidReason is never reset, isValid stays false after any
     * such failure.
     */
    private void reCheckStateXml() {
        try {
            final File stateFile = deriveStateXmlFile(this.getApcDirectory());
            if (stateFile.exists()) {
                mStateXml = readStateXml(stateFile);
            } else {
                mInvalidReason = "Database state file is expected to exist, but was not found: " + stateFile;
            }
        } catch (final Exception ex) {
            mInvalidReason = ensureNonNullErrorMessage(ex);
        }
    }

    /**
     * Always gives a reason string; for example, an exception with no message yields "Exception
     * occurred " followed by its canonical class name.
     */
    private static @NonNull String ensureNonNullErrorMessage(final @NonNull Exception ex) {
        final @Nullable String message = ex.getMessage();
        return (message != null) ? message : "Exception occurred " + ex.getClass().getCanonicalName();
    }

    @Override
    public @NonNull IAnalysisInputSettings getAnalysisSettings() {
        return mAnalysisSettings;
    }


    @Override
    public long getCreatedOnSeconds() {
        if (mLegalCapture != null) {
            // The trace stores the creation time in milliseconds, and integer division truncates
            // it, so 1500 ms gives 1 second.
            return mLegalCapture.getAstfXml().getCreatedOnMillis() / 1000;
        } else {
            return -1;
        }
    }

    @Override
    public long getDurationInTimeUnits() {
        // Returns -1 until state.xml has been read successfully.
        if (mStateXml != null) {
            return mStateXml.getDuration();
        } else {
            return -1;
        }
    }

    @Override
    public @Nullable TimeUnit getTimeUnit() {
        if (mStateXml != null) {
            return mStateXml.getTimeUnit();
        } else {
            return null;
        }
    }

    @Override
    public @NonNull String getHumanReadableVersion() {
        return "";
    }

    @Override
    public @Nullable String getInvalidReason() {
        return mInvalidReason;
    }

    @Override
    public @Nullable ProtocolInfo getProtocolInfo() {
        if (mLegalCapture != null) {
            return mLegalCapture.getCaptureDetails().getProtocolInfo();
        } else {
            return null;
        }
    }

    /**
     * Clears the mode first, so a missing or unreadable report StateFile, or one whose version is
     * invalid, leaves null rather than a stale value.
     */
    private void updateResolutionMode() {
        mResolutionMode = null;
        try {
            final StateFile stateFile = StateFile.load(new File(getApcDirectory(), "report"), new ProgressTracker());
            if (stateFile.isVersionValid()) {
                mResolutionMode = stateFile.getResolution();
            }
        } catch (Exception e) {
            // Do nothing leave mResolutionMode as null
        }
    }

    @Override
    public @Nullable ResolutionMode getResolutionMode() {
        return mResolutionMode;
    }

    @Override
    public @NonNull SampleRate getSampleRate() {
        return SampleRate.HIGH;
    }

    @Override
    public @NonNull String getTargetDescription() {
        return "target description";
    }

    @Override
    public boolean isDataMissing() {
        return false;
    }

    @Override
    public boolean isJitDumpProfilingSupported() {
        return false;
    }

    @Override
    public boolean isShouldAlwaysDeleteDB() {
        return false;
    }

    /**
     * Valid exactly when no invalid reason has been recorded; a missing state.xml at creation does
     * not make the capture invalid by itself.
     */
    @Override
    public boolean isValid() {
        if (mInvalidReason == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean usesEBS() {
        return false;
    }

}
