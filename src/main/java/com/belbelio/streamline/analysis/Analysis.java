/*
 * Runs an analysis body, process(), on a daemon thread and routes its errors, warnings,
 * cancellation and progress to an AnalysisHandler. Subclasses set the name and priority before
 * start(), because start() reads those fields when it creates the thread, and join() then waits
 * for that thread. interrupt(), isInterrupted() and throwInterrupted() share a latched interrupt
 * flag. The timer is paused in start() and resumed in run(). The static time() prints wall-clock
 * checkpoints that all instances share.
 */
package com.belbelio.streamline.analysis;

import com.belbelio.eclipse.toolkit.utility.Debug;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;

public abstract class Analysis implements Runnable, Interruptible {
    /**
     * Handler used when none is given: errors go to the plugin log and every other event is
     * dropped.
     */
    public static class AnalysisHandlerStub implements AnalysisHandler {
        @Override
        public void error(Exception e) {
            StreamlinePlugin.error(e);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void addInterrupt(Interruptible interrupt) {
        }

        @Override
        public void progress(Object source, int value) {
        }

        @Override
        public void warning(WarningItem item) {
        }
    }

    protected Debug mTiming = new Debug();

    private Thread mThread;
    private String mThreadName = "Analysis";
    private int mThreadPriority = Thread.NORM_PRIORITY;
    private boolean mIsInterrupted;
    private int mProgress = -1;
    private AnalysisHandler mHandler;

    public void close() {
    }

    /**
     * The flag is set first, so a later isInterrupted() still reports true even if the thread was
     * never started or has cleared its own status.
     */
    public void interrupt() {
        mIsInterrupted = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * If the waiting thread is itself interrupted, the interrupt is passed on to the analysis
     * thread and the wait falls back to polling every 100 ms until that thread ends. Clearing
     * mThread makes a second join a no-op.
     */
    public void join() {
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                mThread.interrupt();
            }

            while (mThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            mThread = null;
        }
    }

    /**
     * Any Exception from process() goes to the handler instead of escaping the thread, and the
     * timing line is logged in finally whether or not process() failed.
     */
    public final void run() {
        mTiming.resumeTimer();
        try {
            process();
        } catch (Exception e) {
            mHandler.error(e);
        } finally {
            if (StreamlinePlugin.ANALYSIS_TIMING_ENABLED)
                StreamlinePlugin.info(mTiming + " seconds for thread '" + Thread.currentThread().getName() +
                        "' and class '" + getClass().getSimpleName() + "'");
        }
    }

    protected abstract void process();

    protected void cancel() {
        mHandler.cancel();
    }

    protected void error(Exception e) {
        mHandler.error(e);
    }

    protected void error(String message) {
        error(new Exception(message));
    }

    protected void warning(Throwable e) {
        WarningItem item = new WarningItem(Warnings.WarningType.MISC, Warnings.WarningSeverity.MEDIUM, null,
                e.getMessage());
        warning(item);
    }

    protected void warning(WarningItem item) {
        mHandler.warning(item);
    }

    /**
     * Name and priority must be set before this call; later changes do not reach the running
     * thread.
     */
    protected void start() {
        mThread = new Thread(this);
        mThread.setName(mThreadName);
        mThread.setDaemon(true);
        mThread.setPriority(mThreadPriority);
        mTiming.pauseTimer();
        mThread.start();
    }

    /**
     * Appends the file names in quotes: name Import with source /tmp/a/cap.apc gives Import
     * 'cap.apc'. Null or empty paths add nothing.
     */
    protected void setName(String name, String source, String destination) {
        if (source != null && !source.isEmpty()) {
            name = String.format("%s '%s'", name, new File(source).getName());
        }
        if (destination != null && !destination.isEmpty()) {
            name = String.format("%s '%s'", name, new File(destination).getName());
        }
        mThreadName = name;
    }

    protected void setName(String name, String source) {
        setName(name, source, null);
    }

    protected void setPriorityLowest() {
        mThreadPriority = Thread.MIN_PRIORITY;
    }

    protected void setPriorityLower() {
        mThreadPriority = Thread.MIN_PRIORITY + 3;
    }

    protected void setPriorityNormal() {
        mThreadPriority = Thread.NORM_PRIORITY;
    }

    protected void setPriorityHigher() {
        mThreadPriority = Thread.NORM_PRIORITY + 1;
    }

    protected void setPriorityHighest() {
        mThreadPriority = Thread.MAX_PRIORITY;
    }

    /**
     * A null handler is replaced by the stub, so later calls on mHandler need no null checks.
     */
    public Analysis(AnalysisHandler handler) {
        if (handler != null) {
            mHandler = handler;
        } else {
            mHandler = new AnalysisHandlerStub();
        }
    }

    public AnalysisHandler getHandler() {
        return mHandler;
    }

    protected static void exception(Throwable e) {
        StreamlinePlugin.error(e);
    }

    /**
     * Thread.interrupted() clears the calling thread's status, so its result is latched in
     * mIsInterrupted and later calls keep returning true.
     */
    public boolean isInterrupted() {
        if (Thread.interrupted()) {
            mIsInterrupted = true;
        }
        return mIsInterrupted;
    }

    public void throwInterrupted() throws InterruptedException {
        if (isInterrupted()) {
            throw new InterruptedException();
        }
    }

    public static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    protected void progress(long value) {
        progress((int) value);
    }

    /**
     * Values are capped at 100 and only increases are reported. mProgress starts at -1, so a first
     * 0 is still sent, and calls of 10, 10, 5 and 150 report just 10 and 100.
     */
    protected void progress(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value > mProgress) {
            mProgress = value;
            mHandler.progress(this, value);
        }
    }

    // Timing
    private static long mTotalTime;
    private static long mDeltaTime;

    protected static void time() {
        time(null);
    }

    /**
     * The first call, detected by mDeltaTime being 0, only records the start. Later calls print
     * the total seconds and the seconds since the last call: 1500 ms after the previous call
     * prints +1.50s. The label is padded to 16 characters.
     */
    protected static void time(String msg) {
        long time = System.currentTimeMillis();
        if (mDeltaTime != 0) {
            float ttime = (time - mTotalTime) / 1000f;
            float dtime = (time - mDeltaTime) / 1000f;

            StringBuilder text = new StringBuilder();
            text.append("## ");
            if ((msg != null) && !msg.isEmpty()) {
                text.append(String.format("%s", msg));
            }
            while (text.length() < 16) {
                text.append(' ');
            }

            System.out.printf("%s%.2fs +%.2fs\n", text, ttime, dtime);
        } else {
            mTotalTime = time;
        }
        mDeltaTime = time;
    }
}
