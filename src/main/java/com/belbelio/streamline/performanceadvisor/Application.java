/*
 * Runs one command-line invocation and returns its exit code. start collects analyser config items
 * and builds a report handler registry, adding developer test handlers outside release builds. It
 * sets up a picocli parser with converters and a generated --type option, then parses the
 * arguments. Next it configures logging and passes the options to a diff driver or an analysis
 * driver, calling validate before generate. The failure kinds caught in start are turned into
 * standard error messages, with the short usage synopsis added for parameter errors. The static
 * profiler and global logger are shared with the drivers.
 */
package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.InsufficientDataException;
import com.belbelio.streamline.performanceadvisor.common.LogFormatter;
import com.belbelio.streamline.performanceadvisor.common.LogLevel;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.common.Profiler;
import com.belbelio.streamline.performanceadvisor.common.SimpleProfiler;
import com.belbelio.streamline.performanceadvisor.common.VersionProvider;
import com.belbelio.streamline.performanceadvisor.config.ConfigItem;
import com.belbelio.streamline.performanceadvisor.config.ConfigOptions;
import com.belbelio.streamline.performanceadvisor.developer.BinningTestReportHandler;
import com.belbelio.streamline.performanceadvisor.developer.DualAxisTestReportHandler;
import com.belbelio.streamline.performanceadvisor.developer.PerFrameScalingTestReportHandler;
import com.belbelio.streamline.performanceadvisor.io.PathValidation;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.report.CsvReportHandler;
import com.belbelio.streamline.performanceadvisor.report.HandlerRegistry;
import com.belbelio.streamline.performanceadvisor.report.HtmlReportHandler;
import com.belbelio.streamline.performanceadvisor.report.JsonReportHandler;
import com.belbelio.streamline.performanceadvisor.report.ReportHandler;
import com.belbelio.streamline.performanceadvisor.report.ReportRequest;
import com.belbelio.streamline.performanceadvisor.report.ReportRequestConverter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.jdt.annotation.NonNull;

import picocli.CommandLine;

/** This class controls all aspects of the application's command-line execution. */
public class Application{

    /**
     * Shared profiler whose results AnalysisDriver prints after report generation.
     */
    public static final Profiler PROFILER = new SimpleProfiler();
    /**
     * JDK global logger used across the program. configureLogger sets its level and adds its
     * handler.
     */
    public static final Logger LOG = Logger.getGlobal();

