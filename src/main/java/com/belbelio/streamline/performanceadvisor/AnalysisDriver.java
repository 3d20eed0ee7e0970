/*
 * Runs one analysis over a single Streamline capture. validate stores the parsed options and
 * checks the single capture path. generate then checks the requested report types, opens the
 * capture, and binds each request to a handler and an output file. After that it either writes a
 * chart list, or initialises analysers, executes the capture data and renders every report.
 * validate must run before generate, because generate reads the options and capture path that
 * validate stores. The handler registry is shared with the caller and is changed here: its HTML,
 * JSON and CSV handlers are replaced with ones bound to a report config path before output binding
 * looks handlers up.
 */
package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.ReportConfigProvider;
import com.belbelio.streamline.performanceadvisor.capturesource.CaptureSource;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.InsufficientDataException;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.ResourceProblem;
import com.belbelio.streamline.performanceadvisor.common.VersionProvider;
import com.belbelio.streamline.performanceadvisor.io.FileUtils;
import com.belbelio.streamline.performanceadvisor.io.PathValidation;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;
import com.belbelio.streamline.performanceadvisor.report.CsvReportHandler;
import com.belbelio.streamline.performanceadvisor.report.DefaultReportDefinitionGenerator;
import com.belbelio.streamline.performanceadvisor.report.HandlerRegistry;
import com.belbelio.streamline.performanceadvisor.report.HtmlReportHandler;
import com.belbelio.streamline.performanceadvisor.report.JsonReportHandler;
import com.belbelio.streamline.performanceadvisor.report.ReportDefinition;
import com.belbelio.streamline.performanceadvisor.report.ReportDefinitionFileWriter;
import com.belbelio.streamline.performanceadvisor.report.ReportHandler;
import com.belbelio.streamline.performanceadvisor.report.ReportRequest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;

public class AnalysisDriver implements ReportDriver {

    /**
     * Looked up by report type. configureReportConfig replaces entries in it, so handlers resolved
     * after that call are the config-bound ones.
     */
    private final HandlerRegistry handlerRegistry;
    private AnalyserLibrary library;
    private VersionProvider versionProvider;

    /**
     * Null until validate supplies it, so generate depends on validate having run first.
     */
    private Options options;
    /**
     * Capture file or directory named by the single file argument. It is set and checked in
     * validate.
     */
    private UserProvidedPath capturePath;

    /**
     * The Report spec class contains the ReportHandler for and destination Path of a selected report.
     */
    private class ReportSpec {

        private ReportHandler handler;
        private Path path;

        public ReportSpec(ReportHandler handler, Path path) {
            this.handler = handler;
            this.path = path;
        }

        public ReportHandler getHandler() {
            return handler;
        }

        public Path getPath() {
            return path;
        }
    }

    public AnalysisDriver(HandlerRegistry handlerRegistry, AnalyserLibrary library, VersionProvider versionProvider) {
        this.handlerRegistry = handlerRegistry;
        this.library = library;
        this.versionProvider = versionProvider;

        this.options = null;
    }

    @Override
    public void validate(Options options) {
        this.options = options;

        // get(0) below relies on this check having passed with exactly one capture name.
        options.validateFilenameCount(1, "Provide one Streamline capture.");

        List<String> fileNames = options.getFileNames();
        this.capturePath = new UserProvidedPath(Path.of(fileNames.get(0)));
        // The capture may be either a single file or a directory, and the check accepts either
        // form.
        PathValidation.fatalErrorIfInvalidForFileOrDirectoryRead(capturePath);
    }

