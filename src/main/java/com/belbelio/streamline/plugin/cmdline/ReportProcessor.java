/*
 * Turns one or more Streamline analysis directories into plain-text reports written to a
 * PrintStream. A caller sets the section flags and the column format through the setters, then
 * calls start. start loads an optional timeline template, opens each directory as an Analysis,
 * resolves a sample range from seconds or bookmark titles, applies that range as a filter and
 * waits for the analysis to settle. It then emits the chosen sections: the timeline through the
 * static dumpTimeline, bookmarks through BookmarkRow rows, and call-path, function, stack and log
 * tables built as OutlineModels and written by dumpReport through TableExport. mFormat is shared
 * by every section writer.
 */
package com.belbelio.streamline.plugin.cmdline;

import com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.widget.outline.Column;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.eclipse.toolkit.widget.outline.TextCell;
import com.belbelio.streamline.editortabs.callpath.CallPathColumns;
import com.belbelio.streamline.editortabs.callpath.CallPathRow;
import com.belbelio.streamline.editortabs.function.FunctionColumns;
import com.belbelio.streamline.editortabs.function.FunctionRow;
import com.belbelio.streamline.editortabs.log.LogEntryColumns;
import com.belbelio.streamline.editortabs.log.LogEntryRow;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.TableExport;
import com.belbelio.streamline.editortabs.stack.StackColumns;
import com.belbelio.streamline.editortabs.stack.StackRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Bookmark;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.ChartSource;
import com.belbelio.streamline.model.timeline.TimelineConfig;

import gnu.trove.TIntArrayList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Streamline's command-line report processor.
 */
public class ReportProcessor {

	/**
	 * Column layout for every table: SPACES pads columns to computed widths, while TABS and COMMAS
	 * only pass separator flags to TableExport and supply no widths.
	 */
	public enum Format {
		SPACES,
		TABS,
		COMMAS
	}

	// how much data we prebuffer when exporting timeline tables:
	private static final int PREBUFFER_SIZE = 1000;

	/**
	 * Read by dumpReport and by the instance dumpTimeline, so it must be set before start is
	 * called.
	 */
	private Format mFormat = Format.SPACES;

	/**
	 * Section switches. When all six are false, start calls setDumpAll, which leaves all of them
	 * true for any later call as well.
	 */
	private boolean mDumpFunctions;
	private boolean mDumpCallPath;
	private boolean mDumpStack;
	private boolean mDumpLog;
	private boolean mDumpTimeline;
	private boolean mDumpBookmark;

