/*
 * Runs one capture session from the command line and serves as the CaptureProxy that receives the
 * capture's callbacks. start reads the session file and may import a counter configuration and
 * override the duration. It then builds a TargetLauncher for the output path, runs it with
 * Task.callOnAnotherThread and polls mDone every 200 ms. captureFinished and captureError set
 * mDone, which ends that wait. On exit a shutdown hook calls launcher.stopAndWait and then waits
 * on mDone in the same way.
 */
package com.belbelio.streamline.plugin.cmdline;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.counters.model.CounterConfiguration;
import com.belbelio.streamline.live.LiveData;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.views.documents.AnalysisDocument;
import com.belbelio.streamline.views.documents.CaptureProxy;
import com.belbelio.streamline.views.documents.TargetLauncher;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class CaptureProcessor implements CaptureProxy {
	/**
	 * -1 means no override; start applies any value above -1, so 0 can be set explicitly.
	 */
	private int mDuration = -1;
	/**
	 * Written by the callbacks and read by start's poll loop and by the shutdown hook, so it must
	 * stay volatile.
	 */
	volatile boolean mDone;
	/**
	 * Invoke capture with provided settings.
	 * @param files session to start (must be one)
	 * @param outputPath where to write the capture (default is based on session)
	 * @param configPath perf configuration file to import (null to use the current)
	 */
	public void start(ArrayList<String> files, String configPath, String outputPath) {
		if (files.isEmpty()) System.err.println(CaptureProcessor_LS.NO_FILES_ERROR);
		else if (files.size() > 1) System.err.println(CaptureProcessor_LS.TOO_MANY_FILES_ERROR);
		else try {
			File file = new File(files.get(0));
			Session session = null;
			try {
				session = new Session(file, false);
			} catch (IOException e) {
				// captureError also sets mDone; no hook exists yet at this point.
				captureError(CaptureProcessor_LS.INVALID_SESSION_XML);
				return;
			}
			
			// A blank target address is reported the same way as a session file that cannot be
			// read.
			if (session.getTargetAddress().trim().length() == 0) {
				captureError(CaptureProcessor_LS.INVALID_SESSION_XML);
				return;
			}
			
			// Load, import, save and dispose run in order before the launcher is built, so the
			// launch sees the saved configuration.
			if (configPath != null) {
				CounterConfiguration config = new CounterConfiguration(session);
				config.load();
				config.importConfig(configPath);
				config.save();
				config.dispose();
			}
			
			if (mDuration > -1) session.setDuration(mDuration);
			// A positive duration selects the timed start message; otherwise the untimed one is
			// printed.
			if (session.getDuration() > 0) System.err.println(MessageFormat.format(CaptureProcessor_LS.TIMED_STARTING, NumberUtils.formatTime(session.getDuration())));
			else System.err.println(CaptureProcessor_LS.STARTING);

			// The default output is an .apc file next to the session file, under its leaf name.
			if (outputPath == null) outputPath = new File(file.getParent(), FilePath.getLeafName(file.getName(), false)  + ".apc").getAbsolutePath();
			final TargetLauncher launcher = new TargetLauncher(session, this, outputPath);
			// Registered only after the launcher exists, because the hook stops that launcher.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					if (!mDone) {
						System.err.println(CaptureProcessor_LS.STOPPING);
						launcher.stopAndWait();
						while (!mDone) try {
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});

			// The capture runs on another thread; this thread only waits for a callback to set
			// mDone.
			Task.callOnAnotherThread(launcher);

			// block until the capture reports it has finished or failed
			while (!mDone) Thread.sleep(200L);
		} catch (InterruptedException ex) {
		} catch (Exception ex) {
			// Routed through captureError so that mDone is set and a pending shutdown hook stops
			// waiting.
			captureError(ex.getMessage());
		}
	}

	/**
	 * Empty; only captureFinished and captureError end the wait in start.
	 */
	@Override
	public void captureStarted(LiveData live, KeepOptions keep, AnalysisDocument doc) {
		
	}

	@Override
	public void captureStopped(AnalysisDocument doc) {
		
	}

	@Override
	public void captureFinished(AnalysisDocument doc) {
		// A null document prints nothing, but the wait still ends.
		if (doc != null) System.err.println(MessageFormat.format(CaptureProcessor_LS.FINISHED, doc.getFile()));
		mDone = true;
	}

	@Override
	public void captureError(String msg) {
		System.err.println(msg);
		mDone = true;
	}

	@Override
	public void liveError(String msg) {
		
	}

	
	
	@Override
	public void stopLive() {
		
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}
}