    @Override
    public void generate() throws IOException, InterruptedException, InsufficientDataException {
        @NonNull List<@NonNull ReportRequest> reportRequests = options.getReportRequests();

        // Report types are checked before the capture is opened, so a bad type fails without
        // reading capture data.
        validateReportTypes(reportRequests);

        Application.LOG.fine("Configure input capture");

        ProblemList commonProblems;

        // try-with-resources closes the capture source on every exit path. That includes a
        // FatalError from the later path checks and the InsufficientDataException from analyser
        // setup.
        try (CaptureSource source = new CaptureSource(capturePath)) {
            CaptureData captureData = new CaptureData(source, options);
            // Problems from initialising the capture data are kept and later appended to each
            // report's own problem list, so a shared problem is printed once per report type.
            commonProblems = captureData.initialise();

            // Configure custom report settings
            ReportConfigProvider reportTemplateProvider = captureData.getReportTemplateProvider();
            // The template is copied only when the capture directory lacks one, so an existing,
            // possibly edited, template is left alone.
            if (!reportTemplateProvider.templateExistsWithinCaptureDirectory()) {
                reportTemplateProvider.copyTemplateToCaptureDirectory();
            }

            // A user-supplied config path takes priority; otherwise report_config.json inside the
            // capture source is used. This step must come before bindOutputPaths, because it
            // replaces registry handlers and binding resolves handlers from the registry.
            if (options.getCustomReportPath() != null) {
                configureReportConfig(options.getCustomReportPath());
            } else {
                // Built by string concatenation on the source's file form; for example, a capture
                // at /data/run1 gives /data/run1/report_config.json.
                Path reportConfigPath = Path.of(source.toFile() + "/report_config.json");
                configureReportConfig(new UserProvidedPath(reportConfigPath));
            }

            // Prepare the requested output formats and options for each
            List<ReportSpec> reports = bindOutputPaths(reportRequests, options.getOutputDirectory());

            // Checked after binding because collisions only show once default names and the output
            // directory are combined. For example, an explicit destination can equal another
            // type's default file name.
            validateUniqueOutputPaths(reports);

            List<Path> reportsPathList = new ArrayList<>();
            for (ReportSpec report : reports) {
                reportsPathList.add(report.path);
            }
            // Capture data receives every report destination before any analysis runs.
            captureData.setReportsPathList(reportsPathList);

            // If chart list output is requested
            Path chartListOutputPath = options.getChartListOutputPath();
            boolean chartListRequested = chartListOutputPath != null;
            // Chart list mode replaces the analysis: no analysers are initialised and no reports
            // are written. Output paths were still bound and checked above.
            if (chartListRequested) {
                saveChartList(captureData, chartListOutputPath);
            } else {
                // Initialise Analysers
                initialiseAnalysers(captureData, commonProblems, reports, options.getShowProgress());
                // Execution follows initialisation so that each handler has first set up what it
                // needs from the library. If any report had an error, initialiseAnalysers throws
                // and execute is skipped.
                captureData.execute();
                // Generate reports
                generateReports(reports, options);
                // Profiling
                logProfilingResults(options.getShowProfile());
            }
        }
    }

    /**
     * Prints the problems to standard error under a heading that names the report type. An empty
     * list prints nothing, not even the heading or the blank line.
     */
    private static void listProblems(ProblemList problems, String type) {
        if (!problems.isEmpty()) {
            System.err.println("Problems were found preparing " + type + " report:");
            for (ResourceProblem p : problems) {
                System.err.format("%s: %s%n", p.getSeverity().toString(), p.toString());
            }
            System.err.println();
        }
    }

    /**
     * Resolves each request to its registered handler and a destination under dirPath, using the
     * handler's default file name when the request gives none. Missing directories are created
     * before the write check, so a nested destination such as reports/out.html can pass. The
     * adjusted path is what gets stored and later written.
     */
    @NonNull
    private List<ReportSpec> bindOutputPaths(@NonNull List<@NonNull ReportRequest> reportRequests, UserProvidedPath dirPath) {
        Application.LOG.fine("Configure requested report types");

        List<ReportSpec> result = new ArrayList<>();
        for (ReportRequest request : reportRequests) {
            ReportHandler handler = handlerRegistry.getHandler(request.getType());

            String outputPath = (request.getDestination() == null) ? handler.getDefaultFilename() :
                    request.getDestination();

            UserProvidedPath destinationPath = UserProvidedPath.combine(dirPath, Path.of(outputPath));

            FileUtils.createMissingDirectories(destinationPath);
            PathValidation.fatalErrorIfInvalidForFileWrite(destinationPath);

            result.add(new ReportSpec(handler, destinationPath.getAdjustedPath()));
        }
        return result;
    }

    /**
     * Compares absolute forms without normalising, so a relative path and its absolute spelling
     * count as one file. For example, two specs resolving to /out/report.html give 2 paths but 1
     * distinct path, which is fatal.
     */
    private static void validateUniqueOutputPaths(List<ReportSpec> reports) {
        List<Path> absPaths = reports.stream()
                .map((report) -> report.getPath().toAbsolutePath())
                .collect(Collectors.toList());
        List<Path> uniquePaths = absPaths.stream()
                .distinct()
                .collect(Collectors.toList());
        if (absPaths.size() != uniquePaths.size()) {
            throw new FatalError("Destination filenames cannot be the same.");
        }

    }