	/**
	 * Reports each directory in files, in order. A negative startSeconds or stopSeconds means
	 * unset, and then bookmarkStart or bookmarkStop can pick that end of the range by bookmark
	 * title. An unreadable or non-directory entry, or a failure while reading or reporting, prints
	 * an error and ends the loop, so later entries are not reported.
	 */
	public void start(ArrayList<String> files, PrintStream out, String templatePath, ValueReporting valueReporting,
			double startSeconds, double stopSeconds, String bookmarkStart, String bookmarkStop) {

		if (files.isEmpty()) {
			System.err.println(ReportProcessor_LS.NO_FILES_ERROR);
		} else {
			if (!mDumpFunctions && !mDumpCallPath && !mDumpStack && !mDumpLog && !mDumpTimeline
					&& !mDumpBookmark) {
				// in case caller didn't specify anything specific, default to all contents
				setDumpAll();
			}
			TimelineConfig config = null;
			if (templatePath != null) {
				config = new TimelineConfig();
				try {
					// A template that fails to load aborts the whole run before any analysis is
					// opened.
					config.load(new File(templatePath));
				} catch (Exception e) {
					System.err.println(MessageFormat.format(ReportProcessor_LS.UNABLE_TO_LOAD_TEMPLATE,
							templatePath));
					return;
				}
			}

			// we will be converting characters for embedded microseconds character
			out = new PrintStream(new CharacterConversionOutputStream(new BufferedOutputStream(out), '\u00B5', 'u'));
			// Set after the first directory header, so that each later header is preceded by two
			// blank lines.
			boolean needExtraLines = false;

			for (String fileName : files) {
				File file = new File(fileName);
				if (!file.canRead() || !file.isDirectory()) {
					System.err.println(MessageFormat.format(ReportProcessor_LS.BAD_FILE_ERROR,
							FilePath.getFullPath(file)));
					break;
				} else {
					// Directory headers are printed only when more than one file was given.
					if (files.size() > 1) {
						// need to tell which dir we're dumping
						if (needExtraLines) {
							out.println();
							out.println();
						} else {
							needExtraLines = true;
						}
						out.println(MessageFormat.format(ReportProcessor_LS.ANALYSIS_FILE,
								file.getAbsolutePath()));
						out.println();
					}
					try {
						Analysis analysis = new Analysis(file);
						if (config != null) {
							// Each analysis receives its own clone of the loaded template rather
							// than the shared config instance.
							analysis.setTimelineConfiguration(config.clone(), "*");
						}
						List<Chart> timelines = analysis.getCharts().getCharts();

						int resolution = analysis.getStateFile().getResolution();
						// Number of samples in the first chart at the state file's resolution. It
						// bounds the stop index below.
						int count = timelines.get(0).getDataAtScale(resolution).getCount();
						// Seconds become sample indexes: startSeconds 1.5 at resolution 1000 gives
						// start 1500. A negative value keeps start negative, which marks it unset.
						int start = (int) (startSeconds * resolution);
						boolean validRange = true;
						// Bookmark timestamps are used directly as sample indexes. If no title
						// matches, validRange becomes false, which skips the timeline and log
						// sections and leaves the filter unset.
						if (start < 0 && bookmarkStart != null) {
							validRange = false;
							for (Bookmark bookmark : analysis.getBookmarksFile().getBookmarks()) {
								if (bookmarkStart.equals(bookmark.getTitle())) {
									start = (int) bookmark.getTimestamp();
									validRange = true;
									break;
								}
							}
							if (!validRange) {
								out.println(MessageFormat.format(ReportProcessor_LS.NO_STARTING_BOOKMARK_FOUND, bookmarkStart));
							}
						}
						int stop = (int) (stopSeconds * resolution);
						// A stop bookmark that is not found prints nothing; stop stays negative
						// and becomes count below.
						if (stop < 0 && bookmarkStop != null) {
							for (Bookmark bookmark : analysis.getBookmarksFile().getBookmarks()) {
								if (bookmarkStop.equals(bookmark.getTitle())) {
									stop = (int) bookmark.getTimestamp();
									break;
								}
							}
						}
						if (start < 0) {
							start = 0;
						}
						// stop is made exclusive and clamped to count. With count 5000 at
						// resolution 1000, stopSeconds 2.0 gives 2000 and then 2001, stopSeconds
						// 9.0 gives 5000, and an unset stop gives 5000.
						if (stop < 0) {
							stop = count;
						} else if (stop < count) {
							// the given stop is inclusive, the filter range end is exclusive
							++stop;
						} else {
							stop = count;
						}
						// Guarantees at least one sample: start 3000 with stop 2001 becomes stop
						// 3001.
						if (stop <= start) {
							stop = start + 1;
						}

						if (validRange) {
							// The printed end time is stop - 1 because stop is exclusive at this
							// point.
							out.println(MessageFormat.format(ReportProcessor_LS.TIME_RANGE,
							           formatTime(start, resolution), formatTime(stop - 1, resolution)));
							// The filter is applied only when the range is narrower than the full
							// data, passing start and the length stop - start.
							if (start != 0 || stop != count) {
								analysis.setFilterRange(start, stop - start, 1);
							}
						}

						// Polls every 10 ms until the analysis stops reporting busy, so the
						// sections below read settled data.
						while (analysis.isBusy()) {
							Thread.sleep(10);
						}
						try {
							// select what to report on:
							if (mDumpTimeline && validRange) {
								emitTitle(out, ReportProcessor_LS.TIME_TITLE);
								dumpTimeline(analysis, valueReporting, start, stop, out);
							}

							if (mDumpBookmark) {
								dumpBookmarks(analysis, out);
							}

							// Rows are added only for root links, and dumpReport is asked to
							// include children, so nested links print under their roots.
							if (mDumpCallPath) {
								OutlineModel model = new OutlineModel();
								for (CallPath callchain : analysis.getCallChainsFile().getRootCallChainLinks()) {
									model.addRow(new CallPathRow(callchain), true);
								}
								ColumnUtils.createColumns(model, CallPathColumns.values());
								dumpReport(out, model, ReportProcessor_LS.CALL_CHAIN_TITLE, true, true);
							}

							if (mDumpFunctions) {
								OutlineModel model = new OutlineModel();
								for (Function function : analysis.getFunctionsFile().getFunctions()) {
									model.addRow(new FunctionRow(function));
								}
								ColumnUtils.createColumns(model, FunctionColumns.values());
								dumpReport(out, model, ReportProcessor_LS.FUNCTIONS_TITLE, true, true);
							}
							// Stack rows wrap the same function list used by the functions
							// section, using StackRow instead of FunctionRow.
							if (mDumpStack) {
								OutlineModel model = new OutlineModel();
								ArrayList<Row> rows = new ArrayList<Row>();
								for (Function function : analysis.getFunctionsFile().getFunctions()) {
									rows.add(new StackRow(function));
								}
								model.addNonHierarchicalRowsFast(rows);
								ColumnUtils.createColumns(model, StackColumns.values());
								dumpReport(out, model, ReportProcessor_LS.STACK_TITLE, true, true);
							}

							// Keeps entries whose marker, scaled to a sample index, falls in
							// [start, stop). For example, a marker of 2,500,000 becomes 2500, or 2
							// when resolution is 1000.
							if (mDumpLog && validRange) {
								OutlineModel model = new OutlineModel();
								ArrayList<Row> rows = new ArrayList<Row>();
								for (LogEntry logEntry : analysis.getLogEntriesFile().getAllLogEntries()) {
									// scale the marker down to the analysis resolution
									int marker = logEntry.getTimelineMarker() / 1000;
									if (resolution == 1000) {
										marker /= 1000;
									}
									if (marker >= start && marker < stop) {
										rows.add(new LogEntryRow(logEntry));
									}
								}
								model.addNonHierarchicalRowsFast(rows);
								ColumnUtils.createColumns(model, LogEntryColumns.values());
								dumpReport(out, model, ReportProcessor_LS.LOG_TITLE, true, true);
							}

							out.println();
						} catch (Exception e) {
							// A failure inside any section stops processing of all remaining
							// files.
							System.err.println(ReportProcessor_LS.REPORT_ERROR);
							break;
						}
					} catch (Throwable e) {
						// Anything thrown while opening the analysis, resolving its range or
						// waiting on it, including errors, is reported as bad content and also
						// ends the loop.
						System.err.println(MessageFormat.format(ReportProcessor_LS.BAD_FILE_CONTENT_ERROR,
								file.getAbsolutePath()));
						break;
					}
				}
			}
		}
		// Pushes the buffered conversion wrapper's output through to the caller's stream. Without
		// this, text held in the BufferedOutputStream may never arrive.
		out.flush();
	}