    /**
     * Returns IApplication.EXIT_OK only when the driver's generate completes or help was printed.
     * Every caught exception leaves the result at 1.
     */
    public Integer start(@NonNull List<@NonNull String> args) {
        int exitSuccess = IApplication.EXIT_OK;
        int exitFailure = 1;
        Integer result = exitFailure;

        try {
            // Prep the handlers
            AnalyserLibrary library = new AnalyserLibrary();

            ConfigOptions configOptions = new ConfigOptions();
            List<ConfigItem<?>> configItems = new ArrayList<>();
            // Analysers contribute their config items, which become command-line options through
            // addToCommandSpec below.
            library.addAllConfigItems(configItems);
            configOptions.addConfigItems(configItems);

            HandlerRegistry handlerRegistry = new HandlerRegistry();
            handlerRegistry.register(new HtmlReportHandler());
            handlerRegistry.register(new JsonReportHandler());
            handlerRegistry.register(new CsvReportHandler());

            VersionProvider versionProvider = new VersionProvider();
            // Developer test report types are registered only outside release builds, so in a
            // release --type rejects them as unknown.
            if (!versionProvider.isRelease()) {
                handlerRegistry.register(new BinningTestReportHandler());
                handlerRegistry.register(new DualAxisTestReportHandler());
                handlerRegistry.register(new PerFrameScalingTestReportHandler());
            }

            // Generic field options
            RawOptions rawOptions = new RawOptions();
            CommandLine cmd = new CommandLine(rawOptions);
            // These converters let picocli turn each type[:file] entry into a ReportRequest and
            // each path string into a UserProvidedPath.
            cmd.registerConverter(ReportRequest.class, new ReportRequestConverter());
            cmd.registerConverter(UserProvidedPath.class, s -> new UserProvidedPath(Path.of(s)));
            // The simplified @-file format takes each line as one argument. That is why the
            // argument-file syntax advice further down asks for one option per line, with '='
            // before the value.
            cmd.setUseSimplifiedAtFiles(true);
            cmd.setTrimQuotes(true);
            cmd.setCaseInsensitiveEnumValuesAllowed(true);

            CommandLine.Model.CommandSpec cmdSpec = cmd.getCommandSpec();
            // The header is the version array formatted by Arrays.toString with its brackets
            // stripped; for example, elements a and b become "a, b".
            cmdSpec.usageMessage().header(
                    new String[] {Arrays.toString(versionProvider.getVersion())
                            .replace("[", "").replace("]", "") });

            // Options that change dynamically
            addDynamicReportTypeOption(cmdSpec, handlerRegistry, false);
            configOptions.addToCommandSpec(cmdSpec, versionProvider.isRelease());

            // Parse args
            String[] argsArray = new String[args.size()];
            // @-file arguments are rewritten to adjusted paths before parsing; toArray fills the
            // pre-sized array.
            CommandLine.ParseResult parseResult = cmd.parseArgs(getAppArgs(args.toArray(argsArray)));

            // Check for standalone flags that necessitate updating the command spec
            boolean isDeveloperMode = rawOptions.getDeveloperMode();
            // Developer mode takes effect only outside release builds. It unhides options and
            // rebuilds --type to list hidden report types. Because this runs after parsing, it
            // changes only the help text printed below, not how arguments were matched.
            if (isDeveloperMode && !versionProvider.isRelease()) {
                unhideOptionsForHelpMessage(cmdSpec);
                addDynamicReportTypeOption(cmdSpec, handlerRegistry, true);
            }

            // If help was requested, print usage and return
            if (CommandLine.printHelpIfRequested(parseResult)) {
                return exitSuccess;
            }

            // Now set up the Options object with parsed args
            Options options = new Options(rawOptions, cmd, parseResult);
            configOptions.update(parseResult, isDeveloperMode);

            // Logging is configured only here, so anything logged during parsing above uses the
            // global logger's earlier settings.
            configureLogger(options.getLogLevel(), options.getLogFilePath(), versionProvider.isRelease());
            logConfigurationOptions(parseResult);

            // Now we have all the report generation options, pass to the appropriate driver
            ReportDriver driver;
            // The diff request decides which driver runs; both get the same validate-then-generate
            // sequence.
            if (options.getDiffReportRequested()) {
                driver = new DiffDriver();
            } else {
                driver = new AnalysisDriver(handlerRegistry, library, versionProvider);
            }

            driver.validate(options);
            driver.generate();
            result = exitSuccess;

        } catch (CommandLine.UnmatchedArgumentException e) {
            handleUnmatchedArgumentException(e);
        } catch (CommandLine.ParameterException e) {
            handleException(e, e.getCommandLine());
        } catch (LogicError | NoSuchElementException | CommandLine.InitializationException e) {
            handleException(e);
        } catch (InsufficientDataException e) {
            // Do nothing, this block has issued an error message as part of analysis
        } catch (FatalError e) {
            handleException(e);
        } catch (InterruptedException e) {
            handleException(e, null, false, true);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other exception prints its message and its toString, without the usage synopsis.
            handleException(e, null, false, true);
        }
        return result;
    }

