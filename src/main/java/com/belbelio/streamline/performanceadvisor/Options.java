/*
 * Holds the validated command-line settings by wrapping the raw picocli values and the
 * CommandLine. The constructor derives and checks the options that need it and stops with
 * FatalError on the first bad value, so any instance that exists has passed those checks. Derived
 * values, such as paths, region limits, clip indicators, frame rate, renderer options, report
 * requests and report config, live in fields. Most getters pass straight through to the raw values
 * on each call. Filename count is checked separately by validateFilenameCount, which drivers call
 * with the count they need, and it reports through a ParameterException bound to the stored
 * CommandLine.
 */
package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.capturedata.ClipIndicator;
import com.belbelio.streamline.performanceadvisor.capturedata.ClipIndicatorParseException;
import com.belbelio.streamline.performanceadvisor.capturedata.ClipIndicatorParser;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.LogLevel;
import com.belbelio.streamline.performanceadvisor.common.TargetFrameRate;
import com.belbelio.streamline.performanceadvisor.io.PathValidation;
import com.belbelio.streamline.performanceadvisor.io.PlatformUtils;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;
import com.belbelio.streamline.performanceadvisor.report.ReportConfig;
import com.belbelio.streamline.performanceadvisor.report.ReportRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

import picocli.CommandLine;

public class Options {

    /**
     * Source for the pass-through getters; the values they return are read from here on each call
     * and are not revalidated.
     */
    private final RawOptions raw;
    /**
     * Kept so validateFilenameCount can raise a picocli ParameterException tied to this command
     * line.
     */
    private final CommandLine cmd;

    private RendererOptions rendererOptions;
    private UserProvidedPath validatedLwiPath;
    private UserProvidedPath customReportPath;
    private UserProvidedPath directoryPath;
    private UserProvidedPath customCounterAliasesDirPath;
    private UserProvidedPath logOutputPath;
    /**
     * The Optional fields are empty when the option was not given, and a present value has already
     * passed its check in the constructor.
     */
    private Optional<UserProvidedPath> regionsFilePath;
    private Optional<Double> minRegionLength;
    private Optional<Integer> maxRegionDepth;
    private TargetFrameRate targetFrameRate;

    /**
     * Never empty, because findReportRequests adds a single html request when none were given, and
     * the list is unmodifiable.
     */
    private @NonNull List<@NonNull ReportRequest> reportRequests;
    private @NonNull ReportConfig reportConfig;

    public Options(final @NonNull RawOptions options,
                   final @NonNull CommandLine cmd,
                   final CommandLine.@NonNull ParseResult parseResult) {
        this.raw = options;
        this.cmd = cmd;

        // these methods set and validate derived options
        this.directoryPath = adjustDefaultOutputDirectory(options);
        this.regionsFilePath = setAndValidateRegionsFilePath(options);
        this.minRegionLength = setAndValidateMinimumRegionLength(options);
        this.maxRegionDepth = setAndValidateMaximumRegionDepth(options);
        this.validatedLwiPath = setAndValidateLwiCapturePath(options);
        this.customReportPath = setAndValidateCustomReportPath(options);
        this.customCounterAliasesDirPath = setAndValidateCustomCounterAliasesDirPath(options);
        this.logOutputPath = adjustAndValidateLogOutputPath(options);
        // Each indicator is null when its option was absent, and an unparsable value stops
        // construction with FatalError.
        this.clipStartIndicator = createClipIndicator(options.getClipStart(), "Start clip");
        this.clipEndIndicator = createClipIndicator(options.getClipEnd(), "End clip");
        this.targetFrameRate = new TargetFrameRate(options.getTargetFps(), options.getDisplayMspf());
        this.rendererOptions = validateAndCreateRendererOptions(options);
        this.reportRequests = findReportRequests(parseResult);
        final var windowSize = validateWindowSize(options);
        // The window size is checked before ReportConfig is built. CSV status is ENABLED only if
        // one of the requests found above has type csv.
        this.reportConfig = new ReportConfig(isCsvReportRequested(reportRequests), windowSize);
    }