    /**
     * Formats a 64-bit time value in microseconds or milliseconds
     *
     * @param time the 64-bit time value
     * @param resolution above 1'000 = microseconds, otherwise milliseconds
     * @return the formatted string
     */
	static String formatTime(long time, int resolution) {
		if (resolution > 1000) {
			return NumberUtils.formatMicroseconds(time, 6, true);
		}
		return NumberUtils.formatMilliseconds(time, 3, true);
	}

	private void dumpTimeline(Analysis analysis, ValueReporting valueReporting, int start, int stop,
			PrintStream out) {
		// Uses the instance format and a monitor that ignores progress and cancellation.
		dumpTimeline(analysis, valueReporting, start, stop, out, mFormat, new NullProgressMonitor());
	}

	/**
	 * Two-column row for the bookmark table: column ID 0 is the formatted timestamp and every
	 * other ID is the title. The numeric accessors give the raw timestamp for column 0 and zero
	 * otherwise, matching the INTEGER compare type on the time column.
	 */
	static class BookmarkRow extends Row {
		private Bookmark mBookmark;
		private int mResolution;

		BookmarkRow(Bookmark bookmark, int resolution) {
			mBookmark = bookmark;
			mResolution = resolution;
		}

		@Override
		public String getDataAsText(Column column) {

			if (column.getID() == 0) {
				return ReportProcessor.formatTime(mBookmark.getTimestamp(), mResolution);
			}
			return mBookmark.getTitle();
		}

		/**
		 * Rows are read-only; data passed here is discarded.
		 */
		public void setData(Column column, Object data) {
			// not supported
		}

		public long getDataAsLong(Column column) {
			if (column.getID() == 0) {
				return mBookmark.getTimestamp();
			}
			return 0;
		}

		public double getDataAsDouble(Column column) {
			if (column.getID() == 0) {
				return mBookmark.getTimestamp();
			}
			return 0.0;
		}
	}

