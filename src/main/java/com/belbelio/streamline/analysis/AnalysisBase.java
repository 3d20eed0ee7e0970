/*
 * Base for background analysis jobs. start() schedules this Runnable on another thread through
 * Task, using the name built by setName, so setName should run first. run() calls the subclass's
 * process() and sends any escaping Throwable, including out-of-memory, to the handler as an error.
 * Subclasses report progress, warnings, errors and cancellation through the handler given at
 * construction. Interruption is latched in a flag, which is set either by interrupt() or when
 * isInterrupted() sees the thread's interrupt status. join() waits for the scheduled task and then
 * drops it.
 */
package com.belbelio.streamline.analysis;

import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.model.warnings.WarningItem;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;

public abstract class AnalysisBase implements Runnable, IInterruptible {

	/**
	 * Reads and clears only the current thread's interrupt status through Thread.interrupted, so
	 * unlike throwInterrupted it does not see the flag set by interrupt().
	 */
	public static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
	private Task mTask;
	private boolean mIsInterrupted;
	private String mName;

	/**
	 * Starts at -1 so that a first report of 0 still passes the "greater than" check in progress
	 * and reaches the handler.
	 */
	private int mProgress = -1;

	private @NonNull IAnalysisHandler mHandler;

	public AnalysisBase(@NonNull IAnalysisHandler handler) {
		mHandler = handler;
	}

	public void close() {
	}

	public @NonNull IAnalysisHandler getHandler() {
		return mHandler;
	}

	@Override
	public void interrupt() {
		// The task is copied into a local so the null check and cancel act on the same reference,
		// even if join clears mTask in between.
		Task task = mTask;
		mIsInterrupted = true;
		if (task != null) {
			task.cancel();
		}
	}

	public void join() {
		Task task = mTask;
		if (task != null) {
			task.join();
			// Cleared after waiting, so a second join call finds null and returns at once.
			mTask = null;
		}
	}

	@Override
	public final void run() {
		try {
			process();
		} catch (OutOfMemoryError exception) {
			// Out-of-memory is reported as a new exception with a fixed message rather than the
			// error itself; the stack trace is still printed.
			mHandler.error(new Exception(AnalysisMessages.OUT_OF_MEMORY_MESSAGE));
			exception.printStackTrace();
		} catch (Throwable exception) {
			mHandler.error(exception);
			exception.printStackTrace();
		}
	}

	public void start() {
		mTask = Task.scheduleOnAnotherThread(this, mName, 0, TimeUnit.MILLISECONDS);
	}

	@Override
	public String toString() {
		return "AnalysisBase [mFuture=" + mTask + ", mIsInterrupted=" + mIsInterrupted //$NON-NLS-1$ //$NON-NLS-2$
				+ ", mName=" + mName + ", mProgress=" + mProgress + ", mHandler=" + mHandler + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	protected void cancel() {
		mHandler.cancel();
	}

	protected void error(Exception exception) {
		// Exceptions caused by interruption are dropped here, so a cancelled analysis does not
		// reach the handler as an error.
		if (exception instanceof ClosedByInterruptException) {
			// Assume ClosedByInterruptException is thrown from an interrupt
		} else if (exception instanceof InterruptedException) {
			// Assume InterruptedException is thrown from an interrupt
		} else {
			mHandler.error(exception);
		}
	}

	protected boolean isInterrupted() {
		// Thread.interrupted clears the thread's status, so it is latched into mIsInterrupted to
		// keep later calls returning true.
		if (Thread.interrupted()) {
			mIsInterrupted = true;
		}
		return mIsInterrupted;
	}

	protected abstract void process();

	protected void progress(int progress) {
		// Values are capped at 100, and only increases are forwarded. For example, a report of 150
		// is sent as 100, and a later report of 90 is ignored.
		if (progress > 100) {
			progress = 100;
		}
		if (progress > mProgress) {
			mProgress = progress;
			mHandler.progress(this, progress);
		}
	}

	protected void setName(String name, String input) {
		setName(name, input, null);
	}

	protected void setName(String name, String input, String output) {
		if (input != null && !input.isEmpty()) {
			// Appends quoted file names, not full paths. For example, name "Import" with input
			// "dir/a.apc" and output "out/b" becomes "Import 'a.apc' 'b'".
			name = String.format("%s '%s'", name, new File(input).getName()); //$NON-NLS-1$
		}
		if (output != null && !output.isEmpty()) {
			name = String.format("%s '%s'", name, new File(output).getName()); //$NON-NLS-1$
		}
		mName = name;
	}

	@SuppressWarnings({"unused", "static-method"})
	protected void setPriorityHigher() {

	}

	@SuppressWarnings({"unused", "static-method"})
	protected void setPriorityHighest() {

	}

	@SuppressWarnings({"unused", "static-method"})
	protected void setPriorityLower() {

	}

	@SuppressWarnings({"unused", "static-method"})
	protected void setPriorityLowest() {

	}

	@SuppressWarnings({"unused", "static-method"})
	protected void setPriorityNormal() {

	}

	protected void throwInterrupted() throws InterruptedException {
		if (isInterrupted()) {
			throw new InterruptedException();
		}
	}

	protected void warning(@NonNull WarningItem item) {
		mHandler.warning(item);
	}

}
