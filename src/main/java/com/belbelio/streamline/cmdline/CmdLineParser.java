/*
 * Turns a command-line argument array into one mode-specific parser and hands the settings it
 * collects to an ICommandLineHandler callback. parse picks the mode from the first argument, or
 * picks help. If the mode needs a licence and none is held, it swaps in a parser that carries a
 * licence error. It then feeds each later option, with up to two look-ahead values, to that
 * parser's nextOption and skips past however many values the parser reports consumed. Bare
 * arguments are collected as files, and a second array is scanned only for a password option. A
 * recorded parser error outranks the shared invalid-argument list, and the handler's mode method
 * runs only when both are clear.
 */
package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.dataimport.ImportFileType;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.ui.part.lpv.SshTargetLauncher;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.Platform;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.text.BasicNumberUtils;

import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CmdLineParser {

	/**
	 * Default zoom level for report timelines
	 */
	static public final @NonNull ZoomLevel DEFAULT_ZOOM_LEVEL = Scales.ONE_MILLISECOND_ZOOM_LEVEL;

	static public final String OPTION_SCALE = "scale";

	/**
	 * The slash prefix counts as an option marker only when Platform.isWindows() is true, so
	 * elsewhere an argument such as "/tmp/cap" returns null and parse treats it as a bare file
	 * argument.
	 */
	protected static @Nullable String extractOption(@NonNull String arg) {
		return extractOption(arg, Platform.isWindows());
	}

	/**
	 * Returns the option name with one prefix removed, or null when arg is not an option. For
	 * example, "-o" gives "o", "--output" gives "output", and "-", "--" and "capture" give null.
	 * "/o" gives "o" only when allowSlash is true.
	 */
	protected static @Nullable String extractOption(@NonNull String arg, boolean allowSlash) {
		// A leading slash never reaches the dash checks, so "/" alone, or any slash argument when
		// slashes are not allowed, returns null here.
		if (arg.startsWith("/")) { //$NON-NLS-1$
			if (arg.length() > 1 && allowSlash) {
				return arg.substring(1);
			} else {
				return null;
			}
		}

		// This must be tested before the single-dash case, otherwise "--help" would strip to
		// "-help" and no mode or option name would match.
		if (arg.startsWith("--")) { //$NON-NLS-1$
			if (arg.length() > 2) {
				return arg.substring(2);
			} else {
				return null;
			}
		}

		if (arg.startsWith("-")) { //$NON-NLS-1$
			if (arg.length() > 1) {
				return arg.substring(1);
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * The input has already been stripped of its prefix, so "-h", "--help" and "/?" (where slashes
	 * are allowed) all match here.
	 */
	private static boolean isHelpMode(@NonNull String arg) {
		switch (arg) {
		case "h":
		case "help":
		case "?":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Maps a mode name to a new parser that shares the caller's invalidArguments list. All five
	 * import names build the same class and differ only in the ImportFileType passed in. An
	 * unknown name records originalArg, prefix included, as invalid and returns null, which leaves
	 * parse with no parser.
	 */
	private static @Nullable AbstractCommandLineModeParser processOption(@NonNull List</* @NonNull */String> invalidArguments,
			@NonNull String arg, @NonNull String originalArg) {

		switch (arg) {
		case "capture":
			return new CaptureCommandLineModeParser(invalidArguments);
		case "analyze":
			return new AnalyseCommandLineModeParser(invalidArguments);
		case "report":
			return new ReportCommandLineModeParser(invalidArguments);
		case "version":
		case "v":
			return new VersionCommandLineModeParser(invalidArguments);
		case "generate-config":
			return new GenerateConfigCommandLineModeParser(invalidArguments);
		case "disable_analytics":
			return new AnalyticsCommandLineModeParser(invalidArguments);
		case "list-packages":
			return new ListPackagesCommandLineModeParser(invalidArguments);
		case "list-devices":
			return new ListDevicesCommandLineModeParser(invalidArguments);
		case "import-barman-raw":
			return new ImportCommandLineModeParser(ImportFileType.BARMAN_RAW, invalidArguments);
		case "import-perf":
			return new ImportCommandLineModeParser(ImportFileType.PERF_DATA, invalidArguments);
		case "import-apc-zip":
			return new ImportCommandLineModeParser(ImportFileType.ZIP_APC, invalidArguments);
		case "import-stm":
			return new ImportCommandLineModeParser(ImportFileType.STPv2_DUMP, invalidArguments);
		case "import-itm":
			return new ImportCommandLineModeParser(ImportFileType.ITM_DUMP, invalidArguments);
		case "generate-bare-metal-agent":
			return new GenerateBarmanCommandLineModeParser(invalidArguments);
		case "pa":
			return new PACommandLineModeParser(invalidArguments);
		default:
			invalidArguments.add(originalArg);
			return null;
		}
	}

	/**
	 * Receives the parsed result of exactly one mode. The int each method returns becomes the
	 * return value of parse.
	 */
	public interface ICommandLineHandler {

		/**
		 * Parameters are positional. CaptureCommandLineModeParser.accept passes its fields in this
		 * exact order, so reordering them here means changing that call too.
		 */
		int capture(@Nullable String configPath, @Nullable Integer durationSeconds, boolean retrieveLibraries,
				@Nullable String retrieveImagesRegex, @Nullable String userName, @Nullable String password,
				@Nullable String idFilePath, @Nullable Integer sshPort, @Nullable List</* @NonNull */String> templatePaths, @Nullable String captureFilePath,
				@Nullable String androidPackageName, @Nullable String androidActivityName, String androidActivityFlags, @Nullable String executePath,
				@NonNull List</* @NonNull */String> arguments, boolean cleanGator, boolean deployGator, @NonNull String destinationPath, @Nullable String address);

		/**
		 * ReportCommandLineModeParser.accept supplies these values in this order. start and stop
		 * arrive as -1.0 when not given, and the map arguments are empty rather than null when no
		 * such option appeared.
		 */
		int report(@Nullable String bookmarkStart, @Nullable String bookmarkStop, double start, double stop,
				boolean all, boolean bookmark, boolean callpath, boolean cam, boolean function,
				boolean individualThreads, boolean logTab, boolean opencl, boolean table, boolean warningsTab,
				@Nullable String bookmarkFile, @NonNull Map<@NonNull String, @Nullable String> callpathFiles, @Nullable String camFile,
				@NonNull Map<@NonNull String, @Nullable String> functionFiles, @Nullable String logTabFile,
				@Nullable String openclFile, @Nullable String tableFile, @Nullable String warningsTabFile,
				@NonNull Map<@NonNull String, @Nullable String> heatmapFiles,
				@NonNull Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set</* @NonNull */String>>> disasmFiles,
				ReportProcessor.@NonNull Format reportFormat,
				@Nullable String processSpecifier, @Nullable String threadSpecifier, Analysis.@NonNull DefaultTemplateMode defaultTemplateMode,
				@Nullable List</* @NonNull */String> templatePath,
				@NonNull ValueReporting reportingMode, @NonNull ZoomLevel scale, @Nullable String outputPath, @NonNull List</* @NonNull */String> arguments,
				boolean headroomPerCore);

		int help(@NonNull List</* @NonNull */String> arguments);

		int invalidArguments(@NonNull List</* @NonNull */String> arguments);

		int error(@NonNull String message);

		int version(boolean detailed);

		int generateConfig(@NonNull List</* @NonNull */String> templates, @NonNull TargetAddressString address, @Nullable String outputPath, boolean includeDefault);

		int disableAnalytics();
		
		int analyze(@NonNull ResolutionMode resolutionMode, @NonNull List</* @NonNull */String> captureFiles);

		int listPackages(@Nullable String device, boolean all, boolean activity);

		int listDevices(@Nullable Integer networkWaitSeconds);

		int importCapture(@NonNull ImportFileType mode, @Nullable String gatorPath, @Nullable String barmanXmlPath, boolean importAsSync,
				@Nullable String outputPath, @NonNull List</* @NonNull */String> arguments);

		int generateBareMetalAgent(@Nullable String configPath, @Nullable String eventsXmlPath, @Nullable String pmusXmlPath, @Nullable String outputPath,
				@NonNull List</* @NonNull */String> arguments);

		int launchPA(@NonNull List</* @NonNull */String> arguments);

	}

	/**
	 * Returns null only when args is empty; otherwise it returns whatever handler method ends up
	 * being called. Parser state and the invalid and file lists live only for this call.
	 */
	public static @Nullable Integer parse(@NonNull String @NonNull [] args, @NonNull String @NonNull[] additionalArgs, @NonNull ICommandLineHandler handler) {
		@NonNull
		final List</* @NonNull */String> files = new ArrayList<>();
		@NonNull
		final List</* @NonNull */String> invalidArguments = new ArrayList<>();

		// An empty command line returns null without calling the handler, so callers can tell "no
		// arguments" apart from any handler result.
		if (args.length == 0) {
			return null;
		}

		@NonNull
		final String originalArg = args[0];
		@Nullable
		final String arg = extractOption(originalArg);

		@Nullable
		AbstractCommandLineModeParser modeParser;
		// The first argument must be an option. A bare word such as "capture" is recorded as
		// invalid and no parser is created, so every later argument is ignored.
		if (arg != null) {
			if (isHelpMode(arg)) {
				modeParser = new HelpCommandLineModeParser(invalidArguments);
			} else {
				modeParser = processOption(invalidArguments, arg, originalArg);
			}
		} else {
			invalidArguments.add(originalArg);
			modeParser = null;
		}

		// The licence check runs once, before any further argument is read. The replacement parser
		// sets its error in its constructor, so the loop below never runs and the error goes
		// straight to handler.error. arg is non-null here because a parser exists only when arg
		// was non-null.
		if (modeParser != null && modeParser.isLicensingRequired() && !Gatekeeper.acquire(false).hasAnyLicense()) {
			modeParser = new MissingLicensePermision(invalidArguments, NullChecking.neverNull(arg));
		}

		if (modeParser != null) {
			// The loop stops at the first argument after which the parser holds an error, and the
			// remaining arguments are never examined. invalid() does not set an error, so unknown
			// options do not stop the loop.
			for (int i = 1; i < args.length && !modeParser.hasError(); i++) {
				final @NonNull String originalArg1 = args[i];
				final @Nullable String arg1 = extractOption(originalArg1);
				// Look-ahead values are passed even when they are options themselves. Each parser
				// decides whether to consume them, usually checking extractOption on them first.
				final @Nullable String nextArgument = (i + 1 < args.length) ? args[i + 1] : null;
				final @Nullable String nextNextArgument = (i + 2 < args.length) ? args[i + 2] : null;

				// In PA mode every later argument, dashed or not, is added to files verbatim, so
				// PACommandLineModeParser.nextOption is never called from this loop.
				if ((arg1 == null) || (modeParser instanceof PACommandLineModeParser)) {
					// Anything that is not preceded by a dash is expected to be a capture file.
					// When parsing PA remaining arguments, just accept it.
					files.add(originalArg1);
					continue;
				}

				// A help option anywhere replaces the current parser and discards the options
				// gathered so far. Later options go to the help parser, which ignores them, and
				// the collected files become help's arguments. Invalid arguments recorded earlier
				// stay in the shared list and still take precedence over help.
				if (isHelpMode(arg1)) {
					modeParser = new HelpCommandLineModeParser(invalidArguments);
				} else {
					AbstractCommandLineModeParser.@NonNull ConsumedArgs eatenArgs = modeParser.nextOption(arg1, originalArg1, nextArgument, nextNextArgument);
					// The consumed count advances i past the values already used. BOTH falls
					// through to add two: with "-disasm libs out" at i=3, i becomes 5 here and the
					// loop increment moves to 6.
					switch (eatenArgs) {
					case BOTH:
						++i;
						//$FALL-THROUGH$
					case NEXT:
						++i;
						break;
					case NONE:
						break;
					default:
						throw new AssertionError();
					}
				}
			}
		}

		// Only the first "password" option in additionalArgs is acted on, with the element after
		// it as its value. Every other element is skipped, and the loop ends after that option
		// whether or not a parser exists.
		for (int i = 0; i < additionalArgs.length; i++) {
			if ((modeParser != null) && modeParser.hasError()) {
				break;
			}

			@NonNull String originalArg1 = additionalArgs[i];
			final @Nullable String arg1 = extractOption(originalArg1);
			final @Nullable String nextArgument = (i + 1 < additionalArgs.length) ? additionalArgs[i + 1] : null;

			if ((arg1 == null) || !"password".equals(arg1)) {
				continue;
			}

			if (modeParser != null) {
				// The consumed count is ignored because the loop ends here. The effect depends on
				// the mode: capture stores the password, while modes whose default branch calls
				// invalid record "password" as an invalid argument.
				modeParser.nextOption(arg1, originalArg1, nextArgument, null);
			}
			break;
		}

		// An error set by the parser wins over invalid arguments, even when both exist.
		final @Nullable String errorMessage = (modeParser != null) ? modeParser.errorMessage : null;

		if (errorMessage != null) {
			return handler.error(errorMessage);
		}

		// Invalid arguments are reported before accept is reached, so a mode's own validation in
		// accept never runs when any argument was rejected.
		if (!invalidArguments.isEmpty()) {
			return handler.invalidArguments(invalidArguments);
		}

		// modeParser cannot be null here, because both paths that leave it null also add
		// originalArg to invalidArguments, which returns above. MissingLicensePermision never
		// reaches this call either, since its error is always set.
		return NullChecking.<AbstractCommandLineModeParser> neverNull(modeParser).accept(handler, files);
	}

	/**
	 * Needs no licence and ignores every option. Bare arguments collected by parse are passed to
	 * handler.help.
	 */
	protected static final class HelpCommandLineModeParser extends AbstractCommandLineModeParser {

		public HelpCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.help(files);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, @Nullable String nextNextArgument) {
			// nothing to do.
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return false;
		}

	}

	/**
	 * Accepts only "-detailed"; any other option is marked invalid. Bare arguments are sent to
	 * handler.invalidArguments instead of printing the version.
	 */
	protected static final class VersionCommandLineModeParser extends AbstractCommandLineModeParser {
		private boolean detailed = false;

		public VersionCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			// Calls invalidArguments with the files list, not the shared list, which parse has
			// already found empty.
			if (!files.isEmpty()) {
				return handler.invalidArguments(files);
			}
			return handler.version(detailed);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "detailed":
				detailed = true;
				break;
			default:
				invalid(originalArg);
				break;
			}
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return false;
		}

	}

	/**
	 * Every option is silently accepted and ignored, because nextOption never calls invalid. Any
	 * bare argument makes accept report invalid arguments instead of disabling analytics.
	 */
	protected static final class AnalyticsCommandLineModeParser extends AbstractCommandLineModeParser {

		public AnalyticsCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			if (!files.isEmpty()) {
				return handler.invalidArguments(files);
			}
			return handler.disableAnalytics();
		}

		@Override
		protected boolean isLicensingRequired() {
			return false;
		}

		@Override
		public @NonNull ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument,
				@Nullable String nextNextArgument) {
			// Do nothing.
			return ConsumedArgs.NONE;
		}

	}

	/**
	 * Collects a resolution mode and hands every bare argument to handler.analyze as a capture
	 * file. resolutionMode stays NORMAL unless "-resolution" is given.
	 */
	protected static final class AnalyseCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @NonNull ResolutionMode resolutionMode = ResolutionMode.NORMAL;

		public AnalyseCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.analyze(resolutionMode, files);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "resolution":
				// The value is matched after toLowerCase, so "HIGH" and "high" are the same, and
				// "ultra" selects ULTRAHIGH. A missing or unrecognised value sets an error and
				// consumes nothing, and parsing stops at that point.
				if (nextArgument != null) {
					@NonNull
					final String argument = nextArgument.toLowerCase();
					switch (argument) {
					case "normal":
						resolutionMode = ResolutionMode.NORMAL;
						return ConsumedArgs.NEXT;
					case "high":
						resolutionMode = ResolutionMode.HIGH;
						return ConsumedArgs.NEXT;
					case "ultra":
						resolutionMode = ResolutionMode.ULTRAHIGH;
						return ConsumedArgs.NEXT;
					case "summary":
						resolutionMode = ResolutionMode.SUMMARY;
						return ConsumedArgs.NEXT;
					default:
						break;
					}
				}
				error(CmdLineMessages.MISSING_RESOLUTION);
				return ConsumedArgs.NONE;
			default:
				break;
			}

			invalid(originalArg);
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * Accumulates report settings across many options and validates combinations only in accept.
	 * Options that take a fixed value are matched first; output options that accept a "=name"
	 * suffix are matched afterwards on the part before '='.
	 */
	protected static final class ReportCommandLineModeParser extends AbstractCommandLineModeParser {
		static final String THREAD_SPECIFIER_OPTION = "thread";
		static final String PROCESS_SPECIFIER_OPTION = "process";

		/**
		 * Splits at the first '='. "callpath=cp.csv" gives ("callpath", "cp.csv"), "a=b=c" gives
		 * ("a", "b=c"), and both "log=" and "log" give ("log", null), so an empty suffix counts as
		 * no name.
		 */
		protected static @NonNull Pair<@NonNull String, @Nullable String> splitOptionalAssignmentArgument(@NonNull String arg) {
			final int index = arg.indexOf('=');
			if (index < 0) {
				return new Pair<>(arg, null);
			}
			@NonNull
			final String option = arg.substring(0, index);
			@NonNull
			final String value = arg.substring(index + 1);
			if (value.isEmpty()) {
				return new Pair<>(option, null);
			}
			return new Pair<>(option, value);
		}

		protected @Nullable String bookmarkStart;
		protected @Nullable String bookmarkStop;
		/**
		 * -1.0 stands for "not given" in start and stop. The start and stop options reject any
		 * parsed value below zero, so a real time is never negative.
		 */
		protected double start = -1.0;
		protected double stop = -1.0;
		protected ReportProcessor.@NonNull Format format = ReportProcessor.Format.COMMAS;

		protected boolean dumpAll;
		protected boolean dumpBookmarks;
		protected boolean dumpCallPaths;
		/**
		 * Keys are source names and values are the optional output names from the "=name" suffix.
		 * The key "" means no source followed the option, and repeating a source overwrites its
		 * name.
		 */
		protected final @NonNull Map<@NonNull String, @Nullable String/* @Nullable String */> callPathSourcesAndNames = new HashMap<>();
		protected boolean dumpCams;
		protected boolean dumpFunctions;
		protected boolean dumpIndividualThreads;
		protected boolean dumpLog;
		protected boolean dumpOpenCL;
		protected boolean dumpTimeline;
		protected boolean dumpWarnings;
		protected @Nullable String filenameBookmarks;
		protected @Nullable String filenameCams;
		protected @Nullable String filenameLog;
		protected @Nullable String filenameOpenCL;
		protected @Nullable String filenameTimeline;

		protected @Nullable String filenameWarnings;
		protected final @NonNull Map<@NonNull String, @Nullable String> functionSourcesAndNames = new HashMap<>();
		protected final @NonNull Map<@NonNull String, @Nullable String> heatmapSourcesAndNames = new HashMap<>();
		/**
		 * Keyed by the "=name" suffix of disasm, or "" when there is none. Each entry pairs an
		 * optional output path with an image-name set, which is null for "*".
		 */
		protected final @NonNull Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set</* @NonNull */String>>> disasmSourcesAndImageNames = new HashMap<>();

		protected @Nullable String processSpecifier;
		protected @Nullable String threadSpecifier;
		protected Analysis.@NonNull DefaultTemplateMode defaultTemplate = Analysis.DefaultTemplateMode.USE_PROVIDED_OR_PREFER_BASIC;
		protected @Nullable List</* @NonNull */String> templatePaths;

		protected @NonNull ValueReporting valueReporting = ValueReporting.AGGREGATE;
		protected @NonNull ZoomLevel zoomLevel = DEFAULT_ZOOM_LEVEL;
		protected @Nullable String outputPath;
		/**
		 * Starts true and is switched off only by "-heatmap-mode total".
		 */
		protected boolean averageHeatmapPerCore = true;

		public ReportCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			// These checks run only after parsing has finished without errors or invalid
			// arguments. Per-thread output needs a process specifier.
			if (dumpIndividualThreads && (processSpecifier == null)) {
				return handler.error(CmdLineMessages.CmdLineParser_REPORT_INDIVIDUAL_THREADS_WITHOUT_PROCESS);
			}
			// Per-thread output also needs a timeline or call-path dump, or "-all". For example,
			// "-individual-threads -process 12 -log" is rejected here.
			if (dumpIndividualThreads && !(dumpAll || dumpTimeline || dumpCallPaths)) {
				return handler.error(CmdLineMessages.CmdLineParser_REPORT_INDIVIDUAL_THREADS_WITHOUT_DUMP_TIMELINE_OR_CALLPATH);
			}
			return handler.report(bookmarkStart, bookmarkStop, start, stop,
					dumpAll, dumpBookmarks, dumpCallPaths, dumpCams, dumpFunctions, dumpIndividualThreads, dumpLog, dumpOpenCL, dumpTimeline, dumpWarnings,
					filenameBookmarks, callPathSourcesAndNames, filenameCams, functionSourcesAndNames, filenameLog, filenameOpenCL, filenameTimeline,
					filenameWarnings, heatmapSourcesAndNames, disasmSourcesAndImageNames, format, processSpecifier, threadSpecifier, defaultTemplate,
					templatePaths,
					valueReporting, zoomLevel, outputPath, files, averageHeatmapPerCore);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, @Nullable String nextNextArgument) {
			switch (arg) {
			case "start": //$NON-NLS-1$
				if (nextArgument != null) {
					// -1.0 is passed as the fallback, so any result below zero, whether parsed or
					// the fallback, is reported as a missing time. The value is consumed either
					// way, and the error then stops parsing.
					start = BasicNumberUtils.getNonLocalizedDouble(nextArgument, -1.0);
					if (start < 0) {
						error(MessageFormat.format(CmdLineMessages.MISSING_TIME, originalArg));
					}
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_TIME, originalArg));
				return ConsumedArgs.NONE;
			case "stop": //$NON-NLS-1$
				if (nextArgument != null) {
					stop = BasicNumberUtils.getNonLocalizedDouble(nextArgument, -1.0);
					if (stop < 0) {
						error(MessageFormat.format(CmdLineMessages.MISSING_TIME, originalArg));
					}
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_TIME, originalArg));
				return ConsumedArgs.NONE;
			case THREAD_SPECIFIER_OPTION: //$NON-NLS-1$
				if (nextArgument != null) {
					threadSpecifier = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_THREAD);
				return ConsumedArgs.NONE;
			case PROCESS_SPECIFIER_OPTION: //$NON-NLS-1$
				if (nextArgument != null) {
					processSpecifier = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_PROCESS);
				return ConsumedArgs.NONE;
			case "bstart": //$NON-NLS-1$
				if (nextArgument != null) {
					bookmarkStart = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_NAME, originalArg));
				return ConsumedArgs.NONE;
			case "bstop": //$NON-NLS-1$
				if (nextArgument != null) {
					bookmarkStop = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_NAME, originalArg));
				return ConsumedArgs.NONE;
			case "format": //$NON-NLS-1$
				if (nextArgument != null) {
					// Matching ignores case. An unrecognised value breaks out of the inner switch,
					// sets an error and still reports the value as consumed.
					final @NonNull String questionable = nextArgument.toLowerCase();
					switch (questionable) {
					case "csv": //$NON-NLS-1$
						format = ReportProcessor.Format.COMMAS;
						return ConsumedArgs.NEXT;
					case "tab": //$NON-NLS-1$
						format = ReportProcessor.Format.TABS;
						return ConsumedArgs.NEXT;
					case "space": //$NON-NLS-1$
						format = ReportProcessor.Format.SPACES;
						return ConsumedArgs.NEXT;
					default:
					}
					error(CmdLineMessages.MISSING_FORMAT);
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_FORMAT);
				return ConsumedArgs.NONE;
			// Both spellings select per-core value reporting and take no value.
			case "per_core": //$NON-NLS-1$
			case "per-core": //$NON-NLS-1$
				valueReporting = ValueReporting.PER_CORE;
				return ConsumedArgs.NONE;

			case "heatmap-mode": { //$NON-NLS-1$
				if (nextArgument != null) {
					// Matching is case-sensitive, so "Average" falls through to the error. A
					// missing or unmatched value consumes nothing.
					if ("average".contentEquals(nextArgument)) {
						averageHeatmapPerCore = true;
						return ConsumedArgs.NEXT;
					}
					if ("total".contentEquals(nextArgument)) {
						averageHeatmapPerCore = false;
						return ConsumedArgs.NEXT;
					}
				}
				error(CmdLineMessages.MISSING_HEATMAP_MODE);
				return ConsumedArgs.NONE;
			}

			case "scale": //$NON-NLS-1$
				if (nextArgument != null) {
					// With -1 as the fallback, any integer of zero or more builds a new ZoomLevel,
					// and a negative or unparsable value sets an error. Zero is accepted.
					final int scale = BasicNumberUtils.getNonLocalizedInteger(nextArgument, -1);
					if (scale < 0) {
						error(MessageFormat.format(CmdLineMessages.INVALID_SCALE, originalArg));
					} else {
						zoomLevel = new ZoomLevel(scale);
					}
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.INVALID_SCALE, originalArg));
				return ConsumedArgs.NONE;
			case "template": //$NON-NLS-1$
				if (nextArgument != null) {
					// The list is created on first use, so templatePaths stays null when no
					// template option appears. Repeated options append their paths in command-line
					// order.
					if (templatePaths == null) {
						templatePaths = new ArrayList<>();
					}
					if (templatePaths != null) {
						templatePaths.add(nextArgument);
						return ConsumedArgs.NEXT;
					}
				}
				error(CmdLineMessages.MISSING_TEMPLATE_PATH);
				return ConsumedArgs.NONE;
			case "default-template": //$NON-NLS-1$
				// Only "with-metrics" and "basic" consume the value. Any other value, or none,
				// falls back to USE_DEFAULT_BASIC and returns NONE, so that next argument is then
				// handled on its own, as a file or an option.
				if (nextArgument != null) {
					if (nextArgument.contentEquals("with-metrics")) { //$NON-NLS-1$
						defaultTemplate = Analysis.DefaultTemplateMode.USE_DEFAULT_WITH_METRICS;
						return ConsumedArgs.NEXT;
					} else if (nextArgument.contentEquals("basic")) { //$NON-NLS-1$
						defaultTemplate = Analysis.DefaultTemplateMode.USE_DEFAULT_BASIC;
						return ConsumedArgs.NEXT;
					} else {
						defaultTemplate = Analysis.DefaultTemplateMode.USE_DEFAULT_BASIC;
					}
				} else {
					defaultTemplate = Analysis.DefaultTemplateMode.USE_DEFAULT_BASIC;
				}
				return ConsumedArgs.NONE;
			case "all": //$NON-NLS-1$
				dumpAll = true;
				return ConsumedArgs.NONE;
			case "o": //$NON-NLS-1$
			case "output": //$NON-NLS-1$
				if (nextArgument != null) {
					outputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_OUTPUT_FILE);
				return ConsumedArgs.NONE;
			default:
				break;
			}

			// Remaining options may carry an optional "=name" suffix
			@NonNull
			final Pair<@NonNull String, @Nullable String> optarg = splitOptionalAssignmentArgument(arg);
			// Only names not matched exactly above reach this switch, which compares the part
			// before '='. For example, "timeline=t.csv" sets dumpTimeline with name "t.csv", while
			// "all=x" matches nothing and is marked invalid.
			switch (optarg.first) {
			case "bookmarks": //$NON-NLS-1$
				dumpBookmarks = true;
				filenameBookmarks = optarg.second;
				return ConsumedArgs.NONE;
			case "log": //$NON-NLS-1$
				dumpLog = true;
				filenameLog = optarg.second;
				return ConsumedArgs.NONE;
			case "cam": //$NON-NLS-1$
				dumpCams = true;
				filenameCams = optarg.second;
				return ConsumedArgs.NONE;
			case "opencl": //$NON-NLS-1$
				dumpOpenCL = true;
				filenameOpenCL = optarg.second;
				return ConsumedArgs.NONE;
			case "warnings": //$NON-NLS-1$
				dumpWarnings = true;
				filenameWarnings = optarg.second;
				return ConsumedArgs.NONE;
			case "timeline": //$NON-NLS-1$
				dumpTimeline = true;
				filenameTimeline = optarg.second;
				return ConsumedArgs.NONE;
			case "callpath": { //$NON-NLS-1$
				dumpCallPaths = true;
				final @NonNull String callPathSource;
				// The following argument becomes the call-path source only when it is not an
				// option, so "-callpath=cp.csv Core0" stores {"Core0": "cp.csv"} and "-callpath
				// -log" stores {"": null}. A bare capture-file path right after this option is
				// also taken as the source.
				if (nextArgument != null && extractOption(nextArgument) == null) {
					callPathSource = nextArgument;
					callPathSourcesAndNames.put(callPathSource, optarg.second);
					return ConsumedArgs.NEXT;
				}
				callPathSource = ""; // default
				callPathSourcesAndNames.put(callPathSource, optarg.second);
				return ConsumedArgs.NONE;
			}
			case "function": { //$NON-NLS-1$
				dumpFunctions = true;
				final @NonNull String functionSource;
				// Uses the same source rule as callpath: a non-option next argument is the source,
				// otherwise the key "" is used.
				if (nextArgument != null && extractOption(nextArgument) == null) {
					functionSource = nextArgument;
					functionSourcesAndNames.put(functionSource, optarg.second);
					return ConsumedArgs.NEXT;
				}
				functionSource = ""; // default
				functionSourcesAndNames.put(functionSource, optarg.second);
				return ConsumedArgs.NONE;
			}
			// Sets no dump flag; an entry in heatmapSourcesAndNames is itself the request. Without
			// a non-option source after it, the key "CPU Activity" is used.
			case "heatmap": { //$NON-NLS-1$
				final @NonNull String heatmapSource;
				if (nextArgument != null && extractOption(nextArgument) == null) {
					heatmapSource = nextArgument;
					heatmapSourcesAndNames.put(heatmapSource, optarg.second);
					return ConsumedArgs.NEXT;
				}
				heatmapSource = "CPU Activity"; // default
				heatmapSourcesAndNames.put(heatmapSource, optarg.second);
				return ConsumedArgs.NONE;
			}
			case "disasm": {
				// Here the "=name" suffix is the map key rather than an output name, defaulting to
				// "". The next argument is required and must be a non-empty non-option, or an
				// error is recorded.
				final @NonNull String disasmSource = NullChecking.<String> neverNullOr(optarg.second, ""); //$NON-NLS-1$
				if ((nextArgument == null) || nextArgument.isEmpty() || (extractOption(nextArgument) != null)) {
					error(CmdLineMessages.MISSING_DISASM_IMAGES_SOURCE);
					return ConsumedArgs.NONE;
				}
				@Nullable
				final Set</* @NonNull */String> imageNames;
				// "*" is stored as a null set. Otherwise the value is split on commas into a set,
				// so "a.so,b.so,a.so" becomes {a.so, b.so}.
				if ("*".contentEquals(nextArgument)) {
					imageNames = null;
				} else {
					imageNames = new HashSet<>(Arrays.asList(nextArgument.split(",")));
				}

				// A third argument that is not an option becomes the output path and both values
				// are consumed, as in "-disasm=src a.so out.txt". Otherwise only the image list is
				// consumed and the path stays null.
				if (nextNextArgument != null) {
					if (extractOption(nextNextArgument) == null) {
						// BOTH arguments consumed
						disasmSourcesAndImageNames.put(disasmSource, new Pair<>(nextNextArgument, imageNames));
						return ConsumedArgs.BOTH;
					}
				}
				disasmSourcesAndImageNames.put(disasmSource, new Pair<>(null, imageNames));
				return ConsumedArgs.NEXT;
			}
			case "individual-threads": //$NON-NLS-1$
				dumpIndividualThreads = true;
				return ConsumedArgs.NONE;
			default:
				break;
			}

			// An unmatched option is recorded as invalid without setting an error, so parsing
			// continues and parse reports all such options together.
			invalid(originalArg);
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * Collects optional paths for the events XML, PMUs XML, config and output, each with a long
	 * and a one-letter name. Bare arguments go to generateBareMetalAgent unchanged.
	 */
	protected static final class GenerateBarmanCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @Nullable String eventsXmlPath;
		protected @Nullable String pmusXmlPath;
		protected @Nullable String configPath;
		protected @Nullable String outputPath;

		public GenerateBarmanCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.generateBareMetalAgent(configPath, eventsXmlPath, pmusXmlPath, outputPath, files);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "events":
			case "e":
				if (nextArgument != null) {
					eventsXmlPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_BARMAN_EVENTS_XML_PATH);
				return ConsumedArgs.NONE;
			case "pmus":
			case "p":
				if (nextArgument != null) {
					pmusXmlPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_BARMAN_PMUS_XML_PATH);
				return ConsumedArgs.NONE;
			case "config":
			case "c":
				if (nextArgument != null) {
					configPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_BARMAN_CONFIG_PATH);
				return ConsumedArgs.NONE;
			case "output":
			case "o":
				if (nextArgument != null) {
					outputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_BARMAN_OUTPUT_PATH);
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * parse sends every argument after the mode to files without calling nextOption, so this
	 * parser only forwards that list to launchPA.
	 */
	protected static final class PACommandLineModeParser extends AbstractCommandLineModeParser {

		public PACommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.launchPA(files);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, @Nullable String nextNextArgument) {
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * Collects capture settings, each option storing one field. Repeating an option overwrites the
	 * earlier value, except template, which appends.
	 */
	protected static final class CaptureCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @Nullable String configPath;
		protected @Nullable Integer durationSeconds;
		protected boolean retrieveLibraries;
		protected @Nullable String retrieveImagesRegex;
		protected @Nullable String username;
		protected @Nullable String password;
		protected @Nullable String idFilePath;
		protected @Nullable String outputPath;
		protected @Nullable Integer sshPort;
		protected @Nullable List</* @NonNull */String> templatePaths;
		protected @Nullable String androidPackageName;
		protected @Nullable String androidActivityName;
		protected @Nullable String androidPackageFlags;
		protected @Nullable String targetApp;
		protected @Nullable String targetAddress;
		/**
		 * Computed at construction from SshTargetLauncher's default and normalised through
		 * Paths.get. It is replaced only by "-gatord-deploy-dest".
		 */
		protected @NonNull String gatordDestinationPath = Paths.get(SshTargetLauncher.getDefaultGatorPath()).toString();
		protected boolean cleanGatord;
		protected boolean deployGatord;

		public CaptureCommandLineModeParser(@NonNull List< /* @NonNull */String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			// Mapping to the handler signature: outputPath fills captureFilePath,
			// androidPackageFlags fills androidActivityFlags, targetApp fills executePath, and the
			// bare files become arguments.
			return handler.capture(this.configPath, this.durationSeconds, this.retrieveLibraries,
					this.retrieveImagesRegex, this.username, this.password, this.idFilePath, this.sshPort, this.templatePaths, this.outputPath, this.androidPackageName, this.androidActivityName, this.androidPackageFlags, this.targetApp, files, cleanGatord, deployGatord, gatordDestinationPath, targetAddress);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(final @NonNull String arg, @NonNull String originalArg,
				final @Nullable String nextArgument, @Nullable String nextNextArgument) {
			switch (arg) {
			case "config":
				if (nextArgument != null) {
					this.configPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_CONFIG_PATH);
				return ConsumedArgs.NONE;
			case "duration":
				if (nextArgument != null) {
					final @NonNull String questionable = nextArgument.toLowerCase();
					try {
						// Only a positive integer is stored. "0", "-5" and "10s" all record an
						// error but still report the value as consumed.
						final int duration = Integer.parseInt(questionable);
						if (duration > 0) {
							this.durationSeconds = duration;
						} else {
							error(CmdLineMessages.MISSING_DURATION_ARG);
						}
					} catch (NumberFormatException ignored) {
						error(CmdLineMessages.MISSING_DURATION_ARG);
					}
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_DURATION_ARG);
				return ConsumedArgs.NONE;
			case "template": //$NON-NLS-1$
				if (nextArgument != null) {
					// Same rule as in report mode: the list is created on first use and stays null
					// when the option never appears.
					if (templatePaths == null) {
						templatePaths = new ArrayList<>();
					}
					if (templatePaths != null) {
						templatePaths.add(nextArgument);
						return ConsumedArgs.NEXT;
					}
				}
				error(CmdLineMessages.MISSING_TEMPLATE_PATH);
				return ConsumedArgs.NONE;
			case "output":
			case "o":
				if (nextArgument != null) {
					this.outputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_OUTPUT_FILE);
				return ConsumedArgs.NONE;
			case "include-libs":
				this.retrieveLibraries = true;
				return ConsumedArgs.NONE;
			case "retrieve-image":
				if (nextArgument != null) {
					this.retrieveImagesRegex = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_REGEX);
				return ConsumedArgs.NONE;
			case "username":
				if (nextArgument != null) {
					this.username = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			case "password":
				if (nextArgument != null) {
					this.password = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			case "identity-file":
				if (nextArgument != null) {
					this.idFilePath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_ID_PATH);
				return ConsumedArgs.NONE;
			case "ssh-port": //$NON-NLS-1$
				if (nextArgument != null) {
					final @NonNull String questionable = nextArgument.toLowerCase();
					try {
						// Any integer is stored, including zero and negatives. Only non-numeric
						// text records an error.
						this.sshPort = Integer.valueOf(questionable);
					} catch (NumberFormatException nfe) {
						error(MessageFormat.format(CmdLineMessages.MISSING_INT, originalArg));
					}
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_INT, originalArg));
				return ConsumedArgs.NONE;
			case "package": //$NON-NLS-1$
				if (nextArgument != null) {
					this.androidPackageName = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			case "activity": //$NON-NLS-1$
				if (nextArgument != null) {
					this.androidActivityName = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			case "activity-args": //$NON-NLS-1$
				if (nextArgument != null) {
					this.androidPackageFlags = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			case "app": //$NON-NLS-1$
				if (nextArgument != null) {
					this.targetApp = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;

			case "deploy-gatord":
				this.deployGatord = true;
				return ConsumedArgs.NONE;
			case "gatord-deploy-dest":
				if (nextArgument != null) {
					this.gatordDestinationPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_GATORD_DEST_PATH);
				return ConsumedArgs.NONE;
			case "clean-gatord":
				this.cleanGatord = true;
				return ConsumedArgs.NONE;
			case "target-address": //$NON-NLS-1$
				if (nextArgument != null) {
					this.targetAddress = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(MessageFormat.format(CmdLineMessages.MISSING_STRING, originalArg));
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * Needs at least one template and exactly one bare argument, which is used as the target
	 * address. Templates accumulate in order.
	 */
	protected static final class GenerateConfigCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @Nullable String outputPath;
		protected @NonNull List</* @NonNull */String> templates = new ArrayList<>();
		protected boolean includeDefault = false;

		public GenerateConfigCommandLineModeParser(@NonNull List<String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			// Checks run in this order: a missing template is reported first, then a missing
			// address. With bare arguments "host a b", the extras are joined with spaces and
			// reported as "a b".
			if (templates.isEmpty()) {
				return handler.error(CmdLineMessages.CmdLineParser_GENERATE_CONFIG_MISSING_TEMPLATE);
			} else if (files.size() < 1) {
				return handler.error(CmdLineMessages.CmdLineParser_GENERATE_CONFIG_MISSING_TARGET_ADDRESS);
			} else if (files.size() > 1) {
				return handler.error(MessageFormat.format(CmdLineMessages.CmdLineParser_GENERATE_CONFIG_TOO_MANY_ARGUMENTS,
						files.subList(1, files.size()).stream().collect(Collectors.joining(" "))));
			} else {
				return handler.generateConfig(templates, new TargetAddressString(files.get(0)), this.outputPath, includeDefault);
			}
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "include-default":
				includeDefault = true;
				return ConsumedArgs.NONE;
			case "template":
				if (nextArgument != null) {
					templates.add(nextArgument);
					return ConsumedArgs.NEXT;
				} else {
					error(CmdLineMessages.MISSING_TEMPLATE_PATH);
					return ConsumedArgs.NONE;
				}
			case "output":
			case "o":
				if (nextArgument != null) {
					this.outputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_OUTPUT_FILE);
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}
	}

	/**
	 * Bare arguments are ignored; accept passes only the device and the two flags.
	 */
	protected static final class ListPackagesCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @Nullable String device;
		protected boolean showAllPackages = false;
		protected boolean showActivities = false;

		public ListPackagesCommandLineModeParser(@NonNull List<String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.listPackages(this.device, this.showAllPackages, this.showActivities);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "device":
			case "d":
				if (nextArgument != null) {
					this.device = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.CmdLine_DEVICE_ARG_REQUIRED);
				return ConsumedArgs.NONE;
			case "all":
			case "a":
				this.showAllPackages = true;
				return ConsumedArgs.NONE;
			case "activity":
			case "t":
				this.showActivities = true;
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}
	}

	/**
	 * Bare arguments are ignored; only an optional wait time is forwarded.
	 */
	protected static final class ListDevicesCommandLineModeParser extends AbstractCommandLineModeParser {
		protected @Nullable Integer networkWaitSeconds;

		public ListDevicesCommandLineModeParser(@NonNull List<String> invalidArguments) {
			super(invalidArguments);
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.listDevices(this.networkWaitSeconds);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "w":
			case "wait":
				if (nextArgument != null) {
					final @NonNull String questionable = nextArgument.toLowerCase();
					try {
						final int wait = Integer.parseInt(questionable);
						// Zero, negative or non-numeric values record the same error and the value
						// is still consumed, so networkWaitSeconds is either null or positive.
						if (wait > 0) {
							this.networkWaitSeconds = wait;
						} else {
							error(CmdLineMessages.CmdLine_POSITIVE_WAIT_ARG_REQUIRED);
						}
					} catch (NumberFormatException ignored) {
						error(CmdLineMessages.CmdLine_POSITIVE_WAIT_ARG_REQUIRED);
					}
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.CmdLine_POSITIVE_WAIT_ARG_REQUIRED);
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}
	}

	/**
	 * A single class serves every import mode. The file type is fixed at construction by
	 * processOption, and the bare arguments are passed to importCapture as the inputs.
	 */
	protected final static class ImportCommandLineModeParser extends AbstractCommandLineModeParser {
		protected final @NonNull ImportFileType type;
		protected @Nullable String agentImagePath;
		protected @Nullable String barmanXmlInputPath;
		protected boolean importAsSynchronized = false;
		protected @Nullable String outputPath;

		public ImportCommandLineModeParser(@NonNull ImportFileType type, @NonNull List</* @NonNull */String> invalidArguments) {
			super(invalidArguments);
			this.type = type;
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			return handler.importCapture(this.type, this.agentImagePath, this.barmanXmlInputPath, this.importAsSynchronized, this.outputPath, files);
		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			switch (arg) {
			case "agent-image":
				if (nextArgument != null) {
					agentImagePath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_AGENT_IMAGE_PATH);
				return ConsumedArgs.NONE;
			case "assume-sync":
				importAsSynchronized = true;
				return ConsumedArgs.NONE;
			case "barman-xml":
				if (nextArgument != null) {
					barmanXmlInputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_BARMAN_XML_PATH);
				return ConsumedArgs.NONE;
			case "output":
			case "o":
				if (nextArgument != null) {
					outputPath = nextArgument;
					return ConsumedArgs.NEXT;
				}
				error(CmdLineMessages.MISSING_OUTPUT_DIRECTORY);
				return ConsumedArgs.NONE;
			default:
				invalid(originalArg);
				return ConsumedArgs.NONE;
			}
		}

		@Override
		protected boolean isLicensingRequired() {
			return true;
		}

	}

	/**
	 * Stands in for a mode that needs a licence when none is held. Its error is set in the
	 * constructor, so parse reports it immediately. The message always shows a single dash before
	 * the mode name, whatever prefix the user typed.
	 */
	protected final static class MissingLicensePermision extends AbstractCommandLineModeParser {

		protected MissingLicensePermision(@NonNull List</* @NonNull */String> invalidArguments, @NonNull String optionName) {
			super(invalidArguments);
			error(MessageFormat.format(CmdLineMessages.NOT_SUPPORTED_WITH_LICENSE, "-" + optionName)); //$NON-NLS-1$
		}

		@Override
		public int accept(@NonNull ICommandLineHandler handler, @NonNull List<String> files) {
			// Never reached from parse, because the error set in the constructor always returns
			// first.
			throw new UnsupportedOperationException("This parser does nothing"); //$NON-NLS-1$

		}

		@NonNull
		@Override
		public ConsumedArgs nextOption(@NonNull String arg, @NonNull String originalArg, @Nullable String nextArgument, String nextNextArgument) {
			return ConsumedArgs.NONE;
		}

		@Override
		protected boolean isLicensingRequired() {
			return false;
		}

		/**
		 * No other parser overrides this, so only this parser reports a licensing error.
		 */
		@Override
		protected boolean isLicensingError() {
			return true;
		}

	}

	/**
	 * A parser receives options one at a time through nextOption and records problems through
	 * error or invalid. parse calls accept at most once, after all arguments are read and only
	 * when neither an error nor an invalid argument was recorded.
	 */
	protected abstract static class AbstractCommandLineModeParser {

		/**
		 * Tells parse how many arguments after the option were used: NONE is zero, NEXT is one and
		 * BOTH is two.
		 */
		public enum ConsumedArgs {
			BOTH, NEXT, NONE
		}

		/**
		 * This list belongs to parse and is shared by every parser it creates, including
		 * replacements, so invalid arguments recorded before a switch to help or to the licence
		 * parser are kept.
		 */
		protected final @NonNull List</* @NonNull */String> invalidArguments;
		/**
		 * A non-null value stops the parse loop after the call that set it. A later error call
		 * overwrites the message.
		 */
		protected @Nullable String errorMessage;

		protected AbstractCommandLineModeParser(@NonNull List</* @NonNull */String> invalidArguments) {
			super();
			this.invalidArguments = invalidArguments;
		}

		public abstract int accept(@NonNull ICommandLineHandler handler, @NonNull List</* @NonNull */String> arguments);

		public final boolean hasError() {
			return errorMessage != null;
		}

		/**
		 * optionName has its prefix stripped and fullOption is the argument as typed. fullOption
		 * is what error messages and invalid() record.
		 */
		public abstract @NonNull ConsumedArgs nextOption(@NonNull String optionName, @NonNull String fullOption, @Nullable String nextArgument,
				@Nullable String nextNextArgument);

		protected final void error(@NonNull String message) {
			this.errorMessage = message;
		}

		protected final void invalid(@NonNull String arg) {
			invalidArguments.add(arg);
		}

		/**
		 * Checked once in parse, right after the mode is chosen. A true result with no licence
		 * held replaces the parser with MissingLicensePermision.
		 */
		protected abstract boolean isLicensingRequired();

		protected boolean isLicensingError() {
			return false;
		}

	}
}
