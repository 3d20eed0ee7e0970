/*
 * Declares the pa command's options for picocli, which fills the annotated fields when it parses
 * the arguments; the getters hand back those values unchanged. An option that is not given keeps
 * its field's initial value, null for object types and false or 0 for primitives, unless a
 * defaultValue is set, as for --target-fps, --centiles and --window-size. ProvenanceArgs is mixed
 * in, so its options appear on this command as if declared here.
 */
package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.common.LogLevel;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.nio.file.Path;
import java.util.Map;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * The command-line options as picocli parses them, before any checks. The --type option and the
 * analysers' settings are added to the command at run time. {@link Options} validates these.
 */
@Command(name = "pa", sortOptions = true, //$NON-NLS-1$
        description = "Makes performance reports from a capture, or the diff of two JSON reports.")
public class RawOptions {

    /** Facts about the application and device, recorded in the report. */
    public static class ProvenanceArgs {
        /**
         * Each provenance value stays null when its option is not given.
         */
        @Option(names = "--app-name", paramLabel = "name", description = "Name of the application captured.") //$NON-NLS-1$
        public String appName;

        @Option(names = "--build-name", paramLabel = "name", description = "Name of the application build.") //$NON-NLS-1$
        public String appBuildName;

        @Option(names = "--build-timestamp", paramLabel = "time", description = "Time the application was built.") //$NON-NLS-1$
        public String appBuildTimestamp;

        @Option(names = "--device-name", paramLabel = "name", description = "Name of the device captured on.") //$NON-NLS-1$
        public String deviceName;

        @Option(names = "--package-name", paramLabel = "name", description = "Package name of the application.") //$NON-NLS-1$
        public String packageName;

        @Option(names = "--activity-name", paramLabel = "name", description = "Activity that was started.") //$NON-NLS-1$
        public String activityName;

        @Option(names = "--activity-args", paramLabel = "args", description = "Arguments the activity was started with.") //$NON-NLS-1$
        public String activityArguments;
    }

    @Mixin
    private ProvenanceArgs provenanceArgs = new ProvenanceArgs();

    /**
     * usageHelp marks a help request, so when -h is given picocli does not report missing required
     * options.
     */
    @Option(names = {"-h", "--help"}, usageHelp = true, description = "Show this help and exit.") //$NON-NLS-1$ //$NON-NLS-2$
    private boolean helpRequested;

    /**
     * arity 0..* accepts any number of files here; picocli does not check how many a run needs,
     * one capture or two reports for --diff.
     */
    @Parameters(paramLabel = "file", arity = "0..*", //$NON-NLS-1$ //$NON-NLS-2$
            description = "A capture (folder or zip file), or two JSON reports with --diff.")
    private String[] fileNames;