    // Note csvReportRequested is a derived property stored in the ReportConfig
    public @NonNull ReportConfig getReportConfig() {
        return reportConfig;
    }

    public void validateFilenameCount(int numExpected, String errorText) {
        List<String> fileNames = getFileNames();
        if (fileNames.isEmpty()) {
            // An empty list gives only "Syntax error. " followed by errorText, with no counts or
            // names.
            throw new CommandLine.ParameterException(cmd, "Syntax error. " + errorText);
        } else if (fileNames.size() != numExpected) {
            StringBuilder errMsg = new StringBuilder("Syntax error. ");
            // For example, expecting 2 with a.json, b.json and c.json gives "Syntax error. Too
            // many filenames:", then each name on its own indented line, then errorText on the
            // last line.
            if (fileNames.size() > numExpected) {
                errMsg.append("Too many");
            } else {
                errMsg.append("Not enough");
            }
            errMsg.append(" filenames:");
            for (String s : fileNames) {
                errMsg.append(String.format("%n  %s", s));
            }
            errMsg.append(String.format("%n%s", errorText));
            throw new CommandLine.ParameterException(cmd, errMsg.toString());
        }
    }

    // derived property validation methods
    private static UserProvidedPath adjustDefaultOutputDirectory(RawOptions options) {
        UserProvidedPath outputDir = options.getOutputDirectory();

        // With no output directory given, uses an empty path paired with the current working
        // directory as adjusted by PlatformUtils.
        if (outputDir == null) {
            var planPath = Path.of("");
            outputDir = new UserProvidedPath(planPath, PlatformUtils.adjustPathForMacWorkingDirectory(PlatformUtils.getCwd()));
        }
        return outputDir;
    }

    private static UserProvidedPath setAndValidateLwiCapturePath(RawOptions options) {
        UserProvidedPath frameCapturePath = options.getFrameCapturePath();
        // A null path means the option was absent and is returned unchanged; only a given path is
        // checked, here as a readable directory.
        if (frameCapturePath != null) {
            PathValidation.fatalErrorIfInvalidReadableDirectory(frameCapturePath);
        }
        return frameCapturePath;
    }

    private static UserProvidedPath setAndValidateCustomReportPath(RawOptions options) {
        UserProvidedPath rawCustomReportPath = options.getCustomReportPath();
        if (rawCustomReportPath != null) {
            // Only a given path is checked, and it must be a readable file.
            PathValidation.fatalErrorIfInvalidReadableFile(rawCustomReportPath);
        }
        return rawCustomReportPath;
    }

    private static UserProvidedPath setAndValidateCustomCounterAliasesDirPath(RawOptions options) {
        UserProvidedPath rawCustomCounterAliasesDirPath = options.getCounterAliasesDirPath();
        if (rawCustomCounterAliasesDirPath != null) {
            PathValidation.fatalErrorIfInvalidReadableDirectory(rawCustomCounterAliasesDirPath);
        }
        return rawCustomCounterAliasesDirPath;
    }

    private static UserProvidedPath adjustAndValidateLogOutputPath(RawOptions options) {
        UserProvidedPath logOutput = options.getLogFilePath();
        if (logOutput != null) {
            // Only a given path is checked, and it must be usable for writing a file.
            PathValidation.fatalErrorIfInvalidForFileWrite(logOutput);
        }
        return logOutput;
    }

    private static int validateWindowSize(RawOptions options) {
        // Zero or a negative size is rejected, so 1 is the smallest window accepted.
        if (options.getWindowSize() <= 0) {
            throw new FatalError("Window size for averaging csv report values must be greater than zero");
        }
        return options.getWindowSize();
    }