    /**
     * Builds the --type help text with one aligned row per visible handler, then replaces any
     * existing type option. It can therefore be called a second time with developerMode true to
     * rebuild the option with hidden handlers included.
     */
    private void addDynamicReportTypeOption(CommandLine.Model.CommandSpec cmdSpec, HandlerRegistry handlerRegistry,
                                            boolean developerMode) {
        // Format the wrapped paragraph for the list of report formats
        int typeWidth = handlerRegistry.getMaxTypeLength();
        StringBuilder typeHelp = new StringBuilder("Comma-separated list of report types:%n");
        for (ReportHandler handler : handlerRegistry) {
            if (developerMode || !handler.isHidden()) {
                StringBuilder fmtSpec = new StringBuilder();
                // With typeWidth 4, the row spec is "  %-4s  %s%%n". The type html is padded to 4
                // columns, and %%n leaves a literal %n that picocli expands into a line break in
                // the description.
                fmtSpec.append("  %-");
                fmtSpec.append(typeWidth);
                fmtSpec.append("s  %s%%n");
                typeHelp.append(String.format(fmtSpec.toString(), handler.getType(), handler.getDescription()));
            }
        }
        typeHelp.append("An output filename can be specified for each report.");

        // Add the --type option to the command
        CommandLine.Model.OptionSpec existingOption = cmdSpec.findOption("type");
        // Removing the earlier spec first avoids adding a second option with the same names.
        if (existingOption != null) {
            cmdSpec.remove(existingOption);
        }

        // Values are split on commas into a List of ReportRequest; for example, -t
        // html:out.html,json gives two requests, the second with no destination.
        cmdSpec.addOption(CommandLine.Model.OptionSpec.builder("-t", "--type")
                .paramLabel("type[:file]")
                .type(List.class)
                .splitRegex(",")
                .auxiliaryTypes(new Class[] {ReportRequest.class})
                .description(typeHelp.toString())
                .build());
    }

    /**
     * Replaces every hidden option with a copy whose hidden flag is off, so the help message lists
     * it.
     */
    private void unhideOptionsForHelpMessage(CommandLine.Model.CommandSpec cmdSpec) {
        List<CommandLine.Model.OptionSpec> optionsList = cmdSpec.options();
            List<CommandLine.Model.OptionSpec> hiddenOptions = new ArrayList<>();

            // Fist gather up the hidden options, then remove and re-add them
            // The original option list can't be modified while iterating through it
            for (CommandLine.Model.OptionSpec option: optionsList) {
                if (option.hidden()) {
                    hiddenOptions.add(option);
                }
            }

            for (CommandLine.Model.OptionSpec hidden: hiddenOptions) {
                // Build an unhidden version of the option
                CommandLine.Model.OptionSpec unhidden = hidden.toBuilder()
                        .hidden(false)
                        .build();
                cmdSpec.remove(hidden);
                cmdSpec.addOption(unhidden);
            }

    }

    private String[] getAppArgs(String[] appArgs) {
        if (appArgs == null) {
            return new String[0];
        }
        // Since argument file path is supplied as @filename, so we must
        // determine the relative path/location of each argument file and
        // replace its name by its full path.
        for (int i = 0; i < appArgs.length; i++) {
            if (appArgs[i].startsWith("@")) {
                Path argPath = Path.of(appArgs[i].substring(1));
                UserProvidedPath configPath = new UserProvidedPath(argPath);
                appArgs[i] = String.format("@%s", configPath.getAdjustedPath());
                PathValidation.fatalErrorIfInvalidReadableFile(configPath);
            }
        }

        return appArgs;
    }

    private void handleException(Throwable e) {
        handleException(e, null, false, false);
    }

    /**
     * Used for parameter errors, which also show the usage synopsis.
     */
    private void handleException(Throwable e, CommandLine cmd) {
        handleException(e, cmd, true, false);
    }

    /**
     * Prints the message, then optionally the short synopsis for cmd. When dumpStack is set it
     * prints e.toString(), which shows the exception class and message.
     */
    private void handleException(Throwable e, CommandLine cmd, boolean printUsage, boolean dumpStack) {
        System.err.println(e.getMessage());

        if (printUsage) {
            printShortHelp(cmd);
        }

        if (dumpStack) {
            System.err.println(e);
        }
    }

