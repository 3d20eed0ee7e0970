package com.belbelio.streamline.common.utility.io;

/**
 * Shows the progress of a long task with steps, each measured by a progress provider.
 */
public interface IProgressTracker
{
    void setTaskTitle(String _title);

    void setSubTaskTitle(String _title);

    /** Sets what measures the current step; null when nothing does. */
    void setProgressProvider(IProgressProvider _provider);

    /**
     * Reads the provider again and shows its progress.
     *
     * @throws InterruptedException when the task was cancelled
     */
    void update() throws InterruptedException;

    /** The task has ended. */
    void finish();
}
