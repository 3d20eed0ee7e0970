package com.belbelio.eclipse.toolkit.utility.io;

/**
 * Follows the progress of a loading task: the sub-task being done and how far the progress provider
 * (usually a CountedInputStream) has got. update() stops the task when its thread is interrupted.
 */
public class ProgressTracker extends com.belbelio.streamline.utility.io.ProgressTracker
{
    public ProgressTracker()
    {
        super();
    }
}
