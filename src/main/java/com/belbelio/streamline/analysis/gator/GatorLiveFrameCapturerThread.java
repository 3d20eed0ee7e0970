package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.databrowser.ITarget;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCLiveFrameCapturer;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Streams a live capture on the analysis thread. process() starts the target, records the
 * wall-clock start time and consumes frames through the live frame capturer until it is
 * interrupted or the capturer returns false. A SocketException is treated as an early stop. EOF,
 * timeouts and other I/O failures add a high-severity incomplete-capture warning, and other
 * exceptions go to error. The finally block stops the target, disconnects it and closes the
 * capturer, swallowing each step's failure. The start block and stop() share this instance's lock
 * and mRunning, so the target's stop is sent at most once per start.
 */
public final class GatorLiveFrameCapturerThread extends AnalysisBase {
	private final @NonNull ITarget mTarget;
	private long mStartTime;
	private final @NonNull IAPCLiveFrameCapturer liveFrameCapturer;

	public GatorLiveFrameCapturerThread(@NonNull SessionProcessor sessionProcessor, @NonNull ITarget target,
			@NonNull IAPCLiveFrameCapturer liveFrameCapturer) {
		// The session processor is the analysis handler that receives this thread's warnings and
		// errors.
		super(sessionProcessor);
		mTarget = target;
		this.liveFrameCapturer = liveFrameCapturer;
		setName("Gator Socket", null); //$NON-NLS-1$
		setPriorityHighest();
	}

	public long getStartTime() {
		return mStartTime;
	}

	@Override
	protected void process() {
		try {
			// Held together with stop(), so a stop from another thread sees mRunning only once the
			// target has been started and the start time is set.
			synchronized (this) {
				mTarget.start();
				mStartTime = new Date().getTime();
				mRunning = true;
			}

			// The capturer returning false ends the capture normally, the same way an interrupt
			// does.
			while (!isInterrupted() && liveFrameCapturer.consumeOneFrameFromSource()) {
				// Keep going until told to stop or catch an error.
			}
		} catch (@SuppressWarnings("unused") SocketException exception) {
			// Stopped early
		} catch (EOFException | SocketTimeoutException exception) {
			// A dropped connection mid-capture is logged as info, not as an error, and the capture
			// is flagged as incomplete.
			StreamlinePlugin.info(exception);
			WarningItem item = new WarningItem(WarningType.CORRUPTION, WarningSeverity.HIGH,
					AnalysisMessages.INCOMPLETE_CAPTURE_TITLE, AnalysisMessages.ERROR_CONNECTION_LOST_DESCRIPTION);
			warning(item);
		} catch (IOException exception) {
			// Check the exception message.
			String message = exception.getMessage();
			// I/O exceptions without a message are not reported as errors, but the
			// incomplete-capture warning is still added.
			if (message == null || message.isEmpty()) {
				// Ignore empty exceptions
			} else {
				error(exception);
			}
			WarningItem item = new WarningItem(WarningType.CORRUPTION, WarningSeverity.HIGH,
					AnalysisMessages.INCOMPLETE_CAPTURE_TITLE, AnalysisMessages.ERROR_CONNECTION_LOST_DESCRIPTION);
			warning(item);
		} catch (Exception exception) {
			error(exception);
		} finally {
			// The target is stopped before it is disconnected. Each cleanup step catches its own
			// failure, so later steps still run.
			stop();
			// Attempt to disconect the gatord
			try {
				mTarget.disconnect();
			} catch (@SuppressWarnings("unused") Exception e) {
				// Already disconnected, or gatord died,
			}
			try {
				liveFrameCapturer.close();
			} catch (@SuppressWarnings("unused") IOException e) {
				// Already disconnected, or socket died,
			}
		}
	}

	public synchronized void stop() {
		if (mRunning) {
			try {
				// The flag is cleared before the target is stopped, so a failing stop is not
				// retried by a later call.
				mRunning = false;
				mTarget.stop();
			} catch (@SuppressWarnings("unused") Exception e) {
				// Already stopped, or gatord died, socket error, etc.
			}
		}
	}

	/**
	 * Read and written only under this instance's lock, in process and stop.
	 */
	private boolean mRunning = false;

}
