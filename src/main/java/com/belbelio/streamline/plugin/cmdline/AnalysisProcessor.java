/*
 * Runs a command-line analysis of exactly one capture session and reports progress on standard
 * error. A shutdown hook shares the volatile flags mEarlyStop and mDone with the thread that runs
 * the analysis. If the process is told to exit before mDone is set, the hook raises mEarlyStop,
 * interrupts that thread and polls every 200 ms until mDone is set, which gives the loop time to
 * delete the partial analysis output.
 */
package com.belbelio.streamline.plugin.cmdline;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.analysis.session.SessionProcessor;

import java.text.MessageFormat;
import java.util.ArrayList;

public class AnalysisProcessor {
	/**
	 * Set only by the shutdown hook, and read after loadFromDisk returns to decide whether the
	 * output is kept or deleted.
	 */
	volatile boolean mEarlyStop;
	/**
	 * Set in the finally block, so the hook's wait loop also ends after an exception.
	 */
	volatile boolean mDone;
	/**
	 * Invoke analysis of a capture session.
	 * @param files session to analyse (must be one)
	 * @param outputPath where to write the analysis (default is based on session)
	 */
	public void start(final ArrayList<String> files, String outputPath) {
		// Both rejections print and return before any shutdown hook is registered.
		if (files.isEmpty()) System.err.println(AnalysisProcessor_LS.NO_FILES_ERROR);
		else if (files.size() > 1) System.err.println(AnalysisProcessor_LS.TOO_MANY_FILES_ERROR);
		else {
			// Kept so the hook, which runs on its own thread, can interrupt the thread doing the
			// analysis.
			final Thread current = Thread.currentThread();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					if (!mDone) {
						mEarlyStop = true;
						System.err.println(AnalysisProcessor_LS.STOPPING);
						
						current.interrupt();

						// wait for the analysis to notice the stop request
						while (!mDone) {
							try {
								Thread.sleep(200L);
							} catch (InterruptedException ex) {
								break;
							}
						}
					}
				}
			});
			
			try {
				for (String path : files) {
					System.err.println(MessageFormat.format(AnalysisProcessor_LS.PROCESSING, path));
					
					try {					
						SessionProcessor processor = new SessionProcessor();
						// The default output sits beside the session, in its parent directory,
						// under its leaf name with the .apd suffix.
						if (outputPath == null) outputPath = FilePath.getFile(FilePath.getParent(path), FilePath.getLeafName(path, false)  + ".apd").getAbsolutePath();
						processor.loadFromDisk(path, outputPath);
						if (mEarlyStop) {
							System.err.println(MessageFormat.format(AnalysisProcessor_LS.EARLY_STOP, processor.getAnalysisPath()));
							// An interrupted analysis leaves incomplete output, so its directory
							// is removed.
							FileUtils.deleteDirectory(processor.getAnalysisPath());
							break;
						} else System.err.println(MessageFormat.format(AnalysisProcessor_LS.FINISHED, processor.getAnalysisPath()));
					} catch (Exception ex) {
						// The failure is only printed; mDone is still set by the finally block.
						System.err.println(MessageFormat.format(AnalysisProcessor_LS.ERROR, ex.getMessage()));
					}
				}
			} finally {
				mDone = true;
			}
		}
	}

}
