package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.plugin.cmdline.ReportProcessor;
import com.belbelio.streamline.plugin.cmdline.ValueReporting;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ExportTimelineJob extends Job {

	private Analysis mAnalysis;
	private String mPath;
	private ReportProcessor.Format mFormat;
	private ValueReporting mValueReporting;
	private int mStart;
	private int mEnd;

	/**
	 * Exports the timeline of an analysis to a file.
	 *
	 * @param analysis
	 * @param path
	 * @param format
	 * @param valueReporting
	 * @param start -1 for the beginning
	 * @param end negative for the last sample of the first chart
	 */
	public ExportTimelineJob(Analysis analysis,
			String path, ReportProcessor.Format format,
			ValueReporting valueReporting, int start, int end) {

		// set job title
		super(ExportTimelineJob_LS.TITLE);

		// set interface
		setUser( true);
		// A user job so progress is shown, not a hidden system job.
		setSystem( false);

		// remember parameters
		mAnalysis = analysis;
		mPath = path;
		mFormat = format;
		mValueReporting = valueReporting;
		// Only -1 maps to the beginning; other negative starts pass through unchanged.
		mStart = (start == -1) ? 0 : start;
		// A negative end is resolved here, not when the job runs, as the first chart's sample
		// count at the state file's resolution, so at least one chart must exist.
		mEnd = (end < 0) ? ((Chart) analysis.getCharts().getCharts().get( 0)).getDataAtScale( analysis.getStateFile().getResolution()).getCount() : end;

	}

	/**
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// The outer finally clears the analysis even when export fails, so an instance can run
		// only once.
		try {
			PrintStream out = null;

			try {
				// open a buffered stream, writing the micro sign as 'u'
				out = new PrintStream(new CharacterConversionOutputStream(
						new BufferedOutputStream(
								new FileOutputStream(mPath)), '\u00b5', 'u'));

				// dump the timeline into the stream
				ReportProcessor.dumpTimeline(mAnalysis, mValueReporting, mStart, mEnd, out, mFormat, monitor);
				// PrintStream does not throw on write errors; flush and check them here
				if (out.checkError()) {
					throw new IOException("Could not write the timeline to " + mPath);
				}

			} catch(IOException ioe) {
				// A write failure is reported in a dialog, and the job still returns OK.
				com.belbelio.streamline.widget.Error.show(ioe);
			} finally {
				// Null when the file could not be opened.
				if (out != null) {
					out.close();
				}
			}

		} finally {
			// destroy any recreateables
			mAnalysis = null;

			// call the gc
			Runtime.getRuntime().gc();
		}

		return Status.OK_STATUS;
	}

}
