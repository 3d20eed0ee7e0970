package com.belbelio.eclipse.toolkit.utility.task;

/**
 * Runs work away from the calling thread.
 */
public final class Task
{
    private Task()
    {
    }

    /**
     * Runs the runnable on a pooled background thread.
     */
    public static void callOnAnotherThread(Runnable runnable)
    {
        com.belbelio.streamline.common.utility.Task.callOnAnotherThread(runnable);
    }
}