    private static Optional<UserProvidedPath> setAndValidateRegionsFilePath(RawOptions options) {
        Optional<UserProvidedPath> path = Optional.ofNullable(options.getRegionsFilePath());
        if (path.isPresent()) {
            // A path that is given but empty is rejected with its own message before the
            // readable-file check.
            if (path.get().isEmpty()) {
                throw new FatalError("Missing regions filename");
            }
            PathValidation.fatalErrorIfInvalidReadableFile(path.get());
        }
        return path;
    }

    private static Optional<Double> setAndValidateMinimumRegionLength(RawOptions options) {
        Optional<Double> length = Optional.ofNullable(options.getMinimumRegionLength());
        // An absent value stays empty, while 0.0 or a negative length is rejected and 0.5 is
        // accepted.
        if (length.isPresent() && length.get() <= 0) {
            throw new FatalError("Minimum region length must be greater than zero seconds");
        }
        return length;
    }

    private static Optional<Integer> setAndValidateMaximumRegionDepth(RawOptions options) {
        Optional<Integer> depth = Optional.ofNullable(options.getMaximumRegionDepth());
        // An absent value stays empty, while 0 or a negative depth is rejected and 1 is the
        // smallest accepted.
        if (depth.isPresent() && depth.get() <= 0) {
            throw new FatalError("Maximum region depth must be greater than zero");
        }
        return depth;
    }

    private static ReportConfig.@NonNull CsvReportStatus isCsvReportRequested(final @NonNull List<@NonNull ReportRequest> reportRequests) {
        final Optional<ReportRequest> optReport = reportRequests.stream()
            .filter(rep -> rep.getType().compareToIgnoreCase("csv") == 0).findFirst();
        return optReport.isPresent() ? ReportConfig.CsvReportStatus.ENABLED : ReportConfig.CsvReportStatus.DISABLED;
    }

    private static ClipIndicator createClipIndicator(String clipStr, String desc) {
        ClipIndicator clipIndicator = null;

        // A null string yields a null indicator, which the clip getters then return.
        if (clipStr != null) {
            try {
                clipIndicator = ClipIndicatorParser.parse(clipStr);
            } catch (ClipIndicatorParseException e) {
                // The message carries the description and the raw text, for example "Start clip
                // abc in invalid format." for desc "Start clip" and input abc.
                throw new FatalError(desc + " " + clipStr + " in invalid format.");
            }
        }

        return clipIndicator;
    }

    private static RendererOptions validateAndCreateRendererOptions(final RawOptions options) {
        return new RendererOptions(options.getCentiles(), options.getPrettyPrint());
    }

    private static @NonNull List<@NonNull ReportRequest> findReportRequests(
        final CommandLine.@NonNull ParseResult parseResult) {
        // matchedOptionValue returns the supplied empty list when the t option was not matched, so
        // the check below also covers an absent option.
        final var reportRequests  = parseResult.matchedOptionValue('t', new ArrayList<ReportRequest>());
        if (reportRequests.isEmpty()) {
            final var defaultReportType = "html";
            reportRequests.add(new ReportRequest(defaultReportType));
        }
        // Wrapped as unmodifiable so callers of getReportRequests cannot add or remove requests.
        return Collections.unmodifiableList(reportRequests);
    }

    public String getProcessName() {
        return raw.getProcessName();
    }

    public String getMainThread() {
        return raw.getMainThread();
    }

    public boolean getShowProgress() {
        return raw.getShowProgress();
    }

    public boolean getForceCycles() {
        return raw.getForceCycles();
    }

    public Path getChartListOutputPath() {
        return raw.getChartListOutputPath();
    }

    public boolean getDisplayMspf() {
        return raw.getDisplayMspf();
    }

    public boolean getPrettyPrint() {
        return raw.getPrettyPrint();
    }

    public LogLevel getLogLevel() {
        return raw.getLogLevel();
    }

    public boolean getShowProfile() {
        return raw.getShowProfile();
    }