	/**
	 * Writes a header row, then a dashed underline (SPACES only), then one row per sample index in
	 * [start, stop), each holding the time and one value per column. The header pass and the value
	 * pass must walk charts, sources and the reporting switch in exactly the same way, because j
	 * indexes the same slots in both passes.
	 */
	public static void dumpTimeline(Analysis analysis, ValueReporting valueReporting, int start, int stop,
			PrintStream out, Format format, IProgressMonitor monitor) {

		List<Chart> timelines = analysis.getCharts().getCharts();

		// One unit of work is one sample row.
		monitor.beginTask(ReportProcessor_LS.TIMELINE_PROGRESS_TITLE, stop - start);

		// The analysis lock is held for the entire export, including all row output.
		synchronized (analysis) {
			long nextUpdate = System.currentTimeMillis() + 100;
			ArrayList<String> titles = new ArrayList<String>();
			TIntArrayList columnMaxes = new TIntArrayList();
			titles.add(ReportProcessor_LS.TIME);
			int resolution = analysis.getStateFile().getResolution();
			int clusters = analysis.getNumClusters();
			// The time column's minimum width is the length of the formatted stop time.
			columnMaxes.add((formatTime(stop, resolution)).length());
			for (Chart timeline : timelines) {
				List<ChartSource> sources = timeline.getSources();
				int sc = sources.size();
				int cores;
				String chartTitle = timeline.getTitle();

				// Sources are visited from last to first, and the row loop uses the same order.
				while (--sc >= 0) {
					ChartData data = timeline.getDataAtScale(resolution);
					data.generateLimits();
					String name = sources.get(sc).getName();
					String fullName = null;

					// A source without a name yields a null title. That slot stays null in every
					// row, because values are written only into non-null slots.
					if (name != null) {
						fullName = new StringBuilder(chartTitle).append(':').append(name).toString();
					}
					int limit = data.getColumnLimit();
					cores = data.getCoreCount();

					switch (valueReporting) {
					case PER_CLUSTER:
						// PER_CLUSTER gives one column per cluster only when there is more than
						// one cluster and more than one core; otherwise it falls through to
						// per-core handling. PER_CORE gives one column per core, and with one core
						// or fewer it breaks to a single column, which is what AGGREGATE always
						// gets.
						if (clusters > 1 && cores > 1) {
							for (String clusterName : analysis.getClusterNames()) {
								if (name != null) {
									titles.add(MessageFormat.format(ReportProcessor_LS.PER, fullName,
											clusterName));
								} else {
									titles.add(null);
								}
								columnMaxes.add(limit);
							}
							// This continue resumes the source loop, skipping the single column
							// that is added after the switch.
							continue;
						}
						// fall back to per-core reporting

					case PER_CORE:
						if (cores <= 1) {
							break;
						}
						for (int i = 0; i < cores; i++) {
							if (name != null) {
								titles.add(MessageFormat.format(ReportProcessor_LS.PER, fullName,
										Integer.toString(i)));
							} else {
								titles.add(null);
							}
							columnMaxes.add(limit);
						}
						continue;

					default:
						break;
					}

					titles.add(fullName);
					columnMaxes.add(limit);
				}
			}
			int cols = titles.size();
			String[] text = titles.toArray(new String[cols]);
			int[] widths = (int[]) null;
			// Widths are computed only for SPACES. Each width is the larger of the title length
			// and the data's column limit; columns with a null title keep width 0.
			if (format == Format.SPACES) {
				widths = new int[cols];
				for (int i = 0; i < widths.length; i++) {
					if (text[i] != null) {
						widths[i] = Math.max(text[i].length(), columnMaxes.get(i));
					}
				}
			}
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
			TableExport.exportTextInColumns(writer, widths, format == Format.TABS,
					format == Format.COMMAS, text, 16777216);
			// The underline reuses the text array, replacing each titled slot with dashes of its
			// width. The row loop then overwrites these slots.
			if (widths != null) {
				for (int i = 0; i < widths.length; i++) {
					if (text[i] != null) {
						text[i] = TableExport.makeFiller(widths[i], '-');
					}
				}
				TableExport.exportTextInColumns(writer, widths, format == Format.TABS,
						format == Format.COMMAS, text, 16384);
			}
			int work = 0;
			// No rows are written when start is at or past the first chart's sample count.
			if (start < timelines.get(0).getDataAtScale(resolution).getCount()) {
				for (int i = start; i < stop; i++) {
					int j = 0;
					text[j++] = formatTime(i, resolution);
					for (Chart timeline : timelines) {
						ChartData data = timeline.getDataAtScale(resolution);
						// Every PREBUFFER_SIZE rows counted from start, each chart prepares the
						// next block. With start 0 it prepares 0 to 999 at i 0 and 1000 to 1999 at
						// i 1000, ending no later than min(count, stop).
						if ((i - start) % PREBUFFER_SIZE == 0) {
							data.prepareRange(i, Math.min(i + PREBUFFER_SIZE - 1, Math.min(
									data.getCount(), stop)));
						}
						List<ChartSource> sources = timeline.getSources();
						int sc = sources.size();
						int cores = data.getCoreCount();

						while (--sc >= 0) {
							ChartSource source = sources.get(sc);
							switch (valueReporting) {
							case PER_CLUSTER:
								if (clusters > 1 && cores > 1) {
									for (String clusterName : analysis.getClusterNames()) {
										if (text[j] != null) {
											text[j] = data.getCmdlineText(i, source, clusterName);
										}
										j++;
									}
									continue;
								}
								// fall back to per-core reporting

							case PER_CORE:
								if (cores <= 1) {
									break;
								}
								for (int k = 0; k < cores; k++) {
									if (text[j] != null) {
										text[j] = data.getCmdlineText(i, source, k);
									}
									j++;
								}
								continue;

							default:
								break;
							}

							if (text[j] != null) {
								text[j] = data.getCmdlineText(i, source, -1);
							}
							j++;
						}
					}
					TableExport.exportTextInColumns(writer, widths, format == Format.TABS,
							format == Format.COMMAS, text, 131072);
					work++;
					// Progress is reported at most every 100 ms with the rows done since the last
					// report. Cancellation is checked only then, so a cancel can take effect up to
					// one interval late.
					long now = System.currentTimeMillis();
					if (now >= nextUpdate) {
						nextUpdate = now + 100;
						monitor.worked(work);
						work = 0;
						if (monitor.isCanceled()) {
							break;
						}
					}
				}
			}
			// Reports the rows left over since the last update. writer.flush pushes the
			// PrintWriter's buffered text into out, which the caller still has to flush.
			monitor.worked(work);
			writer.flush();
		}
		monitor.done();
	}