    /**
     * Null when not given; the current-directory default named in the description is not applied
     * here.
     */
    @Option(names = {"-d", "--directory"}, paramLabel = "dir", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Directory to write the reports in. Default: the current directory.")
    private UserProvidedPath outputDirectory;

    @Option(names = "--diff", description = "Make the diff of two JSON reports, the second minus the first.") //$NON-NLS-1$
    private boolean diffReportRequested;

    /**
     * Giving this path does not itself set diffReportRequested; that field follows --diff alone.
     */
    @Option(names = "--diff-output", paramLabel = "file", //$NON-NLS-1$ //$NON-NLS-2$
            description = "File to write the diff report to; implies --diff.")
    private Path diffReportFilePath;

    @Option(names = {"-p", "--process-name"}, paramLabel = "name", description = "Process to analyse.") //$NON-NLS-1$ //$NON-NLS-2$
    private String processName;

    @Option(names = "--main-thread", paramLabel = "name", description = "Main thread of the application.") //$NON-NLS-1$
    private String mainThread;

    /**
     * Null when not given; the default context named in the description is not chosen here.
     */
    @Option(names = {"-c", "--egl-context"}, paramLabel = "context", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Graphics context to analyse. Default: the one with the most frames.")
    private String eglContext;

    @Option(names = "--frame-capture", paramLabel = "dir", description = "Directory of frame screenshots.") //$NON-NLS-1$
    private UserProvidedPath frameCapturePath;

    @Option(names = "--report-config", paramLabel = "file", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Report definition to use instead of the capture's report_config.json.")
    private UserProvidedPath customReportPath;

    @Option(names = "--counter-aliases", paramLabel = "dir", description = "Directory of counter alias files.") //$NON-NLS-1$
    private UserProvidedPath counterAliasesDirPath;

    @Option(names = "--chart-list", paramLabel = "file", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Write a report definition listing the capture's charts to this file, instead of reports.")
    private Path chartListOutputPath;

    /**
     * The file is only named here; its lines are not read or checked against the name,start,end
     * form.
     */
    @Option(names = "--regions", paramLabel = "file", description = "File of regions, one \"name,start,end\" a line.") //$NON-NLS-1$
    private UserProvidedPath regionsFilePath;

    /**
     * Boxed Double and Integer so an absent option is null, which tells it apart from a given 0.
     */
    @Option(names = "--min-region-length", paramLabel = "seconds", description = "Leave out shorter regions.") //$NON-NLS-1$
    private Double minimumRegionLength;

    @Option(names = "--max-region-depth", paramLabel = "depth", description = "Deepest nesting of regions shown.") //$NON-NLS-1$
    private Integer maximumRegionDepth;

    /**
     * A string, not a number, because it may be milliseconds or a frame count with an f suffix,
     * e.g. "500" or "120f"; it is not parsed here.
     */
    @Option(names = "--clip-start", paramLabel = "ms|<n>f", description = "Start analysis at this time or frame.") //$NON-NLS-1$
    private String clipStart;

    @Option(names = "--clip-end", paramLabel = "ms|<n>f", description = "End analysis at this time or frame.") //$NON-NLS-1$
    private String clipEnd;

    /**
     * picocli converts the default "60" to an int, so targetFps is 60 when the option is absent;
     * ${DEFAULT-VALUE} in the description is replaced by that default in the help.
     */
    @Option(names = "--target-fps", paramLabel = "fps", defaultValue = "60", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            description = "Frame rate the application aims for. Default: ${DEFAULT-VALUE}.")
    private int targetFps;

    @Option(names = "--mspf", description = "Show frame times in milliseconds instead of frames per second.") //$NON-NLS-1$
    private boolean displayMspf;

    /**
     * picocli parses each value as key=value, e.g. --budget gpu=16.5 maps "gpu" to 16.5; repeating
     * the option adds entries, and the map is null if it is never given.
     */
    @Option(names = "--budget", paramLabel = "chart=value", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Budget threshold for the chart with this id; may be repeated.")
    private Map<String, Double> budgets;

    /**
     * split="," divides a value at commas, so the default "50,90,95" becomes {50, 90, 95}, and
     * "--centiles 75,99" gives {75, 99}.
     */
    @Option(names = "--centiles", paramLabel = "n", split = ",", defaultValue = "50,90,95", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            description = "Percentiles listed in JSON reports. Default: ${DEFAULT-VALUE}.")
    private int[] centiles;

    /**
     * With the default 1, each CSV value comes from a single frame.
     */
    @Option(names = "--window-size", paramLabel = "frames", defaultValue = "1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            description = "Frames averaged for each CSV value. Default: ${DEFAULT-VALUE}.")
    private int windowSize;

    @Option(names = "--pretty-print", description = "Indent JSON output.") //$NON-NLS-1$
    private boolean prettyPrint;

    @Option(names = "--show-progress", description = "Show progress bars.") //$NON-NLS-1$
    private boolean showProgress;

    /**
     * picocli converts the value to a LogLevel constant by name and lists the constants in place
     * of ${COMPLETION-CANDIDATES}; the field is null if the option is absent.
     */
    @Option(names = "--log-level", paramLabel = "level", //$NON-NLS-1$ //$NON-NLS-2$
            description = "Log at this level: ${COMPLETION-CANDIDATES}.")
    private LogLevel logLevel;

    @Option(names = "--log-file", paramLabel = "file", description = "Write the log to this file.") //$NON-NLS-1$
    private UserProvidedPath logFilePath;

    /**
     * hidden = true leaves the option out of the usage help, as for --profile and --developer, but
     * picocli still accepts it.
     */
    @Option(names = "--force-cycles", hidden = true, //$NON-NLS-1$
            description = "Use CPU cycles even where they do not agree with CPU activity.")
    private boolean forceCycles;

    @Option(names = "--profile", hidden = true, description = "Print how long each part took.") //$NON-NLS-1$
    private boolean showProfile;

    @Option(names = "--developer", hidden = true, description = "Show developer options and report types.") //$NON-NLS-1$
    private boolean developerMode;

    public ProvenanceArgs getProvenanceArgs() {
        return provenanceArgs;
    }

    public String[] getFileNames() {
        // Returns the field's array itself, not a copy.
        return fileNames;
    }

    public UserProvidedPath getOutputDirectory() {
        return outputDirectory;
    }

    public boolean getDiffReportRequested() {
        return diffReportRequested;
    }

    public Path getDiffReportFilePath() {
        return diffReportFilePath;
    }

    public String getProcessName() {
        return processName;
    }

    public String getMainThread() {
        return mainThread;
    }

    public String getEglContext() {
        return eglContext;
    }

    public UserProvidedPath getFrameCapturePath() {
        return frameCapturePath;
    }

    public UserProvidedPath getCustomReportPath() {
        return customReportPath;
    }

    public UserProvidedPath getCounterAliasesDirPath() {
        return counterAliasesDirPath;
    }

    public Path getChartListOutputPath() {
        return chartListOutputPath;
    }

    public UserProvidedPath getRegionsFilePath() {
        return regionsFilePath;
    }

    public Double getMinimumRegionLength() {
        return minimumRegionLength;
    }

    public Integer getMaximumRegionDepth() {
        return maximumRegionDepth;
    }

    public String getClipStart() {
        return clipStart;
    }

    public String getClipEnd() {
        return clipEnd;
    }

    public int getTargetFps() {
        return targetFps;
    }

    public boolean getDisplayMspf() {
        return displayMspf;
    }

    public Map<String, Double> getBudgets() {
        // Null, not an empty map, when no --budget was given.
        return budgets;
    }

    public int[] getCentiles() {
        // Returns the array itself; it holds the default centiles when the option was absent.
        return centiles;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public boolean getPrettyPrint() {
        return prettyPrint;
    }

    public boolean getShowProgress() {
        return showProgress;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public UserProvidedPath getLogFilePath() {
        return logFilePath;
    }

    public boolean getForceCycles() {
        return forceCycles;
    }

    public boolean getShowProfile() {
        return showProfile;
    }

    public boolean getDeveloperMode() {
        // True only when the hidden --developer option was given.
        return developerMode;
    }
}