    /**
     * Splits unmatched tokens into those typed on the command line and those that came from
     * argument files, and prints each group. The short synopsis is printed in every case.
     */
    private void handleUnmatchedArgumentException(CommandLine.UnmatchedArgumentException e) {
        ArrayList<String> cmdOpts = new ArrayList<>();
        ArrayList<String> fileOpts = new ArrayList<>();

        if (splitUnmatchedArguments(e.getCommandLine(), cmdOpts, fileOpts)) {
            String separator = System.lineSeparator() + " ";

            // First list command-line options
            if (!cmdOpts.isEmpty()) {
                System.err.format("Unknown option%s:%n %s%n",
                        (cmdOpts.size() != 1) ? "s" : "",
                        cmdOpts.stream().collect(java.util.stream.Collectors.joining(separator)));
            }

            // Now handle arg-file syntax error if possible
            if (!fileOpts.isEmpty()) {
                String entries;
                int maxEntries = 4;

                entries = " " + fileOpts.stream()
                        .limit(maxEntries)
                        .collect(Collectors.joining(separator));


                /* If there are more than four entries, do not list them all, but
                 * only show the first four, adding elipsis to hint at further entries
                 */
                if (fileOpts.size() > maxEntries) {
                    entries += separator + "...";
                }

                System.err.println("Syntax error in argument file:");
                System.err.println(entries);
                System.err.print("Ensure you specify one option per line");

                // Give advice on correct options syntax
                System.err.println(" and use '=' between the option name and the specified value.");
            }
        }
        printShortHelp(e.getCommandLine());
    }

    /**
     * A token counts as typed on the command line if it appears among the original, unexpanded
     * arguments. Each match removes one copy, so a token typed once and also present in a file is
     * credited once to each group. Any other token must have come from @-file expansion. Returns
     * whether anything was unmatched.
     */
    private boolean splitUnmatchedArguments(CommandLine cmd, List<String> cmdOpts, List<String> fileOpts) {
        CommandLine.ParseResult parseResult = cmd.getParseResult();

        ArrayList<String> originalOpts = new ArrayList<>(parseResult.originalArgs());
        List<String> unmatched = parseResult.unmatched();

        for (int i = 0; i < unmatched.size(); i++) {
            String opt = unmatched.get(i);

            if (originalOpts.contains(opt)) {
                cmdOpts.add(opt);
                originalOpts.remove(opt);
            } else {
                fileOpts.add(opt);
            }
        }

        return !unmatched.isEmpty();
    }

    /**
     * Prints the synopsis and a pointer to --help on the command's error writer.
     */
    private void printShortHelp(CommandLine cmd) {
        PrintWriter writer = cmd.getErr();
        writer.print(cmd.getHelp().fullSynopsis());

        // Now add info to get the full help
        CommandLine.Model.CommandSpec spec = cmd.getCommandSpec();
        writer.printf( "Try '%s --help' for more information.%n", spec.qualifiedName());
    }

    /**
     * A null level turns logging off. Otherwise one handler is added: a file handler with the
     * plain formatter when a path is given, or a console handler with the console formatter.
     * Parent handlers are then disabled, so records are not printed twice.
     */
    private void configureLogger(LogLevel level, UserProvidedPath userProvidedLogOutput, boolean isRelease) throws IOException {
        if (level != null) {
            Handler handler;
            if (userProvidedLogOutput != null) {
                Path logOutput = userProvidedLogOutput.getAdjustedPath();
                handler = new FileHandler(logOutput.toString());
                handler.setFormatter(new LogFormatter(false));
                System.out.println("Logging to: " + logOutput);
            } else {
                handler = new ConsoleHandler();
                handler.setFormatter(new LogFormatter(true));
            }

            // Release builds cap logging at FINE: FINEST or ALL becomes FINE, while a level such
            // as FINER passes through unchanged.
            if (isRelease && (level.getLevel() == Level.FINEST || level.getLevel() == Level.ALL)) {
                handler.setLevel(Level.FINE);
                LOG.addHandler(handler);
                LOG.setLevel(Level.FINE);
            } else {
                handler.setLevel(level.getLevel());
                LOG.addHandler(handler);
                LOG.setLevel(level.getLevel());
            }

            // disable the default handler for console output
            LOG.setUseParentHandlers(false);
        } else {
            LOG.setLevel(Level.OFF);
        }
    }

    /**
     * Logs the raw arguments at CONFIG level. The @-file expanded list is logged too, but only
     * when it differs from the raw list.
     */
    private void logConfigurationOptions(CommandLine.ParseResult parseResult) {
        LOG.config("Command-line arguments:");
        List<String> originalArgs = parseResult.originalArgs();
        originalArgs.forEach(LOG::config);

        List<String> expArgs = parseResult.expandedArgs();
        if (!originalArgs.equals(expArgs)) {
            LOG.config("All configuration options:");
            expArgs.forEach(LOG::config);
        }
    }
}