	/**
	 * Bookmarks are reported in file order, because dumpReport is called without sorting or
	 * children.
	 */
	private void dumpBookmarks(Analysis analysis, PrintStream out) throws IOException {
		ArrayList<Column> columns = new ArrayList<Column>();
		int i = 0;
		columns.add(new Column(i++, ReportProcessor_LS.TIME, new TextCell(131072,
				ColumnCompareType.INTEGER)));
		columns.add(new Column(i++, ReportProcessor_LS.BOOKMARK, new TextCell(16384,
				ColumnCompareType.TEXT)));

		int resolution = analysis.getStateFile().getResolution();
		ArrayList<Row> rows = new ArrayList<Row>();
		for (Bookmark bookmark : analysis.getBookmarksFile().getBookmarks()) {
			rows.add(new BookmarkRow(bookmark, resolution));
		}
		OutlineModel model = new OutlineModel();
		model.addNonHierarchicalRowsFast(rows);
		for (Column column : columns) {
			model.addColumn(column);
		}
		dumpReport(out, model, ReportProcessor_LS.BOOKMARK_TITLE, false, false);
	}

	private void emitTitle(PrintStream out, String title) {
		out.println();
		out.println(title);
		out.println();
	}

	/**
	 * Prints the title, optionally sorts the model, and exports the columns and rows with the
	 * instance format. includeChildren lets hierarchical rows, such as call paths, print their
	 * descendants.
	 */
	private void dumpReport(PrintStream out, OutlineModel model, String title, boolean sort,
			boolean includeChildren) throws IOException {
		emitTitle(out, title);
		if (sort) {
			model.sort();
		}
		TableExport.export(out, mFormat == Format.TABS, mFormat == Format.COMMAS, includeChildren,
				(Column[]) model.getColumns()
				.toArray(new Column[0]), (Row[]) model.getRows()
				.toArray(new Row[0]));
	}

	public void setDumpAll() {
		mDumpFunctions = true;
		mDumpCallPath = true;
		mDumpStack = true;
		mDumpLog = true;
		mDumpTimeline = true;
		mDumpBookmark = true;
	}

	public void setDumpFunctions(boolean dumpFunctions) {
		mDumpFunctions = dumpFunctions;
	}

	public void setDumpCallPath(boolean dumpCallPath) {
		mDumpCallPath = dumpCallPath;
	}

	public void setDumpStack(boolean dumpStack) {
		mDumpStack = dumpStack;
	}

	public void setDumpLog(boolean dumpLog) {
		mDumpLog = dumpLog;
	}

	public void setDumpTimeline(boolean dumpTimeline) {
		mDumpTimeline = dumpTimeline;
	}

	public void setDumpBookmarks(boolean dumpBookmarks) {
		mDumpBookmark = dumpBookmarks;
	}

	public void setFormat(Format format) {
		mFormat = format;
	}

}