    public String getClipStart() {
        return raw.getClipStart();
    }

    public String getClipEnd() {
        return raw.getClipEnd();
    }

    public int[] getCentiles() {
        return raw.getCentiles();
    }

    public int getTargetFps() {
        return raw.getTargetFps();
    }

    public int getWindowSize() {
        return raw.getWindowSize();
    }

    public boolean getDeveloperMode() {
        return raw.getDeveloperMode();
    }

    public RawOptions.ProvenanceArgs getProvenanceArgs() {
        return raw.getProvenanceArgs();
    }

    /**
     * The provenance getters read fields of the ProvenanceArgs object from the raw options on each
     * call.
     */
    public String getAppName() {
        return raw.getProvenanceArgs().appName;
    }

    public String getAppBuildName() {
        return raw.getProvenanceArgs().appBuildName;
    }

    public String getAppBuildTimestamp() {
        return raw.getProvenanceArgs().appBuildTimestamp;
    }

    public String getDeviceName() {
        return raw.getProvenanceArgs().deviceName;
    }

    public String getPackageName() {
        return raw.getProvenanceArgs().packageName;
    }

    public String getActivityName() {
        return raw.getProvenanceArgs().activityName;
    }

    public String getActivityArguments() {
        return raw.getProvenanceArgs().activityArguments;
    }
    public @NonNull List<@NonNull ReportRequest> getReportRequests() { return reportRequests; }

    public Map<String, Double> getBudgets() {
        return raw.getBudgets();
    }


    /**
     * Assigned in the constructor even though declared here.
     */
    private ClipIndicator clipStartIndicator;
    private ClipIndicator clipEndIndicator;

    public UserProvidedPath getValidatedLwiPath() {
       return validatedLwiPath;
    }

    public UserProvidedPath getCustomReportPath() {
        return customReportPath;
    }

    public UserProvidedPath getCustomCounterAliasesDirPath() {
        return customCounterAliasesDirPath;
    }

    public TargetFrameRate getTargetFrameRate() {
        return targetFrameRate;
    }
    public RendererOptions getRendererOptions() {
        return rendererOptions;
    }

    public ClipIndicator getStartClipIndicator() {
        return clipStartIndicator;
    }

    public ClipIndicator getEndClipIndicator() {
        return clipEndIndicator;
    }

    public List<String> getFileNames() {
        List<String> names;
        // A null raw array maps to an empty list, so callers such as validateFilenameCount can
        // test isEmpty without a null check.
        if (raw.getFileNames()  == null) {
            names = Collections.emptyList();
        } else {
            // Arrays.asList gives a fixed-size list backed by the raw array.
            names = Arrays.asList(raw.getFileNames());
        }
        return names;
    }

    public UserProvidedPath getOutputDirectory() {
        return directoryPath;
    }

    public UserProvidedPath getLogFilePath() {
        return logOutputPath;
    }

    public boolean getDiffReportRequested() {
        // A diff is requested when the diff flag is set, or when a diff file path is given even
        // without the flag.
        if (!raw.getDiffReportRequested() && raw.getDiffReportFilePath() == null) {
            return false;
        }
        return true;
    }

    public Optional<UserProvidedPath> getRegionsFilePath() {
        return regionsFilePath;
    }

    public Optional<Double> getMinimumRegionLength() {
        return minRegionLength;
    }

    public Optional<Integer> getMaximumRegionDepth() {
        return maxRegionDepth;
    }

    public Optional<Path> getDiffReportFilePath() {
        // The path is not validated here; DiffDriver checks it for emptiness and writability when
        // it resolves its output path.
        return Optional.ofNullable(raw.getDiffReportFilePath());
    }

    /**
     * Retrieve the EGL render context
     * @return EGL context, if provided
     */
    public Optional<String> getEglContext() { return Optional.ofNullable(raw.getEglContext()); }

}