    /**
     * Runs three checks in order, each ending in a FatalError: every request has a type, no type
     * repeats, and every type is known to the registry.
     */
    private void validateReportTypes(@NonNull List<@NonNull ReportRequest> reportRequests) {
        Application.LOG.info("Validating output options");

        /* Validate the report types */
        for (ReportRequest request : reportRequests) {
            // A null type that has a destination gets a message naming that file, to point at the
            // faulty entry.
            if (request.getType() == null) {
                String file = request.getDestination();
                if (file == null) {
                    throw new FatalError("Invalid report type");
                } else {
                    throw new FatalError("No report type specified for output file: " + file);
                }
            }
        }

        List<String> uniqueTypes = reportRequests.stream()
                .map(ReportRequest::getType)
                .distinct()
                .collect(Collectors.toList());

        // Fewer distinct types than requests means a repeat; for example, html,json,html gives 2
        // distinct types for 3 requests.
        if (uniqueTypes.size() != reportRequests.size()) {
            throw new FatalError("A report type can only be specified once");
        }

        // All unknown types are gathered first, so one error lists them together.
        List<String> unknownTypes = reportRequests.stream()
                .map(ReportRequest::getType)
                .filter(type -> !handlerRegistry.isKnownType(type))
                .collect(Collectors.toList());

        if (!unknownTypes.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder("Unknown report type");
            // Pluralises the label; for example, unknown types foo and bar give "Unknown report
            // types: foo bar".
            if (unknownTypes.size() > 1) {
                errorMsg.append('s');
            }
            errorMsg.append(':');
            for (String type : unknownTypes) {
                errorMsg.append(' ');
                errorMsg.append(type);
            }
            throw new FatalError(errorMsg.toString());
        }
    }

    /**
     * Swaps the registry's HTML, JSON and CSV handlers for instances built on the config path.
     * Other registered handlers keep their current instances.
     */
    private void configureReportConfig(UserProvidedPath reportPath) {
        Application.LOG.fine(() -> "Custom report file path: " + reportPath.toString());

        Application.LOG.fine("Using custom html and json report handlers");
        this.handlerRegistry.replaceHandler(
                new HtmlReportHandler(reportPath));
        this.handlerRegistry.replaceHandler(
                new JsonReportHandler(reportPath));
        this.handlerRegistry.replaceHandler(
                new CsvReportHandler(reportPath));
    }


    /**
     * Writes a report definition generated from the capture data to the chart list path under the
     * output directory, creating missing directories first. The printed message shows the path as
     * the user gave it, not the adjusted one.
     */
    private void saveChartList(CaptureData captureData, Path chartListOutputPath) {
        UserProvidedPath combinedPath = UserProvidedPath.combine(options.getOutputDirectory(),
                chartListOutputPath);
        FileUtils.createMissingDirectories(combinedPath);
        PathValidation.fatalErrorIfInvalidForFileWrite(combinedPath);

        DefaultReportDefinitionGenerator defaultReportDefinitionGenerator = new DefaultReportDefinitionGenerator(captureData);
        ReportDefinition customReportDef = defaultReportDefinitionGenerator.generate();
        new ReportDefinitionFileWriter().write(combinedPath, customReportDef);
        System.out.println("Chart list saved to " + combinedPath.getUserProvidedPath().toString());
    }

    /**
     * Initialises every report's handler even after one fails, so problems for all reports are
     * printed before the single InsufficientDataException is thrown.
     */
    private void initialiseAnalysers(CaptureData captureData, ProblemList commonProblems,
                                     List<ReportSpec> reports, boolean showProgress)
            throws InsufficientDataException {
        boolean success = true;

        /* Initialise all the analysers required by the requested reports */
        for (ReportSpec report : reports) {
            System.out.format("Preparing report type %s...%n", report.getHandler().getType());
            ReportHandler handler = report.getHandler();
            ProblemList problems = handler.initialise(captureData, this.library, showProgress);
            // Common problems are added to each report's list. Duplicates are removed only for
            // printing; hasError still checks the full list.
            problems.addAll(commonProblems);
            listProblems(problems.copyRemovingDuplicates(), handler.getType());
            if (problems.hasError()) {
                success = false;
            }
        }

        if (!success) {
            throw new InsufficientDataException();
        }
    }

    /**
     * Renders each report in request order with the shared renderer options. An exception from one
     * handler ends the loop, so later reports are not written.
     */
    private void generateReports(List<ReportSpec> reports, Options options) {
        RendererOptions rendererOptions = options.getRendererOptions();
        for (ReportSpec report : reports) {
            System.out.format("Generating report type %s...%n", report.getHandler().getType());
            ReportHandler handler = report.getHandler();
            Path destination = report.getPath();
            handler.execute(rendererOptions, destination, options.getShowProgress());
            System.out.format("Report \"%s\" successfully generated%n", destination);
        }
    }

    /**
     * Profile output appears only in non-release builds. It goes to the log when INFO is loggable,
     * and also to standard output when the caller asks for it.
     */
    private void logProfilingResults(boolean showOnConsole) {
        if (!versionProvider.isRelease()) {
            if (Application.LOG.isLoggable(Level.INFO)) {
                Application.PROFILER.printProfile(Application.LOG::info, true);
            }
            if (showOnConsole) {
                Application.PROFILER.printProfile(System.out::println, false);
            }
        }
    }
}
