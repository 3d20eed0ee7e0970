/*
 * Runs the Streamline plugin as an Equinox command-line application. start turns the application
 * arguments into one of three modes and puts that mode's settings into a capture, analysis or
 * report processor and some local variables. It then checks the result and sends the collected
 * file names to the chosen processor. Every option except help, version and pdelaunch is read
 * against the mode chosen so far. All user-facing text comes from EntryPoint_LS, and a report
 * output stream opened from the arguments is closed before start returns.
 */
package com.belbelio.streamline.plugin.cmdline;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

/**
 * Main entry point for using the Streamline plugin as a command line utility.
 */
public class EntryPoint implements IApplication {

	/**
	 * Stays UNSPECIFIED until the first capture, analyze or report option; after that only the
	 * chosen mode's options are accepted, so a second mode option is collected as invalid.
	 */
	private enum Mode {
		UNSPECIFIED,
		CAPTURE,
		ANALYZE,
		REPORT,
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		StdLog.setBypass(true);

		context.applicationRunning();

		// First process the arguments
		CaptureProcessor captureProcessor = new CaptureProcessor();
		AnalysisProcessor analysisProcessor = new AnalysisProcessor();
		ReportProcessor reportProcessor = new ReportProcessor();
		boolean help = false;
		boolean version = false;
		// Only the report mode's output option replaces this with a file stream, and the identity
		// check against System.out at the end decides whether to close it.
		PrintStream out = System.out;
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> invalid = new ArrayList<String>();

		String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		int count = args.length;
		// Aggregate unless per_core or per_cluster is given, and those two exclude each other.
		ValueReporting valueReporting = ValueReporting.AGGREGATE;

		String templatePath = null;
		String configPath = null;
		String outputPath = null;
		String bookmarkStart = null;
		String bookmarkStop = null;
		// -1 means "not given"; parsed times below zero are rejected as errors, so a valid
		// argument never leaves -1 here.
		double start = -1;
		double stop = -1;

		Mode mode = Mode.UNSPECIFIED;
		// The loop condition stops parsing at the first error, so arguments after it are never
		// examined.
		String errorMsg = null;

