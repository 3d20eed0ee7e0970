package com.belbelio.eclipse.toolkit.utility.task;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;

/**
 * Work for the UI thread. An instance wraps a runnable that can be scheduled after a delay and
 * cancelled before it runs; the static methods run a runnable on the UI thread at once.
 */
public class UITask
{
    private final Runnable mRunnable;
    private Runnable mPending;

    public UITask(Runnable runnable)
    {
        mRunnable = runnable;
    }

    private static Display getDisplay()
    {
        final Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    /**
     * Runs the runnable on the UI thread: at once when called on it, else asynchronously.
     *
     * @return false if there is no display to run it on
     */
    public static boolean callOnUIThread(Runnable runnable)
    {
        final Display display = getDisplay();
        if (display == null || display.isDisposed())
        {
            return false;
        }
        if (display.getThread() == Thread.currentThread())
        {
            runnable.run();
        }
        else
        {
            display.asyncExec(runnable);
        }
        return true;
    }

    /**
     * Runs the runnable on the UI thread and waits for it to finish.
     */
    public static void blockingCallOnUIThread(Runnable runnable)
    {
        final Display display = getDisplay();
        if (display == null || display.isDisposed())
        {
            return;
        }
        if (display.getThread() == Thread.currentThread())
        {
            runnable.run();
        }
        else
        {
            display.syncExec(runnable);
        }
    }

    /**
     * Runs the runnable on the UI thread after the delay, replacing any run already scheduled.
     */
    public void schedule(long delay, TimeUnit unit)
    {
        final Display display = getDisplay();
        if (display == null || display.isDisposed())
        {
            return;
        }
        final int milliseconds = (int) Math.min(Integer.MAX_VALUE, unit.toMillis(delay));
        final Runnable pending = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (UITask.this)
                {
                    if (mPending != this)
                    {
                        return;
                    }
                    mPending = null;
                }
                mRunnable.run();
            }
        };
        synchronized (this)
        {
            mPending = pending;
        }
        display.asyncExec(() ->
        {
            if (!display.isDisposed())
            {
                display.timerExec(milliseconds, pending);
            }
        });
    }

    /**
     * Stops a scheduled run that has not started yet.
     */
    public synchronized void cancel()
    {
        mPending = null;
    }
}