		// Loop through and validate all options
		options: for (int i = 0; i < count && errorMsg == null; i++) {
			// Get the option name, without any leading hyphens
			boolean isOption = false;
			String arg = args[i];
			// Option names are matched case-sensitively after the prefix is stripped, so "/help"
			// (Windows only), "--help" and "-help" all become "help"; "--" is tested before "-" so
			// both dashes are removed.
			if (Platform.isWindows() && arg.startsWith("/")) {
				arg = arg.substring(1);
				isOption = true;
			} else if (arg.startsWith("--")) {
				arg = arg.substring(2);
				isOption = true;
			} else if (arg.startsWith("-")) {
				arg = arg.substring(1);
				isOption = true;
			}

			// Check for options which are not associated with the selected mode
			if (isOption) {
				// Check for the special case of the PDE launch arguments
				if ("pdelaunch".equals(arg)) {
					// Ignore for now
					continue options;
				} else if ("h".equals(arg) || "help".equals(arg) || "?".equals(arg)) {
					help = true;
					continue options;
				} else if ("v".equals(arg) || "version".equals(arg)) {
					version = true;
					continue options;
				}

				switch (mode) {
				case UNSPECIFIED:
					if ("capture".equals(arg)) {
						mode = Mode.CAPTURE;
					} else if ("analyze".equals(arg)) {
						mode = Mode.ANALYZE;
					} else if ("report".equals(arg)) {
						mode = Mode.REPORT;
					} else {
						// Unknown options are collected rather than ending the loop, so every one
						// of them can be reported together.
						invalid.add(args[i]);
					}
					break;

				case CAPTURE:
					if ("duration".equals(arg)) {
						// Options that take a value consume the next argument with ++i; with
						// {"-capture","-duration"} count is 2, i is 1, and 1 < 1 fails, giving the
						// missing-duration error.
						if (i < count - 1) {
							String duration = args[++i].toLowerCase();
							try {
								// Zero, negative and non-numeric values such as "0" or "ten" all
								// give the same missing-duration error.
								int durationSeconds = Integer.parseInt(duration);
								if (durationSeconds > 0) {
									captureProcessor.setDuration(durationSeconds);
								} else {
									errorMsg = EntryPoint_LS.MISSING_DURATION_ARG;
								}
							} catch (NumberFormatException ignore) {
								errorMsg = EntryPoint_LS.MISSING_DURATION_ARG;
							}
						} else {
							errorMsg = EntryPoint_LS.MISSING_DURATION_ARG;
						}
					} else if ("config".equals(arg)) {
						if (i < count - 1) {
							configPath = args[++i];
						} else {
							errorMsg = EntryPoint_LS.MISSING_CONFIG_PATH;
						}
					} else if ("o".equals(arg) || "output".equals(arg)) {
						if (i < count - 1) {
							outputPath = args[++i];
						} else {
							errorMsg = EntryPoint_LS.MISSING_OUTPUT_FILE;
						}
					} else {
						invalid.add(args[i]);
					}
					break;

				case ANALYZE:
				    if ("o".equals(arg) || "output".equals(arg)) {
				        if (i < count - 1) {
				            outputPath = args[++i];
				        } else {
				            errorMsg = EntryPoint_LS.MISSING_OUTPUT_FILE;
				        }
				    } else {
				        invalid.add(args[i]);
				    }
				    break;

				case REPORT:
					if ("all".equals(arg)) {
						reportProcessor.setDumpAll();
					} else if ("function".equals(arg)) {
						reportProcessor.setDumpFunctions(true);
					} else if ("callpath".equals(arg)) {
						reportProcessor.setDumpCallPath(true);
					} else if ("stack".equals(arg)) {
						reportProcessor.setDumpStack(true);
					} else if ("log".equals(arg)) {
						reportProcessor.setDumpLog(true);
					} else if ("timeline".equals(arg)) {
						reportProcessor.setDumpTimeline(true);
					} else if ("bookmarks".equals(arg)) {
						reportProcessor.setDumpBookmarks(true);
					} else if ("start".equals(arg)) {
						if (i < count - 1) {
							// -1 is passed as the default, and any negative result is treated as a
							// missing time with the option name filled into the message.
							start = NumberUtils.getNonLocalizedDouble(args[++i], -1);
							if (start < 0) {
								errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_TIME, arg);
							}
						} else {
							errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_TIME, arg);
						}
					} else if ("stop".equals(arg)) {
						if (i < count - 1) {
							stop = NumberUtils.getNonLocalizedDouble(args[++i], -1);
							if (stop < 0) {
								errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_TIME, arg);
							}
						} else {
							errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_TIME, arg);
						}
					} else if ("bstart".equals(arg)) {
						if (i < count - 1) {
							bookmarkStart = args[++i];
						} else {
							errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_NAME, arg);
						}
					} else if ("bstop".equals(arg)) {
						if (i < count - 1) {
							bookmarkStop = args[++i];
						} else {
							errorMsg = MessageFormat.format(EntryPoint_LS.MISSING_NAME, arg);
						}
					} else if ("o".equals(arg) || "output".equals(arg)) {
						if (i < count - 1) {
							// A repeated output option closes the previous file first, so only the
							// last one stays open; PrintStream creates or truncates the named file
							// as soon as the option is parsed.
							if (out != System.out) {
								out.close();
							}
							out = new PrintStream(args[++i]);
						} else {
							errorMsg = EntryPoint_LS.MISSING_OUTPUT_FILE;
						}
					} else if ("template".equals(arg)) {
						if (i < count - 1) {
							templatePath = args[++i];
						} else {
							errorMsg = EntryPoint_LS.MISSING_TEMPLATE_PATH;
						}
					} else if ("per_core".equals(arg)) {
						// Repeating the same one of per_core or per_cluster is accepted; combining
						// the two is an error.
						if (valueReporting == ValueReporting.PER_CLUSTER) {
							errorMsg = EntryPoint_LS.CLUSTER_OR_CORE;
						} else {
							valueReporting = ValueReporting.PER_CORE;
						}
					} else if ("per_cluster".equals(arg)) {
						if (valueReporting == ValueReporting.PER_CORE) {
							errorMsg = EntryPoint_LS.CLUSTER_OR_CORE;
						} else {
							valueReporting = ValueReporting.PER_CLUSTER;
						}
					} else if ("format".equals(arg)) {
						if (i < count - 1) {
							// Lowercased first, so "CSV" or "Tab" are accepted too.
							String format = args[++i].toLowerCase();
							if ("space".equals(format)) {
								reportProcessor.setFormat(ReportProcessor.Format.SPACES);
							} else if ("tab".equals(format)) {
								reportProcessor.setFormat(ReportProcessor.Format.TABS);
							} else if ("csv".equals(format)) {
								reportProcessor.setFormat(ReportProcessor.Format.COMMAS);
							} else {
								errorMsg = EntryPoint_LS.MISSING_FORMAT;
							}
						} else {
							errorMsg = EntryPoint_LS.MISSING_FORMAT;
						}
					} else {
						invalid.add(args[i]);
					}
					break;
				}
			} else {
				// No prefix was stripped here, so the argument is kept exactly as typed.
				files.add(arg);
			}
		}

		// Help or version takes priority over every error: the banner is printed and dispatch is
		// skipped even when invalid options were given.
		if (help || version) {
			// One of the immediate print only options has been selected
			System.out.println(StreamlinePlugin.getVersion().getBanner());

			if (help) {
				System.out.println(EntryPoint_LS.HELP_BANNER);
			}
		} else if (!invalid.isEmpty()) {
			// Invalid options have been supplied
			for (String one : invalid) {
				// Each invalid option is echoed as originally typed, including its hyphens or
				// slash.
				System.err.println(MessageFormat.format(EntryPoint_LS.INVALID_OPTION, one));
			}
			System.err.println(EntryPoint_LS.TRY_HELP);
		} else if (errorMsg != null) {
			// An invalid argument has been supplied
			System.err.println(errorMsg);
		} else if (start != -1 && stop != -1 && start > stop) {
			// The stop time is less than the start time
			System.err.println(EntryPoint_LS.STOP_LESS_THAN_START);
		} else if (outputPath != null && !outputPath.endsWith(".apc") && !outputPath.endsWith(".apd") && new File(outputPath).exists()) {
			// Don't overwrite an existing file unless it ends in .apc or .apd
			System.err.println(MessageFormat.format(EntryPoint_LS.WONT_OVERWRITE, outputPath));
		} else {
			// All arguments seem valid
			switch (mode) {
			case UNSPECIFIED:
				System.err.println(EntryPoint_LS.MISSING_MODE);
				break;

			case CAPTURE:
				// Each mode runs only when an SWT display can be obtained.
				if (checkForDisplay()) {
					captureProcessor.start(files, configPath, outputPath);
				}
				break;

			case ANALYZE:
				if (checkForDisplay()) {
					analysisProcessor.start(files, outputPath);
				}
				break;

			case REPORT:
				if (checkForDisplay()) {
					reportProcessor.start(files, out, templatePath, valueReporting, start, stop, bookmarkStart, bookmarkStop);
				}
				break;
			}
		}

		if (out != System.out) {
			out.close();
		}

		// EXIT_OK is returned on every path, including errors, which appear only on standard
		// error.
		return IApplication.EXIT_OK;
	}

	/*
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	@Override
	public void stop() {
		// Nothing to do
	}

	/**
	 * Catching Throwable means an Error raised by Display.getDefault, not just an exception, is
	 * also reported as having no display.
	 */
	private boolean checkForDisplay() {
		boolean gotDisplay = true;

		try {
			Display.getDefault();
		} catch (Throwable t) {
			gotDisplay = false;
			System.err.println(EntryPoint_LS.NO_DISPLAY);
		}

		return gotDisplay;
	}
}
